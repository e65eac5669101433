/*
 * Builds a nine-slot FlatBuffers job table: startJob, then the add methods for any of slots 0 to
 * 8, then endJob returns the table's offset. Referenced strings or objects must be built before
 * startJob, and each struct must be written right before its add call while the table is open.
 */
package unnamed;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final  class JobTable extends Table {
	public static void startJob(FlatBufferBuilder builder) { builder.startTable(9); }

	public static void addHeaderStruct(FlatBufferBuilder builder, int headerStruct) { builder.addStruct(0, headerStruct, 0); }

	public static void addTitleField(FlatBufferBuilder builder, int titleField) { builder.addOffset(1, titleField, 0); }

	/**
	 * Keeps only the low 16 bits of priorityField; a stored 0 counts as the default and is
	 * omitted.
	 */
	public static void addPriorityField(FlatBufferBuilder builder, int priorityField) { builder.addShort(2, (short) priorityField, 0); }

	/**
	 * Keeps only the low 32 bits; for example 0x100000000 becomes 0 and is then dropped as the
	 * default.
	 */
	public static void addCountField(FlatBufferBuilder builder, long countField) { builder.addInt(3, (int) countField, 0); }

	public static void addBodyStruct(FlatBufferBuilder builder, int bodyStruct) { builder.addStruct(4, bodyStruct, 0); }

	public static void addOwnerField(FlatBufferBuilder builder, int ownerField) { builder.addOffset(5, ownerField, 0); }

	public static void addTargetField(FlatBufferBuilder builder, int targetField) { builder.addOffset(6, targetField, 0); }

	public static void addSourceField(FlatBufferBuilder builder, int sourceField) { builder.addOffset(7, sourceField, 0); }

	/**
	 * As with addCountField, only the low 32 bits of stampField are written.
	 */
	public static void addStampField(FlatBufferBuilder builder, long stampField) { builder.addInt(8, (int) stampField, 0); }

	public static int endJob(FlatBufferBuilder builder) {
		int o = builder.endTable();
		return o;
	}
}
