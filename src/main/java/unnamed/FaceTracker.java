/*
 * Follows faces reported by a Google Mobile Vision detector, keeps one FaceMarkerView per face in
 * a FaceViewMap, and posts NEW_ITEM, UPDATE and MISSING FaceTrackingEvents on the default
 * EventBus. The detector drives it through onNewItem, onUpdate, onMissing and onDone. Most of that
 * work happens only when highlightFaces is true. The update, missing and done callbacks also feed
 * recordFaceCount, which keeps a bounded window of recent face counts and stores their rounded
 * average in the FaceTrackerEntity box. The update path counts only when highlighting is on and a
 * FaceTrackingEvent subscriber exists.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.mivonia.velnonor.client.services.tracking.event.TrackerEventEnum;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * FaceTracker is responsible for keeping tracks which faces are on the screen.
 */
class FaceTracker extends Tracker<Face> {

    private TrackingConfig settings;
    /**
     * Window of the most recent accepted face counts; recordFaceCount sums it to get the moving
     * average.
     */
    private BoundedDeque<Integer> recentFaceCounts;

    private FaceViewMap faceViews;
    private Box<FaceTrackerEntity> entityBox;
    private EventBus eventBus;

    private Context context;
    /**
     * lastFaceCount and lastUpdateNanos gate recordFaceCount: a count lower than the last accepted
     * one is taken only after more than 2000 ms.
     */
    private int lastFaceCount = 0;
    private long lastUpdateNanos = 0;

    @Override
    public void onNewItem(int faceId, Face face) {
        trackNewFace(faceId, face);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
        trackFaceUpdate(detections, face);
    }

    /**
     * FaceTracker constructor.
     * @param context Application context.
     * @param settings Tracking settings.
     * @param entityBox Detected face counts will be saved with this.
     */
    FaceTracker(Context context, TrackingConfig settings, Box<FaceTrackerEntity> entityBox) {
        this.faceViews = new FaceViewMap();
        this.context = context;
        this.settings = settings;
        // With no moving-average length configured, the window holds 10 counts.
        recentFaceCounts = new BoundedDeque<>(settings.getMovingAvgLength() != null ? settings.getMovingAvgLength() : 10);
        this.entityBox = entityBox;
        eventBus = EventBus.getDefault();
    }

    /**
     * Invoked from onNewItem. It checks for face existence (returns if already exists),
     * creates a new FaceMarkerView for it and posts FaceTrackingEvent
     * if there are any subscribers to it.
     * @param faceId Face id assigned by the detector.
     * @param face Face copy.
     */
    public void trackNewFace(int faceId, Face face) {
        // Faces that faceViews already reports as present are skipped, so nothing is posted again
        // for them.
        if (faceViews != null && !faceViews.containsFaceId(face)) {
            // The setting is a nullable Boolean; null counts as off.
            if (settings.getHighlightFaces() != null && settings.getHighlightFaces()) {
                float eyeMidPointX = 0, eyeMidPointY = 0;

                // Only the NOSE_BASE landmark is used; if none is present, both coordinates stay
                // 0.
                for (Landmark landmark : face.getLandmarks()) {
                    if (landmark.getType() != Landmark.NOSE_BASE) {
                        continue;
                    }

                    eyeMidPointX = landmark.getPosition().x;
                    eyeMidPointY = landmark.getPosition().y;
                }

                FaceMarkerView markerView = new FaceMarkerView(context);
                markerView.setCircle(eyeMidPointX, eyeMidPointY, (int) face.getWidth(), (int) face.getHeight());
                faceViews.put(face, markerView);

                // A coordinate of exactly 0 stops the NEW_ITEM event, but the marker view is still
                // stored above.
                if (eyeMidPointX != 0 && eyeMidPointY != 0) {
                    if (eventBus.hasSubscriberForEvent(FaceTrackingEvent.class)) {
                        eventBus.post(new FaceTrackingEvent.FaceTrackingEventBuilder()
                                      .setMode("face")
                                      .setEvent(TrackerEventEnum.NEW_ITEM)
                                      .setFaceId(faceId)
                                      .setView(markerView)
                                      .setFaceX(eyeMidPointX)
                                      .setFaceY(eyeMidPointY)
                                      .setFaceWidth((int) face.getWidth())
                                      .setFaceHeight((int) face.getHeight()).build());
                    }
                }

                // Each newly highlighted face also posts the camera facing and the configured
                // resolution to CameraConfig subscribers.
                if (eventBus.hasSubscriberForEvent(CameraConfig.class)) {
                    eventBus.post(new CameraConfig.CameraConfigBuilder()
                                  .setCameraFacing(SystemUtils.getCameraFacing(context))
                                  .setResX(settings.getResX())
                                  .setResY(settings.getResY()).build());
                }
            }
        }
    }

