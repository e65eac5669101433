package com.mivonia.velnonor.client.sync;

import org.apache.commons.lang3.time.DateUtils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.digitalpixel.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.SystemUtils;
import unnamed.BuildConstants;
import unnamed.ServerTimeSyncThread;

public class UdpTimeSyncService extends Service {

    private final static AsyncLogger log = LoggerConfig.getLogger(UdpTimeSyncService.class);

    /**
     * Multicast port: clientSocket binds it to receive, and sendMulticast sends both MAC
     * announcements and master timestamps to it.
     */
    private static final int SYNC_PORT = 8888;
    /**
     * Unicast probe port: every device binds slaveSocket to it and sendPacket always targets it.
     * Slave probes to the master and the master's replies both arrive on the peer's slaveSocket.
     */
    private static final int SLAVE_PORT = 8889;
    /**
     * Size of every receive buffer; DatagramSocket.receive cuts longer datagrams to this length.
     */
    private static final int PACKET_SIZE = 256;
    private static final String SYNC_MULTICAST_GROUP = "224.0.0.3";
    private static final String MAC_FILE = "force-mac";
    /**
     * 30 s between MAC announcements. It is also the initial pause of a new master's time sender,
     * and half of it (15 s) is the slave's connection-lost timeout.
     */
    private static final long MAC_SEND_INTERVAL = 30000L;
    private static final long TIME_SEND_INTERVAL = 5000L;

    /**
     * Six hex pairs separated by ':' or '-'; isMacAddress uses find, so a match anywhere inside a
     * longer string counts.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
    /**
     * Matched with matches(), so it covers only the whole messages "Socket closed" and "Socket is
     * closed".
     */
    private static final Pattern CLOSED_SOCKET_PATTERN = Pattern.compile("Socket(\\s|\\sis\\s)closed");
    /**
     * The check thread waits on this for up to 150 s per pass; updateConnectivity notifies it on
     * reconnect so a pass runs at once.
     */
    private static final Object checkLock = new Object();
    /**
     * The MAC sender waits on this between announcements; notifyAll from the message receiver or
     * ConnectionLostTask cuts the wait short and forces an immediate announcement.
     */
    private static final Object senderLock = new Object();
    /**
     * Probe cycle lengths, counted in accepted master timestamps. Traced through the receiver,
     * probes go out on the 3rd, 6th, 10th and 15th timestamp; after that each cycle is a random 6
     * to 11.
     */
    private static final int[] RETRY_DELAYS = {2, 3, 4, 5};

    /**
     * A plain Thread outside the executor, so shutdownNow does not reach it; onDestroy and
     * startCheckThread interrupt it explicitly.
     */
    private Thread mainCheckThread = null;
    /**
     * The futures let the check thread see which long-running tasks have ended and restart them.
     * delayReceiverFuture keeps a second delay receiver from starting while one is running.
     */
    private Future<?> initFuture = null;
    private Future<?> messageReceiverFuture = null;
    private Future<?> macSenderFuture = null;
    private Future<?> timeSenderFuture = null;
    private Future<?> delayReceiverFuture = null;
    /**
     * Correction in ms, written by the delay receiver as a fifth of the master's reported delay
     * and added to every accepted master timestamp.
     */
    private int delay = 0;
    /**
     * This device's identity; the role is decided by testing whether the first entry of macList
     * contains it.
     */
    private String macAddress;
    /**
     * MACs heard, kept sorted so index 0 is the expected master. It includes this device's own
     * MAC, is trimmed to that first entry every 60 s, and is cleared when the master goes silent.
     */
    private List<String> macList;
    private DatagramSocket masterSocket;        // UDP socket for send/receive
    private MulticastSocket clientSocket;       // UDP multicast socket for receiving
    private DatagramSocket slaveSocket;         // UDP socket for send/receive messages
    private InetAddress multicastGroup;         // multicast UDP group address
    private ExecutorService executor;
    private AlarmManager alarmManager;
    private String lastTimestamp;
    /**
     * Replaced on every accepted master timestamp, so its task fires only after 15 s with no
     * timestamp.
     */
    private Timer connectionLostTimer;
    /**
     * Source address of the last accepted master timestamp; sendTimeToMaster sends probes there.
     */
    private InetAddress masterAddress;
    /**
     * Starts as UNKNOWN and is changed only by the message receiver when a newly heard MAC
     * reorders macList.
     */
    private Role role = Role.UNKNOWN;
    private Random random;

    /**
     * Static volatile flag, true from onCreate until onDestroy. Every loop tests it, and the
     * reopen methods do nothing while it is false.
     */
    private static volatile boolean running = false;

    private final NetworkReceiver networkReceiver = new NetworkReceiver();

