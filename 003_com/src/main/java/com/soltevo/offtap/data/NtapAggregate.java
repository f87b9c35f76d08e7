/*
 * Holds capacity, disk, node placement and ownership details for a storage aggregate, filled
 * either by the full constructor or by setters. Raw disk types are kept as given.
 * convertToBusinessDiskType maps a raw type to a coarse category, and getBusinessDiskTypes applies
 * it to every stored type. Equality and hashing are inherited from NtapObject, so none of the
 * fields declared here take part in them.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregate data object.
 */
public class NtapAggregate extends NtapObject {
	
    private String uuid = null;
    private String type = null;
    private String state = null;
    private long sizeUsed = 0;
    private long sizeTotal = 0;
    private long sizeAvailable = 0;
    /**
     * Stored as supplied; it is never recomputed from sizeUsed and sizeTotal.
     */
    private int percentageUsed = 0;
    
	private List<String> volumeNames = new ArrayList<String>();
    /**
     * Raw disk type strings; getBusinessDiskTypes iterates this set, so it must not be null when
     * that method is called.
     */
    private Set<String> diskTypes = new HashSet<String>();
    private String blockType = null;
    private String stripingType;
    private boolean isStriped;
    private String homeNodeName;
    private String currNodeName;
    private long diskCount;
    private boolean isHybrid;
    private String owningCluster;
    private boolean isRootAggr;

	private static final long serialVersionUID = -6167375107871124287L;

    public NtapAggregate() {
		super();
    }
    
	/**
	 * The parameter order places percentageUsed between sizeUsed and sizeTotal. volList is kept as
	 * the same list reference. Disk types, block type, striping, node names, owning cluster and
	 * the root flag keep their defaults.
	 */
	public NtapAggregate(String name, String uuid, String type, String state, long sizeUsed, int percentageUsed, 
    		long sizeTotal, long sizeAvail, List<String> volList, long diskCount) {
    	super();
    	this.setName(name);
    	this.uuid = uuid;
    	this.type = type;
    	this.state = state;
    	this.sizeUsed = sizeUsed;
    	this.sizeTotal = sizeTotal;
    	this.sizeAvailable = sizeAvail;
    	this.volumeNames = volList;
    	this.diskCount = diskCount;
    	this.percentageUsed = percentageUsed;
	}
	
