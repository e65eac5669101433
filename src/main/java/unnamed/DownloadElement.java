/*
 * Describes one remote resource to be cached: it reads the resource's metadata over HTTP, maps its
 * URL to a file under the cache root and builds the database record to store for it. fetchMetadata
 * sends a HEAD request, or for Google Drive links a POST whose JSON answer names the real download
 * URL, and fills the header-derived fields. initialized is set only by a run that throws nothing,
 * and getDownloadUrl and createDatabaseElement require it. restoreFrom supplies the previously
 * stored values, which createDatabaseElement compares against so that it returns only what
 * changed. The path methods share one lazily computed cache path and file under the instance lock.
 */
package unnamed;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;

import android.net.Uri;

import com.mivonia.cache.CacheException;
import com.mivonia.cache.CachePriority;
import com.mivonia.utils.tools.enums.MimeType;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class DownloadElement {
    private static final AsyncLogger LOG = LoggerConfig.getLogger(DownloadElement.class);

    /**
     * Captures the digits after 'max-age='. The pattern must match the whole header, so 'public,
     * max-age=3600' yields 3600, and 'max-age=60, must-revalidate' also matches because its tail
     * has no digits; a tail that contains digits makes the match fail.
     */
    private static final Pattern MAX_AGE_PATTERN = Pattern.compile(".*max-age=([0-9]*)[^0-9]*");
    /**
     * Takes the text after the last dot inside the quoted name, so 'filename:"a.tar.gz"' yields
     * 'gz'; it needs a colon after filename.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile(".*filename:\".*\\.(.*)\"");

    /**
     * One short-timeout client is shared by every instance.
     */
    private static final OkHttpClient httpClient = HttpUtils.shortTimeoutClient();
    /**
     * rewritePath reshapes a path that matches any of these before it becomes part of the cache
     * path.
     */
    private static final CopyOnWriteArrayList<Pattern> rewritePatterns = new CopyOnWriteArrayList<>();

    static {
        // Added once for the class, not by every element.
        rewritePatterns.add(Pattern.compile("^/public-api/content/[0-9a-z]{32}/displayUrl"));
    }

    /**
     * Milliseconds since the epoch at construction.
     */
    private final long createdTime = new Date().getTime();
    private final Uri uri;
    private final String urlString;
    private final boolean isGoogleDrive;
    private String downloadUrl;
    private CachePriority priority;
    private String mimeType;
    private long contentLength;
    private String etag;
    private long lastModified;
    private String cacheControl;
    private String storedMimeType;
    private List<String> storedETags;
    private long storedLastModified;
    private long storedValidUntil;
    private String googleDriveId;
    private boolean useQuery;
    /**
     * Set only at the end of a fetchMetadata call that threw nothing; volatile so other threads
     * see the change.
     */
    private volatile boolean initialized;
    /**
     * First comes from restoreFrom, then fetchMetadata overwrites it from the status code of a
     * non-Drive request.
     */
    private volatile boolean storedCode404;
    /**
     * When set, createDatabaseElement returns a record even when nothing changed.
     */
    private boolean forceStore;

    /**
     * Computed once by getCachePath and then reused, so later changes to useQuery do not affect
     * it.
     */
    private String cachePath;

    private File cacheFile;

    public DownloadElement(Uri uri) throws CacheException {
        this.uri = uri;
        this.urlString = uri.toString();

        this.downloadUrl = "";
        this.priority = null;
        this.mimeType = "";
        this.contentLength = 0;
        this.etag = "";
        this.lastModified = 0;
        this.cacheControl = "";

        this.storedMimeType = null;
        this.storedETags = null;
        this.storedLastModified = 0L;
        this.storedValidUntil = 0L;
        this.initialized = false;
        this.storedCode404 = false;
        // Only links with the Google Drive 'uc' prefix take the Drive path; for them the 'id'
        // query parameter becomes the cache key, and getCachePath throws if it is absent.
        this.isGoogleDrive = uri.toString().startsWith("https://docs.google.com/uc");
        if (isGoogleDrive) {
            this.googleDriveId = parseDriveId();
        }
        this.useQuery = true;
        this.forceStore = false;
    }

    /**
     * Same as the one-argument constructor, except that a priority given here is kept and never
     * derived from Content-Length.
     */
    public DownloadElement(Uri uri, CachePriority priority) throws CacheException {
        this.uri = uri;
        this.urlString = uri.toString();

        this.downloadUrl = "";
        this.priority = priority;
        this.mimeType = "";
        this.contentLength = 0;
        this.etag = "";
        this.lastModified = 0;
        this.cacheControl = "";

        this.storedMimeType = null;
        this.storedETags = null;
        this.storedLastModified = 0L;
        this.storedValidUntil = 0L;
        this.initialized = false;
        this.storedCode404 = false;
        this.isGoogleDrive = uri.toString().startsWith("https://docs.google.com/uc");
        if (isGoogleDrive) {
            this.googleDriveId = parseDriveId();
        }
        this.useQuery = true;
        this.forceStore = false;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public CachePriority getPriority() {
        return priority;
    }

    public void setPriority(CachePriority priority) {
        this.priority = priority;
    }

    public boolean isGoogleDrive() {
        return isGoogleDrive;
    }

    /**
     * Any exception while reading the query becomes a CacheException, so a malformed link fails at
     * construction.
     */
    private String parseDriveId() throws CacheException {
        try {
            return uri.getQueryParameter("id");
        } catch (Exception e) {
            throw new CacheException("Corrupt download link", e);
        }
    }

    public String getUrlString() {
        return urlString;
    }

    public String getDownloadUrl() throws CacheException {
        if (!initialized) {
            throw new CacheException(String.format("DownloadElement (%s) not initialized", urlString));
        }
        return downloadUrl;
    }

    public void setForceStore() {
        forceStore = true;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getEtag() {
        return etag;
    }

    public long getStoredValidUntil() {
        return storedValidUntil;
    }

    public String getStoredMimeType() {
        return storedMimeType;
    }

    public boolean isCode404() {
        return storedCode404;
    }

    /**
     * Takes effect only if called before the first getCachePath, because the path is computed
     * once.
     */
    public void disableQuery() {
        useQuery = false;
    }

    public void fetchMetadata() {
        Response response = null;
        try {
            Request httpRequest;
            if (isGoogleDrive) {
                // Drive links are POSTed with an empty body. The text from the first '{' on is
                // parsed as JSON, and no other metadata is read for them. An answer with no '{'
                // gives substring(-1), which throws, so the element stays uninitialized.
                httpRequest = new Request.Builder().url(uri.toString()).post(RequestBody.create(null, new byte[0])).build();
                response = httpClient.newCall(httpRequest).execute();

                // the download url is read from the JSON part of the response body
                String responseString = response.body().string();
                JSONObject object = new JSONObject(responseString.substring(responseString.indexOf('{')));
                downloadUrl = object.getString("downloadUrl");
            } else {
                // get download url
                downloadUrl = uri.toString();
                httpRequest = new Request.Builder().url(downloadUrl).head().build();
                response = httpClient.newCall(httpRequest).execute();

                // A 405 to HEAD is recorded the same way as a 404. Both paths still reach the end
                // and set initialized.
                if (response.code() == HttpURLConnection.HTTP_BAD_METHOD) {
                    LOG.warn("'HEAD' request method is not allowed for url: " + downloadUrl);
                    storedCode404 = true;
                } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    storedCode404 = true;
                } else {
                    // A 404 restored from the database no longer holds once the file is served.
                    storedCode404 = false;
                    // A 'Msd-Cache-Disabled: true' header throws here; the generic catch below
                    // logs it, and the element stays uninitialized.
                    String cacheDisabled = response.header("Msd-Cache-Disabled", null);
                    if (cacheDisabled != null && cacheDisabled.equals("true")) {
                        throw new CacheException("caching disabled");
                    }

                    // mimetype
                    String mimeType = response.header("Content-Type", null);
                    if (mimeType != null) {
                        // Parameters are dropped: 'text/html; charset=UTF-8' gives 'text/html'.
                        this.mimeType = mimeType.split(";")[0];
                    } else {
                        // fallback: get from uri extension
                        String path = uri.getPath();
                        if (path != null) {
                            try {
                                int index = path.lastIndexOf(".");
                                if (index != -1) {
                                    // The extension after the last dot is looked up by name in
                                    // MimeType; a lookup that throws leaves mimeType empty and
                                    // moves on to the Content-Disposition fallback.
                                    this.mimeType = MimeType.valueOf(path.substring(index + 1)).value;
                                }
                            } catch (Exception ignored) {}
                        }

                        if (this.mimeType.isEmpty()) {
                            // fallback: get from file name
                            String contentDisposition = response.header("Content-Disposition", null);
                            if (contentDisposition != null) {
                                Matcher m = FILENAME_PATTERN.matcher(contentDisposition);
                                if (m.matches()) {
                                    try {
                                        this.mimeType = MimeType.valueOf(m.group(1)).value;
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    }

                    // etag
                    String eTag = response.header("ETag", null);
                    if (eTag != null) {
                        this.etag = eTag;
                    }

                    // last modified
                    String lastModified = response.header("Last-Modified", null);
                    if (lastModified != null) {
                        try {
                            // An unparsable date is ignored and lastModified stays 0, which later
                            // turns off the last-modified check.
                            this.lastModified = HttpUtils.HTTP_DATE_FORMAT.parse(lastModified).getTime();
                        } catch (Exception ignored) {}
                    }

                    // cache control
                    String cacheControl = response.header("Cache-Control", null);
                    if (cacheControl != null) {
                        this.cacheControl = cacheControl;
                    }

                    // content length
                    String contentLengthHeader = response.header("Content-Length", null);
                    if (contentLengthHeader != null) {
                        try {
                            this.contentLength = Long.parseLong(contentLengthHeader);

                            if (this.priority == null) {
                                // Size sets the priority only when none was given: up to 0.2 MiB
                                // (about 209,715 bytes) is HIGH, up to 2 MiB is NORMAL, and
                                // anything above is LOW. For example, 1,048,576 bytes is 1.0 MiB
                                // and so NORMAL.
                                double contentLengthMB = this.contentLength / (1024.0 * 1024.0);

                                if (contentLengthMB <= 0.2) {
                                    this.priority = CachePriority.HIGH;
                                } else if (contentLengthMB <= 2.0) {
                                    this.priority = CachePriority.NORMAL;
                                } else {
                                    this.priority = CachePriority.LOW;
                                }
                            }
                        } catch (NumberFormatException ignored) {}
                    }

                    // A missing or unparsable Content-Length falls back to NORMAL.
                    if (this.priority == null) {
                        this.priority = CachePriority.NORMAL;
                    }
                }
            }
        } catch (UnknownHostException | SocketTimeoutException | SSLException e) {
            // connection failed: stays uninitialized, nothing logged
            return;
        } catch (IOException e) {
            // Logs the message when there is one, otherwise the exception itself.
            String message = e.getMessage();
            if (message != null) {
                LOG.warn(message);
            } else {
                LOG.warn(e);
            }
            return;
        } catch (Exception e) {
            LOG.warn(e);
            return;
        } finally {
            // Closes the response on every path, including the early returns from the catch
            // blocks.
            if (response != null) {
                response.close();
            }
        }
        initialized = true;
    }

    /**
     * For a matching path the last '/' becomes '.', so '/public-api/content/<id>/displayUrl' turns
     * into '/public-api/content/<id>.displayUrl'. The first matching pattern decides, and other
     * paths pass through unchanged.
     */
    private synchronized String rewritePath(String path) {
            for (Pattern pattern : rewritePatterns) {
                if (pattern.matcher(path).matches()) {
                    int index = path.lastIndexOf('/');
                    return path.substring(0, index) + "." + path.substring(index + 1);
                }
            }

        return path;
    }

    public synchronized String getCachePath() throws CacheException {
        if (cachePath == null) {
            if (isGoogleDrive) {
                if (googleDriveId != null) {
                    cachePath = File.separator + "uc" + File.separator + googleDriveId;
                } else {
                    throw new CacheException("Unknown Google Drive file id!");
                }
            } else {
                String host = uri.getHost();
                String path = uri.getPath();
                if (host == null || path == null) {
                    throw new CacheException("Invalid url: " + uri.toString());
                }

                // A missing port (-1) adds nothing; an explicit one adds '.port' after the host.
                String port = uri.getPort() == -1 ? "" : "." + uri.getPort();

                cachePath = File.separator + host + port + rewritePath(path);
                if (useQuery) {
                    String query = uri.getQuery();
                    if (query != null) {
                        try {
                            // The query is URL-encoded together with its '?' so it stays inside
                            // one file name: '?x=1' becomes '%3Fx%3D1'.
                            query = URLEncoder.encode("?" + query, "UTF-8");
                            cachePath += query;
                        } catch (Exception e) {
                            throw new CacheException("Invalid url: " + uri.toString());
                        }
                    }
                }
            }
        }

        return cachePath;
    }

    public synchronized boolean exists() throws CacheException {
        return getCacheFile().exists();
    }

    public synchronized File getCacheFile() throws CacheException {
        if (cacheFile == null) {
            File file = new File(CacheManager.getRootDir(), getCachePath());
            // Rejects a path whose canonical form lies outside the cache root, such as one that
            // climbs out through '..'.
            checkInsideRootDir(file);
            cacheFile = file;
        }

        // create dir
        File dir = cacheFile.getParentFile();
        // Parent directories are checked on every call. A mkdirs failure is only logged, so
        // writing the file can still fail later.
        if (!dir.exists()) {
            if (!dir.mkdirs()) LOG.warn("Error creating directory for caching! " + dir.getAbsolutePath());
        }

        return cacheFile;
    }

    private static void checkInsideRootDir(File file) throws CacheException {
        String rootPath;
        String filePath;
        try {
            rootPath = new File(CacheManager.getRootDir(), "").getCanonicalPath();
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new CacheException("Invalid cache path: " + file.getPath(), e);
        }
        // Comparing against the root plus a separator keeps a sibling such as '/cache2/x' from
        // passing as inside '/cache'.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.startsWith(prefix)) {
            throw new CacheException("Invalid cache path: " + file.getPath());
        }
    }

    public synchronized void deleteCacheFile() throws CacheException {
        File file = getCacheFile();

        if (file.exists()) {
            if (!file.delete()) LOG.warn("Local file couldn't be deleted");
        }
    }

    public synchronized File getPartFile() throws CacheException {
        return new File(getPartFilePath());
    }

    public synchronized void deletePartFile() throws CacheException {
        File file = getPartFile();

        if (file.exists()) {
            if (!file.delete()) LOG.warn("Local part file couldn't be deleted");
        }
    }

    public synchronized void commitPartFile() throws CacheException {
        File partFile = getPartFile();
        File cacheFile = getCacheFile();
        // A failed rename is only logged, and the part file then stays where it is.
        if (!partFile.renameTo(cacheFile)) {
            LOG.warn(String.format("Error while renaming file %s to %s in directory %s!", partFile.getName(), cacheFile.getName(), cacheFile.getParent()));
        }
    }

    public synchronized String getCacheFilePath() throws CacheException {
        return getCacheFile().getAbsolutePath();
    }

    public synchronized String getPartFilePath() throws CacheException {
        // The part file sits next to the cache file, with '.part' appended to its full path.
        return String.format("%s.part", getCacheFilePath());
    }

    public synchronized DatabaseElement createDatabaseElement() throws CacheException {
        if (!initialized) {
            throw new CacheException(String.format("DownloadElement (%s) not initialized", urlString));
        }

        boolean validated = false;
        // The record is keyed by the cache path and starts empty. Only fields that differ from the
        // restored values are filled; the rest keep DatabaseElement's defaults, including a 404
        // flag of false.
        DatabaseElement databaseElement = new DatabaseElement(getCachePath());

        // last modified
        if (lastModified > storedLastModified) {
            databaseElement.setLastModifiedTime(lastModified);
            validated = true;
        }

        // eTag
        if (!etag.equals("")) {
            // A non-empty ETag counts as new unless it equals one of the stored tags; the record
            // then carries only this new tag.
            boolean matched = false;
            if (storedETags != null) {
                for (String eTag : storedETags) {
                    if (etag.equals(eTag)) {
                        matched = true;
                    }
                }
            }

            if (!matched) {
                databaseElement.addETag(getEtag());
                validated = true;
            }
        }

        // cache-control (max age)
        if (etag.isEmpty() && lastModified == 0) {
            Matcher matcher = MAX_AGE_PATTERN.matcher(cacheControl);
            if (matcher.matches() && storedValidUntil < System.currentTimeMillis()) {
                try {
                    long maxAge = Long.parseLong(matcher.group(1));
                    if (maxAge > 0) {
                        databaseElement.setValidUntil(System.currentTimeMillis() + maxAge * 1000);
                        validated = true;
                    }
                } catch (Exception ignored) {}
            }
        }

        // mime type
        if ((storedMimeType == null || storedMimeType.equals("")) && !mimeType.equals("")) {
            databaseElement.setMimeType(mimeType);
            validated = true;
        }

        // Null means there is nothing new to store, unless setForceStore was called.
        if (!validated && !forceStore) {
            return null;
        }

        return databaseElement;
    }

    /**
     * The stored eTags become the database element's own list, not a copy. A null element leaves
     * the constructor defaults in place.
     */
    public synchronized void restoreFrom(DatabaseElement dbElement) {
        if (dbElement != null) {
            storedMimeType = dbElement.mimeType;
            storedETags = dbElement.eTags;
            storedLastModified = dbElement.lastModifiedTime;
            storedValidUntil = dbElement.validUntil;
            storedCode404 = dbElement.code404;
        }
    }
}