    /**
     * running is set first because the reopen methods ignore calls while it is false. forceCheck
     * runs before the executor and MAC exist, so on a connected device it already reopens sockets
     * and starts the check thread. startInitThread comes last because it needs executor,
     * macAddress and macList.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("onCreate-Begin");

        running = true;
        // On API 26 and above the service runs in the foreground under an ongoing,
        // minimal-priority notification; if no NotificationManager is returned, startForeground is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent notificationIntent = new Intent(this, UdpTimeSyncService.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Notification notification = new NotificationCompat.Builder(this, createNotificationChannel(notificationManager))
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.service_notification))
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentIntent(pendingIntent)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();
                startForeground(1, notification);
            }
        }
        // Connectivity broadcasts drive NetworkReceiver for the service's whole life; onDestroy
        // unregisters it.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkReceiver.forceCheck(this);
        // The value is either a forced address from a file (verbose builds only), the first
        // hardware address found, or a random one.
        macAddress = getMacAddress();
        macList = new ArrayList<>();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        executor = Executors.newCachedThreadPool();
        random = new Random();
        startInitThread();
        log.debug("onCreate-End");
    }

    /**
     * Creates a minimal-importance channel hidden on the lock screen and returns its id for the
     * notification builder. Creating a channel whose id already exists does not add a second
     * channel, so this can run on every onCreate.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "UdpTimeSyncServiceNotification";
        NotificationChannel serviceChannel = new NotificationChannel(
                channelId,
                UdpTimeSyncService.class.getName(),
                NotificationManager.IMPORTANCE_MIN
        );
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(serviceChannel);
        return channelId;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent's
     * contents are not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Order matters. Clearing running first makes every loop exit and every reopen call a no-op.
     * The receiver is unregistered next so a late broadcast cannot reopen sockets. Closing the
     * sockets unblocks pending receive calls, and shutdownNow interrupts the pooled tasks that are
     * sleeping or waiting.
     */
    @Override
    public void onDestroy() {
        log.debug("onDestroy-Begin");
        if (running) {
            running = false;
        }
        unregisterReceiver(networkReceiver);
        // interrupt all threads
        if (initFuture != null && !initFuture.isDone()) {
            initFuture.cancel(true);
        }
        if (mainCheckThread != null && mainCheckThread.isAlive()) {
            mainCheckThread.interrupt();
            mainCheckThread = null;
        }
        if (connectionLostTimer != null) {
            connectionLostTimer.cancel();
        }
        stopMasterThread();
        closeSockets();
        if (executor != null) {
            executor.shutdownNow();
        }
        log.debug("onDestroy-End");
    }

    /**
     * Returns null, so clients cannot bind; the service is used only in started mode.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Replaces masterSocket with an unbound socket that has SO_REUSEADDR set; the first send binds
     * it to an ephemeral port. If construction throws, the field still holds the closed socket,
     * which the check thread's isClosed test later replaces.
     */
    void reopenMasterSocket() throws SocketException {
        if (running) {
            if (masterSocket != null) {
                masterSocket.close();

                masterSocket = new DatagramSocket(null);
                masterSocket.setReuseAddress(true);
            } else {
                masterSocket = new DatagramSocket(null);
                masterSocket.setReuseAddress(true);
            }
        }
    }

    /**
     * Leaves the group before closing so the membership is dropped, then binds a fresh
     * MulticastSocket to 8888. It joins only when connected. Called from updateConnectivity on
     * reconnect, connected is still false at that moment, so that call does not join.
     */
    void reopenClientSocket() throws IOException {
        if (running) {
            if (clientSocket != null) {
                try {
                    clientSocket.leaveGroup(multicastGroup);
                } catch (IOException ignored) {
                }
                clientSocket.close();

                clientSocket = new MulticastSocket(SYNC_PORT);
                if (networkReceiver.connected) {
                    clientSocket.joinGroup(multicastGroup);
                }
            } else {
                clientSocket = new MulticastSocket(SYNC_PORT);
                if (networkReceiver.connected) {
                    clientSocket.joinGroup(multicastGroup);
                }
            }
        }
    }

    /**
     * SO_REUSEADDR must be set on the unbound socket before bind to take effect. Setting it lets
     * the new socket bind 8889 right after the old one closes.
     */
    void reopenSlaveSocket() throws SocketException {
        if (running) {
            if (slaveSocket != null) {
                slaveSocket.close();

                slaveSocket = new DatagramSocket(null);
                slaveSocket.setReuseAddress(true);
                slaveSocket.bind(new InetSocketAddress(SLAVE_PORT));
            } else {
                slaveSocket = new DatagramSocket(null);
                slaveSocket.setReuseAddress(true);
                slaveSocket.bind(new InetSocketAddress(SLAVE_PORT));
            }
        }
    }

