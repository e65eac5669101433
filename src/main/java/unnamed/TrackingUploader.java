package unnamed;

import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import java.util.List;

public class TrackingUploader implements Runnable {

    private static final AsyncLogger logger = LoggerConfig.getLogger(TrackingUploader.class);
    private TrackingConfig trackingState;
    private EntityStore<FaceTrackerEntity> faceTracker;
    private EntityStore<BarcodeTrackerEntity> barcodeTracker;
    private AppEventBus eventBus = AppEventBus.getInstance();
    private String lastFaceTarget = "";
    private String lastBarcode = "";
    private int lastFaceNum = 0;

    public TrackingUploader(TrackingConfig trackingConfig, EntityStore<FaceTrackerEntity> faceTracker, EntityStore<BarcodeTrackerEntity> barcodeTracker) {
        this.trackingState = trackingConfig;
        this.faceTracker = faceTracker;
        this.barcodeTracker = barcodeTracker;
    }

    @Override
    public void run() {
        List<FaceTrackerEntity> faceTrackerEntities;
        List<BarcodeTrackerEntity> barcodeTrackerEntities;
        String barcode = null;
        String numFaces = null;

        if (this.trackingState.getTrackingModes() != null) {
            // BARCODE
            if (barcodeTracker != null && !barcodeTracker.isEmpty() && trackingState.getTrackingModes().contains("barcode")) {
                barcodeTrackerEntities = barcodeTracker
                    .query()
                    .order(BarcodeTrackerEntityInfo.timestampProperty)
                    .build()
                    .find();

                // take the last entry
                barcode = barcodeTrackerEntities.get(barcodeTrackerEntities.size() - 1).detectedBarcode;
                if (!lastBarcode.equals(barcode) && barcode != null && !barcode.isEmpty()) {
                    SensorEvent2.send(new EventName(barcode), true);
                    lastBarcode = barcode;
                }
            }

            // FACES
            if (faceTracker != null && !faceTracker.isEmpty()) {
                faceTrackerEntities = faceTracker
                    .query()
                    .order(FaceTrackerEntityInfo.timestampProperty)
                    .build()
                    .find();

                // get average of faces
                int avgFaceNum = faceTrackerEntities.get(faceTrackerEntities.size() - 1).avgFaceNum;
                if (avgFaceNum != lastFaceNum) {
                    logger.debug("Average Face number: " + avgFaceNum);
                    lastFaceNum = avgFaceNum;
                }

                if (trackingState.getTrackingModes().contains("face")) {
                    numFaces = String.valueOf(avgFaceNum);
                    if (trackingState.getOutputConfigs() != null) {
                        for (OutputConfig outputConfig : trackingState.getOutputConfigs()) {
                            if (!lastFaceTarget.equals(outputConfig.getOutString())) {
                                if ((outputConfig.getFrom() <= avgFaceNum) && (outputConfig.getTo() >= avgFaceNum)) {
                                    SensorEvent2.send(new EventName(outputConfig.getOutString()), true);
                                    lastFaceTarget = outputConfig.getOutString();
                                }
                            }
                        }
                    }
                }
            }
        }

        if (eventBus.hasSubscriberFor(CameraConfig.class) &&
            (trackingState.getShowPreview() != null)) {
            if (trackingState.getShowPreview()) {
                eventBus.post(
                    new CameraConfig.CameraConfigBuilder()
                        .setFaces(numFaces)
                        .setBarcode(barcode)
                        .build());
            }
        }

    }
}
