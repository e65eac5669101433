// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): DeviceService, only the members the app calls (PrinterInitHandler, DeviceInfoHandler),
// written from those calls. It answers for the printer with a plausible device.
package unnamed;

import android.content.Context;

import com.hp.jetadvantage.link.api.Result;
import com.hp.jetadvantage.link.api.device.DeviceInfo;

public class DeviceService {

    public static boolean isAvailable(Context context) {
        return true;
    }

    public static DeviceInfo getDeviceInfo(Context context, Result result) {
        Result.a(result, -1, null, null);
        return new DeviceInfo("HP LaserJet MFP (stand-in)", "STANDIN0001", "1.0.0");
    }
}
