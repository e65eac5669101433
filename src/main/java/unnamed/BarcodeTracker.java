package unnamed;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.event.TrackerEventEnum;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BarcodeTracker keeps track of all barcodes on the canvas. Invokes FaceTrackingEvents.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    /**
     * The factory creates one tracker per barcode, so this map is per tracker. entityBox is shared
     * by all trackers.
     */
    private BarcodeViewMap barcodeViews;
    private Box<BarcodeTrackerEntity> entityBox;
    private EventBus eventBus;
    private Context context;

    /**
     * BarcodeTracker constructor.
     * @param context Application context.
     * @param entityBox Detected barcode will be saved with.
     */
    BarcodeTracker(Context context, Box<BarcodeTrackerEntity> entityBox) {
        barcodeViews = new BarcodeViewMap();
        this.context = context;
        this.entityBox = entityBox;
        eventBus = EventBus.getDefault();
    }

    /**
     * Called when a new barcode is found.
     * @param id Barcode id.
     * @param barcode Barcode copy.
     */
    @Override
    public void onNewItem(int id, Barcode barcode) {
        trackNewBarcode(id, barcode);
    }

    /**
     * Called when a barcode update occurs.
     * @param detections Contains Barcodes on screen.
     * @param barcode Barcode copy.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
        trackBarcodeUpdate(detections, barcode);
    }

    /**
     * Invoked from onNewItem. It checks for barcode existence (returns if already exists),
     * creates a new BarcodeOverlayView for it and posts FaceTrackingEvent if there are any
     * subscribers to it. It also saves the last barcode.
     * @param id Barcode id.
     * @param barcode Barcode copy.
     */
    public void trackNewBarcode(int id, Barcode barcode) {
        // A barcode whose value is already mapped gets no new view and no event.
        if (barcodeViews != null && !barcodeViews.hasBarcodeValue(barcode)) {
            BarcodeOverlayView barcodeOverlayView = new BarcodeOverlayView(context);
            barcodeViews.put(barcode, barcodeOverlayView);

            // The entity is saved only when someone subscribes to FaceTrackingEvent. With no
            // subscriber nothing is stored.
            if (eventBus.hasSubscriberForEvent(FaceTrackingEvent.class)) {
                eventBus.post(new FaceTrackingEvent.FaceTrackingEventBuilder()
                              .setMode("barcode")
                              .setEvent(TrackerEventEnum.NEW_ITEM)
                              .setView(barcodeOverlayView)
                              .setRect(barcode.getBoundingBox()).build());

                saveBarcodeEntity(barcode);
            }
        }
    }

    /**
     * Invoked on update.
     * @param detections Contains Barcodes on screen.
     * @param barcode Barcode copy.
     */
    public void trackBarcodeUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
        if (barcodeViews != null) {
            // Creates a view on the first update if onNewItem did not, so getView below finds one.
            if (!barcodeViews.hasBarcodeValue(barcode)) {
                BarcodeOverlayView markerView = new BarcodeOverlayView(context);
                barcodeViews.put(barcode, markerView);
            }

            if (eventBus.hasSubscriberForEvent(FaceTrackingEvent.class)) {
                eventBus.post(new FaceTrackingEvent.FaceTrackingEventBuilder()
                              .setMode("barcode")
                              .setEvent(TrackerEventEnum.UPDATE)
                              .setView(barcodeViews.getView(barcode))
                              .setRect(barcode.getBoundingBox()).build());

                saveBarcodeEntity(barcode);
            }
        }
    }

    /**
     * Invoked when barcodes are missing from the screen.
     * @param detections Contains Barcodes on screen.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        List<Barcode> removableBarcodes = new ArrayList<>();

        // A mapped barcode counts as missing when its object is not among the current detections.
        for (Map.Entry<Barcode, BarcodeOverlayView> entry : barcodeViews.entrySet()) {
            if (detections.getDetectedItems().indexOfValue(entry.getKey()) < 0) {
                if (eventBus.hasSubscriberForEvent(FaceTrackingEvent.class)) {
                    eventBus.post(new FaceTrackingEvent.FaceTrackingEventBuilder()
                                  .setMode("barcode")
                                  .setEvent(TrackerEventEnum.MISSING)
                                  .setView(entry.getValue())
                                  .setRect(entry.getKey().getBoundingBox()).build());

                    // An entry is removed only when an event was posted for it. Without
                    // subscribers, entries stay in the map.
                    removableBarcodes.add(entry.getKey());
                }
            }
        }

        barcodeViews.removeBarcodes(removableBarcodes);
    }

    private void saveBarcodeEntity(Barcode barcode) {
        BarcodeTrackerEntity barcodeModel = new BarcodeTrackerEntity();
        barcodeModel.setDetectedBarcode(barcode.rawValue);
        entityBox.removeAll(); // Keep only the last detected barcode.
        entityBox.put(barcodeModel);
    }
}
