package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Refreshable;

/**
 * Interface for handling LUN statistics.
 *
 */
public interface LunStats extends Refreshable {

    /**
     * Indicates when the LUN was last zeroed. Return value is a unix timestamp.
     *
     * @return the last time the LUN was zeroed
     */
    long getLastZeroed();

    /**
     * Indicates how many read operations from the host have been performed against this LUN since
     * the creation date. Unit is count.
     *
     * @return the count of read operations
     */
    long getReadOps();

    /**
     * Evaluates the size in bytes of one LUN block. Unit is count.
     *
     * @return the block size of LUN
     */
    long getBlockSize();

    /**
     * Displays the count of other operations which were performed against this LUN
     * since the creation date.
     *
     * @return the count of other operations
     */
    long getOtherOps();

    /**
     * Indicates how many blocks have been read from this LUN since the creation date.Unit is block.
     *
     * @return count of LUN blocks read
     */
    long getReadBlocks();

    /**
     * Indicates how many SCSI errors were detected on this LUN since the creation date.
     *
     * @return the count of SCSI errors detected
     */
    long getScsiErrors();

    /**
     * Indicates how many blocks have been written to this LUN since the creation date.
     * Unit is the count of blocks.
     *
     * @return the count of LUN blocks written to
     */
    long getWriteBlocks();

    /**
     * Indicates how many write operations from the host have been performed against this LUN.
     * Unit is count.
     *
     * @return the count of write operations
     */
    long getWriteOps();

    /**
     * Returns the path of the LUN as a string.
     *
     * @return path of the LUN
     */
    String getPath();

    /**
     * Returns the Vserver housing the LUN as a string.
     *
     * @return the Vserver
     */
    String getVserver();

    /**
     * Counters are cumulative since creation, so a rate needs two readings subtracted. Bytes equal
     * blocks times getBlockSize(), for example 2000 read blocks of 512 bytes give 1,024,000 bytes.
     */
    LunStats refresh();
}
