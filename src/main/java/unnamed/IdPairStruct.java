/*
 * Writes a 16-byte, 8-aligned FlatBuffers struct; the builder fills backward, so codeInfo's low 32
 * bits land at byte 0, padding at 4, and branchCode at 8.
 */
package unnamed;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

public final  class IdPairStruct extends Struct {

    public static int createIdPair(FlatBufferBuilder builder, long codeInfo, long branchCode) {
        builder.prep(8, 16);
        builder.putLong(branchCode);
        builder.pad(4);
        builder.putInt((int) codeInfo);
        return builder.offset();
    }
}
