package unnamed;

import android.support.annotation.Nullable;

import com.mivonia.velnonor.client.backend.Backend;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks every few seconds whether the device is online, that is whether the host of the server
 * resolves and a route to it exists (no packet is sent), and tells its listeners when that
 * changes. A server that is down still counts as online, so registration is tried and retried. A
 * listener added while the state is known hears it at once; reset() forgets the state, so the next
 * check, which runs at once, reports it to every listener again.
 */
public class DevicePingThread extends Thread {

    private static final AsyncLogger log = LoggerConfig.getLogger(DevicePingThread.class);
    private static final long CHECK_INTERVAL_MS = 5000L;
    private static final Object instanceLock = new Object();
    private static DevicePingThread instance;

    private final List<DeviceStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    /**
     * Null until the first check and after reset.
     */
    private Boolean online;

    private DevicePingThread() {
        super(SystemUtils.getTag(DevicePingThread.class));
        setDaemon(true);
    }

    /**
     * Starts a new thread when none exists or the previous one has ended.
     */
    public static DevicePingThread getInstance() {
        synchronized (instanceLock) {
            if (instance == null || !instance.isAlive()) {
                instance = new DevicePingThread();
                instance.start();
            }
            return instance;
        }
    }

    @Nullable
    public static DevicePingThread peekInstance() {
        return instance;
    }

    public void addListener(DeviceStatusListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            if (online != null) {
                notifyListener(listener, online);
            }
        }
    }

    public void removeListener(DeviceStatusListener listener) {
        listeners.remove(listener);
    }

    public void reset() {
        synchronized (lock) {
            online = null;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            boolean current = isOnline();
            synchronized (lock) {
                if (online == null || online != current) {
                    online = current;
                    log.info(current ? "Device is online." : "Device is offline.");
                    for (DeviceStatusListener listener : listeners) {
                        notifyListener(listener, current);
                    }
                }
                try {
                    lock.wait(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static boolean isOnline() {
        String serverUrl = Backend.getServerUrl();
        if (serverUrl == null) {
            return false;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            URL url = new URL(serverUrl);
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void notifyListener(DeviceStatusListener listener, boolean online) {
        if (online) {
            listener.onDeviceOnline();
        } else {
            listener.onDeviceOffline();
        }
    }
}
