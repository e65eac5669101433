/*
 * Keeps the device clock in line with the backend's time by polling its getServerTime endpoint on
 * a background thread. run waits for a connected network, then loops. Each round fetches the
 * server timestamp, adds half the round trip, and, when local time is 50 ms or more off, sets the
 * clock. It uses AlarmManager, or, if that throws SecurityException, waits for the next whole
 * second and uses SystemUtils. Rounds are separated by random pauses whose bound grows with
 * failureCount. getInstance shares one instance and replaces it whenever running is false; running
 * is set only once run starts, so an instance not yet started is also replaced.
 */
package unnamed;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivonia.velnonor.client.backend.Backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.time.DateUtils;

import org.json.JSONObject;

public class ServerTimeSyncThread extends Thread implements Runnable {

    private static ServerTimeSyncThread instance;
    private static final AsyncLogger logger = LoggerConfig.getLogger(ServerTimeSyncThread.class);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    private static final Object lock = new Object();
    /**
     * Upper bounds, in seconds, for the random pause after each round, indexed by failureCount.
     * Rounds past the eighth keep using 120.
     */
    private final int[] retryDelaysSeconds = new int[]{5, 5, 15, 15, 60, 60, 120, 120};
    private static final OkHttpClient httpClient = Backend.createTrustingHttpClient();
    private volatile boolean running;
    private int failureCount;
    /**
     * Static, so the measured delays survive when getInstance replaces the instance. Their mean is
     * added to the next correction to make up for the time taken to apply it.
     */
    private static final BoundedDeque<Integer> latencyHistory = new BoundedDeque<>(10);
    private ConnectivityManager connectivityManager;
    private AlarmManager alarmManager;

    private ServerTimeSyncThread(Context context) {
        super(SystemUtils.getTag(ServerTimeSyncThread.class));
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        failureCount = 0;
        running = false;
    }

