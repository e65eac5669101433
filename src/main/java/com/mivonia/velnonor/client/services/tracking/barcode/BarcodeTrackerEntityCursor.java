/*
 * ObjectBox cursor for BarcodeTrackerEntity. put writes the entity's barcode and timestamp through
 * a single native collect call and stores the id that comes back on the entity. The nested Factory
 * lets the store create such a cursor for a transaction and its cursor handle.
 */
package com.mivonia.velnonor.client.services.tracking.barcode;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.BarcodeTrackerEntityInfo;
import unnamed.CursorFactory;

public final class BarcodeTrackerEntityCursor extends Cursor<BarcodeTrackerEntity> {

    private static final BarcodeTrackerEntityInfo.BarcodeTrackerEntityIdGetter idGetter = BarcodeTrackerEntityInfo.__ID_GETTER;

    private final static int barcodePropertyId = BarcodeTrackerEntityInfo.detectedBarcode.id;
    private final static int timestampPropertyId = BarcodeTrackerEntityInfo.timestamp.id;

    @Override
    public long put(BarcodeTrackerEntity barcodeTrackerEntity) {
        return putEntity(barcodeTrackerEntity);
    }

    @Override
    public long getId(BarcodeTrackerEntity barcodeTrackerEntity) {
        return getEntityId(barcodeTrackerEntity);
    }

    public BarcodeTrackerEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, BarcodeTrackerEntityInfo.__INSTANCE, boxStore);
    }

    public final long getEntityId(BarcodeTrackerEntity barcodeTracker) {
        return idGetter.getId(barcodeTracker);
    }

    public final long putEntity(BarcodeTrackerEntity entity) {
        Long id = entity.id;
        String code = entity.detectedBarcode;
        // A null id is sent as 0, which asks for a new id. A null barcode sends property id 0, the
        // same id as the unused slots, so no string is written for it.
        long assignedId = collect313311(this.cursor, id != null ? id : 0, 3,
                code != null ? barcodePropertyId : 0, code,
                0, null, 0, null, 0, null,
                timestampPropertyId, entity.timestamp,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // Writing the id back makes a later put of the same object update its row instead of
        // inserting a new one.
        entity.id = assignedId;
        return assignedId;
    }

    public static final class Factory implements CursorFactory<BarcodeTrackerEntity> {
        @Override
        public Cursor<BarcodeTrackerEntity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new BarcodeTrackerEntityCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
