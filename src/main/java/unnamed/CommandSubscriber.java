/*
 * Receives device commands pushed by the server over a STOMP connection and runs each one on its
 * own ServerCommandThread. The constructor opens the connection right away and sends the stored
 * device id as a header when one exists. subscribe then registers a single command topic for the
 * device, and disconnect tears the connection down and interrupts running command threads. The
 * subscribed flag is checked again under a lock shared by all instances, so repeated subscribe or
 * unsubscribe calls do nothing until the other one runs.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.backend.ServerCommandThread;
import com.mivonia.velnonor.client.backend.stomp.Stomp;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CommandSubscriber {

    private static final AsyncLogger log = LoggerConfig.getLogger(CommandSubscriber.class);

    private static final Object lock = new Object();

    /**
     * Held weakly so the subscriber does not keep the context alive; once it is collected,
     * incoming commands are dropped.
     */
    private final WeakReference<Context> contextRef;
    private final Stomp stomp;
    /**
     * Threads started for received commands; finished ones are pruned each time a new command
     * arrives.
     */
    private final List<ServerCommandThread> commandThreads;

    private Subscription subscription;
    private boolean subscribed;

    public CommandSubscriber(Context context, ConnectListener connectListener) throws MalformedURLException {

        Map<String, String> headers = null;
        String deviceId = VelnonorApplication.preferences.getString("deviceId", null);
        if (deviceId != null) {
            headers = new HashMap<>();
            headers.put("deviceId", deviceId);
        }
        contextRef = new WeakReference<>(context);

        stomp = new Stomp(Backend.getWebSocketUrl(), headers);
        stomp.setListener(connectListener);
        stomp.connect();

        commandThreads = new ArrayList<>();
    }

    public void disconnect() {
        stomp.stopPingers();
        stomp.disconnect();
        stomp.setListener(null);

        List<ServerCommandThread> runningThreads = new ArrayList<>();
        // Live threads are interrupted first and then each joined for up to 500 ms, so with three
        // running threads disconnect can block about 1.5 s.
        for(ServerCommandThread thread : commandThreads) {
            if (thread.isAlive()) {
                thread.interrupt();
                runningThreads.add(thread);
            }
        }
        if (runningThreads.size() > 0) {
            for(ServerCommandThread thread : runningThreads) {
                try {
                    thread.join(500);
                } catch (InterruptedException ignored) {}
            }
        }
        runningThreads.clear();
        commandThreads.clear();
    }

    public void subscribeToDevice() {
        subscribe(null);
    }

    public void subscribe(@Nullable String deviceId) {
        if (!subscribed) {
            synchronized (lock) {
                if (!subscribed) {
                    // With no id passed, the stored device id is used; if there is none the call
                    // returns without subscribing, so it can be retried later.
                    if (deviceId == null) {
                        deviceId = VelnonorApplication.preferences.getString("deviceId", null);
                        if (deviceId == null) {
                            return;
                        }
                    }

                    String destination;
                    // The topic naming depends on the broker: for device id 42 the destination is
                    // /topic/device/command/42, or /topic/device.command.42 for RabbitMQ.
                    if (!stomp.isRabbitMq()) {
                        destination = "/topic/device/command/" + deviceId;
                    } else {
                        destination = "/topic/device.command." + deviceId;
                    }
                    subscription = new Subscription(destination, (headers, body) -> {
                        Context context = contextRef.get();
                        if (context != null) {
                            try {
                                // If building the thread throws JSONException, the error is logged
                                // and that command is not run.
                                ServerCommandThread commandThread = new ServerCommandThread(contextRef, LocalBroadcastManager.getInstance(context), body);
                                List<ServerCommandThread> deadThreads = new ArrayList<>();
                                for (ServerCommandThread thread : commandThreads) {
                                    if (!thread.isAlive()) {
                                        deadThreads.add(thread);
                                    }
                                }
                                commandThreads.removeAll(deadThreads);
                                commandThread.start();
                                commandThreads.add(commandThread);
                            } catch (JSONException e) {
                                log.error(e);
                            }
                        }
                    });

                    stomp.subscribe(subscription);
                    subscribed = true;
                }
            }
        }
    }

    public void unsubscribe(@Nullable String topic) {
        if (subscribed) {
            synchronized (lock) {
                if (subscribed) {
                    // An explicit topic wins, then the tracked subscription's id, and only without
                    // either are all subscriptions removed. The flag is cleared in every case, so
                    // subscribe can register again.
                    if (topic != null) {
                        stomp.unsubscribe(topic);
                    }
                    else if (subscription != null) {
                        stomp.unsubscribe(subscription.getId());
                    }
                    else {
                        stomp.unsubscribeAll();
                    }
                    subscribed = false;
                }
            }
        }
    }
}
