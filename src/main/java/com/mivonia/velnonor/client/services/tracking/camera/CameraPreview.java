/*
 * Overlays tracker markers on a live camera preview. The widget inflates a layout holding a
 * CameraSourcePreview, an overlay layout and two labels, and while it is attached to a window it
 * takes EventBus events on the main thread. CameraConfig events show the widget and start the
 * camera or hide it and release the camera; they also set the facing and frame size and fill the
 * caption. FaceTrackingEvent events add, move or remove face markers and barcode overlays. Every
 * marker position is scaled from camera-frame pixels to view pixels with the ratios that
 * setPreviewSize stores, and x is mirrored for the front camera. setPreviewSize must therefore run
 * before markers are placed; until then both scales are 0.
 */
package com.mivonia.velnonor.client.services.tracking.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.digitalpixel.client.R;
import com.google.android.gms.vision.CameraSource;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.util.Locale;

import unnamed.AsyncLogger;
import unnamed.BarcodeOverlayView;
import unnamed.CameraConfig;
import unnamed.FaceMarkerView;
import unnamed.FaceTrackingEvent;
import unnamed.LoggerConfig;

public class CameraPreview extends ConstraintLayout {
    private static final AsyncLogger logger = LoggerConfig.getLogger(CameraPreview.class);
    private CameraSourcePreview sourcePreview;
    /**
     * Records the placed markers by view or tracker id. What is shown is decided by the overlay
     * layout's children, which updateTrackerView and removeGraphicById search by id.
     */
    private SparseArray<View> viewMap = new SparseArray<>();

    private TextView cameraText;
    private RelativeLayout cameraLayout;
    private TextView resolutionText;
    /**
     * Facing and view-pixels-per-frame-pixel ratios from setPreviewSize; the default facing 0
     * equals CAMERA_FACING_BACK, so no mirroring is done.
     */
    private int previewFacing;
    private double widthScale;
    private double heightScale;


