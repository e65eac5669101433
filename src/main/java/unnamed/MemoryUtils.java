package unnamed;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory figures of the device for DeviceInfoCollector.
 */
public final class MemoryUtils {

    private MemoryUtils() {
    }

    /**
     * Total memory of the device in bytes.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}
