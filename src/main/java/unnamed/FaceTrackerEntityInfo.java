/*
 * Describes the stored face-count entity to the ObjectBox library: its Java class, its three
 * properties (id, avgFaceNum, timestamp), its id reader, its cursor factory, and its entity id and
 * database name. The static fields are created once, and each getter only returns one of them or a
 * constant.
 */
package unnamed;

import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.face.FaceTrackerEntityCursor;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.IdGetter;

public final class FaceTrackerEntityInfo implements EntityInfo<FaceTrackerEntity> {

public final static Class<FaceTrackerEntity> __ENTITY_CLASS = FaceTrackerEntity.class;

public final static CursorFactory<FaceTrackerEntity> __CURSOR_FACTORY = new FaceTrackerEntityCursor.Factory();

public final static FaceTrackerEntityIdGetter __ID_GETTER = new FaceTrackerEntityIdGetter();

/**
 * Declared before the properties because each Property is built with this instance and static
 * fields initialize in textual order.
 */
public final static FaceTrackerEntityInfo __INSTANCE = new FaceTrackerEntityInfo();

/**
 * Ordinal 0 and property id 1; the true flag, together with __ID_PROPERTY, makes this the id
 * property.
 */
public final static Property<FaceTrackerEntity> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

/**
 * avgFaceNum is a primitive int, so it is never null; FaceTracker fills it with the rounded moving
 * average.
 */
public final static Property<FaceTrackerEntity> avgFaceNum = new Property<>(__INSTANCE, 1, 2, int.class, "avgFaceNum");

public final static Property<FaceTrackerEntity> timestamp = new Property<>(__INSTANCE, 2, 3, long.class, "timestamp");

/**
 * Entries stay in ordinal order 0, 1 and 2.
 */
@SuppressWarnings("unchecked") public final static Property<FaceTrackerEntity>[] __ALL_PROPERTIES = new Property[]{
    id,
    avgFaceNum,
    timestamp
};

public final static Property<FaceTrackerEntity> __ID_PROPERTY = id;

  @Override
    public Property<FaceTrackerEntity>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<FaceTrackerEntity> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FaceTrackerEntity> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Entity id 3, distinct from the barcode entity's 2.
        return 3;
    }

    @Override
    public String getDbName() {
        return "FaceTrackerEntity";
    }

    @Override
    public Property<FaceTrackerEntity> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return "FaceTrackerEntity";
    }

    @Override
    public Class<FaceTrackerEntity> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /** Reads the id of a FaceTrackerEntity, 0 when it has none. */
    public static final class FaceTrackerEntityIdGetter implements IdGetter<FaceTrackerEntity> {
      FaceTrackerEntityIdGetter() {}

      @Override
      public long getId(FaceTrackerEntity object) {
        Long id = object.id;
        // Unboxing follows the null check, so an object without an id yields 0 rather than
        // throwing.
        return id != null ? id : 0;
      }
    }
}
