package unnamed;

import android.os.StatFs;
import android.support.annotation.Nullable;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * HTTP functions.
 */
public class HttpUtils {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(HttpUtils.class);
    private static final String[] URLS = {
            "http://icanhazip.com/",
            "http://canihazip.com/s",
            "http://ip.appspot.com",
            "http://checkip.dyndns.org"
    };
    private static final Pattern IP_PATTERN = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    /**
     * Used by formatSpeed to tell sub-second durations from longer ones.
     */
    private static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);

    // date format used in HTTP headers
    final static SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    private final static ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    private HttpUtils() {
    }

    public static OkHttpClient shortTimeoutClient() {
        return shortTimeoutClient(null);
    }

    public static OkHttpClient shortTimeoutClient(@Nullable Class source) {
        // Each call builds a new client with its own connection pool. Retries and redirects are
        // enabled, and Stetho is added as a network interceptor, so it sees every request made on
        // the network.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .addNetworkInterceptor(new StethoInterceptor())
                .build();
    }

    public static OkHttpClient longTimeoutClient() {
        return longTimeoutClient(null);
    }

    public static OkHttpClient longTimeoutClient(@Nullable Class source) {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .addNetworkInterceptor(new StethoInterceptor())
                .build();
    }

    /**
     * Used to read the local ip address of the device
     *
     * @return a List of all the valid local ip addresses of the device
     */
    public static List<String> getLocalIpAddresses() {
        // Only non-loopback IPv4 addresses are collected, in interface enumeration order. A
        // SocketException discards the addresses already gathered and returns an empty list.
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            List<String> adresses = new ArrayList<>();
            // getNetworkInterfaces() can return null when no interfaces are found.
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    for (Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                         inetAddressEnumeration.hasMoreElements(); ) {
                        InetAddress inetAddress = inetAddressEnumeration.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            // should only be IPv4 addresses
                            if (inetAddress instanceof Inet4Address) {
                                String address = inetAddress.getHostAddress();
                                adresses.add(address);
                            }
                        }
                    }
                }
            }
            return adresses;
        } catch (SocketException e) {
            return Collections.emptyList();
        }
    }


    /**
     * Determine total size of file with a HEAD request.
     *
     * @return size of file or 0
     */
    public static long contentLength(String url, @Nullable OkHttpClient okHttpClient) {
        // Returns 0 when the header is missing, cannot be parsed or the call fails. download()
        // treats 0 as an unknown size.
        Response response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder().url(url).head();
            Request request = requestBuilder.build();
            if (okHttpClient == null) {
                response = HttpUtils.shortTimeoutClient().newCall(request).execute();
            } else {
                response = okHttpClient.newCall(request).execute();
            }

            String contentLength = response.header("Content-Length", null);
            if (contentLength != null) {
                return Long.parseLong(contentLength);
            } else {
                // Default
                return 0;
            }
        } catch (Exception e) {
            // Default
            LOG.warn(e);
            return 0;
        } finally {
            // The body is closed on every path so the connection is released even when parsing
            // throws.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }

    // -----------------
    //   Synchronous
    // -----------------

    /**
     * Download file defined by url.
     * Implicit: starts to download from beginning
     *
     * @param url    the remote url
     * @param output the downloaded file name & path
     */
    public static void download(String url, File output) throws IOException, InterruptedException {
        download(url, output, true, -1);
    }

    /**
     * Download file defined by url.
     *
     * @param url       the remote url
     * @param output    the downloaded file name & path
     * @param overwrite overwrites the already downloaded part if exists
     */
    public static void download(String url, File output, boolean overwrite) throws IOException, InterruptedException {
        download(url, output, overwrite, -1);
    }

    /**
     * Download file defined by url.
     *
     * @param url           the remote url
     * @param output        the downloaded file name & path
     * @param overwrite     overwrites the already downloaded part if exists
     * @param expectedBytes the safe planned size of file, or -1 to determine it
     */
    public static void download(String url, File output, boolean overwrite, long expectedBytes) throws IOException, InterruptedException {
        download(url, output, overwrite, expectedBytes, null);
    }

    /**
     * Download file defined by url.
     * Binary download, buffered partially downloads allowed.
     *
     * @param url            the remote url
     * @param output         the downloaded file name & path
     * @param overwrite      overwrites the already downloaded part if exists
     * @param expectedBytes  the safe planned size of file, or -1 to determine it
     * @param okHttpClient   the OkHttp client which has been created in advance, or null for the default one
     */
    public static void download(final String url, final File output, final boolean overwrite,
                                final long expectedBytes, @Nullable OkHttpClient okHttpClient) throws IOException, InterruptedException {

        // Arguments are checked before any network or file work. An existing directory is rejected
        // as the output.
        if (url == null) {
            throw new NullPointerException("Parameter 'url' must not be null.");
        } else if (output == null) {
            throw new NullPointerException("Parameter 'output' must not be null.");
        } else if (output.isDirectory()) {
            throw new IllegalArgumentException("Parameter 'output' must not be an existing directory.");
        }

        final byte[] buffer = new byte[4096];
        // The same client is used for the HEAD request and for every attempt.
        final OkHttpClient client = (okHttpClient == null) ? shortTimeoutClient() : okHttpClient;

        long expectedSize = expectedBytes;
        boolean logReportNeeded = false;

        String averageSpeed = "n/a";
        int attempts = 0;
        IOException ioError = null;
        // Up to 3 attempts. Only IOExceptions other than FileNotFoundException are retried.
        do {
            // Resets buffer
            Arrays.fill(buffer, (byte) 0);

            // Determine size of file
            if (expectedSize == -1) {
                // The size is queried at most once, since contentLength() never returns -1. A
                // result of 0 skips the free-space check and resume on every attempt.
                expectedSize = contentLength(url, client);
            }

            // With overwrite set, the file is deleted at the start of every attempt, so a retry
            // starts from zero instead of resuming.
            if (output.isFile() && overwrite) {
                FileUtils.deleteFile(output);
            }

            if (Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
                throw new InterruptedException(String.format("Downloading %s interrupted.", url));
            }

            if (expectedSize != 0) {
                File parent = output.getParentFile();
                if (parent.exists()) {
                    StatFs stat = new StatFs(parent.getAbsolutePath());
                    long freeSpaceNeeded = expectedSize;
                    if (output.isFile()) {
                        // Example: 100 MB expected and 40 MB already on disk need more than 60 MB
                        // free. Because the test is <=, exactly 60 MB free also fails.
                        freeSpaceNeeded = expectedSize - output.length();
                    }
                    if (stat.getBlockSizeLong() * stat.getAvailableBlocksLong() <= freeSpaceNeeded) {
                        throw new IOException(String.format("Not enough free space for downloading %s", url));
                    }
                }

                // Progress is logged only for files larger than 20 MB
                if (expectedSize > (long) 20 * 1024 * 1024) {
                    logReportNeeded = true;
                }
            }

            Request request = null;
            Response response = null;
            try {
                if (expectedSize != 0) {
                    // Use support for resume
                    if (output.exists() && output.length() < expectedSize) {
                        // Asks for the remainder from the current length, e.g. 5000 bytes on disk
                        // gives "bytes=5000-".
                        request = new Request.Builder()
                                .url(url)
                                .get()
                                .header("Range", "bytes=" + output.length() + "-")
                                .build();
                    } else if (output.exists()) {
                        // A file at least the expected size counts as complete. No request is
                        // sent, and the final "Downloaded" log is skipped.
                        LOG.info(String.format("File (%s) download already completed", output.getName()));
                        return;
                    }
                }

                // Default download mode
                if (request == null) {
                    // Used when the size is unknown or the file does not exist yet.
                    request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                }

                // Executing request
                if (Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
                    throw new InterruptedException(String.format("Downloading %s interrupted.", url));
                }
                LOG.info(String.format("Downloading %s", url));
                response = client.newCall(request).execute();

                // Download
                BufferedOutputStream outputStream = null;
                if (response.isSuccessful()) {
                    boolean append = output.exists();
                    // Append only to an existing file when the server answered 206 with the rest.
                    // Otherwise the body is the whole file, which is written from the start.
                    if (append && response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        outputStream = new BufferedOutputStream(new FileOutputStream(output, true)); // append
                    } else {
                        outputStream = new BufferedOutputStream(new FileOutputStream(output));
                    }
                } else {
                    // Non-2xx responses become FileNotFoundException, which the catch below
                    // rethrows without retrying.
                    throw new FileNotFoundException(String.format(Locale.getDefault(),
                            "Downloading %s error! (code: %d)", url, response.code()));
                }

                InputStream input = null;
                try {
                    long startTime = System.nanoTime();
                    long lastReportTime = startTime;
                    int lastReportedBlock = 0;
                    int totalBytesRead = 0;
                    int bytesSinceLastReport = 0;

                    input = response.body().byteStream();
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        totalBytesRead += read;
                        bytesSinceLastReport += read;

                        if (logReportNeeded) {
                            // Report once per each further 10 MB of the file
                            int block = (int) output.length() / (10 * 1024 * 1024);
                            if (block > lastReportedBlock) {
                                long snapshot = System.nanoTime();
                                // The percentage is relative to expectedSize. The speed covers
                                // only the bytes since the previous report.
                                LOG.info(String.format(Locale.ENGLISH, "File (%s) downloading in progress, %s %% has been downloaded. (%s)",
                                        output.getName(),
                                        new DecimalFormat("#,##0.0")
                                                .format((double) output.length() / expectedSize * 100.0),
                                        formatSpeed(bytesSinceLastReport, snapshot - lastReportTime)));
                                lastReportTime = snapshot;
                                lastReportedBlock = block;
                                bytesSinceLastReport = 0;
                            }
                        }

                        if (Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
                            throw new InterruptedException(String.format("Downloading %s interrupted.", url));
                        }
                    }
                    // Average speed of this attempt only. Bytes from earlier attempts are not
                    // included.
                    averageSpeed = formatSpeed(totalBytesRead, System.nanoTime() - startTime);
                } finally {
                    if (outputStream != null) {
                        try {
                            // Close errors are swallowed so they do not replace an exception
                            // thrown from the read loop.
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
                // Success clears the error left by an earlier attempt and leaves the retry loop.
                ioError = null;
                break;
            } catch (FileNotFoundException e) {
                // Not retried
                throw e;
            } catch (IOException e) {
                // Kept and rethrown only if all attempts fail. An interrupted thread stops here
                // instead of retrying.
                ioError = e;
                if (Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
                    throw new InterruptedException(String.format("Downloading %s interrupted.", url));
                }
            } finally {
                // Closes the body on success, on failure and before each retry.
                if (response != null) {
                    response.body().close();
                }
            }
        } while (++attempts < 3);

        // Non-null only when the third attempt also failed with a retryable IOException.
        if (ioError != null) {
            throw ioError;
        }
        LOG.info(String.format(Locale.ENGLISH, "Downloaded %s. (%s)", url, averageSpeed));
    }

    private static String formatSpeed(long bytes, long durationNano) {
        double kbSent = ((double) bytes / 1024.0);
        double kbSpeed;
        // Sub-second durations are scaled up to one second, e.g. 512 kB in 0.5 s gives 1024
        // kB/sec. Longer ones are divided by whole seconds, so 3 MB in 1.9 s gives 3072 kB/sec.
        if (durationNano < ONE_SECOND_NANOS) {
            kbSpeed = Math.round(((double) bytes) * ((double) ONE_SECOND_NANOS / (double) durationNano)) / 1024.0;
        } else {
            kbSpeed = kbSent / TimeUnit.NANOSECONDS.toSeconds(durationNano);
        }
        String kbSpeedStr;
        // Above 1024 kB/sec the speed is shown in MB/sec. Locale.ENGLISH keeps the decimal point
        // regardless of device locale.
        if (kbSpeed > 1024) {
            kbSpeedStr = String.format(Locale.ENGLISH, "%.2f MB/sec", kbSpeed / 1024.0);
        } else {
            kbSpeedStr = String.format(Locale.ENGLISH, "%.2f kB/sec", kbSpeed);
        }
        return kbSpeedStr;
    }

    public static long getServerTimeOffset(OkHttpClient okHttpClient, String siteUrl) {
        // siteUrl is joined directly to "getServerTime", so it must end with a separator, e.g.
        // ".../api/" gives ".../api/getServerTime". Try-with-resources closes the response.
        try (Response timeResponse = okHttpClient.newCall(
                new Request.Builder()
                        .url(siteUrl + "getServerTime")
                        .get()
                        .build()).execute()) {
            // The server's timeStamp plus half the round trip is its time when the answer arrived
            // (as in ServerTimeSyncThread); the offset is how far that is ahead of the local clock.
            return new org.json.JSONObject(timeResponse.body().string()).getLong("timeStamp")
                    + (timeResponse.receivedResponseAtMillis() - timeResponse.sentRequestAtMillis()) / 2
                    - timeResponse.receivedResponseAtMillis();
        } catch (IOException | org.json.JSONException ignored) {
            // ignore
        }
        // Any IOException, or an answer without a timeStamp, yields an offset of 0.
        return 0;
    }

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
