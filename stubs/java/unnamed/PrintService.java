// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): PrintService, only the members the app calls (PrinterInitHandler, PrintHandler),
// written from those calls. It plays the printer: it answers with plausible capabilities and
// records each print request it is sent.
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.hp.jetadvantage.link.api.Result;
import com.hp.jetadvantage.link.api.printer.PrintAttributes;
import com.hp.jetadvantage.link.api.printer.PrintletAttributes;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintService {

    /**
     * The print requests sent, oldest first.
     */
    public static final List<Pair<PrintAttributes, PrintletAttributes>> requests = new CopyOnWriteArrayList<>();

    public static boolean isAvailable(Context context) {
        return true;
    }

    public static PrintCaps getCapabilities(Context context, Result result) {
        Result.a(result, -1, null, null);
        return new PrintCaps(Arrays.asList(PrintAttributes.ColorMode.COLOR, PrintAttributes.ColorMode.MONO),
                Arrays.asList(PrintAttributes.Duplex.NONE, PrintAttributes.Duplex.LONG_EDGE, PrintAttributes.Duplex.SHORT_EDGE),
                new ValueRange(1, 99));
    }

    /**
     * @return the request id
     */
    public static String sendPrintRequest(Context context, PrintAttributes print, PrintletAttributes printlet) {
        requests.add(new Pair<>(print, printlet));
        return UUID.randomUUID().toString();
    }
}
