// Stand-in for Crashlytics (com.crashlytics.android), which is not served: only the members the
// app calls (CrashReporter), written from those calls. It records what it is given and sends
// nothing; with its core disabled it records nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics
{
    public static final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<>();
    public static volatile String userIdentifier;
    public static volatile String userName;
    public static volatile String userEmail;

    private static volatile boolean disabled;

    private Crashlytics(CrashlyticsCore core)
    {
        disabled = core != null && core.disabled;
    }

    public static void logException(Throwable throwable)
    {
        if (!disabled)
        {
            loggedExceptions.add(throwable);
        }
    }

    public static void setUserIdentifier(String identifier)
    {
        if (!disabled)
        {
            userIdentifier = identifier;
        }
    }

    public static void setUserName(String name)
    {
        if (!disabled)
        {
            userName = name;
        }
    }

    public static void setUserEmail(String email)
    {
        if (!disabled)
        {
            userEmail = email;
        }
    }

    public static class Builder
    {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core)
        {
            this.core = core;
            return this;
        }

        public Crashlytics build()
        {
            return new Crashlytics(core);
        }
    }
}
