// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): SdkManager, only the members the app calls (PrinterInitHandler, CopyletClient),
// written from those calls.
package unnamed;

import android.content.Context;

public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the SDK to the app. The stand-in has nothing to bind: its services always answer.
     */
    public void initialize(Context context) {
    }
}
