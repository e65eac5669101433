package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mivonia.velnonor.client.UsbReceiver;

/**
 * Asks the user for access to a USB device. The answer comes back to UsbReceiver as the
 * USB_PERMISSION broadcast.
 */
public final class UsbPermissions
{
    private static final AsyncLogger log = LoggerConfig.getLogger(UsbPermissions.class);

    public static void requestPermission(Context context, UsbDevice device)
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null)
        {
            log.debug("Requesting usb permission for " + device.getDeviceName());
            Intent intent = new Intent(context, UsbReceiver.class).setAction("com.mivonia.velnonor.client.USB_PERMISSION");
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }
}
