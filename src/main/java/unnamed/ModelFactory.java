package unnamed;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class ModelFactory {

    public static BoxStoreBuilder buildModel() {
        BoxStoreBuilder model = new BoxStoreBuilder(buildModelBytes());
        model.entity(BarcodeTrackerEntityInfo.__INSTANCE);
        model.entity(FaceTrackerEntityInfo.__INSTANCE);
        model.entity(HealthReportEntityTable.INSTANCE);
        return model;
    }

    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(3, 2806006816485386638L);

        modelBuilder.lastIndexId(0,0);
        modelBuilder.lastRelationId(0,0);

        ModelBuilder.EntityBuilder ent = modelBuilder.entity("BarcodeTrackerEntity");
        ent.id(2, 679984451757875711L).lastPropertyId(3, 1741947849029586928L);
        ent.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
            ent.property("id", PropertyType.Long).id(1, 8931850170582475598L).flags(PropertyFlags.ID | PropertyFlags.NON_PRIMITIVE_TYPE);
            ent.property("detectedBarcode", PropertyType.String).id(2, 4361515658767979762L);
            ent.property("timestamp", PropertyType.Long).id(3, 1741947849029586928L).flags(PropertyFlags.NOT_NULL);

        ent.entityDone(); // end Barcode

        ent = modelBuilder.entity("FaceTrackerEntity");
        ent.id(3, 2806006816485386638L).lastPropertyId(3, 7873069876325607126L);
        ent.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
            ent.property("id", PropertyType.Long).id(1, 862537943867493688L).flags(PropertyFlags.ID | PropertyFlags.NON_PRIMITIVE_TYPE);
            ent.property("avgFaceNum", PropertyType.Int).id(2, 5049064753091678891L).flags(PropertyFlags.NOT_NULL);
            ent.property("timestamp", PropertyType.Long).id(3, 7873069876325607126L).flags(PropertyFlags.NOT_NULL);

        ent.entityDone(); // end Face

        ent = modelBuilder.entity("HealthReportEntity");
        ent.id(1, 2845982912031736923L).lastPropertyId(4, 6351837947544833471L);
        ent.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
            ent.property("id", PropertyType.Long).id(1, 5795850262414218642L).flags(PropertyFlags.ID | PropertyFlags.NON_PRIMITIVE_TYPE);
            ent.property("type", PropertyType.String).id(2, 7918853988266187947L);
            ent.property("value", PropertyType.Long).id(3, 2422965792830579046L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
            ent.property("timestamp", PropertyType.Long).id(4, 6351837947544833471L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);

        ent.entityDone(); // end HealthReport

        return modelBuilder.build();
    }

}
