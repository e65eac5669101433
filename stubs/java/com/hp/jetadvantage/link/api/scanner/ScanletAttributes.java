// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.scanner), which is not
// served: ScanletAttributes, only the members the app calls (ScanHandler, JobletHelper), written
// from those calls.
package com.hp.jetadvantage.link.api.scanner;

import java.io.Serializable;

/**
 * Immutable attributes of the scan request itself: whether the settings UI and, when the device
 * asks for credentials, the credentials screen are shown.
 */
public class ScanletAttributes implements Serializable {

    public final boolean mShowSettingsUi;

    final boolean mShowCredentialsUi;

    private ScanletAttributes(Builder builder) {
        mShowSettingsUi = builder.mShowSettingsUi;
        mShowCredentialsUi = builder.mShowCredentialsUi;
    }

    public boolean getShowCredentialsUI() {
        return mShowCredentialsUi;
    }

    public static class Builder {

        boolean mShowSettingsUi = false;
        boolean mShowCredentialsUi = true;

        public Builder setShowSettingsUi(boolean showSettingsUi) {
            mShowSettingsUi = showSettingsUi;
            return this;
        }

        public ScanletAttributes build() {
            return new ScanletAttributes(this);
        }
    }
}
