package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("restriction")
/**
 * Represents a file hole in terms of offset and length of that block,
 *
 */
public class NtapHole implements Comparable<NtapHole>, Serializable {

	/** Serial ID */
	private static final long serialVersionUID = 3762703563158785671L;
	
	/**
	 *  The default max length in bytes of a hole (4 MB).
	 *  <br><b>BYTES:</b>
	 */
	public static final long DEFAULT_MAX_HOLE_SIZE = 0x1000 * 0x400;
	
	private final long offset;
	
	private final long length;

	protected NtapHole() {
		this(0,0);
	}

	/**
	 * @param offset in bytes from the beginnning of the original file data.
	 * @param length in bytes of the hole.
	 */
	public NtapHole(final long offset, final long length) {
		super();
		this.offset = offset;
		this.length = length;
	}

	/**
	 * @return offset in bytes from the beginining of the original file data.
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * @return length in bytes of the hole.
	 */
	public long getLength() {
		return length;
	}
	
	/**
	 * @return this NtapHole as a list of NtapHoles no longer than the
	 * default size
	 */
	public List<NtapHole> toBiteSizedList() {
		return getBiteSizedList(DEFAULT_MAX_HOLE_SIZE);
	}
	
	/**
	 * @param maxHoleSize that each NtapHole will not exceed
	 * @return this NtapHole as a list of NtapHoles no longer than the maxHoleSize parameter. 
	 */
	public List<NtapHole> getBiteSizedList(long maxHoleSize) {
		// Splits the hole into consecutive pieces of at most maxHoleSize bytes, starting at the
		// same offset. For example, offset 0x100 and length 10 MB with the 4 MB default give
		// pieces at 0x100, 0x100+4 MB and 0x100+8 MB, of 4, 4 and 2 MB. maxHoleSize must be
		// positive for the loop to finish. A length of 0 or less gives an empty list.
		long numberOfBytes = length;
		long byteOffset = offset;
		List<NtapHole> biteSizeHoles = new ArrayList<NtapHole>();
		while(numberOfBytes > 0) {
			biteSizeHoles.add(new NtapHole(byteOffset, Math.min(numberOfBytes, maxHoleSize)));
			numberOfBytes -= maxHoleSize;
			byteOffset += maxHoleSize;
		}
		return biteSizeHoles;
	}

	@Override
	public int compareTo(NtapHole other) {
		// Orders by offset alone, using comparisons rather than subtraction so large longs cannot
		// overflow. Holes at the same offset compare as 0 whatever their lengths.
		return offset < other.getOffset()? -1 : offset == other.getOffset()? 0 : 1;
	}
	
	@Override
	public String toString() {
		// Both values print in hex; an offset of 4096 shows as 1000.
		return "(offset: " + Long.toHexString(offset) + ", length: " + Long.toHexString(length) + ")";
	}
}
