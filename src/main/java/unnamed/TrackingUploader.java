/*
 * Turns the newest barcode and face-count tracker records into sensor events and camera preview
 * updates each time it runs. When tracking modes are configured, a new barcode is dispatched as an
 * event. The newest face record's average count selects the output configs whose from–to range
 * contains it. A CameraConfig is posted to the EventBus when a subscriber exists and preview is
 * on. lastBarcode, lastFaceTarget and lastFaceNum persist across runs to suppress repeated events
 * and logs.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

import java.util.List;

public class TrackingUploader implements Runnable {

    private static final AsyncLogger logger = LoggerConfig.getLogger(TrackingUploader.class);
    private TrackingConfig trackingConfig;
    private Box<FaceTrackerEntity> faceTracker;
    private Box<BarcodeTrackerEntity> barcodeTracker;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Out string of the last face event sent. A config whose out string equals it is skipped, so
     * the same event is not sent again while the count stays in its range.
     */
    private String lastFaceTarget = "";
    private String lastBarcode = "";
    private int lastFaceNum = 0;

    public TrackingUploader(TrackingConfig trackingConfig, Box<FaceTrackerEntity> faceTracker, Box<BarcodeTrackerEntity> barcodeTracker) {
        this.trackingConfig = trackingConfig;
        this.faceTracker = faceTracker;
        this.barcodeTracker = barcodeTracker;
    }

    @Override
    public void run() {
        List<FaceTrackerEntity> faceTrackerEntities;
        List<BarcodeTrackerEntity> barcodeTrackerEntities;
        String barcode = null;
        String numFaces = null;

        // With no tracking modes, both blocks are skipped, and any camera post carries a null
        // barcode and face count.
        if (this.trackingConfig.getTrackingModes() != null) {
            // BARCODE
            if (barcodeTracker != null && !barcodeTracker.isEmpty() && trackingConfig.getTrackingModes().contains("barcode")) {
                // The isEmpty check above ensures at least one record, so size() - 1 is a valid
                // index. With ascending timestamp order, the last element is the newest.
                barcodeTrackerEntities = barcodeTracker
                    .query()
                    .order(BarcodeTrackerEntityInfo.timestamp)
                    .build()
                    .find();

                // take the last entry
                barcode = barcodeTrackerEntities.get(barcodeTrackerEntities.size() - 1).detectedBarcode;
                // equals is called on lastBarcode, which starts as "" and is only given non-empty
                // values, so a null barcode does not throw. A repeated barcode dispatches nothing
                // but still goes into the camera post.
                if (!lastBarcode.equals(barcode) && barcode != null && !barcode.isEmpty()) {
                    SensorEvent.dispatch(new EventName(barcode), true);
                    lastBarcode = barcode;
                }
            }

            // FACES
            if (faceTracker != null && !faceTracker.isEmpty()) {
                // This block runs without the "face" mode too, so count changes are still logged,
                // but numFaces is set only when that mode is on.
                faceTrackerEntities = faceTracker
                    .query()
                    .order(FaceTrackerEntityInfo.timestamp)
                    .build()
                    .find();

                // get average of faces
                int avgFaceNum = faceTrackerEntities.get(faceTrackerEntities.size() - 1).avgFaceNum;
                if (avgFaceNum != lastFaceNum) {
                    logger.debug("Average Face number: " + avgFaceNum);
                    lastFaceNum = avgFaceNum;
                }

                if (trackingConfig.getTrackingModes().contains("face")) {
                    numFaces = String.valueOf(avgFaceNum);
                    if (trackingConfig.getOutputConfigs() != null) {
                        // With configs 0..0 "none" and 1..3 "few" and an average of 2, "few" is
                        // dispatched and stored. A later run with 2 skips it. Overlapping ranges
                        // can dispatch several events in one run, and the last one dispatched is
                        // stored.
                        for (OutputConfig outputConfig : trackingConfig.getOutputConfigs()) {
                            if (!lastFaceTarget.equals(outputConfig.getOutString())) {
                                if ((outputConfig.getFrom() <= avgFaceNum) && (outputConfig.getTo() >= avgFaceNum)) {
                                    SensorEvent.dispatch(new EventName(outputConfig.getOutString()), true);
                                    lastFaceTarget = outputConfig.getOutString();
                                }
                            }
                        }
                    }
                }
            }
        }

        // The Boolean from getShowPreview is checked for null before it is unboxed.
        if (eventBus.hasSubscriberForEvent(CameraConfig.class) &&
            (trackingConfig.getShowPreview() != null)) {
            if (trackingConfig.getShowPreview()) {
                // Posted on every run while preview is on, not only when the barcode or count
                // changes.
                eventBus.post(
                    new CameraConfig.CameraConfigBuilder()
                        .setAvgFaceNumber(numFaces)
                        .setBarcode(barcode)
                        .build());
            }
        }

    }
}
