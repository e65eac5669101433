package com.mivonia.velnonor.client.statistics;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import unnamed.CursorFactory;
import unnamed.HealthReportEntityTable;

/**
 * ObjectBox cursor that writes a HealthReportEntity's id, type, value and timestamp.
 */
public final class HealthReportEntityCursor extends Cursor<HealthReportEntity> {

    private static final HealthReportEntityTable.HealthReportIdGetter idGetter = HealthReportEntityTable.idGetter;

    private final static int typePropertyId = HealthReportEntityTable.typeProperty.id;
    private final static int valuePropertyId = HealthReportEntityTable.valueProperty.id;
    private final static int timestampPropertyId = HealthReportEntityTable.timestampProperty.id;

    @Override
    public long put(HealthReportEntity healthReportEntity) {
        return putEntity(healthReportEntity);
    }

    @Override
    public long getId(HealthReportEntity healthReportEntity) {
        return getEntityId(healthReportEntity);
    }

    public HealthReportEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, HealthReportEntityTable.INSTANCE, boxStore);
    }

    public final long getEntityId(HealthReportEntity healthReport) {
        return idGetter.getId(healthReport);
    }

    public final long putEntity(HealthReportEntity entity) {
        // A null id is written as 0, which makes ObjectBox insert a new object. The id it assigns
        // is copied back onto the entity. Null values are passed with property id 0, so they are
        // not written.
        Long id = entity.id;
        String type = entity.type;
        Long value = entity.value;
        Long timestamp = entity.timestamp;
        long assignedId = collect313311(this.cursor, id != null ? id : 0, 3,
                type != null ? typePropertyId : 0, type,
                0, null, 0, null, 0, null,
                value != null ? valuePropertyId : 0, value != null ? value : 0,
                timestamp != null ? timestampPropertyId : 0, timestamp != null ? timestamp : 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = assignedId;
        return assignedId;
    }

    public static final class Factory implements CursorFactory<HealthReportEntity> {
        @Override
        public Cursor<HealthReportEntity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new HealthReportEntityCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
