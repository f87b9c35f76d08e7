package com.soltevo.offtap.ndmpcopy.messages.data;

/**
 * 
 * File metadata entry that is part of the ndmp
 * recover request message, corresponding to the
 * NDMP name type.
 *
 */
public class NdmpFileInfo {

	/**
	 * node and fhInfo are 64-bit values. Each is sent as a high part and a low part, one long for
	 * each.
	 */
	public long fhInfo;
	public long node;
	public String newFilename;
	public String originalFilename;
	public String destinationPath;
	public String otherFilename;
	
}
