/*
 * Handles USB broadcasts. On attach it checks whether the app already holds permission for the
 * device and asks for it through UsbPermissions if not. The reply comes back later under the app's
 * own permission action, and its result is only logged. Detach is only logged, and a null or
 * unknown action does nothing.
 */
package com.mivonia.velnonor.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.UsbPermissions;

public class UsbReceiver extends BroadcastReceiver {

    private static final AsyncLogger logger = LoggerConfig.getLogger(UsbReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // getAction can return null, and a switch on a null String throws NullPointerException, so
        // such intents are dropped before the switch.
        if (intentAction != null) {
            switch (intentAction) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    logger.debug("Usb device attached.");
                    // When EXTRA_DEVICE is absent or the USB service is unavailable, the attach
                    // ends here without a permission request.
                    UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (attachedDevice != null) {
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (usbManager != null) {
                            if (usbManager.hasPermission(attachedDevice)) {
                                logger.debug("Usb permission already granted for " + attachedDevice.getDeviceName());
                            } else {
                                // Request permission for this USB device
                                UsbPermissions.requestPermission(context, attachedDevice);
                            }
                        }
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    logger.debug("Usb device detached.");
                    break;

                // Only replies sent with exactly this action reach this branch. The granted flag
                // defaults to false, so a reply without it is logged as a failure.
                case "com.mivonia.velnonor.client.USB_PERMISSION":
                    UsbDevice grantedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (grantedDevice != null) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            logger.debug("Usb permission successfully granted for device " + grantedDevice.getDeviceName());
                        } else {
                            logger.warn("Error granting usb permission for device " + grantedDevice.getDeviceName());
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

}
