/*
 * Writes and identifies FaceTrackerEntity objects in an ObjectBox store. The Factory makes one
 * cursor per transaction and cursor handle. put and getId hand off to putEntity and getEntityId:
 * the first packs the entity's two fields into one native collect call, the second reads the id
 * through the generated id getter.
 */
package com.mivonia.velnonor.client.services.tracking.face;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.CursorFactory;
import unnamed.FaceTrackerEntityInfo;

/**
 * ObjectBox cursor that writes a FaceTrackerEntity's id, average face number and timestamp.
 */
public final class FaceTrackerEntityCursor extends Cursor<FaceTrackerEntity> {

    /**
     * Shared by every cursor; turns the entity's id into the long that ObjectBox uses.
     */
    private static final FaceTrackerEntityInfo.FaceTrackerEntityIdGetter idGetter = FaceTrackerEntityInfo.__ID_GETTER;

    private final static int avgFaceNumPropertyId = FaceTrackerEntityInfo.avgFaceNum.id;
    private final static int timestampPropertyId = FaceTrackerEntityInfo.timestamp.id;

    @Override
    public long put(FaceTrackerEntity faceTrackerEntity) {
        return putEntity(faceTrackerEntity);
    }

    @Override
    public long getId(FaceTrackerEntity faceTrackerEntity) {
        return getEntityId(faceTrackerEntity);
    }

    public FaceTrackerEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FaceTrackerEntityInfo.__INSTANCE, boxStore);
    }

    public final long getEntityId(FaceTrackerEntity faceTracker) {
        return idGetter.getId(faceTracker);
    }

    public final long putEntity(FaceTrackerEntity entity) {
        // A null id is written as 0, which makes ObjectBox insert a new object. The id it assigns
        // is copied back onto the entity.
        Long id = entity.id;
        // Only two slots carry data: timestamp in a long slot and avgFaceNum in an int slot. All
        // other slots pass property id 0 and are not written. Both fields are primitives, so both
        // are written on every put.
        long assignedId = collect313311(this.cursor, id != null ? id : 0, 3,
                0, null, 0, null, 0, null, 0, null,
                timestampPropertyId, entity.timestamp,
                0, 0, 0, 0,
                avgFaceNumPropertyId, entity.avgFaceNum,
                0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = assignedId;
        return assignedId;
    }

    /**
     * Creates the cursor for each transaction that works on FaceTrackerEntity.
     */
    public static final class Factory implements CursorFactory<FaceTrackerEntity> {
        @Override
        public Cursor<FaceTrackerEntity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FaceTrackerEntityCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
