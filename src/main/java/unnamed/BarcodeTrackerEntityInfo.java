/*
 * Describes the stored barcode entity to the ObjectBox library: its Java class, its three
 * properties (id, detectedBarcode, timestamp), how to read an object's id, which cursor factory
 * builds cursors, and its entity id and database name. The static fields are built once, and each
 * getter only returns one of them or a constant.
 */
package unnamed;

import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntity;
import com.mivonia.velnonor.client.services.tracking.barcode.BarcodeTrackerEntityCursor;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.IdGetter;

public final class BarcodeTrackerEntityInfo implements EntityInfo<BarcodeTrackerEntity> {

public final static Class<BarcodeTrackerEntity> __ENTITY_CLASS = BarcodeTrackerEntity.class;

public final static CursorFactory<BarcodeTrackerEntity> __CURSOR_FACTORY = new BarcodeTrackerEntityCursor.Factory();

public final static BarcodeTrackerEntityIdGetter __ID_GETTER = new BarcodeTrackerEntityIdGetter();

/**
 * __INSTANCE must stay above the Property fields, because each Property is built with it and
 * static fields initialize in textual order; moved below them, the properties would receive null.
 */
public final static BarcodeTrackerEntityInfo __INSTANCE = new BarcodeTrackerEntityInfo();

/**
 * Ordinal 0 and property id 1; the true flag, together with __ID_PROPERTY below, marks this as the
 * id property, backed by a nullable Long.
 */
public final static Property<BarcodeTrackerEntity> id = new Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

public final static Property<BarcodeTrackerEntity> detectedBarcode = new Property<>(__INSTANCE, 1, 2, String.class, "detectedBarcode");

public final static Property<BarcodeTrackerEntity> timestamp = new Property<>(__INSTANCE, 2, 3, long.class, "timestamp");

/**
 * Array order follows the ordinals 0, 1 and 2 given to the three properties above.
 */
@SuppressWarnings("unchecked") public final static Property<BarcodeTrackerEntity>[] __ALL_PROPERTIES = new Property[]{
    id,
    detectedBarcode,
    timestamp
};

public final static Property<BarcodeTrackerEntity> __ID_PROPERTY = id;

  @Override
    public Property<BarcodeTrackerEntity>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<BarcodeTrackerEntity> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<BarcodeTrackerEntity> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Entity id 2 in the model; the face entity uses 3, so the two stay distinct.
        return 2;
    }

    @Override
    public String getDbName() {
        return "BarcodeTrackerEntity";
    }

    @Override
    public Property<BarcodeTrackerEntity> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return "BarcodeTrackerEntity";
    }

    @Override
    public Class<BarcodeTrackerEntity> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /** Reads the id of a BarcodeTrackerEntity, 0 when it has none. */
    public static final class BarcodeTrackerEntityIdGetter implements IdGetter<BarcodeTrackerEntity> {
      BarcodeTrackerEntityIdGetter() {}

      @Override
      public long getId(BarcodeTrackerEntity object) {
        Long id = object.id;
        // A null Long would throw on unboxing, so the null check comes first and null maps to 0.
        return id != null ? id : 0;
      }
    }
}
