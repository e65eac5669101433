package unnamed;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;

import io.objectbox.Box;

/**
 * Creates BarcodeTrackers
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private Context context;
    private Box<BarcodeTrackerEntity> entityBox;

    /**
     * {@inheritDoc}
     */
    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each call builds a fresh tracker. The barcode passed in is not used, because the
        // detector hands it to onNewItem instead.
        return createTracker(barcode);
    }

    /**
     * BarcodeTrackerFactory constructor.
     * @param context Application context.
     * @param entityBox Barcodes will be saved with this.
     */
    public BarcodeTrackerFactory(Context context, Box<BarcodeTrackerEntity> entityBox) {
        this.context = context;
        this.entityBox = entityBox;
    }

    /**
     * Creates a new tracker from BarcodeDetector whenever a barcode is found and is not already being tracked.
     * @param barcode at this point not used, instead onNewItem is called with it.
     * @return BarcodeTracker
     */
    public Tracker<Barcode> createTracker(Barcode barcode) {
        // All trackers share this context and entityBox, so saveBarcodeEntity from any of them
        // replaces the single stored barcode.
        return new BarcodeTracker(context, entityBox);
    }
}
