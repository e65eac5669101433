// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): ScanService, only the members the app calls (PrinterInitHandler, ScanHandler),
// written from those calls. It plays the scanner: it answers with plausible capabilities and
// records each scan request it is sent.
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.hp.jetadvantage.link.api.Result;
import com.hp.jetadvantage.link.api.scanner.ScanAttributes;
import com.hp.jetadvantage.link.api.scanner.ScanletAttributes;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanService {

    /**
     * The scan requests sent, oldest first.
     */
    public static final List<Pair<ScanAttributes, ScanletAttributes>> requests = new CopyOnWriteArrayList<>();

    public static boolean isAvailable(Context context) {
        return true;
    }

    public static ScanCaps getCapabilities(Context context, Result result) {
        Result.a(result, -1, null, null);
        return new ScanCaps(Arrays.asList(ScanAttributes.ColorMode.COLOR, ScanAttributes.ColorMode.GRAYSCALE,
                ScanAttributes.ColorMode.MONO), new ValueOptions(Arrays.asList(300, 150, 600)));
    }

    /**
     * @return the request id
     */
    public static String sendScanRequest(Context context, ScanAttributes scan, ScanletAttributes scanlet) {
        requests.add(new Pair<>(scan, scanlet));
        return UUID.randomUUID().toString();
    }
}
