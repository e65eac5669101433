/*
 * Turns URLs from page content into full or local URIs, using one shared page parent string as the
 * base. resolveUri and resolveUriWithBase join a relative URL onto a base, and toLocalUri maps
 * file URLs back onto the page parent. The lazily created instance only holds the allowed URL set
 * read from preferences.
 */
package unnamed;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.mivonia.velnonor.client.VelnonorApplication;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlResolver {

    /**
     * Shared base for resolution; while it is empty, resolveUri returns URLs unchanged and
     * toLocalUri throws.
     */
    public static String pageParent = "";

    private static UrlResolver instance;

    /**
     * Both patterns are compiled from the cache root on first use and then kept; each stays null
     * if compiling fails, and toLocalUri then throws.
     */
    @Nullable
    private static Pattern localUrlPattern;
    @Nullable
    private static Pattern localFilePattern;

    private static final AsyncLogger log = LoggerConfig.getLogger(UrlResolver.class);
    private static final Object instanceLock = new Object();

    private Set<String> allowedUrls;

    private UrlResolver(){
        // Read once when the instance is created; null when nothing is stored.
        allowedUrls = VelnonorApplication.preferences.getStringSet("allowedUrl", null);
    }

    public static UrlResolver getInstance() {
        // Created on the first call under instanceLock; later calls return that same object.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new UrlResolver();
                }
            }
        }

        return instance;
    }

    public static Pair<Uri, Boolean> toLocalUri(String url) throws Exception {
        if (pageParent.isEmpty())
            throw new Exception("can't convert");

        if (localUrlPattern == null) {
            try {
                localUrlPattern = Pattern.compile("file://" + CacheManager.getRootDir().getAbsolutePath() + "/.*?(/.*)");
            } catch(Exception ex) {}
        }

        if (localFilePattern == null) {
            try {
                localFilePattern = Pattern.compile("file://(" + CacheManager.getRootDir().getAbsolutePath() + "){0}(/.*)");
            } catch(Exception ex) {}
        }

        if (localUrlPattern == null)
            throw new Exception("can't convert");

        Matcher matcher = localUrlPattern.matcher(url);

        if(matcher.matches()) {
            return new Pair<>(Uri.parse(pageParent + matcher.group(1)), true);
        }
        else {
            if(localFilePattern == null)
                throw new Exception("can't convert");

            matcher = localFilePattern.matcher(url);

            if(matcher.matches()) {
                log.error("Failed local url: " + url);
                return new Pair<>(Uri.parse(pageParent + matcher.group(2)), false);
            }
            else
                throw new Exception("can't convert");
        }
    }

    public static Uri resolveUri(String url) {
        Uri uri = Uri.parse(url);

        // Absolute URLs, and any URL while no page parent is set, come back unchanged.
        if (uri.isAbsolute())
            return uri;

        if (pageParent == null || pageParent.trim().isEmpty())
            return uri;

        if (uri.toString().startsWith("..")) {
            String _uri = uri.toString().substring(2);

            if (_uri.startsWith("/"))
                return Uri.parse(pageParent + _uri);
            else
                return Uri.parse(pageParent + "/" + _uri);
        }

        // Exactly one slash joins base and path, so "a.png" and "/a.png" both give parent +
        // "/a.png" when the parent has no trailing slash.
        if (uri.toString().startsWith("/"))
            return Uri.parse(pageParent + uri.toString());
        else
            return Uri.parse(pageParent + "/" + uri.toString());
    }


    /**
     * Same rules as resolveUri, applied against a base the caller supplies and without the
     * empty-base check.
     */
    public static Uri resolveUriWithBase(String url, String inputPageParent) {
        Uri uri = Uri.parse(url);

        if (uri.isAbsolute()) {
            return uri;
        }

        if (uri.toString().startsWith("..")) {
            String _uri = uri.toString().substring(2);

            if (_uri.startsWith("/"))
                return Uri.parse(inputPageParent + _uri);
            else
                return Uri.parse(inputPageParent + "/" + _uri);
        }

        if (uri.toString().startsWith("/"))
            return Uri.parse(inputPageParent + uri.toString());
        else
            return Uri.parse(inputPageParent + "/" + uri.toString());
    }


    public static String getPageParent() {
        return pageParent;
    }

    public Set<String> getAllowedUrls() {
        return allowedUrls;
    }
}