    public CameraPreview(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.camera_preview_layout, this);
        initViews();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.camera_preview_layout, this);
        initViews();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.camera_preview_layout, this);
        initViews();
    }

    @Override
    public void setVisibility(int visibility) {
        // The label fields are null until initViews has run, so they are skipped then.
        if (cameraText != null) {
            cameraText.setVisibility(visibility);
        }
        if (resolutionText != null) {
            resolutionText.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }


    private void initViews() {
        sourcePreview = findViewById(R.id.CameraSourcePreview);
        cameraText = findViewById(R.id.cameraText);
        cameraLayout = findViewById(R.id.cameraLayout);
        resolutionText = findViewById(R.id.cameraResolutionText);
    }

    /**
     * The scales come from the preview's current size, so a call made before layout, when that
     * size is 0, leaves both at 0. Example: a 960x540 preview showing 1280x720 frames gives a
     * widthScale and heightScale of 0.75.
     */
    public void setPreviewSize(int facing, Integer width, Integer height) {
        previewFacing = facing;
        widthScale = (double) sourcePreview.getWidth() / width;
        heightScale = (double) sourcePreview.getHeight() / height;

        if(resolutionText != null) {
            resolutionText.setText(String.format(Locale.ENGLISH, "%dx%d", width, height));
        }
    }

    /**
     * Changes the caller's Rect in place. For the front camera x becomes the preview width minus
     * the scaled x: with width 960 and scale 0.75, left 100 and right 300 become 885 and 735, so
     * left ends above right. Other facings only scale. The view must be a BarcodeOverlayView or
     * the cast throws.
     */
    public void addGraphic(View trackerView, Rect r) {
        if(cameraLayout != null && viewMap != null) {
            if (previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                r.left = (int) (sourcePreview.getWidth() - (r.left * widthScale));
                r.right = (int) (sourcePreview.getWidth() - (r.right * widthScale));
            } else {
                r.left = (int) (r.left * widthScale);
                r.right = (int) (r.right * widthScale);
            }
            ((BarcodeOverlayView) trackerView).setRect(r.left, (int) (r.top * heightScale), r.right, (int) (r.bottom * heightScale));
            cameraLayout.addView(trackerView);
            viewMap.put(trackerView.getId(), trackerView);
        }
    }

    /**
     * Uses the same mapping as addGraphic; a view that is not yet in the overlay is recorded and
     * added there.
     */
    public void updateGraphic(View trackerView, Rect r) {
        if(cameraLayout != null && viewMap != null) {
            if (previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                r.left = (int) (sourcePreview.getWidth() - (r.left * widthScale));
                r.right = (int) (sourcePreview.getWidth() - (r.right * widthScale));
            } else {
                r.left = (int) (r.left * widthScale);
                r.right = (int) (r.right * widthScale);
            }
            // A view already in the layout only takes the new rect, which is mirrored above.
            for (int i = 0; i < cameraLayout.getChildCount(); i++) {
                if (cameraLayout.getChildAt(i) == trackerView) {
                    ((BarcodeOverlayView) trackerView).setRect(r.left, (int) (r.top * heightScale), r.right, (int) (r.bottom * heightScale));
                    return;
                }
            }
            viewMap.put(trackerView.getId(), trackerView);

            ((BarcodeOverlayView) trackerView).setRect(r.left, (int) (r.top * heightScale), r.right, (int) (r.bottom * heightScale));
            try {
                cameraLayout.addView(trackerView);
            } catch (IllegalStateException e) {
                cameraLayout.removeView(trackerView);
                cameraLayout.addView(trackerView);
            }
        }
    }

    /**
     * Matches by reference; a view that is not a child is ignored.
     */
    public void removeGraphic(View trackerView) {
        if (cameraLayout != null) {
            cameraLayout.removeView(trackerView);
        }
    }

    /**
     * The view takes the face id as its own id, so later updates and removals can find it with
     * findViewById. Only x is mirrored, while y, width and height are just scaled: faceX 200 with
     * scale 0.75 and width 960 lands at 810 on a front camera and at 150 otherwise.
     */
    public void addTrackerView(Integer id, final View trackerView, float faceX, float faceY, int faceWidth, int faceHeight) {
        if(viewMap != null && cameraLayout != null) {
            float newFaceX;
            if(previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                newFaceX = sourcePreview.getWidth() - (float) (faceX * widthScale);
            } else {
                newFaceX = (float) (faceX * widthScale);
            }
            viewMap.put(id, trackerView);
            ((FaceMarkerView) trackerView).setCircle(newFaceX,
                    (float) (faceY * heightScale),
                    (int) (faceWidth * widthScale),
                    (int) (faceHeight * heightScale));
            trackerView.setId(id);
            cameraLayout.addView(trackerView);
        }
    }

    public void updateTrackerView(float faceX, float faceY, int faceWidth, int faceHeight, int id, final View trackerView) {
        if(viewMap != null && cameraLayout != null) {

            float newFaceX;

            if(previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                newFaceX = sourcePreview.getWidth() - (float) (faceX * widthScale);
            } else {
                newFaceX = (float) (faceX * widthScale);
            }

            // The marker is looked up by id among the overlay's views, not in viewMap.
            View tView = cameraLayout.findViewById(id);

            // When no view has this id yet, as when NEW_ITEM never arrived or the graphics were
            // cleared, the given view is placed as a new marker. tView then stays null, so the
            // move below is skipped.
            if(tView == null) {
                viewMap.put(id, trackerView);
                ((FaceMarkerView) trackerView).setCircle(newFaceX,
                        (float) (faceY * heightScale),
                        (int) (faceWidth * widthScale),
                        (int) (faceHeight * heightScale));
                trackerView.setId(id);

                try {
                    cameraLayout.addView(trackerView);
                } catch (IllegalStateException e) {
                    cameraLayout.removeView(trackerView);
                    cameraLayout.addView(trackerView);
                    viewMap.remove(id);
                }
            }

            // An existing marker is moved to the new circle, and the view passed in is not used.
            if(tView instanceof FaceMarkerView) {
                ((FaceMarkerView) tView).setCircle(newFaceX,
                        (float) (faceY * heightScale),
                        (int) (faceWidth * widthScale),
                        (int) (faceHeight * heightScale));
            }
        }
    }

    public void removeGraphicById(int trackerId) {
        if(viewMap != null && cameraLayout != null) {
            View view = cameraLayout.findViewById(trackerId);
            cameraLayout.removeView(view);
            viewMap.remove(trackerId);
        }
    }

    public void clearGraphics() {
        if(viewMap != null && cameraLayout != null) {
            // Backwards, so a removal does not skip the child after it.
            for (int i = cameraLayout.getChildCount() - 1; i >= 0; i--) {
                View view = cameraLayout.getChildAt(i);
                // Only marker views are removed; any other child of the overlay stays.
                if (view instanceof FaceMarkerView || view instanceof BarcodeOverlayView) {
                    cameraLayout.removeView(view);
                }
            }
            viewMap.clear();
        }
    }


    /**
     * Markers from an earlier session would sit at stale positions, so they are cleared before the
     * new source starts.
     */
    public void startCamera(CameraSource cameraSource) throws IOException {
        clearGraphics();
        if (sourcePreview != null) {
            sourcePreview.start(cameraSource);
        }
    }

    public void release() {
        // Does nothing when the layout holds no source preview.
        if (sourcePreview != null) {
            clearGraphics();
            sourcePreview.release();
        }
    }

    public void setCameraText(String text) {
        if(cameraText != null) {
            cameraText.setText(text);
        }
    }

    /**
     * While attached, the preview receives what TrackerService, the trackers and TrackingUploader
     * post.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the bus from calling a view that is off screen, and lets a
        // later attach register again without an error.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * TrackerService sends showPreview with the camera source, FaceTracker the facing and frame
     * size, TrackingUploader the average face number and the barcode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraConfig(CameraConfig config) {
        // A null flag means the event is not about visibility, as with a facing-and-size event,
        // and leaves visibility unchanged. A true flag with no source hides the view just as false
        // does.
        if (config.getShowPreview() != null) {
            if (config.getShowPreview() && config.getCameraSource() != null) {
                setVisibility(VISIBLE);
                try {
                    startCamera(config.getCameraSource());
                } catch (IOException e) {
                    logger.error("Could not start camera source.", e);
                }
            } else {
                setVisibility(GONE);
                release();
            }
        }
        // All three values are needed to rescale; an event with only some of them changes nothing
        // here.
        if (config.getCameraFacing() != null && config.getResX() != null && config.getResY() != null) {
            setPreviewSize(config.getCameraFacing(), config.getResX(), config.getResY());
        }
        // Each missing value shows as "-", so an event that carries only a barcode also replaces
        // the face count with "-".
        if (config.getAvgFaceNumber() != null || config.getBarcode() != null) {
            setCameraText(getContext().getString(R.string.camera_preview_text,
                    config.getAvgFaceNumber() != null ? config.getAvgFaceNumber() : "-",
                    config.getBarcode() != null ? config.getBarcode() : "-"));
        }
    }

    /**
     * Face events carry the tracker id, the marker and the nose position; barcode events the
     * overlay and its bounding box.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFaceTrackingEvent(FaceTrackingEvent event) {
        // Events with no type or no view are dropped, so even a MISSING event must carry a view.
        if (event.getEvent() == null || event.getView() == null) {
            return;
        }
        // Modes other than face and barcode are ignored. Face markers are found by id and barcode
        // overlays by the view reference.
        if ("face".equals(event.getMode())) {
            switch (event.getEvent()) {
                case NEW_ITEM:
                    addTrackerView(event.getFaceId(), event.getView(), event.getFaceX(), event.getFaceY(), event.getFaceWidth(), event.getFaceHeight());
                    break;
                case UPDATE:
                    updateTrackerView(event.getFaceX(), event.getFaceY(), event.getFaceWidth(), event.getFaceHeight(), event.getFaceId(), event.getView());
                    break;
                case MISSING:
                    removeGraphicById(event.getFaceId());
                    break;
            }
        } else if ("barcode".equals(event.getMode())) {
            switch (event.getEvent()) {
                case NEW_ITEM:
                    addGraphic(event.getView(), event.getRect());
                    break;
                case UPDATE:
                    updateGraphic(event.getView(), event.getRect());
                    break;
                case MISSING:
                    removeGraphic(event.getView());
                    break;
            }
        }
    }
}
