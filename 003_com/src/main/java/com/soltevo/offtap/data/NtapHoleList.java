/*
 * Holds offset/length holes and can split each into chunks no longer than a given size.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NtapHoleList implements Serializable {
	private List<NtapHole> holes = new ArrayList<NtapHole>();
	
	public void add ( long offset, long length ) {
		holes.add(new NtapHole(offset, length));
	}
	
	public List<NtapHole> getHoles() {
		return holes;
	}
	
	/**
	 * Example: a hole at offset 0 with length 10 and maxHoleSize 4 yields (0,4), (4,4), (8,2).
	 */
	public List<NtapHole> asMaxHoleList ( long maxHoleSize ) {
		List<NtapHole> biteSizeHoles = new ArrayList<NtapHole>();
		
		// Sorts the stored list in place by NtapHole's ordering, so getHoles also returns it
		// reordered afterwards.
		Collections.sort(holes);
		
		for (NtapHole hole : holes) {
			long byteOffset = hole.getOffset();
			long numberOfBytes = hole.getLength();
			
			while (numberOfBytes > 0) {
				biteSizeHoles.add(new NtapHole(byteOffset, Math.min(numberOfBytes, maxHoleSize)));
				numberOfBytes -= maxHoleSize;
				byteOffset += maxHoleSize;
			}
		}
		
		return biteSizeHoles;
	}
	
	@Override
	public String toString() {
		return holes.toString();
	}
}
