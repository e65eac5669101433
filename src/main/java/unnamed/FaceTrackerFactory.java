package unnamed;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;

import io.objectbox.Box;

/**
 * Creates FaceTrackers
 */
public class FaceTrackerFactory implements MultiProcessor.Factory<Face> {
    private Box<FaceTrackerEntity> entityBox;
    private Context context;
    private TrackingConfig settings;

    /**
     * {@inheritDoc}
     */
    @Override
    public Tracker<Face> create(Face face) {
        // Builds a fresh tracker per face, so recentFaceCounts and lastFaceCount are kept per
        // face. The face argument is unused.
        return createTracker(face);
    }

    /**
     * FaceTrackerFactory constructor.
     * @param context Application context.
     * @param settings Tracking settings.
     * @param entityBox Detected face counts will be saved with this.
     */
    public FaceTrackerFactory(Context context, TrackingConfig settings, Box<FaceTrackerEntity> entityBox) {
        this.context = context;
        this.settings = settings;
        this.entityBox = entityBox;
    }

    /**
     * Creates a new tracker from FaceDetector whenever a face is found and is not already being tracked.
     * @param face at this point not used, instead onNewItem is called with it.
     * @return FaceTracker
     */
    public Tracker<Face> createTracker(Face face) {
        // All trackers share settings and entityBox, so every tracker's counts land in the same
        // box.
        return new FaceTracker(context, settings, entityBox);
    }
}
