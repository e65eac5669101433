package com.hp.jetadvantage.link.api.copier;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.v4.util.Preconditions;

/**
 * Immutable attributes that describe default {@link Copylet} instance behavior.
 */
public class CopyletAttributes implements Parcelable {

    public static final Creator<CopyletAttributes> CREATOR = new Creator<CopyletAttributes>() {

        @Override
        public CopyletAttributes createFromParcel(Parcel source) {
            return new CopyletAttributes(source);
        }

        @Override
        public CopyletAttributes[] newArray(int size) {
            return new CopyletAttributes[size];
        }
    };

    @Keep
    final int mVersion;

    @Keep
    public final boolean mShowSettingsUi;

    @Keep
    final boolean mShowCredentialsUi;

    /**
     * Flag indicating if {@link Copylet} should provide a credentials entry screen if full user
     * authentication is required before certain {@link Copylet} methods can be called.
     */
    @Keep
    public boolean getShowCredentialsUI() {
        return mShowCredentialsUi;
    }

    @SuppressLint("RestrictedApi")
    private CopyletAttributes(Parcel source) {
        // Reads fields in the same order writeToParcel writes them: version int, then settings
        // byte, then credentials byte. Changing one side without the other misreads the data.
        mVersion = source.readInt();
        // A version below 1 makes checkArgument throw IllegalArgumentException, so unparceling
        // fails instead of building an instance.
        Preconditions.checkArgument(mVersion >= 1);
        // Any nonzero byte counts as true, though writeToParcel only writes 0 or 1.
        mShowSettingsUi = source.readByte() != 0;
        mShowCredentialsUi = source.readByte() != 0;
    }

    private CopyletAttributes(Builder builder) {
        mVersion = VERSION;
        mShowSettingsUi = builder.mShowSettingsUi;
        mShowCredentialsUi = builder.mShowCredentialsUi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the current VERSION (3), not mVersion, so an instance read with version 1 is
        // written back out as version 3.
        dest.writeInt(VERSION);
        dest.writeByte((byte) (mShowSettingsUi ? 1 : 0));
        dest.writeByte((byte) (mShowCredentialsUi ? 1 : 0));
    }

    /**
     * Mutable object used to build an immutable {@link CopyletAttributes} instance.
     */
    @Keep public static class Builder {

        /**
         * By default the settings UI is hidden and the credentials screen is shown.
         */
        boolean mShowSettingsUi = false;
        boolean mShowCredentialsUi = true;

        /**
         * Creates attributes using the State provided.
         *
         * @return the copylet attributes
         */
        public CopyletAttributes build() {
            return new CopyletAttributes(this);
        }

        /**
         * Sets if copylet should provide a credentials screen if user authentication is required.
         */
        public Builder setShowCredentialsUi(boolean showCredentialsUI) {
            mShowCredentialsUi = showCredentialsUI;
            return this;
        }

        /**
         * Sets if copylet provides a settings user interface.
         */
        public Builder setShowSettingsUi(boolean showSettingsUi) {
            mShowSettingsUi = showSettingsUi;
            return this;
        }
    }

    private static final int VERSION = 3;
}
