// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): AppIdProvider, only the members the app calls (CopyletClient), written from those
// calls.
package unnamed;

import android.content.Context;

public class AppIdProvider {

    /**
     * @return the id the app sends its requests under: its package name
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
