package unnamed;

import com.mivonia.velnonor.client.statistics.HealthReportEntity;
import com.mivonia.velnonor.client.statistics.HealthReportEntityCursor;

public final class HealthReportEntityTable implements EntityDescriptor<HealthReportEntity> {

    public static final Class<HealthReportEntity> entityClass = HealthReportEntity.class;
    public static final EntityCursorFactory<HealthReportEntity> cursorFactory = new HealthReportEntityCursor.a();
    public static final HealthReportIdGetter idGetter = new HealthReportIdGetter();
    public static final HealthReportEntityTable INSTANCE = new HealthReportEntityTable();
    public static final EntityProperty<HealthReportEntity> idProperty = new EntityProperty<>(INSTANCE, 0, 1, Long.class, "id", true, "id");
    public static final EntityProperty<HealthReportEntity> typeProperty = new EntityProperty<>(INSTANCE, 1, 2, String.class, "type");
    public static final EntityProperty<HealthReportEntity> valueProperty = new EntityProperty<>(INSTANCE, 2, 3, Long.class, "value");
    public static final EntityProperty<HealthReportEntity> timestampProperty = new EntityProperty<>(INSTANCE, 3, 4, Long.class, "timestamp");
    public static final EntityProperty<HealthReportEntity>[] allProperties = new EntityProperty[]{idProperty, typeProperty, valueProperty, timestampProperty};
    public static final EntityProperty<HealthReportEntity> primaryKey = idProperty;


    @Override
    public Class<HealthReportEntity> getEntityClass() {
        return entityClass;
    }

    @Override
    public EntityProperty<HealthReportEntity>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdExtractor<HealthReportEntity> getIdGetter() {
        return idGetter;
    }

    @Override
    public EntityCursorFactory<HealthReportEntity> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getTableName() {
        return "HealthReportEntity";
    }

    public final static class HealthReportIdGetter implements IdExtractor<HealthReportEntity> {
        HealthReportIdGetter() {}

        @Override
        public long extractId(HealthReportEntity entity) {
            Long id = entity.id;
            return (id != null) ? id : 0;
        }
    }
}
