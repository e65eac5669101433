/*
 * Shows a CameraSource on a child SurfaceView and starts the source only when three things hold: a
 * start was requested, the surface exists and camera permission is granted. start records the
 * request, and startIfReady is tried again from surfaceCreated and from every onLayout, so
 * whichever comes last begins the stream. Children are laid out to keep the frame's aspect ratio
 * by fitting width or height. An IOException while starting from layout or surface creation stops
 * TrackerService.
 */
package com.mivonia.velnonor.client.services.tracking.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.mivonia.velnonor.client.services.tracking.TrackerService;

import java.io.IOException;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

public class CameraSourcePreview extends ViewGroup {
    private static final AsyncLogger logger = LoggerConfig.getLogger(CameraSourcePreview.class);
    private SurfaceView surfaceView;
    /**
     * Set by start and cleared once the source has started, so later layouts and surface callbacks
     * do not start it again.
     */
    private boolean startRequested;
    /**
     * Follows the SurfaceView's surface through SurfaceCallback, because the camera can only start
     * on a surface that exists.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private Context context;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        // A null source stops the current one and then clears the field, so no start is requested.
        if (cameraSource == null) {
            stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            // The source is TrackerService's, which releases it; a second release would fail, so
            // here it is only stopped.
            cameraSource.stop();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        try {
            // CameraSource.start throws IOException when the surface cannot be used; the exception
            // reaches the callers, which stop TrackerService.
            if (startRequested && surfaceAvailable && ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceView.getHolder());
                startRequested = false;
            }
        } catch (RuntimeException e) {
            // A camera that is busy or refused is logged; the start stays requested.
            logger.error("Could not start camera source.", e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fallback size used while no source or preview size is known.
        int width = 426;
        int height = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        int layoutWidth = right - left;
        int layoutHeight = bottom - top;

        // Computes height and width for potentially doing fit width.
        int childWidth = layoutWidth;
        // Example: a 1080x1920 layout with 1280x720 frames gives 1080x607. A 1920x1080 layout with
        // 640x480 frames would need a height of 1440, so it fits the height to 1080 and the width
        // to 1440.
        int childHeight = (int) (((float) layoutWidth / (float) width) * height);

        // If height is too tall using fit width, does fit height instead.
        if (childHeight > layoutHeight) {
            childHeight = layoutHeight;
            childWidth = (int) (((float) layoutHeight / (float) height) * width);
        }

        for (int i = 0; i < getChildCount(); ++i) {
            // Every child is anchored at the top left, so any spare space is left at the right or
            // the bottom.
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        try {
            // Each layout pass retries a pending start, which covers a start requested after the
            // surface was created.
            startIfReady();
        } catch (IOException e) {
            logger.error("Could not start camera source.", e);
            context.stopService(new Intent(context, TrackerService.class));
        }
    }

    class SurfaceCallback implements SurfaceHolder.Callback {
        private SurfaceCallback() {
        }

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                logger.error("Could not start camera source.", e);
                context.stopService(new Intent(context, TrackerService.class));
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only marks the surface as gone so that a later start waits; the running source is
            // not stopped here.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
