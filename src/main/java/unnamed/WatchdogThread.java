/*
 * Escalating watchdog on its own HandlerThread. resetTimer clears pending messages and arms stage
 * 0 one minute later, so callers must keep resetting it to hold it off. Stage 0 broadcasts a page
 * refresh, stage 1 a reload 30 s later, and stage 2, 30 s after that, asks for cache cleanup and a
 * device or application restart. cancelTimer disarms all stages.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivonia.velnonor.client.VelnonorApplication;

public class WatchdogThread extends HandlerThread {

	private static final AsyncLogger LOG = LoggerConfig.getLogger(WatchdogThread.class);

	private final LocalBroadcastManager broadcastManager;

	private Handler handler;

	public WatchdogThread(Context context) {
		super(SystemUtils.getTag(WatchdogThread.class));
		// Local broadcasts reach only receivers registered in this process.
		broadcastManager = LocalBroadcastManager.getInstance(context);
		start();
	}

	@Override
	protected void onLooperPrepared() {
		handler = new WatchdogHandler(getLooper());
	}

	/**
	 * Before onLooperPrepared the handler is null and the call does nothing.
	 */
	public void resetTimer() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.sendEmptyMessageDelayed(0, DateUtils.MINUTE_IN_MILLIS);
		}
	}

	@SuppressWarnings("unused")
	public void cancelTimer() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	class WatchdogHandler extends Handler {

		WatchdogHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					LOG.info("Content not responded for 60 seconds, refreshing page…");
					broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.REFRESH_PAGE"));
					// Each stage arms the next; a resetTimer in between removes it and restarts at
					// stage 0.
					handler.sendEmptyMessageDelayed(1, 30000);
					break;

				case 1:
					LOG.info("Content not responded for 90 seconds, clearing cache then reloading page…");
					broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.RELOAD_PAGE"));
					handler.sendEmptyMessageDelayed(2, 30000);
					break;

				case 2:
					LOG.info("Content not responded for 120 seconds, clearing cache then restarting device/application…");
					
					CacheManager cacheManager = CacheManager.peekInstance();
					if (cacheManager != null) {
						cacheManager.cleanupAfter(15000);
					}

					// The isRooted preference picks a device restart over an application restart
					// and defaults to false. Stage 2 arms nothing further, so the watchdog stays
					// idle until resetTimer runs again.
					if (VelnonorApplication.preferences.getBoolean("isRooted", false)) {
						broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.RESTART_DEVICE"));
					} else {
						broadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.RESTART_APPLICATION"));
					}
					break;

				default:
					LOG.debug("Unknown message: " + msg.toString());
					break;
			}
		}

	}

}
