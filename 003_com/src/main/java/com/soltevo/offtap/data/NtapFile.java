package com.soltevo.offtap.data;

public class NtapFile extends NtapObject {

	/**  Serial ID **/
	private static final long serialVersionUID = -8578200896838191517L;
	
	
	/** The epoch time since last access */
	private final int accessedTimestamp;
	
	/** The acl type  */
	private final String aclType;

	/**  The epoch time since file record last changed  */
	private final int changedTimestamp;
	
	/**  The epoch time since file creation */
	private final int creationTimestamp;
	
	/**  The file size */
	private final long fileSize;
	
	/**  The file type */
	private final String fileType;
	
	/**  The group id */
	private final int groupID;
	
	/**  The number of hard links */
	private final int hardLinksCount;
	
	/**  The inode number */
	private final int inodeNumber;
	
	/**  The epoch time of the last change */
	private final int modifiedTimestamp;
	
	/**  The file name */
	private final String name;
	
	/**  The owner id */
	private final int ownerID;
	
	/**  The file permissions */
	private final int perm;
	
	/** The full path to the file  on the array */
	private final String fullPath;

	/**  The number of bytes used */
	private long bytesUsed;
	
	
    /**
     * Delegates to the path-only constructor, so every metadata field is zero or null.
     */
    protected NtapFile() {
        this("");
    }
    
    /**
     * Builds a file known only by its path. Every other final field is zero or null, and bytesUsed
     * stays 0 until set.
     */
    public NtapFile(String fullPath) {
    	this.name=null;
    	this.aclType=null;
    	this.fileType=null;
    	this.accessedTimestamp=0;
    	this.changedTimestamp=0;
    	this.creationTimestamp=0;
    	this.fileSize=0;
    	this.groupID=0;
    	this.hardLinksCount=0;
    	this.inodeNumber=0;
    	this.modifiedTimestamp=0;
    	this.ownerID=0;
    	this.perm=0;
    	this.fullPath=fullPath;
    }
	
    /**
     * All metadata is fixed here; bytesUsed is the only value that can change later.
     */
    public NtapFile(int accessedTimestamp, String aclType,
			int changedTimestamp, int creationTimestamp, long fileSize,
			String fileType, int groupID, int hardLinksCount, int inodeNumber,
			int modifiedTimestamp, String name, int ownerID, int perm, String fullPath) {
		super();
		this.accessedTimestamp = accessedTimestamp;
		this.aclType = aclType;
		this.changedTimestamp = changedTimestamp;
		this.creationTimestamp = creationTimestamp;
		this.fileSize = fileSize;
		this.fileType = fileType;
		this.groupID = groupID;
		this.hardLinksCount = hardLinksCount;
		this.inodeNumber = inodeNumber;
		this.modifiedTimestamp = modifiedTimestamp;
		this.name = name;
		this.ownerID = ownerID;
		this.perm = perm;
		this.fullPath = fullPath;
	}

	/**
	 * Returns this class's own final name field, not the inherited one. After either path-only
	 * constructor it is null.
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * @return the fullPath
	 */
	public String getFullPath() {
		return fullPath;
	}


	

	/**
	 * @return the aclType
	 */
	public String getAclType() {
		return aclType;
	}

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * @return the accessedTimestamp
	 */
	public int getAccessedTimestamp() {
		return accessedTimestamp;
	}

	/**
	 * @return the changedTimestamp
	 */
	public int getChangedTimestamp() {
		return changedTimestamp;
	}

	/**
	 * @return the creationTimestamp
	 */
	public int getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * @return the fileSize
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * @return the groupID
	 */
	public int getGroupID() {
		return groupID;
	}

	/**
	 * @return the hardLinksCount
	 */
	public int getHardLinksCount() {
		return hardLinksCount;
	}

	/**
	 * @return the inodeNumber
	 */
	public int getInodeNumber() {
		return inodeNumber;
	}

	/**
	 * @return the modifiedTimestamp
	 */
	public int getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	/**
	 * @return the ownerId
	 */
	public int getOwnerId() {
		return ownerID;
	}

	/**
	 * @return the perm
	 */
	public int getPerm() {
		return perm;
	}

	/**
	 * @return the bytesUsed
	 */
	public synchronized long getBytesUsed() {
		return bytesUsed;
	}

	/**
	 * @param bytesUsed the bytesUsed to set
	 */
	public synchronized void setBytesUsed(long bytesUsed) {
		this.bytesUsed = bytesUsed;
	}
	
	/**
	 * bytesUsed is not included.
	 */
	@Override
	public String toString() {
		return "NtapFile [accessedTimestamp=" + accessedTimestamp
				+ ", aclType=" + aclType + ", changedTimestamp="
				+ changedTimestamp + ", creationTimestamp=" + creationTimestamp
				+ ", fileSize=" + fileSize + ", fileType=" + fileType
				+ ", fullPath=" + fullPath + ", groupID=" + groupID
				+ ", hardLinksCount=" + hardLinksCount + ", inodeNumber="
				+ inodeNumber + ", modifiedTimestamp=" + modifiedTimestamp
				+ ", name=" + name + ", ownerID=" + ownerID + ", perm=" + perm
				+ "]";
	}
	
}
