package unnamed;

import java.lang.reflect.Method;

/**
 * Reads and writes Android system properties. android.os.SystemProperties is hidden API, so it is
 * reached through reflection. A failed read gives the default, a failed write is logged.
 */
public final class SystemPropertiesHelper {

    private static final AsyncLogger log = LoggerConfig.getLogger(SystemPropertiesHelper.class);

    private SystemPropertiesHelper() {
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception ex) {
            log.warn("Unable to read system property " + key, ex);
            return def;
        }
    }

    public static void set(String key, String value) {
        try {
            Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            set.invoke(null, key, value);
        } catch (Exception ex) {
            log.warn("Unable to set system property " + key, ex);
        }
    }
}
