/*
 * Static helpers for screen brightness and display size: brightness goes through system settings
 * and optionally a Window, size comes from real display metrics, and screen class comes from the
 * physical diagonal.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtil {
    private static final AsyncLogger logger = LoggerConfig.getLogger(ScreenUtil.class);

    public static int getBrightness(Context context) {
        try {
            // Any failure, such as a missing setting or a null context, returns -1.
            return Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            return -1;
        }
    }

    public static void setBrightness(Context context, int brightnessValue, @Nullable Window window) {
        // From Android 6.0, writing system settings needs the user-granted write permission;
        // without it the call only logs a warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(context)) {
            logger.warn("Ignore: setting brightness. Application can't write Settings.System!");
            return;
        }

        // Values outside 0 to 255 are ignored silently.
        if(brightnessValue < 0 || brightnessValue > 255)
            return;

        // Manual mode is set first so that automatic brightness does not replace the value written
        // next.
        ContentResolver cResolver = context.getContentResolver();

        //Set to manual mode.
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        //Apply the value that is in range.
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightnessValue);

        if(window != null)
        {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Window brightness uses the range 0 to 1, so 128 becomes 128 / 255 ≈ 0.502.
            layoutParams.screenBrightness = (float) brightnessValue / 255f;
            window.setAttributes(layoutParams);
        }
    }

    public static ScreenSize getScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics realMetrics = new DisplayMetrics();
        // Real metrics cover the whole display, including areas used by system bars.
        windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
        return new ScreenSize(realMetrics.widthPixels, realMetrics.heightPixels);
    }

    public static boolean isLargeScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double diagonalInches =
                Math.sqrt(
                        Math.pow(metrics.widthPixels / metrics.xdpi, 2d)
                                + Math.pow(metrics.heightPixels / metrics.ydpi, 2d));
        // Example: 1200 x 1920 px at 240 dpi is 5 by 8 inches, about 9.43 diagonal, rounded to
        // 9.4, so large; 6.96 would round to 7.0 and count too.
        double roundedDiagonal = Math.round(diagonalInches * 10) / 10d;
        return roundedDiagonal >= 7.0d;
    }

    public static final class ScreenSize {
        public int width;
        public int height;

        ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
