/*
 * HandlerThread that starts itself and creates its handler once the looper is ready.
 * scheduleCleanup cancels pending work and, eight seconds later, asks a running
 * PreviewCaptureThread to capture; calls made before the looper is ready do nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

public class ScheduledTaskThread extends HandlerThread {

	private Handler handler;

	private final Runnable cleanupTask = () -> {
		PreviewCaptureThread previewCaptureThread = PreviewCaptureThread.getInstance();
		if (previewCaptureThread != null && previewCaptureThread.running) {
			previewCaptureThread.requestCapture();
		}
	};

	public ScheduledTaskThread() {
		super(SystemUtils.getTag(ScheduledTaskThread.class));
		start();
	}
	
	@Override
	protected void onLooperPrepared() {
		handler = new Handler(getLooper());
	}

	public void scheduleCleanup() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(cleanupTask, 8000);
		}
	}

}