    /**
     * Invoked on update.
     * @param detections Contains Faces on screen.
     * @param face Face copy.
     */
    public void trackFaceUpdate(Detector.Detections<Face> detections, Face face) {
        // With no subscriber or with highlighting off, nothing happens here, not even face
        // counting.
        if (eventBus.hasSubscriberForEvent(FaceTrackingEvent.class) &&
            settings.getHighlightFaces() != null && settings.getHighlightFaces() &&
            faceViews != null) {
            // Record face count for moving average
            recordFaceCount(detections);

            // A face first seen in an update gets its marker view here, so the view lookup below
            // finds an entry.
            if (!faceViews.containsFaceId(face)) {
                FaceMarkerView markerView = new FaceMarkerView(context);
                faceViews.put(face, markerView);
            }

            float eyeMidPointX, eyeMidPointY;

            // With landmarks, the NOSE_BASE position is used and stays 0 if it is absent; without
            // any landmarks, the box centre is used: a face at (100, 50) sized 80x60 gives (140,
            // 80).
            if (!face.getLandmarks().isEmpty()) {
                eyeMidPointX = 0;
                eyeMidPointY = 0;

                for (Landmark landmark : face.getLandmarks()) {
                    if (landmark.getType() == Landmark.NOSE_BASE) {
                        eyeMidPointX = landmark.getPosition().x;
                        eyeMidPointY = landmark.getPosition().y;
                    }
                }
            } else { // without landmarks, use the center of the face box
                eyeMidPointX = face.getPosition().x + face.getWidth() / 2;
                eyeMidPointY = face.getPosition().y + face.getHeight() / 2;
            }

            if (eyeMidPointX != 0 && eyeMidPointY != 0) {
                eventBus.post(new FaceTrackingEvent.FaceTrackingEventBuilder()
                              .setMode("face")
                              .setEvent(TrackerEventEnum.UPDATE)
                              .setFaceId(face.getId())
                              .setView(faceViews.getView(face))
                              .setFaceX(eyeMidPointX)
                              .setFaceY(eyeMidPointY)
                              .setFaceWidth((int) face.getWidth())
                              .setFaceHeight((int) face.getHeight()).build());
            }
        }
    }

    /**
     * Invoked when faces are missing from the screen.
     * @param detections Contains Faces on screen.
     */
    @Override
    public void onMissing(Detector.Detections<Face> detections) {
        // Counting runs on every missing callback, before the highlight check and whatever its
        // value.
        recordFaceCount(detections);

        if (settings.getHighlightFaces() != null && settings.getHighlightFaces()) {
            List<Face> removableFaces = new ArrayList<>();

            if (eventBus.hasSubscriberForEvent(FaceTrackingEvent.class)) {
                // Matching faces are only collected here; removal waits until the loop over the
                // map has finished.
                for (Map.Entry<Face, FaceMarkerView> entry : faceViews.entrySet()) {
                    // indexOfValue returns a negative index when this face object is not among the
                    // current detections.
                    if (detections.getDetectedItems().indexOfValue(entry.getKey()) < 0) {
                        eventBus.post(new FaceTrackingEvent.FaceTrackingEventBuilder()
                                      .setMode("face")
                                      .setEvent(TrackerEventEnum.MISSING)
                                      .setFaceId(entry.getKey().getId())
                                      .setView(entry.getValue()).build());

                        removableFaces.add(entry.getKey());
                    }
                }
            }

            // Also runs with no subscriber; the list is then empty and no face is removed.
            faceViews.removeFaces(removableFaces);
        }
    }

    /**
     * Invoked on done.
     */
    @Override
    public void onDone() {
        // Null detections stand for the end of tracking and are recorded as a count of 0.
        recordFaceCount(null);
    }

    private void recordFaceCount(Detector.Detections<Face> detections) {
        if (recentFaceCounts != null) {
            if (detections == null) {
                // When the last accepted count was exactly 1, the window is cleared first, so the
                // average drops straight to 0; any other count only adds a 0.
                if (lastFaceCount == 1) {
                    recentFaceCounts.clear();
                    recentFaceCounts.offer(0);
                } else {
                    recentFaceCounts.offer(0);
                }

                lastFaceCount = 0;
                lastUpdateNanos = System.nanoTime();
            } else {
                // only accept update if detected more faces or at least after 2 seconds
                if (detections.getDetectedItems().size() >= lastFaceCount ||
                    TimeUnit.MILLISECONDS.convert(System.nanoTime() - lastUpdateNanos, TimeUnit.NANOSECONDS) > 2000) {
                    // Reached when the count did not drop or more than 2000 ms have passed: after
                    // an accepted count of 3, a reading of 4 is taken at once, but a reading of 2
                    // is taken only after 2 s.
                    recentFaceCounts.offer(detections.getDetectedItems().size());
                    lastFaceCount = detections.getDetectedItems().size();
                    lastUpdateNanos = System.nanoTime();
                }
            }

            int aggregateFaceCount = 0;

            for (Integer recentFaceCount : recentFaceCounts) {
                aggregateFaceCount += recentFaceCount;
            }

            FaceTrackerEntity faceModel = new FaceTrackerEntity();
            // Integer math: the sum times ten plus 7, divided by the window size, then by ten. For
            // counts [1, 2, 2] this is (50 + 7) / 3 / 10 = 19 / 10 = 1.
            faceModel.setAvgFaceNum((aggregateFaceCount * 10 + 7) / recentFaceCounts.size() / 10);
            // A new entity is stored on each call, so the box gains one row per recorded count.
            entityBox.put(faceModel);
        }
    }
}