    /**
     * Double-checked creation under lock. A later call also swaps in a new instance once the
     * current one is not running, so callers must start the returned thread themselves.
     */
    public static ServerTimeSyncThread getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServerTimeSyncThread(context);
                }
            }
        } else {
            if (!instance.running) {
                synchronized (lock) {
                    if ((instance != null) && !instance.running) {
                        instance = new ServerTimeSyncThread(context);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * May return null before the first getInstance call, or an instance that has already stopped.
     */
    public static ServerTimeSyncThread getInstanceIfCreated() {
        return instance;
    }

    @Override
    public void run() {
        long requestStartTimeNanos, requestEndTimeNanos, serverTime, adjustedTime;
        int delay, avgHistoricLatency;
        NetworkInfo info;
        JSONObject jsonObject;
        running = true;
        Date serverTimeDate;

        while (true) {
            // Polls once a second until a network is connected. isAlive on the current thread is
            // always true, so this loop only exits through the break. A stopSync during this wait
            // takes effect only after a network appears.
            do {
                info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    break;
                } else {
                    synchronized (lock) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            } while (Thread.currentThread().isAlive());
            // Network is now connected

            while (running && Thread.currentThread().isAlive()) {
                // Try getting server time over http
                try (Response httpResponse = httpClient.newCall(new Request.Builder()
                        .url(Backend.getApiUrl() + "getServerTime")
                        .get()
                        .build()).execute()) {
                    // Read after the response has arrived, so the elapsed time measured from here
                    // covers only parsing and the steps that follow.
                    requestStartTimeNanos = System.nanoTime();
                    ResponseBody body = httpResponse.body();
                    if (body != null) {
                        jsonObject = new JSONObject(body.string());
                        // Half the round trip estimates the one-way delay. With timeStamp
                        // 1,000,000, sent at 500 and received at 700, serverTime is 1,000,100.
                        serverTime = jsonObject.getLong("timeStamp") + ((httpResponse.receivedResponseAtMillis() - httpResponse.sentRequestAtMillis()) / 2);

                        // Being within 50 ms resets the backoff and leaves the clock and the
                        // latency history untouched.
                        if (Math.abs(System.currentTimeMillis() - serverTime) < 50) {
                            // local and server time are already near identical
                            failureCount = 0;
                        } else {

                            // calculate average historic latency
                            avgHistoricLatency = 0;
                            // Integer mean in milliseconds: a history of 20, 30 and 31 gives 81 /
                            // 3 = 27. An empty history gives 0.
                            if (latencyHistory.size() != 0) {
                                for (int i : latencyHistory) {
                                    avgHistoricLatency += i;
                                }
                                avgHistoricLatency /= latencyHistory.size();
                            }

                            try {
                                // The delay measured below starts here, so on this path it covers
                                // setTime and the log call.
                                requestEndTimeNanos = System.nanoTime();
                                // request has a moving baseline
                                // http request end + difference + runtime since http request started
                                // until setTime is called
                                adjustedTime = serverTime + avgHistoricLatency + ((System.nanoTime() - requestStartTimeNanos) / 1000000L);
                                // setTime needs a system-level permission and throws
                                // SecurityException without it, which sends control to the
                                // fallback below.
                                alarmManager.setTime(adjustedTime);
                                logger.debug("Correcting system time from signage server, setting to " + timeFormat.format(new Date(adjustedTime)) + "…");
                            } catch (SecurityException ex) {

                                // request has a moving baseline
                                // http request end + difference + runtime since http request started
                                adjustedTime = serverTime + ((System.nanoTime() - requestStartTimeNanos) / 1000000L);

                                // add bias and align to the second
                                serverTimeDate = DateUtils.ceiling(new Date(adjustedTime + avgHistoricLatency), Calendar.SECOND);

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(serverTimeDate);

                                // compute time to wait until the aligned time minus the expected latency
                                cal.add(Calendar.MILLISECOND, -1 * avgHistoricLatency);
                                // Example: adjustedTime 10,000,400 and average 30 give a ceiling
                                // of 10,001,000, a target of 10,000,970 and a wait of 570 ms. The
                                // clock is then set to the whole second about 30 ms ahead of it.
                                long waitTime = cal.getTime().getTime() - adjustedTime;
                                if (waitTime > 0) {
                                    synchronized (lock) {
                                        try {
                                            lock.wait(waitTime);
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                }

                                // On this path the delay is measured after the wait, so it covers
                                // only setSystemDate and the log call.
                                requestEndTimeNanos = System.nanoTime();
                                SystemUtils.setSystemDate(serverTimeDate);
                                logger.debug("Correcting system time from signage server, setting to " + timeFormat.format(serverTimeDate) + "…");

                            }

                            // measure how long setting the time took
                            delay = (int) ((System.nanoTime() - requestEndTimeNanos) / 1000000);

                            // A sample is kept only within 30% of the current average: with an
                            // average of 100, values from 70 to 130 are kept. When the average is
                            // 0, every sample is accepted.
                            if (avgHistoricLatency == 0 || ((delay >= (avgHistoricLatency * .7) && (delay <= (avgHistoricLatency * 1.3))))) {
                                // request not too far off the value expected
                                // skewed values would distort the average
                                latencyHistory.offer(delay);
                            }
                        }
                    }
                } catch (SSLHandshakeException ex) {
                    // SSL handshake failures are logged. Every other exception is ignored, and the
                    // round falls through to the backoff wait.
                    String message = ex.getMessage();
                    if (message != null) {
                        logger.error(message);
                    } else {
                        logger.error(ex);
                    }
                } catch (Exception ignored) {
                }

                int wait;
                if (failureCount < retryDelaysSeconds.length) {
                    // nextInt(bound) + 1 gives 1 to bound seconds. With failureCount 2 the pause
                    // is 1 to 15 seconds.
                    wait = new Random().nextInt(retryDelaysSeconds[failureCount]) + 1;
                } else {
                    wait = new Random().nextInt(retryDelaysSeconds[retryDelaysSeconds.length - 1]) + 1;
                }
                // Counts every round, including ones that corrected the clock. Only the within-50
                // ms case resets it, and that reset comes before this increment, so that round
                // waited from the first bound.
                failureCount++;

                // Waiting on the same lock that getInstance uses releases it during the pause.
                // stopSync's interrupt ends the wait early.
                synchronized (lock) {
                    try {
                        lock.wait(wait * 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // thread was stopped
            running = false;
            // Reached once running is false; the method returns here, so the enclosing while
            // (true) never repeats.
            return;
        }
    }

    public void stopSync() {
        if (running) {
            // Clearing running before the interrupt makes the woken loop see the stop when it
            // checks its condition.
            running = false;
            this.interrupt();
        }
    }
}
