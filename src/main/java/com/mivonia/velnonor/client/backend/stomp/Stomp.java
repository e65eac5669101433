/*
 * Runs a STOMP client over an OkHttp WebSocket. connect() opens the socket with this object as its
 * listener, onOpen sends CONNECT, and the server's CONNECTED frame moves the state to CONNECTED
 * and starts the heart-beat threads. Incoming MESSAGE frames are routed by their subscription
 * header to the matching entry in subscriptions, and state changes are reported to the optional
 * ConnectListener. The two pinger inner threads read the shared webSocket field and call onFailure
 * after five missed beats; a disconnect, a remote close or a failure stops them. connectState
 * decides which public calls act: connect() only from DISCONNECTED or FAILURE, and frames for
 * disconnect, subscribe and unsubscribe only from CONNECTED.
 */
package com.mivonia.velnonor.client.backend.stomp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import unnamed.ConnectListener;
import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.SystemUtils;
import unnamed.MessageHandler;
import unnamed.StompFrame;
import unnamed.Subscription;

public class Stomp extends WebSocketListener {

	private static final AsyncLogger log = LoggerConfig.getLogger(Stomp.class);
	
	private final String url;
	/**
	 * Sent as the CONNECT headers. It is never null after construction, and onOpen writes the
	 * heart-beat and accept-version entries into it, so a map passed in by the caller is changed.
	 */
	private Map<String, String> headers;
    /**
     * Keyed by the generated id so that MESSAGE frames can find their handler.
     */
    private Map<String, Subscription> subscriptions;
	
    private WebSocket webSocket;
    private ConnectListener listener;
    private ClientPinger clientPinger;
    private ServerPinger serverPinger;
    private int subscriptionCounter;
    private ConnectState connectState;
    /**
     * Set only while handling CONNECTED and read through isRabbitMq().
     */
    private boolean rabbitMq = false;

    public Stomp(@NonNull String url, @Nullable Map<String, String> headers) {
        this.url = url;
        this.subscriptionCounter = 0;
        this.connectState = ConnectState.DISCONNECTED;
        // A null map is replaced so that onOpen can always add its headers.
        if (headers == null)
            this.headers = new HashMap<>();
        else
            this.headers = headers;
        this.subscriptions = new HashMap<>();
    }

