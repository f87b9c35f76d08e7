/*
 * Holds four volume size limits, split by 32-bit versus 64-bit aggregate block type and by dense
 * versus dense-shared volumes. The StorageController constructor parses each limit from a string
 * and converts it with Size.convert from GIGABYTE to BYTE units. Any limit it is not given stays
 * zero. Lookups either choose a limit by an aggregate's block type, or, with no aggregate, prefer
 * the 64-bit limit when it is nonzero and otherwise fall back to the 32-bit one.
 */
package com.soltevo.offtap.data;

import com.soltevo.offtap.Size;
import com.soltevo.offtap.utils.volmaximums.StorageController;

import java.io.Serializable;

public class NtapVolumeMaximums implements Serializable {
    private long max32BitDenseVolumeSize;
    private long max32BitDenseSharedVolumeSize;

    private long max64BitDenseVolumeSize;
    private long max64BitDenseSharedVolumeSize;

    /**
     * BIT32AGGR is the block-type value the aggregate-based lookups compare against to pick the
     * 32-bit limits.
     */
    public static final String BIT32AGGR = "32_bit";
    public static final  String BIT64AGGR = "64_bit";

    public NtapVolumeMaximums() {
    }

    /**
     * Copies all four limits field by field, so later setter calls on either object do not affect
     * the other.
     */
    public NtapVolumeMaximums(NtapVolumeMaximums volumeMaximums) {
        this.max32BitDenseVolumeSize = volumeMaximums.max32BitDenseVolumeSize;
        this.max32BitDenseSharedVolumeSize = volumeMaximums.max32BitDenseSharedVolumeSize;
        this.max64BitDenseVolumeSize = volumeMaximums.max64BitDenseVolumeSize;
        this.max64BitDenseSharedVolumeSize = volumeMaximums.max64BitDenseSharedVolumeSize;
    }

    @GwtIncompatible
    public NtapVolumeMaximums(StorageController storageController) {
        // A null string leaves the field at zero, which the no-argument getters read as unset; a
        // non-numeric string makes Long.parseLong throw NumberFormatException and aborts
        // construction.
        if (storageController.getMax32bitdensevol() != null) {
            this.max32BitDenseVolumeSize = Size.convert(Long.parseLong(storageController.getMax32bitdensevol()), Size.GIGABYTE, Size.BYTE);
        }

        if (storageController.getMax32bitdensesharedvol() != null) {
            this.max32BitDenseSharedVolumeSize = Size.convert(Long.parseLong(storageController.getMax32bitdensesharedvol()), Size.GIGABYTE, Size.BYTE);
        }

        if (storageController.getMax64bitdensevol() != null) {
            this.max64BitDenseVolumeSize = Size.convert(Long.parseLong(storageController.getMax64bitdensevol()), Size.GIGABYTE, Size.BYTE);
        }

        if (storageController.getMax64bitdensesharedvol() != null) {
            this.max64BitDenseSharedVolumeSize = Size.convert(Long.parseLong(storageController.getMax64bitdensesharedvol()), Size.GIGABYTE, Size.BYTE);
        }
    }

    public long getMax32BitDenseVolumeSize() {
        return max32BitDenseVolumeSize;
    }

    public void setMax32BitDenseVolumeSize(long max32BitDenseVolumeSize) {
        this.max32BitDenseVolumeSize = max32BitDenseVolumeSize;
    }

    public long getMax32BitDenseSharedVolumeSize() {
        return max32BitDenseSharedVolumeSize;
    }

    public void setMax32BitDenseSharedVolumeSize(long max32BitDenseSharedVolumeSize) {
        this.max32BitDenseSharedVolumeSize = max32BitDenseSharedVolumeSize;
    }

    public long getMax64BitDenseVolumeSize() {
        return max64BitDenseVolumeSize;
    }

    public void setMax64BitDenseVolumeSize(long max64BitDenseVolumeSize) {
        this.max64BitDenseVolumeSize = max64BitDenseVolumeSize;
    }

    public long getMax64BitDenseSharedVolumeSize() {
        return max64BitDenseSharedVolumeSize;
    }

    public void setMax64BitDenseSharedVolumeSize(long max64BitDenseSharedVolumeSize) {
        this.max64BitDenseSharedVolumeSize = max64BitDenseSharedVolumeSize;
    }

    public long getMaxDenseVolumeSize(NtapAggregate aggregate) {
        // Only an exact "32_bit" match selects the 32-bit limit; any other block type, including
        // null, gets the 64-bit limit, while a null aggregate throws NullPointerException.
        if (NtapVolumeMaximums.BIT32AGGR.equals(aggregate.getBlockType()))
            return max32BitDenseVolumeSize;
        return max64BitDenseVolumeSize;
    }

    public long getMaxDenseSharedVolumeSize(NtapAggregate aggregate) {
        if (NtapVolumeMaximums.BIT32AGGR.equals(aggregate.getBlockType()))
            return max32BitDenseSharedVolumeSize;
        return max64BitDenseSharedVolumeSize;
    }

    public long getMaxDenseVolumeSize() {
        // Zero means unset here, for example a 64-bit limit of 0 and a 32-bit limit of 16 returns
        // 16, while any nonzero 64-bit limit wins regardless of the 32-bit value.
        if (max64BitDenseVolumeSize != 0L)
            return max64BitDenseVolumeSize;
        return max32BitDenseVolumeSize;
    }

    public long getMaxDenseSharedVolumeSize() {
        // Uses the same zero-means-unset fallback as getMaxDenseVolumeSize, applied to the shared
        // limits.
        if (max64BitDenseSharedVolumeSize != 0L)
            return max64BitDenseSharedVolumeSize;
        return max32BitDenseSharedVolumeSize;
    }

    /**
     * Marks what the web client's JavaScript leaves out (GWT drops members so annotated).
     */
    @interface GwtIncompatible {
    }
}
