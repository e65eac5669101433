package com.mivonia.utils.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.Nullable;

import com.digitalpixel.client.R;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

/** Battery broadcast receiver.<br>
 * On any power event the receiver registers itself with {@link #registerForUpdates(Context)} to receive battery info.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private static final AsyncLogger logger = LoggerConfig.getLogger(BatteryReceiver.class);

    /**
     * Static so getBatteryLevel can read the last ACTION_BATTERY_CHANGED intent without an
     * instance. It stays null until the first such intent arrives.
     */
    @Nullable
    private static Intent batteryIntent = null;

    /**
     * The receiver that the last power event registered for updates. The next power event
     * registers its own in its place.
     */
    @Nullable
    private static BatteryReceiver updatesReceiver = null;

    /**
     * 3 means no warning. Lower values mark deeper thresholds: 2 at 10%, 1 at 5% and 0 at 2%.
     */
    private int warnLevel = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Each power event registers for ACTION_BATTERY_CHANGED. That broadcast is sticky, so the
        // current battery state is delivered right after registering.
        switch (action) {
            case Intent.ACTION_POWER_DISCONNECTED:
                logger.info(context.getString(R.string.battery_info_disconnected));
                registerForUpdates(context);
                break;

            case Intent.ACTION_POWER_CONNECTED:
                logger.info(context.getString(R.string.battery_info_connected));
                registerForUpdates(context);
                break;

            case Intent.ACTION_BATTERY_LOW:
                logger.warn(context.getString(R.string.battery_warn_low));
                registerForUpdates(context);
                break;

            case Intent.ACTION_BATTERY_OKAY:
                logger.info(context.getString(R.string.battery_info_okay));
                registerForUpdates(context);
                break;

            case Intent.ACTION_BATTERY_CHANGED:
                batteryIntent = intent;

                // Check battery intent
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                // 0 is the default when the status extra is missing. Such intents are still stored
                // above but produce no warning.
                if (status == 0 ||
                        status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                    break;
                }

                float battery = getBatteryLevel();

                // assign current warning level
                int lastLevel = warnLevel;
                // Example: level 4 of scale 100 gives 0.04, so warnLevel becomes 1. Exactly 0.02
                // gives 0.
                if (battery <= 0.1f && battery > 0.05f) {
                    warnLevel = 2; // warn at 10%
                } else if (battery <= 0.05f && battery > 0.02f) {
                    warnLevel = 1; // warn at 5%
                } else if (battery <= 0.02f) {
                    warnLevel = 0; // warn at 2%
                } else {
                    warnLevel = 3; // no warning
                }

                // warn if level changed
                if (warnLevel < lastLevel) {
                    switch (warnLevel) {
                        case 2:
                            logger.warn(context.getString(R.string.battery_warn_10));
                            break;

                        case 1:
                            logger.warn(context.getString(R.string.battery_warn_5));
                            break;

                        case 0:
                            logger.error(context.getString(R.string.battery_warn_2));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Returns the current battery level [0..1].
     * @return battery level [0..1] or -1 if unknown.
     */
    public static float getBatteryLevel() {
        // Returns -1 until a battery intent has been received.
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= -1 && scale >= -1) {
                return level / (float) scale;
            }
        }
        return -1;
    }

    /**
     * Registers for battery information updates; the {@link Intent#ACTION_BATTERY_CHANGED} broadcast
     * event will be delivered to this receiver.
     * @param context A valid context.
     */
    private void registerForUpdates(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Context appContext = context.getApplicationContext();
        if (updatesReceiver != null) {
            appContext.unregisterReceiver(updatesReceiver);
        }
        updatesReceiver = this;
        appContext.registerReceiver(this, filter);
    }

    /**
     * Returns whether android device has a battery device.
     * @param context A valid context.
     * @return true if a battery device is available.
     */
    public static boolean isBatteryPresent(Context context) {
        // A null receiver only returns the current sticky battery intent and registers nothing.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == -1) {
                return false;
            } else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                return false;
            } else {
                // A known status alone is not enough. A non-empty technology string is also
                // required.
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                return technology != null && !technology.isEmpty();
            }
        } else {
            return false;
        }
    }
}