	/**
	 * Returns the same field as getUuid.
	 */
	public String getUUID() {
		return this.uuid;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getState() {
		return this.state;
	}
	
	public long getUsedSpace() {
		return this.sizeUsed;
	}
	
	public long getTotalSpace() {
		return this.sizeTotal;
	}
	
	/**
	 * Same value as getSizeAvailable; getFreeSpaceInMBs treats it as a byte count.
	 */
	public long getFreeSpace() {
		return this.sizeAvailable;
	}
	
	/**
	 * Integer division truncates at each step: 5,000,000 / 1024 = 4882, then / 1024 = 4, so the
	 * result is 4.
	 */
	public long getFreeSpaceInMBs() {
		return this.sizeAvailable / 1024 / 1024;
	}
	
	/**
	 * Upper-cases the input, then tests substrings in a fixed order, and the first match wins.
	 * Null input returns null.
	 */
	public static String convertToBusinessDiskType(String diskType) {
		if(diskType == null) {
			return diskType;
		}
		
		diskType = diskType.toUpperCase();
		
		// Any type containing "ATA", including "SATA" itself, maps to "SATA".
		if(diskType.contains("ATA")) {
			return "SATA";
		}
		
		// This test must come before the SAS test, because "BSAS" also contains "SAS" and would
		// otherwise map to "SAS".
		if(diskType.contains("BSAS")) {
			return "SATA";
		}
		
		if(diskType.contains("SAS")) {
			return "SAS";
		}
		
		if(diskType.contains("VMDISK")) {
			return "SAS";
		}

		
		
		// Unmatched types come back upper-cased but otherwise unchanged, so "ssd" yields "SSD".
		return diskType;
	}
	
	/**
	 * Duplicates collapse in the result set. Raw types {"sata", "BSAS"} both map to "SATA", which
	 * gives a one-element set.
	 */
	public Set<String> getBusinessDiskTypes(){
		Set<String> retVal = new HashSet<String>();
		
		for(String curr : getDiskTypes()) {
			retVal.add(convertToBusinessDiskType(curr));
		}
		
		return retVal;
	}
	


	public List<String> getVolumeNames() {
		return volumeNames;
	}
	
	public long getDiskCount() {
		return diskCount;
	}
	
	/**
	 * @param diskCount the diskCount to set
	 */
	public void setDiskCount(long diskCount) {
		this.diskCount = diskCount;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getSizeUsed() {
		return sizeUsed;
	}

	public void setSizeUsed(long sizeUsed) {
		this.sizeUsed = sizeUsed;
	}
	
	/**
	 * @return the percentageUsed
	 */
	public int getPercentageUsed() {
		return percentageUsed;
	}

	/**
	 * @param percentageUsed the percentageUsed to set
	 */
	public void setPercentageUsed(int percentageUsed) {
		this.percentageUsed = percentageUsed;
	}

	public long getSizeTotal() {
		return sizeTotal;
	}

	public void setSizeTotal(long sizeTotal) {
		this.sizeTotal = sizeTotal;
	}

	public long getSizeAvailable() {
		return sizeAvailable;
	}

	public void setSizeAvailable(long sizeAvailable) {
		this.sizeAvailable = sizeAvailable;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setVolumeNames(List<String> volumeNames) {
		this.volumeNames = volumeNames;
	}

	public Set<String> getDiskTypes() {
		return diskTypes;
	}
	
	
	
	public void setDiskTypes(Set<String> diskTypes) {
		this.diskTypes = diskTypes;
	}
	
	
	
	public String getBlockType() {
		return blockType;
	}
	
	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}

	public boolean isHybrid() {
		return isHybrid;
	}

	public void setHybrid(boolean isHybrid) {
		this.isHybrid = isHybrid;
	}

	public boolean isStriped() {
		return isStriped;
	}

	public void setStriped(boolean isStriped) {
		this.isStriped = isStriped;
	}

	public String getStripingType() {
		return stripingType;
	}

	public void setStripingType(String stripingType) {
		this.stripingType = stripingType;
	}

	public String getHomeNodeName() {
		return homeNodeName;
	}

	public void setHomeNodeName(String homeNodeName) {
		this.homeNodeName = homeNodeName;
	}

	public String getCurrNodeName() {
		return currNodeName;
	}

	public void setCurrNodeName(String currNodeName) {
		this.currNodeName = currNodeName;
	}

	
	public void setOwningCluster(String owningCluster) {
		this.owningCluster = owningCluster;
	}
	
	public String getOwningCluster() {
		return owningCluster;
	}

	/**
	 * Declared final, so subclasses cannot change how the root flag is read or written.
	 */
	public final boolean isRootAggr() {
		return isRootAggr;
	}

	public final void setRootAggr(boolean isRootAggr) {
		this.isRootAggr = isRootAggr;
	}

	
	
	/**
	 * Delegates to NtapObject, so sizes, disk data and node names are ignored when comparing.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}


	
	/**
	 * The name, uuid, state, type, node names, disk types, volume names and owning cluster appear
	 * only when non-null. The three sizes and isStriped are always written.
	 */
	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("NtapAggregate[");
		
		if(getName() != null) {
			builder.append("name=");
			builder.append(getName());
			builder.append(", ");
		}
		
		if(uuid != null) {
			builder.append("uuid=");
			builder.append(uuid);
			builder.append(", ");
		}
		
		if(state != null) {
			builder.append("state=");
			builder.append(state);
			builder.append(", ");
		}
		
		if(type != null) {
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
		}
		
		builder.append("sizeAvailable=");
		builder.append(sizeAvailable);
		builder.append(", sizeTotal=");
		builder.append(sizeTotal);
		builder.append(", sizeUsed=");
		builder.append(sizeUsed);
		builder.append(", ");
		
		builder.append(", isStriped=");
		builder.append(this.isStriped);
		builder.append(", ");
		
		if(homeNodeName != null) {
			builder.append(", homeNodeName=");
			builder.append(homeNodeName);
			builder.append(", ");
		}
		
		if(currNodeName != null) {
			builder.append(", currNodeName=");
			builder.append(currNodeName);
			builder.append(", ");
		}
		
		if(diskTypes != null) {
			builder.append("diskTypes=");
			builder.append(diskTypes);
			builder.append(", ");
		}
		
		if(volumeNames != null) {
			builder.append("volumeNames=");
			builder.append(volumeNames);
		}
		
		if(owningCluster != null) {
			builder.append("owningCluster=").append(owningCluster);
		}
		
		builder.append("]");
		
		return builder.toString();
	}
	

}