    public Stomp setListener(ConnectListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // The value 10000,10000 offers to send a beat every 10 s and to expect one every 10 s. The
        // server's reply in CONNECTED decides the intervals actually used.
        if (this.headers != null) {
            this.headers.put("heart-beat", "10000,10000");
            this.headers.put("accept-version", "1.1,1.0");
            this.sendFrame("CONNECT", this.headers, null);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are decoded as UTF-8 and handled like text frames.
        this.onMessage(webSocket, bytes.utf8());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
    	// An empty frame is a heart-beat from the server
    	if (text.trim().isEmpty()) {
			// Interrupting the server pinger resets its missed-beat count.
			if (this.serverPinger != null)
				serverPinger.interrupt();
    		return;
		}
        StompFrame frame = StompFrame.parse(text);
        switch (frame.getCommand()) {
            case "CONNECTED":
            	this.connectState = ConnectState.CONNECTED;
            	// Any exception in this block skips the rest of it, including the pingers and the
            	// server check. The state is already CONNECTED and the listener is still told.
            	try {
					// The server replies with heart-beat as "x,y". x is how often it sends beats
					// and drives ServerPinger; y is how often it wants beats and drives
					// ClientPinger. For example, "10000,10000" starts both at 10 s, while 0 or an
					// unparsable value leaves that side off.
					String[] intervals = frame.getHeaders().get("heart-beat").split(",");
					int serverInterval = 0, clientInterval = 0;
					
					if (intervals.length >= 2) {
						try {
							serverInterval = Integer.parseInt(intervals[0]);
						} catch (Exception ignore) { }
						try {
							clientInterval = Integer.parseInt(intervals[1]);
						} catch (Exception ignore) { }
					}

					if (serverInterval > 0) {
						log.debug("Server ping enabled with interval: " + serverInterval);
						// A pinger left from an earlier session is cancelled before the new one
						// replaces it.
						if (this.serverPinger != null)
							this.serverPinger.cancel();
						this.serverPinger = new ServerPinger(serverInterval);
					}

					if (clientInterval > 0) {
						log.debug("Client ping enabled with interval: " + clientInterval);
						if (this.clientPinger != null)
							this.clientPinger.cancel();
						this.clientPinger = new ClientPinger(clientInterval);
					}

					String server = frame.getHeaders().get("server");
					if (server != null) {
						// Case-insensitive prefix test on the server header.
						if (server.toUpperCase().startsWith("RABBITMQ"))
							this.rabbitMq = true;
					}

            	} catch (Exception ignore) { }
                if (this.listener != null) {
                    this.listener.onConnectState(ConnectState.CONNECTED);
                }
                break;
            // RECEIPT and ERROR frames are accepted without any action.
            case "RECEIPT":
                break;
            case "MESSAGE":
                // The subscription header carries the id made by subscribe(). An unknown id, or a
                // subscription without a listener, is only logged.
                String id = frame.getHeaders().get("subscription");
                Subscription subscription = this.subscriptions.get(id);
                MessageHandler handler = subscription != null ? subscription.getListener() : null;
                if (handler != null) {
                    handler.onMessage(frame.getHeaders(), frame.getBody());
                } else {
					log.error("Subscription with id=" + id + " had not been subscribed.");
				}
                break;
            case "ERROR":
                break;
            default:
				log.error("Unknown frame command.");
                break;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
    	// DISCONNECTED here means disconnect() started the close, so the local shutdown is
    	// completed. Any other state means the server or the network closed first.
    	if (this.connectState.equals(ConnectState.DISCONNECTED)) {
			log.info("WebSocket disconnected.");
			this.finishDisconnect();
		}
    	else {
    		log.warn("WebSocket disconnected whereas Stomp disconnect method has never been called.");
    		this.handleRemoteDisconnect();
		}
    }
    
    @Override
	public void onClosed(WebSocket webSocket, int code, String reason) {
		// Completes a local disconnect when the close handshake ends; other states were already
		// handled in onClosing.
		if (this.connectState.equals(ConnectState.DISCONNECTED)) {
			log.info("WebSocket disconnected.");
			this.finishDisconnect();
		}
	}

	@Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (t.getMessage() != null) {
			log.warn(String.format("WebSocket connection error: %s", t.getMessage()));
		}
        else {
        	log.warn(t);
		}
        // The connection is given up, so connect() acts again; a socket that a pinger found silent
        // is cancelled once the listener has heard of the failure.
        this.connectState = ConnectState.FAILURE;
        this.stopPingers();
        if (this.listener != null) {
            this.listener.onConnectState(ConnectState.FAILURE);
        }
        // Cancelling releases the socket at once instead of waiting for a close handshake.
        if (webSocket != null)
            webSocket.cancel();
    }
    
    private void sendFrame(String command, Map<String, String> headers, String payload) {
        // Frames are dropped while no socket exists, for example after a disconnect has set it to
        // null.
        if (this.webSocket != null) {
            String frame = StompFrame.serialize(command, headers, payload);
            this.webSocket.send(frame);
        }
    }
    
    /**
     * Only acts from DISCONNECTED or FAILURE. Each call builds a new OkHttpClient. The 25 s
     * WebSocket ping runs independently of the STOMP heart-beats.
     */
    public void connect() {
    	// Any other state makes the call do nothing, so repeated calls while connecting or
    	// connected do not open a second socket.
    	if (this.connectState.equals(ConnectState.DISCONNECTED) || this.connectState.equals(ConnectState.FAILURE)) {
			if (this.listener != null) {
				this.listener.onConnectState(ConnectState.CONNECTION_ONGOING);
			}
			this.connectState = ConnectState.CONNECTION_ONGOING;
			try {
				// Passing this as the listener routes every socket callback back into this object.
				this.webSocket =
						new OkHttpClient.Builder()
								.connectTimeout(30, TimeUnit.SECONDS)
								.writeTimeout(30, TimeUnit.SECONDS)
								.readTimeout(30, TimeUnit.SECONDS)
								.followRedirects(true)
								.followSslRedirects(true)
								.addNetworkInterceptor(new StethoInterceptor())
								.pingInterval(25, TimeUnit.SECONDS)
								.build()
								.newWebSocket(new Request.Builder().url(this.url).build(), this);
			} catch (Exception e) {
				log.error(e);
				// FAILURE lets a later connect() try again.
				this.connectState = ConnectState.FAILURE;
				if (this.listener != null) {
					this.listener.onConnectState(ConnectState.FAILURE);
				}
			}
		}
	}

	private void handleRemoteDisconnect() {
		// Only a session that had reached CONNECTED is reported as DISCONNECTED_RECEIVED. Setting
		// webSocket to null also ends the client pinger's loop.
		if (this.connectState.equals(ConnectState.CONNECTED)) {
			this.connectState = ConnectState.DISCONNECTED_RECEIVED;
			this.webSocket = null;
			this.stopPingers();
			if (this.listener != null) {
				this.listener.onConnectState(ConnectState.DISCONNECTED_RECEIVED);
			}
		}
	}
    
    public void disconnect() {
    	// While connecting no STOMP session exists yet, so the socket is cancelled. From CONNECTED
    	// a DISCONNECT frame is sent, and the server's close later reaches onClosing, which
    	// completes the shutdown.
    	if (this.connectState.equals(ConnectState.CONNECTION_ONGOING)) {
			this.connectState = ConnectState.DISCONNECTED;
    		this.webSocket.cancel();
		}
    	else	if (this.connectState.equals(ConnectState.CONNECTED)) {
    		this.connectState = ConnectState.DISCONNECTED;
    		this.sendFrame("DISCONNECT", null, null);
    	}
    }
    
    private void finishDisconnect() {
    	// Clearing webSocket ends the ClientPinger loop and makes sendFrame drop any further
    	// frames.
    	if (this.connectState.equals(ConnectState.DISCONNECTED)) {
			this.webSocket = null;
			this.stopPingers();
			if (this.listener != null) {
				this.listener.onConnectState(ConnectState.DISCONNECTED);
			}
		}
	}

    /**
     * Null pingers are skipped, and cancel() on a pinger that is already stopped does nothing.
     */
    public void stopPingers() {
		if (this.clientPinger != null)
			this.clientPinger.cancel();
		if (this.serverPinger != null)
			this.serverPinger.cancel();	
	}
    
    public String subscribe(Subscription subscription) {
        // The counter is never reset, so each instance hands out "sub-0", "sub-1" and so on.
        String id = "sub-" + (this.subscriptionCounter++);
        subscription.setId(id);
        this.subscriptions.put(subscription.getId(), subscription);
        // The subscription is stored in any state, but the SUBSCRIBE frame is only sent while
        // CONNECTED.
        if (this.connectState.equals(ConnectState.CONNECTED)) {
            Map<String, String> headers = new HashMap<>();
            headers.put("id", subscription.getId());
            headers.put("destination", subscription.getDestination());
            this.sendSubscribe(headers);
        }
        return id;
    }

    private void sendSubscribe(Map<String, String> headers) {
        this.sendFrame("SUBSCRIBE", headers, null);
    }

    public void unsubscribe(String id) {
    	// Outside CONNECTED nothing is sent.
    	if (this.connectState.equals(ConnectState.CONNECTED)) {
    		Map<String, String> headers = new HashMap<>();
    		headers.put("id", id);
    		this.sendUnsubscribe(headers);
		}
    }
    
	public void unsubscribeAll() {
		if (this.connectState.equals(ConnectState.CONNECTED)) {
			// Sends one UNSUBSCRIBE frame for each stored subscription.
			for (Subscription s : this.subscriptions.values()) {
				Map<String, String> headers = new HashMap<>();
				headers.put("id", s.getId());
				this.sendUnsubscribe(headers);
			}
		}
	}

    private void sendUnsubscribe(Map<String, String> headers) {
    	this.sendFrame("UNSUBSCRIBE", headers, null);
    }

	public boolean isRabbitMq() {
		return rabbitMq;
	}

    /**
     * DISCONNECTED_RECEIVED marks a close that the server or network started; FAILURE marks a
     * connection that was given up.
     */
    public enum ConnectState { CONNECTED, CONNECTION_ONGOING, DISCONNECTED_RECEIVED, DISCONNECTED, FAILURE }

	/**
	 * Sends a newline as a client heart-beat every intervalMs milliseconds while the socket
	 * exists.
	 */
	final class ClientPinger extends Thread implements Runnable {

    	private final int intervalMs;
		private final Object lock = new Object();
		private volatile boolean running;

		ClientPinger(int intervalMs) {
			super(SystemUtils.getTag(ClientPinger.class));
			this.intervalMs = intervalMs;
			// Because the constructor starts the thread, creating a pinger is enough to run it.
			this.start();
		}

		@Override
		public synchronized void start() {
			// running is set before the thread starts so that the first loop test sees true.
			this.running = true;
			super.start();
		}

		@Override
		public void run() {
			int missedPings = 0;
			// Reads the outer webSocket field, so the loop ends once a disconnect sets it to null.
			while (running && this.isAlive() && !this.isInterrupted() && webSocket != null) {
				// WebSocket.send returns false when the message cannot be queued. Each such send
				// counts as a missed ping, and from the fifth one on the connection is reported as
				// failed.
				if (!webSocket.send("\n"))
					missedPings++;
				if (missedPings >= 5)
					Stomp.this.onFailure(webSocket, new IOException("Client ping missed 5 times."), null);
				synchronized (lock) {
					try {
						// The timed wait acts as an interruptible sleep, so cancel() stops the
						// thread without waiting out the interval.
						lock.wait(intervalMs);
					} catch (InterruptedException ignore) {}
				}
			}
		}

		private void cancel() {
			if (this.running) {
				this.running = false;
				this.interrupt();
			}
		}
	}

	/**
	 * Watches for server heart-beats; onMessage interrupts this thread on every empty frame.
	 */
	final class ServerPinger extends Thread implements Runnable {

    	private final int intervalMs;
		private final Object lock = new Object();
		private volatile boolean running;
		private AtomicInteger missedPings;

		ServerPinger(int intervalMs) {
			super(SystemUtils.getTag(ServerPinger.class));
			this.intervalMs = intervalMs;
			this.missedPings = new AtomicInteger(0);
			this.start();
		}

		@Override
		public synchronized void start() {
			this.running = true;
			super.start();
		}

		@Override
		public void run() {
			while (running) {
				synchronized (lock) {
					// Checked again under the lock so that a cancel between loop tests ends the
					// thread.
					if (running) {
						try {
							lock.wait(intervalMs);
							// A wait that runs out counts as a missed beat. With a 10000 ms
							// interval, five in a row (about 50 s of silence) report a failure.
							if (missedPings.incrementAndGet() >= 5) {
								if (webSocket != null)
									Stomp.this.onFailure(webSocket, new IOException("Server ping missed 5 times."), null);
							}
						} catch (InterruptedException ignore) {
							// Interrupted by a received heart-beat
							missedPings.set(0);
						}
					}
					else
						break;
				}
			}
		}

		private void cancel() {
			if (this.running) {
				this.running = false;
				this.interrupt();
			}
		}
	}

}
