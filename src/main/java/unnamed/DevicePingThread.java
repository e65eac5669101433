package unnamed;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks every few seconds whether the device is online, that is whether it holds a network
 * address other than loopback, and tells its listeners when that changes. A listener added while
 * the state is known hears it at once; reset() forgets the state, so the next check, which runs at
 * once, reports it to every listener again.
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
            boolean current = !HttpUtils2.getLocalIpAddresses().isEmpty();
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

    private static void notifyListener(DeviceStatusListener listener, boolean online) {
        if (online) {
            listener.onDeviceOnline();
        } else {
            listener.onDeviceOffline();
        }
    }
}