    /**
     * Sets each field to null after closing it so the check thread's null-or-closed test recreates
     * it. Closing also makes threads blocked in receive throw. RuntimeExceptions are swallowed so
     * onDestroy and the disconnect path always continue.
     */
    private void closeSockets() {
        try {
            if (clientSocket != null) {
                try {
                    clientSocket.leaveGroup(multicastGroup);
                } catch (IOException ignored) {
                } finally {
                    clientSocket.close();
                    clientSocket = null;
                }
            }
            if (masterSocket != null) {
                masterSocket.close();
                masterSocket = null;
            }
            if (slaveSocket != null) {
                slaveSocket.close();
                slaveSocket = null;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Uses a shared instance and starts it only when it is not already alive.
     */
    private void startMasterThread() {
        final ServerTimeSyncThread serverTimeSyncThread = ServerTimeSyncThread.getInstance(this);
        if (!serverTimeSyncThread.isAlive()) {
            serverTimeSyncThread.start();
            log.debug("ServerTimeSyncThread started.");
        }
    }

    /**
     * getInstanceIfCreated is used so that stopping never creates an instance that does not exist
     * yet.
     */
    private void stopMasterThread() {
        final ServerTimeSyncThread serverTimeSyncThread = ServerTimeSyncThread.getInstanceIfCreated();
        if (serverTimeSyncThread != null && serverTimeSyncThread.isAlive()) {
            serverTimeSyncThread.stopSync();
            log.debug("ServerTimeSyncThread stopped.");
        }
    }

    /**
     * Runs on the pool. It resolves the group, opens the three sockets, each falling back once to
     * its reopen method, and then starts the long-running tasks. Every pooled task renames its
     * thread and restores the old name at the end because the cached pool reuses threads.
     */
    private void startInitThread() {
        if (!executor.isShutdown()) {
            initFuture = executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "InitThread"));
                log.info("Starting time synchronization over local network, used MAC address: " + macAddress + "…");
                try {
                    // The group is an IP literal, so getByName only parses it without a lookup; if
                    // it failed, multicastGroup would stay null.
                    multicastGroup = InetAddress.getByName(SYNC_MULTICAST_GROUP);
                } catch (UnknownHostException ignored) {
                }
                try {
                    masterSocket = new DatagramSocket(null);
                    masterSocket.setReuseAddress(true);
                } catch (SocketException e) {
                    log.error(e);
                    try {
                        reopenMasterSocket();
                    } catch (SocketException ex) {
                        log.error("Unable to initialize master socket.", ex);
                    }
                }
                try {
                    clientSocket = new MulticastSocket(SYNC_PORT);
                } catch (IOException ignored) {
                    try {
                        reopenClientSocket();
                    } catch (IOException ex) {
                        log.error("Unable to initialize client socket.", ex);
                    }
                }
                try {
                    slaveSocket = new DatagramSocket(null);
                    slaveSocket.setReuseAddress(true);
                    slaveSocket.bind(new InetSocketAddress(SLAVE_PORT));
                } catch (IOException ignored) {
                    try {
                        reopenSlaveSocket();
                    } catch (SocketException ex) {
                        log.error("Unable to initialize slave socket.", ex);
                    }
                }
                // The sticky post lets subscribers that register later still receive this device's
                // MAC.
                if (LoggerConfig.verboseEnabled) {
                    EventBus.getDefault().postSticky(new StatusEvent(macAddress));
                }
                // The receiver starts before the MAC sender. Once it has joined, it notifies
                // senderLock, so this device's own announcement is also heard after the join.
                startMessageReceiver();
                startMacSenderThread();
                startMacListClearThread();
                startCheckThread();
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Announces the MAC, then waits up to 30 s or until senderLock is notified. On a send error it
     * rechecks connectivity and reopens masterSocket; if reopening fails the task ends. When the
     * loop stops for being offline, the check thread restarts the task, and that thread is itself
     * restarted on reconnect.
     */
    private void startMacSenderThread() {
        if (!executor.isShutdown()) {
            macSenderFuture = executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "MacAddressSenderThread"));
                while (running && networkReceiver.connected) {
                    try {
                        // sendMulticast appends ';', so the datagram reads "MAC;" and splits into
                        // one field at the receiver.
                        sendMulticast(macAddress);
                        synchronized (senderLock) {
                            senderLock.wait(MAC_SEND_INTERVAL);
                        }
                    } catch (IOException e) {
                        networkReceiver.forceCheck(this);
                        logNetworkError(e);
                        try {
                            reopenMasterSocket();
                        } catch (IOException ex) {
                            break;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * After a 30 s pause, which ends the task if interrupted, sends "MAC;millis;" every 5 s while
     * this device is master. Each send is also posted locally as a TimeEvent with the same value
     * for timestamp and receipt time.
     */
    private void startTimeSenderThread() {
        if (!executor.isShutdown()) {
            timeSenderFuture = executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "TimeSenderThread"));
                try {
                    Thread.sleep(MAC_SEND_INTERVAL);
                } catch (InterruptedException e) {
                    Thread.currentThread().setName(tName);
                    return;
                }
                while (running && networkReceiver.connected && role.equals(Role.MASTER)) {
                    try {
                        lastTimestamp = String.valueOf(System.currentTimeMillis());
                        sendMulticast(macAddress + ";" + lastTimestamp);
                        final EventBus eventDispatcher = EventBus.getDefault();
                        if (eventDispatcher.hasSubscriberForEvent(TimeEvent.class)) {
                            final long now = System.currentTimeMillis();
                            eventDispatcher.post(new TimeEvent(now, now));
                        }
                        Thread.sleep(TIME_SEND_INTERVAL);
                    } catch (IOException e) {
                        networkReceiver.forceCheck(this);
                        logNetworkError(e);
                        try {
                            reopenMasterSocket();
                        } catch (IOException ex) {
                            break;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Central protocol loop. It handles MAC announcements, which may change role, and master
     * timestamps, which a slave turns into delay probes, events and clock corrections. If offline
     * at start the task ends at once and the check thread restarts it. A join failure also ends
     * it.
     */
    private void startMessageReceiver() {
        if (!executor.isShutdown()) {
            messageReceiverFuture = executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "MessageReceiverThread"));
                if (networkReceiver.connected) {
                    try {
                        clientSocket.joinGroup(multicastGroup);
                    } catch (IOException e) {
                        log.error("Unable to join group.", e);
                        return;
                    }
                    // the MAC may have gone out before the join: announce it again so this device hears itself
                    synchronized (senderLock) {
                        senderLock.notifyAll();
                    }
                    // Starting from now means the first clock change waits 20 minutes unless the
                    // local clock is earlier than the build date.
                    long lastTimeSync = System.nanoTime();
                    int cycleTime = RETRY_DELAYS[0];
                    String logText;
                    String message;
                    byte[] buffer = new byte[PACKET_SIZE];
                    // divider counts accepted master timestamps since the last probe; idx points
                    // to the next RETRY_DELAYS entry.
                    int divider = 0;
                    int idx = 1;
                    while (running) {
                        // new String(packet.getData()) decodes the whole 256-byte buffer. Zeroing
                        // it first leaves only NUL characters after the payload, and trim removes
                        // them because it strips every char up to U+0020.
                        Arrays.fill(buffer, (byte) 0);
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            // On error the socket is reopened and the loop tries again; once
                            // running is false, reopen does nothing and the loop ends.
                            clientSocket.receive(packet);
                        } catch (IOException e) {
                            networkReceiver.forceCheck(this);
                            logNetworkError(e);
                            try {
                                reopenClientSocket();
                            } catch (IOException ignored) {
                            }
                            continue;
                        }
                        message = new String(packet.getData()).trim();
                        try {
                            // split drops trailing empty fields: "AA:..;" gives one field and
                            // "AA:..;1700;" gives two. Only input made of separators, such as ";",
                            // yields an empty array.
                            final String[] packetArr = message.split(";");
                            if (packetArr.length == 0) {
                                throw new IOException("Invalid packet");
                            }
                            // Taken right after parsing so the probe can subtract the local
                            // processing time.
                            final long time = System.nanoTime();
                            final boolean isMac = isMacAddress(packetArr[0]);
                            final String timestamp, mac;
                            // A MAC followed by a second field is a master timestamp, a MAC alone
                            // is an announcement, and anything else is treated as a bare timestamp
                            // with no MAC.
                            if (isMac && packetArr.length >= 2) {
                                mac = packetArr[0];
                                timestamp = packetArr[1];
                            } else if (isMac) {
                                mac = packetArr[0];
                                timestamp = null;
                            } else {
                                mac = null;
                                timestamp = packetArr[0];
                            }
                            if (mac != null && timestamp == null) {
                                logText = "Received MAC: %s from IP %s.";
                                log.verbose(String.format(logText, mac, packet.getAddress().getHostAddress()));
                                // Only a newly heard MAC re-runs the election. For example, with
                                // list [0A:.., 3F:..] and own MAC 3F:.., the first entry is 0A:..,
                                // so this device becomes slave.
                                if (!macList.contains(mac)) {
                                    macList.add(mac);
                                    Collections.sort(macList);
                                    log.verbose("Expected master: " + macList.get(0));
                                    if (macList.get(0).contains(macAddress)) {
                                        // Acts only on a change of role. It starts the master
                                        // thread, the time sender (after its 30 s pause) and the
                                        // probe responder on slaveSocket.
                                        if (!role.equals(Role.MASTER)) {
                                            role = Role.MASTER;
                                            startMasterThread();
                                            startTimeSenderThread();
                                            startTimeReceiver();
                                            log.verbose("Device has been started to work as master.");
                                            if (LoggerConfig.verboseEnabled) {
                                                EventBus.getDefault().postSticky(new StatusEvent(true));
                                            }
                                        }
                                    } else {
                                        if (!role.equals(Role.SLAVE)) {
                                            role = Role.SLAVE;
                                            stopMasterThread();
                                            // A previous delay receiver may still be running,
                                            // because it ends only after a loop check or a
                                            // receive; a new one is started only if the old one
                                            // has finished.
                                            if (delayReceiverFuture == null || delayReceiverFuture.isDone() || delayReceiverFuture.isCancelled()) {
                                                startDelayReceiver();
                                            }
                                            log.verbose("Device has been started to work as slave.");
                                            if (LoggerConfig.verboseEnabled) {
                                                EventBus.getDefault().postSticky(new StatusEvent(false));
                                            }
                                        }
                                    }
                                }
                            } else {
                                logText = "Received timestamp from master: %s,%s IP: %s.";
                                log.verbose(String.format(logText, timestamp, mac == null ? "" : String.format(" MAC: %s,", mac), packet.getAddress().getHostAddress()));
                                // Bare timestamps are only logged. If macList is empty, get(0)
                                // throws and the outer catch logs the message as a processing
                                // error.
                                if (role.equals(Role.SLAVE) && mac != null) {
                                    if (!mac.equals(macList.get(0))) {
                                        continue;
                                    }
                                    masterAddress = packet.getAddress();
                                    long ts = Long.parseLong(timestamp);
                                    // Worked schedule: with cycleTime 2 the first probe goes on
                                    // the 3rd accepted timestamp, then cycles 3, 4 and 5 follow,
                                    // then random values from 6 to 11.
                                    if (divider >= cycleTime) {
                                        divider = 0;
                                        if (idx < RETRY_DELAYS.length) {
                                            cycleTime = RETRY_DELAYS[idx++];
                                        } else {
                                            cycleTime = random.nextInt(6) + 6;
                                        }
                                        // This local shadows the field. For example, the master
                                        // sends 1000000 and processing takes 2 ms, so 999998 is
                                        // sent. If the master's clock reads 1000050 on receipt, it
                                        // replies 52, and the delay receiver stores
                                        // floor(52*0.2)=10.
                                        long delay = ts - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
                                        sendTimeToMaster(String.valueOf(delay));
                                    }
                                    // The timer is restarted on each accepted timestamp so it
                                    // fires only after 15 s of master silence.
                                    if (connectionLostTimer != null) {
                                        connectionLostTimer.cancel();
                                    }
                                    connectionLostTimer = new Timer(SystemUtils.getTag(UdpTimeSyncService.class, "ConnectionLostTimer"));
                                    connectionLostTimer.schedule(new ConnectionLostTask(), MAC_SEND_INTERVAL / 2);

                                    ts += this.delay;

                                    final EventBus eventDispatcher = EventBus.getDefault();
                                    if (eventDispatcher.hasSubscriberForEvent(TimeEvent.class)) {
                                        eventDispatcher.post(new TimeEvent(ts));
                                    }

                                    log.debug("Correcting system time from local network ("
                                            + masterAddress.toString().replaceAll("[/]", "")
                                            + "), setting to " + ServerTimeSyncThread.timeFormat.format(new Date(ts)) + "…");

                                    // Corrects only if more than 1,200,000 ms (20 minutes) have
                                    // passed since the last correction, or if the local clock is
                                    // earlier than the build date.
                                    final long diff = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastTimeSync);
                                    if (diff > 1200000L || new Date(System.currentTimeMillis()).before(BuildConstants.BUILD_DATE)) {
                                        // Rounds up to the next whole second and waits the gap
                                        // first. For example, ts at 12:00:00.300 becomes
                                        // 12:00:01.000, so the clock is set 700 ms later.
                                        final Date newDate = DateUtils.ceiling(new Date(ts), Calendar.SECOND);
                                        setSystemTimeLater(newDate.getTime() - ts, newDate.getTime());
                                        lastTimeSync = System.nanoTime();
                                    }
                                    divider++;
                                }
                            }
                        } catch (Exception e) {

                            // Any parse or processing failure, such as a non-numeric timestamp, is
                            // logged with the raw text and the loop continues.
                            log.error("Error processing received message: " + message);
                        }
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Slave side: reads the master's replies on slaveSocket and stores a fifth of each, rounded
     * down; "52;" gives 10. Numbers outside int range fail parsing and are only logged. The buffer
     * belongs to this task alone. It is started only by the message receiver on a switch to slave,
     * never by the check thread.
     */
    private void startDelayReceiver() {
        if (!executor.isShutdown()) {
            final byte[] buffer = new byte[PACKET_SIZE];
            delayReceiverFuture = executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "DelayReceiverThread"));
                String message;
                while (running && networkReceiver.connected && role.equals(Role.SLAVE)) {
                    Arrays.fill(buffer, (byte) 0);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        slaveSocket.receive(packet);
                    } catch (IOException e) {
                        networkReceiver.forceCheck(this);
                        logNetworkError(e);
                        try {
                            reopenSlaveSocket();
                        } catch (IOException ex) {
                            // If reopening the socket fails, the task ends and stays down until
                            // the next switch to slave.
                            break;
                        }
                        continue;
                    }
                    message = new String(packet.getData()).trim();
                    try {
                        String[] packetArr = message.split(";");
                        delay = (int) Math.floor(Integer.parseInt(packetArr[0]) * 0.2);
                        log.verbose(String.format("Received delay: %s from IP: %s", delay, packet.getAddress().getHostAddress()));
                    } catch (Exception ignored) {
                        log.error("Error processing received message: " + message);
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * One-shot pool task that sends a probe over slaveSocket to the master's port 8889. Nothing is
     * sent without a master address or while offline; a send error reopens slaveSocket.
     */
    private void sendTimeToMaster(String timeToSend) {
        if (!executor.isShutdown()) {
            executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "SendTimeToMasterThread"));
                try {
                    if (masterAddress != null && networkReceiver.connected) {
                        sendPacket(timeToSend, slaveSocket, masterAddress);
                    }
                } catch (IOException e) {
                    networkReceiver.forceCheck(this);
                    logNetworkError(e);
                    try {
                        reopenSlaveSocket();
                    } catch (IOException ignored) {
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Master side: each probe value is subtracted from the current time, and a positive result is
     * sent back over masterSocket to the sender's IP on port 8889. Zero or negative results get no
     * reply, so that slave keeps its previous delay. It is started only on a switch to master.
     */
    private void startTimeReceiver() {
        if (!executor.isShutdown()) {
            executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "ReceiveTimeFromSlaveThread"));
                byte[] buffer = new byte[PACKET_SIZE];
                String message;
                while (running && networkReceiver.connected && role.equals(Role.MASTER)) {
                    Arrays.fill(buffer, (byte) 0);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        slaveSocket.receive(packet);
                    } catch (IOException e) {
                        networkReceiver.forceCheck(this);
                        logNetworkError(e);
                        try {
                            reopenSlaveSocket();
                        } catch (IOException ex) {
                            break;
                        }
                        continue;
                    }
                    message = new String(packet.getData()).trim();
                    try {
                        String[] msgArr = message.split(";");
                        long timestamp = Long.parseLong(msgArr[0]);
                        Long delay = System.currentTimeMillis() - timestamp;
                        log.verbose(String.format("Received timestamp from slave: %s, delay: %s.", timestamp, delay));
                        if (delay > 0) {
                            if (role.equals(Role.MASTER)) {
                                try {
                                    sendPacket(delay.toString(), masterSocket, packet.getAddress());
                                } catch (IOException e) {
                                    networkReceiver.forceCheck(this);
                                    logNetworkError(e);
                                    try {
                                        reopenMasterSocket();
                                    } catch (IOException ex) {
                                        // If masterSocket cannot be reopened, the responder ends
                                        // and stays down until this device becomes master again.
                                        break;
                                    }

                                }
                            }
                        }
                    } catch (Exception ignored) {
                        log.error("Error processing received message: " + message);
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Every 60 s, trims macList to its first entry so only the current master remains. MACs
     * removed here count as new when heard again, which re-runs the role election.
     */
    private void startMacListClearThread() {
        if (!executor.isShutdown()) {
            executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "MacListClearThread"));
                while (running && Thread.currentThread().isAlive() && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(60000);
                        if (!macList.isEmpty()) {
                            String firstElem = macList.get(0);
                            macList.clear();
                            macList.add(firstElem);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Stops any previous check thread before starting a new one. Each pass restarts ended tasks
     * whose futures exist, recreates null or closed sockets, and then waits up to 150 s. The loop
     * stops when running is false or the device goes offline, or returns when interrupted.
     */
    private void startCheckThread() {
        if (mainCheckThread != null && mainCheckThread.isAlive()) {
            mainCheckThread.interrupt();
            mainCheckThread = null;
        }
        mainCheckThread = new Thread(() -> {
            while (running && networkReceiver.connected) {
                try {
                    // A finished time sender is restarted only while this device is still master.
                    if (timeSenderFuture != null && timeSenderFuture.isDone() && role.equals(Role.MASTER)) {
                        startTimeSenderThread();
                    }
                    if (macSenderFuture != null && macSenderFuture.isDone()) {
                        startMacSenderThread();
                    }
                    if (messageReceiverFuture != null && messageReceiverFuture.isDone()) {
                        startMessageReceiver();
                    }
                    // each socket gets at most one retry after a failed construction
                    boolean repeat = false;
                    do {
                        try {
                            if (masterSocket == null || masterSocket.isClosed()) {
                                masterSocket = new DatagramSocket(null);
                                masterSocket.setReuseAddress(true);
                            }
                            repeat = false;
                        } catch (SocketException e) {
                            log.error("Master socket construct error: " + e.getMessage());
                            if (masterSocket != null) {
                                masterSocket.disconnect();
                                masterSocket.close();
                            }
                            // The first failure flips repeat to true for one more attempt; a
                            // second failure flips it back to false, and the loop gives up until
                            // the next pass.
                            repeat = !repeat;
                        }
                    } while (repeat);
                    do {
                        try {
                            if (clientSocket == null || clientSocket.isClosed()) {
                                clientSocket = new MulticastSocket(SYNC_PORT);
                                // The join here is unconditional because this loop runs only while
                                // connected.
                                clientSocket.joinGroup(multicastGroup);
                            }
                            repeat = false;
                        } catch (IOException e) {
                            log.error("Client socket construct or join error: " + e.getMessage());
                            if (clientSocket != null) {
                                try {
                                    clientSocket.leaveGroup(multicastGroup);
                                } catch (IOException ignored) {
                                }
                                clientSocket.disconnect();
                                clientSocket.close();
                            }
                            repeat = !repeat;
                        }
                    } while (repeat);
                    do {
                        try {
                            if (slaveSocket == null || slaveSocket.isClosed()) {
                                slaveSocket = new DatagramSocket(null);
                                slaveSocket.setReuseAddress(true);
                                slaveSocket.bind(new InetSocketAddress(SLAVE_PORT));
                            }
                            repeat = false;
                        } catch (SocketException e) {
                            log.error("Slave socket construct error: " + e.getMessage());
                            if (slaveSocket != null) {
                                slaveSocket.disconnect();
                                slaveSocket.close();
                            }
                            repeat = !repeat;
                        }
                    } while (repeat);
                    synchronized (checkLock) {
                        checkLock.wait(150000L);
                    }
                } catch (InterruptedException e) {
                    log.warn("CheckMainThreadsThread interrupted.");
                    return;
                } catch (RuntimeException ex) {
                    // Runtime errors are logged and the loop keeps running instead of ending the
                    // thread.
                    log.fatal(ex);
                }
            }
        }, SystemUtils.getTag(UdpTimeSyncService.class, "CheckMainThreadsThread"));
        mainCheckThread.start();
    }

    /**
     * Sleeps waitTime ms, then sets the clock to time through AlarmManager.setTime, which needs
     * system permission. On SecurityException it falls back to SystemUtils.setSystemDate. An
     * interrupt during the sleep, as from shutdownNow, cancels the change.
     */
    private void setSystemTimeLater(final long waitTime, final long time) {
        if (!executor.isShutdown()) {
            executor.submit(() -> {
                String tName = Thread.currentThread().getName();
                Thread.currentThread().setName(SystemUtils.getTag(UdpTimeSyncService.class, "SetSystemTimeThread"));
                try {
                    Thread.sleep(waitTime);
                    try {
                        alarmManager.setTime(time);
                    } catch (SecurityException e) {
                        SystemUtils.setSystemDate(time);
                    }
                    log.debug("System time set.");
                } catch (InterruptedException ignored) {
                }
                Thread.currentThread().setName(tName);
            });
        }
    }

    /**
     * Synchronized on the service together with sendPacket, so the two never send at the same
     * time. The ';' terminator is what receivers split on. While offline the call returns without
     * sending or throwing.
     */
    private synchronized void sendMulticast(final String message) throws IOException {
        if (networkReceiver.connected) {
            final byte[] bytes = (message + ";").getBytes();
            log.verbose("Multicast " + new String(bytes));
            masterSocket.send(new DatagramPacket(bytes, bytes.length, multicastGroup, SYNC_PORT));
        }
    }

    /**
     * Always targets SLAVE_PORT, whichever socket it sends from.
     */
    private synchronized void sendPacket(final String message, DatagramSocket socket, final InetAddress address) throws IOException {
        if (networkReceiver.connected) {
            final byte[] bytes = (message + ";").getBytes();
            log.verbose(String.format("Sending packet %s to %s", new String(bytes), address.getHostAddress()));
            socket.send(new DatagramPacket(bytes, bytes.length, address, SLAVE_PORT));
        }
    }

    /**
     * In verbose builds, the first line of the force-mac file on external storage wins if it looks
     * like a MAC; an empty file gives null, whose error is swallowed. Otherwise the first
     * interface with a hardware address is used. %02X prints bytes as unsigned uppercase hex, so
     * -1 becomes "FF".
     */
    public static String getMacAddress() {
        if (LoggerConfig.verboseEnabled) {
            try (BufferedReader br = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory(), MAC_FILE)))) {
                String macAddress = br.readLine();
                if (isMacAddress(macAddress)) {
                    log.verbose("Mac file found on external sd, forcing this device with MAC: " + macAddress);
                    return macAddress;
                }
            } catch (Exception ignored) {
            }
        }

        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                try {
                    final byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes != null) {
                        StringBuilder builder = new StringBuilder(18);
                        for (byte b : macBytes) {
                            if (builder.length() > 0) {
                                builder.append(":");
                            }
                            builder.append(String.format("%02X", b));
                        }
                        return builder.toString();
                    }
                } catch (SocketException ignored) {
                }
            }
        } catch (SocketException ignored) {
        }
        byte[] macBytes = new byte[6];
        new Random().nextBytes(macBytes);
        // clear the multicast bit so the random address is a unicast one
        macBytes[0] = (byte) (macBytes[0] & (byte) 254);
        StringBuilder builder = new StringBuilder();
        for (byte b : macBytes) {
            if (builder.length() > 0) {
                builder.append(":");
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Pads single-digit groups before testing, so "a:b:c:d:e:ff" is checked as "0a:0b:0c:0d:0e:ff"
     * and matches. The padding affects only this test, not the stored value. A null argument
     * throws.
     */
    public static boolean isMacAddress(final String macAddress) {
        return MAC_PATTERN.matcher(macAddress.replaceAll("\\b\\w:", "0$0")).find();
    }

    /**
     * Closed-socket messages are not logged; they arise in this class when another thread closes
     * the socket in closeSockets or a reopen method.
     */
    private void logNetworkError(final IOException e) {
        final String message = e.getMessage();
        if (message == null || !CLOSED_SOCKET_PATTERN.matcher(message).matches()) {
            log.error(e);
        }
    }

    /**
     * UNKNOWN holds only until the first election.
     */
    enum Role {MASTER, SLAVE, UNKNOWN}

    /**
     * Fires 15 s after the last accepted master timestamp. Clearing macList makes every MAC heard
     * next count as new, which re-runs the election, and the notify makes the MAC sender announce
     * at once.
     */
    class ConnectionLostTask extends TimerTask {
        private ConnectionLostTask() {
        }

        @Override
        public void run() {
            if (macList != null) {
                log.info(String.format("Connection lost to master%s.", macList.isEmpty() ? "" : " (" + macList.get(0) + ")"));
                macList.clear();
                synchronized (senderLock) {
                    senderLock.notifyAll();
                }
            }
        }
    }

    /**
     * Its volatile connected flag is read by every loop and sender in the service.
     */
    class NetworkReceiver extends BroadcastReceiver {

        private ConnectivityManager cm;
        private volatile boolean connected = false;

        private NetworkReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LoggerConfig.verboseEnabled) {
                SystemUtils.dumpIntent(intent);
            }
            final String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateConnectivity(context);
            }
        }

        /**
         * Called after socket errors so that a lost network is noticed without waiting for a
         * broadcast.
         */
        public void forceCheck(final Context context) {
            log.debug("Force recheck network connectivity.");
            updateConnectivity(context);
        }

        /**
         * On a change to connected, all three sockets are reopened (failures are left to the check
         * thread); on a change to offline, they are closed. Only the false-to-true change starts a
         * fresh check thread and wakes it. In every other case connected simply copies the current
         * state.
         */
        private void updateConnectivity(final Context context) {
            if (cm == null) {
                cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            }
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            final boolean currentlyConnected = activeNetwork != null && activeNetwork.isConnected();
            if (currentlyConnected != connected) {
                if (currentlyConnected) {
                    log.info("Network became connected.");
                    try {
                        reopenMasterSocket();
                    } catch (IOException ignored) {
                    }
                    try {
                        reopenClientSocket();
                    } catch (IOException ignored) {
                    }
                    try {
                        reopenSlaveSocket();
                    } catch (IOException ignored) {
                    }
                } else {
                    log.info("Network connection lost!");
                    closeSockets();
                }
            }
            if (!connected && currentlyConnected) {
                connected = true;
                startCheckThread();
                synchronized (checkLock) {
                    checkLock.notifyAll();
                }
            } else {
                connected = currentlyConnected;
            }
        }
    }

    /**
     * Posted sticky and only in verbose builds. It carries either the MAC, from the init thread,
     * or the role flag (true for master, false for slave); the other field is null.
     */
    public static class StatusEvent {

        private final String mac;
        private final Boolean masterFlag;

        StatusEvent(@Nullable String mac) {
            this.mac = mac;
            masterFlag = null;
        }

        StatusEvent(@Nullable Boolean masterFlag) {
            mac = null;
            this.masterFlag = masterFlag;
        }

        public String getMac() {
            return mac;
        }

        public Boolean getMasterFlag() {
            return masterFlag;
        }
    }

    /**
     * timestamp is the time being distributed and receivedAt is the local time it was handled. The
     * master posts both as equal; a slave posts the corrected master time with the current local
     * time.
     */
    public static class TimeEvent {

        private final long timestamp;
        private final long receivedAt;

        TimeEvent(long timestamp) {
            this.timestamp = timestamp;
            receivedAt = System.currentTimeMillis();
        }

        TimeEvent(long timestamp, long receivedAt) {
            this.timestamp = timestamp;
            this.receivedAt = receivedAt;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getReceivedAt() {
            return receivedAt;
        }
    }
}
