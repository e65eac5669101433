/*
 * Stores each size unit's byte count as a long.
 */
package com.mivonia.utils.tools.enums;

/**
 * The file size units enum.
 */
public enum FileSizeUnit {
    B(1L),
    kB(B.getBytes() * 1024L),
    /**
     * Each unit uses the one above, so order matters: MB = 1024 * 1024 = 1048576 bytes.
     */
    MB(kB.getBytes() * 1024L),
    GB(MB.getBytes() * 1024L),
    TB(GB.getBytes() * 1024L),
    PB(TB.getBytes() * 1024L),
    EB(PB.getBytes() * 1024L);

    private final long bytes;

    FileSizeUnit(long bytes){
        this.bytes = bytes;
    }

    public long getBytes() {return bytes;}

}
