package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

public class HttpUtils {

    // date format used in HTTP headers
    final static SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    private final static ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    /**
     * Compiles each pattern on every call, and the whole string must match.
     */
    public static boolean matchesAny(String[] patterns, String str) {
        for (String pattern: patterns) {
            if (Pattern.compile(pattern).matcher(str).matches()) {
                return true;
            }
        }

        return false;
    }
}
