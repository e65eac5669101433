/*
 * Builds a seven-slot FlatBuffers device table: call startDevice, then the add methods for slots 0
 * to 5, then endDevice to get the table's offset. Referenced strings or objects must be built
 * before startDevice, and each struct is written just before its add call while the table is open.
 */
package unnamed;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final  class DeviceTable extends Table {
    public static void startDevice(FlatBufferBuilder builder) { builder.startTable(7); }

    public static void addIdStruct(FlatBufferBuilder builder, int idStruct) { builder.addStruct(0, idStruct, 0); }

    public static void addNameField(FlatBufferBuilder builder, int nameField) { builder.addOffset(1, nameField, 0); }

    public static void addModelField(FlatBufferBuilder builder, int modelField) { builder.addOffset(2, modelField, 0); }

    public static void addInfoStruct(FlatBufferBuilder builder, int infoStruct) { builder.addStruct(3, infoStruct, 0); }

    public static void addStatusField(FlatBufferBuilder builder, int statusField) { builder.addOffset(4, statusField, 0); }

    /**
     * Only the low 32 bits of flagsField are stored, and a result of 0 is omitted as the default
     * unless the builder forces defaults.
     */
    public static void addFlagsField(FlatBufferBuilder builder, long flagsField) { builder.addInt(5, (int) flagsField, 0); }

    public static int endDevice(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }
}
