package com.mivonia.utils.hardware;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import unnamed.ScreenUtil;

/**
 * Type of the device.
 */
public enum DeviceType {
    PHONE, TABLET, ANDROID_TV, ANDROID_TV_BOX;

    /**
     * Returns the type of the device.
     * @param context a valid context.
     * @return the detected device type.
     */
    public static DeviceType detect(Context context) {
        // Order matters: TV UI mode wins over telephony. Only devices without telephony are
        // checked for a battery: without one they count as a TV box, with one as a tablet.
        if (isTelevision(context)) {
            return ANDROID_TV;
        } else if (hasTelephony(context)) {
            // Telephony devices are split by screen size only.
            if (ScreenUtil.isLargeScreen(context)) {
                return TABLET;
            } else {
                return PHONE;
            }
        } else {
            if (!BatteryReceiver.isBatteryPresent(context)) {
                return ANDROID_TV_BOX;
            } else {
                return TABLET;
            }
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case TABLET:
                return "tablet";
            case PHONE:
                return "phone";
            case ANDROID_TV:
                return "android tv";
            case ANDROID_TV_BOX:
                return "android tv box";
        }
        // Unreachable while every constant has a case, but Java still requires a return after the
        // switch.
        return "unknown";
    }

    /**
     * Returns whether the device is a TV.
     * @param context A valid context.
     * @return true if the device is a TV.
     */
    private static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Returns whether android device has telephony capabilities.
     * @param context A valid context.
     * @return true if device has telephone capabilities.
     */
    private static boolean hasTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service and PHONE_TYPE_NONE both count as no telephony.
        return !(tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }
}
