/*
 * Describes the HealthReportEntity table to ObjectBox: its entity class, name and numeric id, its
 * four columns, how an id is read from an entity, and how cursors are made. Queries in the cleanup
 * and upload tasks build their timestamp and type filters from the static Property constants here,
 * so those constants must match the stored columns.
 */
package unnamed;

import com.mivonia.velnonor.client.statistics.HealthReportEntity;
import com.mivonia.velnonor.client.statistics.HealthReportEntityCursor;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.IdGetter;

public final class HealthReportEntityTable implements EntityInfo<HealthReportEntity> {

    public static final Class<HealthReportEntity> entityClass = HealthReportEntity.class;
    public static final CursorFactory<HealthReportEntity> cursorFactory = new HealthReportEntityCursor.Factory();
    public static final HealthReportIdGetter idGetter = new HealthReportIdGetter();
    /**
     * INSTANCE must be created before the Property constants, because each of them takes it as its
     * owner. Static fields initialize top to bottom, so moving this line below them would hand
     * them null.
     */
    public static final HealthReportEntityTable INSTANCE = new HealthReportEntityTable();
    /**
     * The arguments are owner, zero-based ordinal, property id, Java type and name. The trailing
     * true and "id" mark this column as the primary key and give its database name.
     */
    public static final Property<HealthReportEntity> idProperty = new Property<>(INSTANCE, 0, 1, Long.class, "id", true, "id");
    public static final Property<HealthReportEntity> typeProperty = new Property<>(INSTANCE, 1, 2, String.class, "type");
    public static final Property<HealthReportEntity> valueProperty = new Property<>(INSTANCE, 2, 3, Long.class, "value");
    public static final Property<HealthReportEntity> timestampProperty = new Property<>(INSTANCE, 3, 4, Long.class, "timestamp");
    /**
     * The array lists the properties in ordinal order 0 to 3, matching the second constructor
     * argument of each property.
     */
    public static final Property<HealthReportEntity>[] allProperties = new Property[]{idProperty, typeProperty, valueProperty, timestampProperty};
    public static final Property<HealthReportEntity> primaryKey = idProperty;


    @Override
    public Class<HealthReportEntity> getEntityClass() {
        return entityClass;
    }

    @Override
    public Property<HealthReportEntity>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<HealthReportEntity> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<HealthReportEntity> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public int getEntityId() {
        return 1;
    }

    @Override
    public String getDbName() {
        return "HealthReportEntity";
    }

    @Override
    public Property<HealthReportEntity> getIdProperty() {
        return primaryKey;
    }

    @Override
    public String getEntityName() {
        return "HealthReportEntity";
    }

    public final static class HealthReportIdGetter implements IdGetter<HealthReportEntity> {
        HealthReportIdGetter() {}

        @Override
        public long getId(HealthReportEntity entity) {
            // The id is a boxed Long, so an entity that has never been stored can hold null here.
            Long id = entity.id;
            // A null id is reported as 0 rather than unboxed, which would throw a
            // NullPointerException.
            return (id != null) ? id : 0;
        }
    }
}
