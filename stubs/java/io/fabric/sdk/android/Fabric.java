// Stand-in for Fabric (io.fabric.sdk.android), which is not served: only the members the app calls
// (CrashReporter), written from those calls. It keeps the kit it was started with and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric
{
    private static volatile Fabric instance;

    public final Crashlytics crashlytics;

    private Fabric(Crashlytics crashlytics)
    {
        this.crashlytics = crashlytics;
    }

    public static Fabric with(Context context, Crashlytics crashlytics)
    {
        if (instance == null)
        {
            instance = new Fabric(crashlytics);
        }
        return instance;
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }
}
