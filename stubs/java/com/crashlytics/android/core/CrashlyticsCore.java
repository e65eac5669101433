// Stand-in for CrashlyticsCore (com.crashlytics.android.core), which is not served: only the
// members the app calls (CrashReporter), written from those calls.
package com.crashlytics.android.core;

public class CrashlyticsCore
{
    public final boolean disabled;

    private CrashlyticsCore(boolean disabled)
    {
        this.disabled = disabled;
    }

    public static class Builder
    {
        private boolean disabled;

        public Builder disabled(boolean disabled)
        {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build()
        {
            return new CrashlyticsCore(disabled);
        }
    }
}
