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

import java.io.IOException;
import java.util.Locale;

import unnamed.BarcodeOverlayView;
import unnamed.FaceMarkerView;

/**
 * Camera preview with face markers and barcode boxes drawn on top. Their positions are scaled from
 * camera frame coordinates to preview pixels.
 */
public class CameraPreview extends ConstraintLayout {
    private CameraSourcePreview sourcePreview;
    private SparseArray<View> viewMap = new SparseArray<>();

    private TextView cameraText;
    private RelativeLayout cameraLayout;
    private TextView resolutionText;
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

    /**
     * The text labels follow the container's visibility.
     */
    @Override
    public void setVisibility(int visibility) {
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
     * Scales are taken from the preview's current size, so this needs to run after layout and
     * before any graphic is added. For example, a 1280-wide frame in a 640-wide preview gives
     * widthScale 0.5. A width of 0 gives an infinite scale.
     */
    public void setPreviewSize(int facing, Integer width, Integer height) {
        previewFacing = facing;
        widthScale = (double) sourcePreview.getWidth() / width;
        heightScale = (double) sourcePreview.getHeight() / height;

        if(resolutionText != null) {
            resolutionText.setText(String.format(Locale.ENGLISH, "%dx%d", width, height));
        }
    }

    public void addGraphic(View trackerView, Rect r) {
        if(cameraLayout != null && viewMap != null) {
            // The front camera image is mirrored, so x is flipped. With a 640-wide preview and
            // scale 0.5, left 200 becomes 640 - 100 = 540. The passed Rect is modified in place.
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

    public void updateGraphic(View trackerView, Rect r) {
        if(cameraLayout != null && viewMap != null) {
            if (previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                r.left = (int) (sourcePreview.getWidth() - (r.left * widthScale));
                r.right = (int) (sourcePreview.getWidth() - (r.right * widthScale));
            } else {
                r.left = (int) (r.left * widthScale);
                r.right = (int) (r.right * widthScale);
            }
            for (int i = 0; i < cameraLayout.getChildCount(); i++) {
                if (cameraLayout.getChildAt(i) instanceof BarcodeOverlayView) {
                    ((BarcodeOverlayView) trackerView).setRect(r.left, (int) (r.top * heightScale), r.right, (int) (r.bottom * heightScale));
                    if(previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        trackerView.setX(sourcePreview.getWidth() - trackerView.getX());
                    }
                    return;
                }
            }
            viewMap.put(trackerView.getId(), trackerView);

            ((BarcodeOverlayView) trackerView).setRect(r.left, (int) (r.top * heightScale), r.right, (int) (r.bottom * heightScale));
            // addView throws IllegalStateException when the view already has a parent. Removing it
            // from this layout and adding it again recovers when that parent is cameraLayout.
            try {
                cameraLayout.addView(trackerView);
            } catch (IllegalStateException e) {
                cameraLayout.removeView(trackerView);
                cameraLayout.addView(trackerView);
            }
        }
    }

    public void removeGraphic(View trackerView) {
        if (cameraLayout != null) {
            cameraLayout.removeView(trackerView);
        }
    }

    /**
     * The marker takes the tracker id as its view id, so updateTrackerView and removeGraphicById
     * can find it with findViewById.
     */
    public void addTrackerView(Integer id, final View trackerView, float faceX, float faceY, int eyeDist, int faceWidth) {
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
                    (int) (eyeDist * widthScale),
                    (int) (faceWidth * heightScale));
            trackerView.setId(id);
            cameraLayout.addView(trackerView);
        }
    }

    public void updateTrackerView(float faceX, float faceY, int eyeDist, int faceWidth, int id, final View trackerView) {
        if(viewMap != null && cameraLayout != null) {

            float newFaceX;

            if(previewFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                newFaceX = sourcePreview.getWidth() - (float) (faceX * widthScale);
            } else {
                newFaceX = (float) (faceX * widthScale);
            }

            // A null result means the marker was never added or was removed, so it is created
            // below.
            View tView = cameraLayout.findViewById(id);

            if(tView == null) {
                viewMap.put(id, trackerView);
                ((FaceMarkerView) trackerView).setCircle(newFaceX,
                        (float) (faceY * heightScale),
                        (int) (eyeDist * widthScale),
                        (int) (faceWidth * heightScale));
                trackerView.setId(id);

                try {
                    cameraLayout.addView(trackerView);
                } catch (IllegalStateException e) {
                    cameraLayout.removeView(trackerView);
                    cameraLayout.addView(trackerView);
                    viewMap.remove(id);
                }
            }

            if(tView instanceof FaceMarkerView) {
                ((FaceMarkerView) tView).setCircle(newFaceX,
                        (float) (faceY * heightScale),
                        (int) (eyeDist * widthScale),
                        (int) (faceWidth * heightScale));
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
            for (int i = 0; i < cameraLayout.getChildCount(); i++) {
                View view = cameraLayout.getChildAt(i);
                if (view instanceof FaceMarkerView || view instanceof BarcodeOverlayView) {
                    cameraLayout.removeView(view);
                }
            }
            viewMap.clear();
        }
    }


    /**
     * Old overlays are cleared before a new source starts, so no markers from earlier trackers
     * remain.
     */
    public void startCamera(CameraSource cameraSource) throws IOException {
        clearGraphics();
        if (sourcePreview != null) {
            sourcePreview.start(cameraSource);
        }
    }

    public void release() {
        if (sourcePreview != null) {
            CameraSourcePreview tempSourcePreview = sourcePreview;
            clearGraphics();
            tempSourcePreview.release();
        }
    }

    public void setCameraText(String text) {
        if(cameraText != null) {
            cameraText.setText(text);
        }
    }
}
