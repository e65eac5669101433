package unnamed;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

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
        ent.flags(1);
            ent.property("id", 6).id(1, 8931850170582475598L).flags(3);
            ent.property("detectedBarcode", 9).id(2, 4361515658767979762L);
            ent.property("timestamp", 6).id(3, 1741947849029586928L).flags(4);

        ent.entityDone(); // end Barcode

        ent = modelBuilder.entity("FaceTrackerEntity");
        ent.id(3, 2806006816485386638L).lastPropertyId(3, 7873069876325607126L);
        ent.flags(1);
            ent.property("id", 6).id(1, 862537943867493688L).flags(3);
            ent.property("avgFaceNum", 5).id(2, 5049064753091678891L).flags(4);
            ent.property("timestamp", 6).id(3, 7873069876325607126L).flags(4);

        ent.entityDone(); // end Face

        ent = modelBuilder.entity("HealthReportEntity");
        ent.id(1, 2845982912031736923L).lastPropertyId(4, 6351837947544833471L);
        ent.flags(1);
            ent.property("id", 6).id(1, 5795850262414218642L).flags(3);
            ent.property("type", 9).id(2, 7918853988266187947L);
            ent.property("value", 6).id(3, 2422965792830579046L).flags(2);
            ent.property("timestamp", 6).id(4, 6351837947544833471L).flags(2);

        ent.entityDone(); // end HealthReport

        return modelBuilder.build();
    }

}
