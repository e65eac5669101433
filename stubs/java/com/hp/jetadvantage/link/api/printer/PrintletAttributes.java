// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.printer), which is not
// served: PrintletAttributes, only the members the app calls (PrintHandler), written from those
// calls.
package com.hp.jetadvantage.link.api.printer;

/**
 * Immutable attributes of the print request itself: whether the settings UI is shown.
 */
public class PrintletAttributes {

    public final boolean mShowSettingsUi;

    private PrintletAttributes(Builder builder) {
        mShowSettingsUi = builder.mShowSettingsUi;
    }

    public static class Builder {

        boolean mShowSettingsUi = false;

        public Builder setShowSettingsUi(boolean showSettingsUi) {
            mShowSettingsUi = showSettingsUi;
            return this;
        }

        public PrintletAttributes build() {
            return new PrintletAttributes(this);
        }
    }
}
