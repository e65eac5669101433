/*
 * Builds an eight-slot FlatBuffers record table: startRecord, then the add methods, then endRecord
 * for the table's offset. Referenced objects must exist before startRecord, and structs are
 * written right before their add call.
 */
package unnamed;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final  class RecordTable extends Table {
	public static void startRecord(FlatBufferBuilder builder) { builder.startTable(8); }

	/**
	 * Only the low 32 bits of codeField are written.
	 */
	public static void addCodeField(FlatBufferBuilder builder, long codeField) { builder.addInt(0, (int) codeField, 0); }

	public static void addNameField(FlatBufferBuilder builder, int nameField) { builder.addOffset(1, nameField, 0); }

	/**
	 * Unlike addCodeField, the full 64-bit value is written.
	 */
	public static void addStampField(FlatBufferBuilder builder, long stampField) { builder.addLong(2, stampField, 0L); }

	public static void addTagsField(FlatBufferBuilder builder, int tagsField) { builder.addOffset(3, tagsField, 0); }

	public static void addDetailField(FlatBufferBuilder builder, int detailStruct) { builder.addStruct(4, detailStruct, 0); }

	public static void addMetaField(FlatBufferBuilder builder, int metaStruct) { builder.addStruct(5, metaStruct, 0); }

	/**
	 * Fills slot 7; no method here sets slot 6, so readers see its default.
	 */
	public static void addExtraField(FlatBufferBuilder builder, int extraField) { builder.addStruct(7, extraField, 0); }

	public static int endRecord(FlatBufferBuilder builder) {
		return builder.endTable();
	}
}
