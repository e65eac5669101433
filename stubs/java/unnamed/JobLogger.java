// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): JobLogger, only the members the app calls (JobletHelper, CopyletClient), written
// from those calls. It writes to the Android log.
package unnamed;

import android.util.Log;

public class JobLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
