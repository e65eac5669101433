package unnamed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * PIN helpers of the application lock.
 */
public final class PinUtils {

    private PinUtils() {
    }

    /**
     * True when both PINs are equal. Two null PINs (the default PIN) count as the same.
     */
    public static boolean isSamePin(@Nullable String pin, @Nullable String otherPin) {
        return TextUtils.equals(pin, otherPin);
    }
}
