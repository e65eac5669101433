package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Captures what the main screen shows (the ContentLayout's drawing cache, which includes its
 * children) on request and uploads it as a JPEG data URL through PreviewUploadRequest. The last
 * one created is the instance; requests count only while it runs.
 */
public class PreviewCaptureThread extends Thread {

    private static final AsyncLogger log = LoggerConfig.getLogger(PreviewCaptureThread.class);

    private static PreviewCaptureThread instance;

    public volatile boolean running;

    private final View screen;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private boolean captureRequested;

    public PreviewCaptureThread(View screen) {
        super(SystemUtils.getTag(PreviewCaptureThread.class));
        this.screen = screen;
        instance = this;
    }

    @Nullable
    public static PreviewCaptureThread getInstance() {
        return instance;
    }

    /**
     * Requests made while a capture is pending collapse into one.
     */
    public void requestCapture() {
        synchronized (lock) {
            captureRequested = true;
            lock.notifyAll();
        }
    }

    public void quit() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (running) {
                synchronized (lock) {
                    while (!captureRequested) {
                        lock.wait();
                    }
                    captureRequested = false;
                }

                String previewData = capture();
                if (previewData == null) {
                    log.warn("Preview capture failed, nothing to upload.");
                    continue;
                }
                Boolean result = new PreviewUploadRequest(previewData).executeWithRetry();
                if (result != null && result) {
                    log.debug("Preview uploaded.");
                } else {
                    log.warn("Preview upload failed.");
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            running = false;
        }
    }

    /**
     * Draws the screen on the main thread and encodes it here. Null when the view gives no image.
     */
    @Nullable
    private String capture() throws InterruptedException {
        final Bitmap[] bitmap = new Bitmap[1];
        final CountDownLatch drawn = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                screen.buildDrawingCache();
                Bitmap cache = screen.getDrawingCache();
                if (cache != null) {
                    bitmap[0] = cache.copy(Bitmap.Config.ARGB_8888, false);
                }
                screen.destroyDrawingCache();
            } finally {
                drawn.countDown();
            }
        });
        drawn.await();

        if (bitmap[0] == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap[0].compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap[0].recycle();
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
