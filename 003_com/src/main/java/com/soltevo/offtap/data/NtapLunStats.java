/*
 * Holds one LUN's I/O statistics as plain long counters (read, write and other operation counts,
 * block counts, SCSI errors), the block size, a lastZeroed value, and the LUN path and vserver
 * they belong to. Every field starts at Java defaults (zero or null) and each setter simply
 * overwrites its value. Nothing here adds counters together, computes rates or ties one counter to
 * another.
 */
package com.soltevo.offtap.data;

public class NtapLunStats extends NtapObject {

    private long blockSize;
    private long otherOps;
    private long readBlocks;
    private long scsiErrors;
    private long writeBlocks;
    private long writeOps;
    private String path;
    private String vserver;
    private long lastZeroed;
    private long readOps;

    /**
     * Returned as stored; no counter is reset or adjusted here when this value changes.
     */
    public long getLastZeroed() {
        return lastZeroed;
    }

    public void setLastZeroed(long lastZeroed) {
        this.lastZeroed = lastZeroed;
    }

    public long getReadOps() {
        return readOps;
    }

    public void setReadOps(long readOps) {
        this.readOps = readOps;
    }

    /**
     * Kept apart from the block counters, so any conversion of readBlocks or writeBlocks into
     * other units is left to the caller.
     */
    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public long getOtherOps() {
        return otherOps;
    }

    public void setOtherOps(long otherOps) {
        this.otherOps = otherOps;
    }

    public long getReadBlocks() {
        return readBlocks;
    }

    public void setReadBlocks(long readBlocks) {
        this.readBlocks = readBlocks;
    }

    public long getScsiErrors() {
        return scsiErrors;
    }

    public void setScsiErrors(long scsiErrors) {
        this.scsiErrors = scsiErrors;
    }

    public long getWriteBlocks() {
        return writeBlocks;
    }

    public void setWriteBlocks(long writeBlocks) {
        this.writeBlocks = writeBlocks;
    }

    public long getWriteOps() {
        return writeOps;
    }

    public void setWriteOps(long writeOps) {
        this.writeOps = writeOps;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVserver() {
        return vserver;
    }

    public void setVserver(String vserver) {
        this.vserver = vserver;
    }
}
