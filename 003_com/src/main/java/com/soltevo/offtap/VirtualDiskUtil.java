package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapHole;
import com.soltevo.offtap.data.NtapHoleList;
import com.soltevo.offtap.data.NtapVirtualDisk;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.apache.log4j.Logger;

public class VirtualDiskUtil {
	private Logger        logger                          = Logger.getLogger(VirtualDiskUtil.class);
	private final int     MBR_PARTITION_SIZE              = 16;
	private final int     MBR_PARTITION_TYPE_OFFSET       = 4;
	private final int     MBR_PARTITION_TYPE_NTFS         = 7;
	private final int     MBR_PARTITION_TYPE_EXTENDED_1   = 5;
	private final int     MBR_PARTITION_TYPE_EXTENDED_2   = 15;
	private final int     MBR_PARTITION_TYPE_EXTENDED_3   = 133;
	private final int     GPT_PARTITION_ENTRY_START       = 1024;
	private final int     GPT_PARTITION_ENTRY_SIZE        = 128;
	private final int     NTFS_ID_OFFSET             	  = 3;
	private final int     NTFS_BYTES_PER_SECTOR_OFFSET    = 11;
	private final int     NTFS_SECTORS_PER_BLOCK_OFFSET   = 13;
	private final int     NTFS_SECTORS_IN_VOLUME          = 40;
	private final int     NTFS_LCN_OF_MFT_OFFSET          = 48;
	private final int     NTFS_BLOCKS_PER_MFT_RECORD_OFFSET = 64;
	private final int     MFT_RECORD_OFFSET_TO_FIRST_ATTRIBUTE = 20;
	private final int     MFT_RECORD_ATTRIBUTE_HEADER_LENGTH = 24;
	private final String  BITMAP_FILE_NAME                  = "$Bitmap";
	private final String  LOG_FILE_NAME                     = "$LogFile";
	private final String  VOL_FILE_NAME                     = "$Volume";
	private final long    NTFS_FILE_ATTR_SYSTEM = 0x00000004;
	private final long    NTFS_FILE_ATTR_SPARSE_FILE = 0x00000200;
	private final long    NTFS_FILE_ATTR_COMPRESSED  = 0x00000800;
	public final String   NTFS_UNCLEAN              = "NTFS volume was not unmounted cleanly.";
	public final String   NTFS_INVALID              = "invalid NTFS volume.";
	public final String   NTFS_UNSUPPORTED_VERSION  = "unsupported NTFS version.";
	private final long    SECTOR_SIZE = 512;
	
	boolean hasNtfsPartition(ControllerManager controllerManager, NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		List<Long> offsets = findPartitionOffsets(controllerManager, disk);
		NtapFile   thisFile = disk.getNtapFile();
		logger.debug("Checking NTFS partition for: " + thisFile.getName());
	
		for(Long startingOffset : offsets) {
			String id = controllerManager.fileReadFile(disk.getControllerId(), thisFile, 8, startingOffset + NTFS_ID_OFFSET);
			logger.debug(String.format("Partition id (%s) for offset (%s)", id, startingOffset));
			
			if("NTFS".equals(id.trim())) { 
				return true;
			}
		}
		return false;
	}
	
	String reclaimSpace(ControllerManager controllerManager, NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		List<Long>	offsets		= findPartitionOffsets(controllerManager, disk);
		String reportErrorInfo = null;
		
		for(Long startingOffset : offsets) {
			NtfsBitmapFile file = buildNtfsBitmap(controllerManager,disk,startingOffset);
				if(file != null) {
					if(file.isValid()) {
					logger.debug("Reclaiming space from NTFS partition: " + file);
					punchNtfsVolume(controllerManager, disk, file);
				}
				else {
					reportErrorInfo = (reportErrorInfo == null) ? 
							"At offset " + startingOffset + " " + file.getErrorReason(): 
							reportErrorInfo + " At offset " + startingOffset + " " + file.getErrorReason();
				}
			}
		}
		return reportErrorInfo;
	}
	
	List<Long> findPartitionOffsets(ControllerManager controllerManager, NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException { 
		logger.debug(String.format("Entering findPartitionOffsets (file: %s)", disk));
		List<Long> 	offsets 	= new ArrayList<Long>();
		NtapFile   	thisFile 	= disk.getNtapFile();
		
		// Read the partition table sectors directly so that read failures are reported to the caller.
		controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 2 * SECTOR_SIZE, 0);
		if(isMbr(controllerManager, disk)) {
		
			logger.debug(String.format("Checking an MBR partition (file: %s)", disk.getNtapFile().getFullPath()));
			List<Integer> partitionTable = new ArrayList<Integer>();
			partitionTable.add(446);
			partitionTable.add(462);
			partitionTable.add(478);
			partitionTable.add(494);
			
			for(Integer offset : partitionTable) {
				logger.debug(String.format("Checking offset (file: %s): %d",disk.getNtapFile().getFullPath(),offset));
				int[]  partitionRecord = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, MBR_PARTITION_SIZE, offset));
				int    type  = partitionRecord[MBR_PARTITION_TYPE_OFFSET];
				long   lba   = Utils.getLong(Arrays.copyOfRange(partitionRecord, 8, 12));
				
				// Check if this is an Extended partition
				if(type == MBR_PARTITION_TYPE_EXTENDED_1 || type == MBR_PARTITION_TYPE_EXTENDED_2 || type == MBR_PARTITION_TYPE_EXTENDED_3) {
					// We have an extended partition!
					boolean hasEbr 	              = true;
					long startingEbrOffset        = lba * SECTOR_SIZE;
					long nextEbr 	              = 0;
					List<Long> ebrPartitionTable = new ArrayList<Long>();
					ebrPartitionTable.add((long)446);
					ebrPartitionTable.add((long)462);
					List<Long> visitedEbrOffsets = new ArrayList<Long>();
						
					//There can be multiple EBRs for each extended partition
					while(hasEbr) {
						long ebrOffset = startingEbrOffset + (nextEbr * SECTOR_SIZE);
						// Each EBR in the chain is read only once.
						if (visitedEbrOffsets.contains(ebrOffset)) {
							break;
						}
						visitedEbrOffsets.add(ebrOffset);
						
						for(Long ebrEntryOffset : ebrPartitionTable) {
							long ebrPartitionOffset = ebrEntryOffset;
							ebrPartitionOffset += ebrOffset;
												
							partitionRecord = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, MBR_PARTITION_SIZE, ebrPartitionOffset));
							type  = partitionRecord[MBR_PARTITION_TYPE_OFFSET];
							lba   = Utils.getLong(Arrays.copyOfRange(partitionRecord, 8, 12));
							
							if(lba == 0) {
								hasEbr = false;
							}
							if(type == MBR_PARTITION_TYPE_EXTENDED_1 || type == MBR_PARTITION_TYPE_EXTENDED_2 || type == MBR_PARTITION_TYPE_EXTENDED_3) {
								nextEbr = lba;
								continue;
							}
							else if(type == MBR_PARTITION_TYPE_NTFS) {
								offsets.add(ebrOffset + (lba * SECTOR_SIZE));
							}
						}
					}
				}
				else if(type == MBR_PARTITION_TYPE_NTFS) {
					offsets.add(lba * SECTOR_SIZE);
				}
			}
		} else if (isGpt(controllerManager, disk)) {
			// Walk the number of GPT partition entries given in the GPT header, skipping unused ones.
			int offset = GPT_PARTITION_ENTRY_START;
			long entryCount = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 4, SECTOR_SIZE + 80)));
			long entryIndex = 0;
			boolean hasEntry = entryCount > 0;
			while (hasEntry) {
				int[] partitionRecord = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, GPT_PARTITION_ENTRY_SIZE, offset));
				long lba   = Utils.getLong(Arrays.copyOfRange(partitionRecord, 32, 40));
				offset += GPT_PARTITION_ENTRY_SIZE;
				if (lba != 0) {
					offsets.add(lba * SECTOR_SIZE);
				}
				hasEntry = ++entryIndex < entryCount;
			}
		}
		
		logger.debug("Exiting findPartitionOffsets (file: " + disk.getNtapFile().getFullPath() + "):" + offsets);
		return offsets;
	}
	
	/*
	 Walks the MFT records to locate the $Bitmap file, validating $Volume and
	 $LogFile on the way.
	 */
	NtfsBitmapFile buildNtfsBitmap(ControllerManager controllerManager, NtapVirtualDisk disk, long startingOffset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapFile   thisFile              = disk.getNtapFile();
		String id                        = controllerManager.fileReadFile(disk.getControllerId(), thisFile, 8, startingOffset + NTFS_ID_OFFSET);

		if(!"NTFS".equals(id.trim())) {
			logger.warn(disk.getNtapFile().getFullPath() + "Did not find NTFS at " + startingOffset + " (" + id + ")");
			return new NtfsBitmapFile(NTFS_INVALID);
		}
		long bytesPerSector                = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 2, startingOffset + NTFS_BYTES_PER_SECTOR_OFFSET)));
		long sectorsPerCluster             = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 1, startingOffset + NTFS_SECTORS_PER_BLOCK_OFFSET)));
		long clusterSize	               = bytesPerSector * sectorsPerCluster;
		logger.debug(String.format("Allocation unit size for NTFS partition (file: %s): %d", disk.getNtapFile().getFullPath(), clusterSize));
		
		long numberOfSectorsInVolume       = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 8, startingOffset + NTFS_SECTORS_IN_VOLUME)));
		long partitionSize				   = numberOfSectorsInVolume * SECTOR_SIZE;
		long lcnOfMftStart                 = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 8, startingOffset + NTFS_LCN_OF_MFT_OFFSET)));
		logger.debug(String.format("LCN of the start of the MFT (file: %s): %d", disk.getNtapFile().getFullPath(), lcnOfMftStart));
		byte blocksPerMftRecord            =  (byte) Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 1, startingOffset + NTFS_BLOCKS_PER_MFT_RECORD_OFFSET)));
		long bytesPerMftRecord             = 0;
		
		// if blocks per mft record is a negative value then two to the power of its absolute value
		// gives you the size in bytes. Otherwise multiply by blocksize.
		if (blocksPerMftRecord < 0) {
			bytesPerMftRecord              = (long) Math.pow(2, -1 * blocksPerMftRecord);
		} else {
			bytesPerMftRecord              = blocksPerMftRecord * clusterSize; 
		}
		
		if (clusterSize <= 0 || bytesPerMftRecord <= 0) {
			logger.error("Invalid NTFS geometry (file: " + disk.getNtapFile().getFullPath() + "). clusterSize=" + clusterSize + " bytesPerMftRecord=" + bytesPerMftRecord);
			return new NtfsBitmapFile(NTFS_INVALID);
		}
		
		// The MFT always starts with the $Mft file
		long mftStart                      = startingOffset + (lcnOfMftStart * clusterSize);
		logger.debug(String.format("MFT start (file: %s): %d", disk.getNtapFile().getFullPath(), mftStart));

		boolean foundBitmapRecord          = false;
		long    recordOffset               = mftStart;
		long    majorVersion = 0, minorVersion = 0, volFlags = 0;
		String parseFileName		= null;
		String volName				= null;
		boolean compressed			= false;
		boolean sparse				= false;
		
		while(!foundBitmapRecord) {
			if (recordOffset < mftStart || recordOffset >= startingOffset + partitionSize) {
				logger.error("MFT record offset " + recordOffset + " is outside of the NTFS volume.");
				return new NtfsBitmapFile(NTFS_INVALID);
			}
			// Offset of the first attribute in this MFT record
			long attrOffset = recordOffset + Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 2, recordOffset + MFT_RECORD_OFFSET_TO_FIRST_ATTRIBUTE)));
			
			boolean hasAttrs = true;
			while(hasAttrs) {
				long attrType = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 4, attrOffset)));
				long attrLength = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 4, attrOffset + 4)));

				logger.trace("MFT attribute " + NTFS_ATTR_TYPE.getType(attrType) + " has a length of " + attrLength);
				
				if (attrType != NTFS_ATTR_TYPE.END.getValue()
						&& (attrLength <= 0 || attrOffset < recordOffset || attrOffset + attrLength > recordOffset + bytesPerMftRecord)) {
					logger.error("MFT attribute at offset " + attrOffset + " has an invalid length of " + attrLength);
					return new NtfsBitmapFile(NTFS_INVALID);
				}
					
				//Based on the attribute type determine information we want
				if(attrType == NTFS_ATTR_TYPE.FILE_NAME.getValue()) {
					// The length of the filename is a single byte, the name itself is encoded in UTF-16
					long fileNameLengthOffset = attrOffset + MFT_RECORD_ATTRIBUTE_HEADER_LENGTH + 64;
					long fileNameLength       = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, 1, fileNameLengthOffset)));
					String data               = controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, (int)(fileNameLength * 2), fileNameLengthOffset + 2);
					String hexPair            = null;
					
					// Convert the hex string to bytes and decode them as UTF-16LE.
					if (data != null && data.length() > 0) {
						int len = data.length()/2;
						byte[] b = new byte[len];
						int x = 0;
						for (int i = 0; i < len; i++) {
					        hexPair = data.substring(x,x+2);
					        x = x + 2;
					        b[i] = (byte) Integer.parseInt(hexPair, 16);
							
						}
						try {
							parseFileName = new String(b, 0, b.length, "UTF-16LE") ;
							logger.trace(String.format("Filename we are currently reading (file: %s): %s", disk.getNtapFile().getFullPath(), parseFileName));
						}
						catch (UnsupportedEncodingException e) {
							logger.error(String.format("Unable to decode the string (file: %s): %s", disk.getNtapFile().getFullPath(), e.getMessage()));
						}
					}
					// If this is not a filename we care about, skip on to the next MFT record.
					if (!BITMAP_FILE_NAME.equals(parseFileName) && !LOG_FILE_NAME.equals(parseFileName) && !VOL_FILE_NAME.equals(parseFileName)) {
						break;
					}
				}
				else if(attrType == NTFS_ATTR_TYPE.STD_INFO.getValue()) {
					int[] data = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, attrLength, attrOffset ));
					long flags  = Utils.getLong(Utils.subArray(data,56,60));
					
					if ((flags & NTFS_FILE_ATTR_SYSTEM) != NTFS_FILE_ATTR_SYSTEM) {
						logger.error("This is not a system file.");
						return new NtfsBitmapFile(NTFS_INVALID);
					}
					// The sparse flag /should not/ be set on a system file.  If it is, it could
					// be set on $Boot or some other file. Still, we should be okay to proceed.
					// TODO: Report errors like this in a better manner.
					if ((flags & NTFS_FILE_ATTR_SPARSE_FILE) == NTFS_FILE_ATTR_SPARSE_FILE) {
						logger.warn("The sparse flag is set on a system file.");
						sparse = true;
					} else {
						sparse = false;
					}
					// The compressed flag /should not/ be set on a system file.  If it is, it could
					// be set on $Boot or some other file. Still, we should be okay to proceed.
					// TODO: Report errors like this in a better manner.
					if ((flags & NTFS_FILE_ATTR_COMPRESSED) == NTFS_FILE_ATTR_COMPRESSED) {
						logger.warn("The compressed flag is set on a system file.");
						compressed = true;
					} else {
						compressed = false;
					}
				}
				else if(attrType == NTFS_ATTR_TYPE.VOL_NAME.getValue()) {
					int[] data = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, attrLength, attrOffset ));
					Long dataOffset = Utils.getLong(Utils.subArray(data,20,22));
					volName = Utils.getStringValue(Utils.subArray(data,dataOffset.intValue(),(int)attrLength));
				}
				else if(attrType == NTFS_ATTR_TYPE.VOL_INFO.getValue()) {
					int[] data = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, attrLength, attrOffset ));
					Long dataOffset = Utils.getLong(Utils.subArray(data,20,22));
					majorVersion = Utils.getLong(Utils.subArray(data,dataOffset.intValue() + 8,dataOffset.intValue() + 9));
					minorVersion = Utils.getLong(Utils.subArray(data,dataOffset.intValue() + 9,dataOffset.intValue() + 10));
					volFlags = Utils.getLong(Utils.subArray(data,dataOffset.intValue() + 10,dataOffset.intValue() + 12));
					// Volume flags /should not/ be set on a system volume. If they are, 
					// then someone else might be monkeying with this volume.
					if (volFlags != 0) {
						// TODO: Report errors like this in a better manner.
						logger.warn("NTFS volume flags were set. volFlags=" + volFlags);
					}
					if (majorVersion > 0 &&  majorVersion < 4) {
						if (majorVersion == 3 && minorVersion < 2) {
							logger.info("Valid NTFS version found.  Version " + majorVersion + "." + minorVersion);
						} else {
							logger.error("Unsupported NTFS version found.  Version " + majorVersion + "." + minorVersion);
							return new NtfsBitmapFile(NTFS_UNSUPPORTED_VERSION + " " + majorVersion + "." + minorVersion);
						}
					} else {
						logger.error("Unsupported NTFS version found.  Version " + majorVersion + "." + minorVersion);
						return new NtfsBitmapFile(NTFS_UNSUPPORTED_VERSION + " " + majorVersion + "." + minorVersion);
					}
				}
				else if(attrType == NTFS_ATTR_TYPE.DATA.getValue()) {
					String data = controllerManager.fileReadFileBin(disk.getControllerId(), thisFile, attrLength, attrOffset );
					String nonResident = data.substring(16,18);
					
					if ("01".equals(nonResident)) {
						if (attrLength > 70) {
							// the compression unit is only a single byte
							String compressionUnit = data.substring(68, 70);
							
							// If this thing is compressed, something fishy is going on.
							if ("00".equals(compressionUnit)) {
								logger.trace(parseFileName + "/$Data is non compressed (expected).");
							} else {
								logger.error(parseFileName + "/$Data is compressed, this is not normal.  Bail out!");
								return new NtfsBitmapFile(NTFS_INVALID);
							}
						}
					}
					if (BITMAP_FILE_NAME.equals(parseFileName)) {
						if ("01".equals(nonResident)) {
							logger.trace(parseFileName + "/$Data is non resident (expected).");
						} else {
							logger.error(parseFileName + "/$Data is resident, this is not normal.  Bail out!");
							return new NtfsBitmapFile(NTFS_INVALID);
						}

						// Be sure that $Bitmap isn't flagged as compressed or sparse.
						if (compressed) {
							logger.error(parseFileName + "/$Data is compressed.  Bail out!");
							return new NtfsBitmapFile(NTFS_INVALID);						
						} else {
							logger.trace(parseFileName + "/$Data is not compressed.");
						}
						if (sparse) {
							logger.error(parseFileName + "/$Data is sparse.  Bail out!");
							 return new NtfsBitmapFile(NTFS_INVALID);
						} else {
							logger.trace(parseFileName + "/$Data is not sparse.");
						}
						// Based on the size of partition find the last useful byte in the bitmap.
						// Divide by 8 for each bit per byte, round upwards to the nearest byte.
						long bitmapLength                       = ((partitionSize/clusterSize)/8)+1;
						long runListOffset                      = attrOffset + 64; // Offset to the runlist
						Map<Long,Long> runList                  = getRunList(controllerManager, disk, startingOffset, runListOffset, clusterSize, bitmapLength);
						logger.info("NTFS volume (" + volName + ") found.  Version " + majorVersion + "." + minorVersion);
						return new NtfsBitmapFile(startingOffset, runList, bitmapLength, clusterSize);
					}
					else if (LOG_FILE_NAME.equals(parseFileName)) {
						// Read the first 8K and compare the two 4K restart pages.
						if (!"01".equals(nonResident)) {
							logger.error(parseFileName + "/$Data is resident, this is not normal.  Bail out!");
							return new NtfsBitmapFile(NTFS_INVALID);
						} else {
							logger.trace(parseFileName + "/$Data is non resident (expected).");						
						}
						// Be sure that $LogFile isn't flagged as compressed or sparse.
						if (compressed) {
							logger.error(parseFileName + "/$Data is compressed.  Bail out!");
							return new NtfsBitmapFile(NTFS_INVALID);						
						} else {
							logger.trace(parseFileName + "/$Data is not compressed.");
						}
						if (sparse) {
							logger.error(parseFileName + "/$Data is sparse.  Bail out!");
							return new NtfsBitmapFile(NTFS_INVALID);
						} else {
							logger.trace(parseFileName + "/$Data is not sparse.");
						}
						long runListOffset                      = attrOffset + 64; // Offset to the runlist
						Map<Long,Long> runList                  = getRunList(controllerManager, disk, startingOffset, runListOffset, clusterSize);
						int[] binData = readRun(controllerManager, disk, runList, 8192);
						NtfsRestartArea restart1 = null;
						NtfsRestartArea restart2 = null;
						try {
							 restart1 = new NtfsRestartArea(Utils.subArray(binData,0,4096));
						}
						catch (IllegalStateException err) {
							logger.error("Restart 1 - " + err.getMessage());
							return new NtfsBitmapFile(NTFS_UNCLEAN);
						}
						try {
							 restart2 = new NtfsRestartArea(Utils.subArray(binData,4096,8192));
						}
						catch (IllegalStateException err) {
							logger.error("Restart 2 - " + err.getMessage());
							return new NtfsBitmapFile(NTFS_UNCLEAN);
						}
						
						if ((restart1 == null) || (!restart1.equals(restart2))) {
							logger.error("This NTFS volume is in an unknown state. " +  restart1 + " " + restart2);
							return new NtfsBitmapFile(NTFS_UNCLEAN);	
						} else {
							logger.trace("$Logfile/$Data has been verified.  This volume is clean. " +  restart1 + " " + restart2);
						}
					} 
					hasAttrs = false;
				}
				else if(attrType == NTFS_ATTR_TYPE.END.getValue()) {
					hasAttrs = false;
				}
				
				attrOffset += attrLength;
			}
			recordOffset += bytesPerMftRecord;
		}

		return new NtfsBitmapFile(NTFS_INVALID);
	}
	
	Map<Long,Long> getRunList(ControllerManager controllerManager, NtapVirtualDisk disk, long startingOffset, long runListOffset, long clusterSize) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		return getRunList(controllerManager,disk,startingOffset,runListOffset,clusterSize,null);
	}
	
	Map<Long,Long> getRunList(ControllerManager controllerManager, NtapVirtualDisk disk, long startingOffset, long runListOffset, long clusterSize, Long bitmapLength) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		long lcnOffset        = 0;
		Map<Long,Long> runList = new LinkedHashMap<Long,Long>();
		long totalRunLength = 0;
		
		// used to track or "decrement" the run length as we read it to avoid reading off end of bitmap.
		long finalRunLength = (bitmapLength != null) ? bitmapLength : 0;
		
		// find out how many bytes we have to keep reading
		for(int[] header = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), disk.getNtapFile(), 1, runListOffset));
			header[0] != 0x00;
			header = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), disk.getNtapFile(), 1, runListOffset))) {
			// the offset nibble is the number of bytes used for describing the run offset
			// (value - cluster number)
			// the length nibble describes the number of bytes used for describing the
			// length of the run (value - clusters)
			int lengthNibble 	= (header[0] & 0xF);
			int offsetNibble 	= (header[0] >> 4);
			
			if (offsetNibble != 0) 
			{
				// From this we can calculate the run offset
				int[] runOffsetBytes 	= Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), disk.getNtapFile(), offsetNibble, (runListOffset + 1) + lengthNibble));
				byte  mostSignificantByte = (byte)runOffsetBytes[runOffsetBytes.length-1];

				// The run offset is a signed LCN value relative to the previous run
				// (or to zero for the first run); the sum is the first LCN of the current run.
				long runOffsetLcn  		= Utils.getLong(runOffsetBytes);
				
				// A set high bit in the most significant byte means a negative offset.
				// Take the two's complement within the number of bytes read.
				if (mostSignificantByte < 0) {
					long mask = Utils.getMask(runOffsetBytes.length);
					runOffsetLcn = ((~runOffsetLcn + 0x01) & mask);
					lcnOffset -= runOffsetLcn;
				} else {
					// We read a positive number, add to the cluster offset.
					lcnOffset += runOffsetLcn;
				}
				
				// In our data cluster zero is actually the starting offset of the partition.
				// Multiply this by the clusterSize to get the real starting point in bytes.
				long runOffset              = startingOffset + (lcnOffset * clusterSize);
				long runLengthInClusters = Utils.getLong(Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), disk.getNtapFile(), lengthNibble, (runListOffset + 1))));
				long runLength = runLengthInClusters * clusterSize;
						
				// Bitmap file is stored in sequence. Calculate total length
				// for each "run" of data.  If this value exceeds our expected length
				// then we should only use a portion of it.
				totalRunLength += runLength;

				// If this value exceeds our expected length, only use the portion
				// needed to get to the last bit.
				if (bitmapLength != null && totalRunLength > bitmapLength) {
					runList.put(runOffset,finalRunLength);
				} else {
					runList.put(runOffset,runLength);
					// If bitmaplength is set, keep track of how much
					// is read so we know how big to build the final run
					// if the real total exceeds the bitmap length.
					if (bitmapLength != null) {
						// deduct the run balance after we've grabbed it.
						finalRunLength -= runLength;
					}
				}
			} else {
				logger.trace("getRunList: Skipping sparse run.  offset=" + offsetNibble + " length=" + lengthNibble);
			}
			
			runListOffset += lengthNibble + offsetNibble + 1;
		}
		
		return runList;
	}
	
	int[] readRun(ControllerManager controllerManager, NtapVirtualDisk disk, Map<Long,Long> runList) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		return readRun(controllerManager,disk,runList,0);
	}
	
	/*Reads the data for a run and returns the data as a collection of integers.
	File data is returned in one large array for the entire run.*/
	int[] readRun(ControllerManager controllerManager, NtapVirtualDisk disk, Map<Long,Long> runList, long bytes) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.debug("readRun: " + disk);

		int[] allData 			= new int[0];
		long maxReadSize 		= 1048576;
		long totalBytesRead 	= 0;
	
		if (bytes > 0 && maxReadSize > bytes) {
			// Make sure this read doesn't go over the bytes requested.
			maxReadSize = bytes;
		}
		for(Long runKey : runList.keySet())
		{
			long runOffset   = runKey;
			long runLength   = runList.get(runOffset);
			int bytesRead    = 0;
			
			while(bytesRead < runLength)
			{
				long offsetToReadFrom = runOffset + bytesRead;
				long bytesToReadInRun = runLength - bytesRead;
				long bytesToRead      = Math.min(bytesToReadInRun, maxReadSize);
				logger.debug(String.format("Bytes to read (file: %s) : %d", disk.getNtapFile().getFullPath(), bytesToRead));
				
				int[] data             = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), disk.getNtapFile(), bytesToRead, offsetToReadFrom));
				allData                = Utils.addAll(allData, data);
				bytesRead             += bytesToRead;
				totalBytesRead        += bytesRead;
				if (bytes > 0 && totalBytesRead >= bytes) {
					break;
				}
			}
		}
		
		return allData;
	}
	
	// TODO: Maybe this should be its own class so we can track how big the bitmap file is, where the holes are (maybe even write buffered new bitmap file out)
	private void punchNtfsVolume(ControllerManager controllerManager, NtapVirtualDisk disk, NtfsBitmapFile bitmapFile) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.debug(String.format("Entering punchPartition (file: %s)", disk.getNtapFile().getFullPath()));
		long  maxReadSize        = 1048576;
		NtapHoleList holes       = new NtapHoleList();
		NtapFile destinationFile = disk.getNtapFile();
		long bitCount            = 0;
		long startingBit         = 0;
		long bitLimit            = bitmapFile.getBitmapLength() * 8;
		
		for(Long runKey : bitmapFile.getBitmapRunList().keySet())
		{
			long runOffset = runKey;
			long runLength = bitmapFile.getBitmapRunList().get(runOffset);
			int bytesRead  = 0;
			long offsetToReadFrom = 0;
			long bytesToReadInRun = 0;
			long bytesToRead = 0;

			while(bytesRead < runLength)
			{
				offsetToReadFrom = runOffset + bytesRead;
				bytesToReadInRun = runLength - bytesRead;
				bytesToRead      = Math.min(bytesToReadInRun, maxReadSize);
				logger.debug(String.format("Bytes to read (file: %s) : %d", disk.getNtapFile().getFullPath(), bytesToRead));
				
				//read the bits
				int[] bitmap = Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), destinationFile, bytesToRead, offsetToReadFrom));
				for(int i=0;i< bitmap.length;i++) {
					int mask = 0x01; //start with the least significant bit
			
					while(mask < 0x100 && bitCount < bitLimit) {
						boolean bit = (bitmap[i] & mask) != 0x0;
				
						if(!bit)
						{
							// This is a "hole".  Each bit is a cluster on the volume.
							if(startingBit == 0) {
								startingBit = bitCount;
							}
						}
						else if(startingBit != 0)
						{
							//Counted holes, time to report to add this to the list of holes
							//to be removed from our copy.  Skip if this run of holes doesn't 
							//exceed a threshold of 10 clusters.
							if ((bitCount - startingBit) > 10) {
								long numberOfBytes = (bitCount - startingBit) * bitmapFile.getClusterSize();
								long byteOffset = bitmapFile.getStartingOffset() + (startingBit * bitmapFile.getClusterSize());
								holes.add(byteOffset, numberOfBytes);
							}
							startingBit = 0;
						}
		    
						mask = mask << 1; //shift to next bit
						bitCount++;
					}
				}
				bytesRead+= bytesToRead;
			}
		}
		
		// Add the final run of free clusters, ending no later than the last whole byte of the bitmap.
		long lastBit = Math.min(bitCount, (bitmapFile.getBitmapLength() - 1) * 8);
		if (startingBit != 0 && (lastBit - startingBit) > 10) {
			long numberOfBytes = (lastBit - startingBit) * bitmapFile.getClusterSize();
			long byteOffset = bitmapFile.getStartingOffset() + (startingBit * bitmapFile.getClusterSize());
			holes.add(byteOffset, numberOfBytes);
		}
		
		if(holes.getHoles().isEmpty()) {
			logger.debug(String.format("No holes to punch (file: %s)", disk.getNtapFile().getFullPath()));
			return;
		}
		logger.debug(String.format("Starting offset (file: %s): %d", disk.getNtapFile().getFullPath(), bitmapFile.getStartingOffset()));
		logger.debug(String.format("*** Begin - Ranges to punch (file: %s) ***",disk.getNtapFile().getFullPath()));
		
		for(NtapHole hole : holes.getHoles()) {
			logger.debug(String.format("  Hole start (file: %s) - %s",disk.getNtapFile().getFullPath(), hole));
			logger.debug(String.format("  End offset (file: %s) - %s",disk.getNtapFile().getFullPath(), Long.toHexString(hole.getOffset() + hole.getLength())));
		}
		
		logger.debug(String.format("*** End - Ranges to punch (file: %s) ***",disk.getNtapFile().getFullPath()));
		
		controllerManager.filePunchHoles(disk.getControllerId(), destinationFile.getFullPath(), holes);
	}
	
	/**
	 * @param The disk that the sector data exists on.
	 * @param The sector to begin reading
	 * @param The number of sectors to read
	 * @return The sector data
	 */
	int[] getSectors(ControllerManager controllerManager, NtapVirtualDisk disk, long start, long count) {
		try {
			return Utils.getBytes(controllerManager.fileReadFileBin(disk.getControllerId(), disk.getNtapFile(), count * SECTOR_SIZE, start * SECTOR_SIZE));
		} catch (Exception e) {
			logger.warn("Unable to read " + disk,e);
			return null;
		}
	}
	/**
	 * @param The disk to check for a MBR partition
	 * @return true if it is a MBR.
	 */
	boolean isMbr(ControllerManager controllerManager, NtapVirtualDisk disk) {
		int[] sectors = getSectors(controllerManager,disk,0,2);
		
		// We should get data back but this gives us a minor level of confidence
		// that we are working with a disk that is indeed either MBR or GPT.
		if (sectors != null) {
			// At byte position 510 we should have "55" and at 511 we should "AA" according
			// to the spec.  Since we are converting to Integer, it will read 85 and 170 
			// respectively.
			if (sectors[510] == 85 && sectors[511] == 170) {
				// If this is a GPT, we should have a protective MBR followed by a GPT header.
				// Check for the "EFI PART" signature and a protective 0xEE partition entry.
				String gptSig = Utils.getStringValue(Arrays.copyOfRange(sectors, 512, 520));
				if (gptSig.equals("EFI PART") && sectors[450] == 238 && sectors[454] == 1) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * @param The disk to check for a GPT partition
	 * @return true if it is a GPT.
	 */
	boolean isGpt(ControllerManager controllerManager, NtapVirtualDisk disk) {
		int[] sectors = getSectors(controllerManager,disk,0,2);
		
		// We should get data back but this gives us a minor level of confidence that we are working
		// with a disk that is indeed either MBR or GPT.
		if (sectors != null) {
			// At byte position 510 we should have "55" and at 511 we should "AA" according
			// to the spec.  Since we are converting to Integer, it will read 85 and 170 
			// respectively.
			if (sectors[510] == 85 && sectors[511] == 170) {
				// If this is a GPT, we should have a MBR PMBR followed by a GPT.
				String gptSig = Utils.getStringValue(Arrays.copyOfRange(sectors, 512, 520));
				if (gptSig.equals("EFI PART") && sectors[450] == 238 && sectors[454] == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	enum NTFS_ATTR_TYPE {
		UNUSED                      (0),			//Unused
		STD_INFO                    (0x10),		//Standard: time, encryption...
		ATTR_LIST               	(0x20),		//Attribute list: when attribute can't fit into single MFT entry
		FILE_NAME                   (0x30),		//File name
		OBJECT_ID                   (0x40),		//Object ID (W2K+, optional)
		SECURITY                    (0x50),		//Security descriptor
		VOL_NAME                    (0x60),		//Volume label
		VOL_INFO                    (0x70),		//Volume information
		DATA                        (0x80),		//Data
		INDEX_ROOT                  (0x90),		//Root of an index (dir)
		INDEX_ALLOCATION            (0xA0),		//B+ tree index
		BITMAP                      (0xB0),		//index/allocation bitmap
		REPARSE_POINT               (0xC0),		//Reparse point (W2K+)
		EA_INFO                     (0xD0),		//Extended attribute information
		EA                          (0xE0),		//Ex attributes, not used by NTFS 3.x
		PROP_SET                    (0xF0),		//Property set
		LOGGED_UTIL_STEAM           (0x100),	//EFS
		FIRST_USER_ATTR             (0x1000),	//First user-defined attribute type
		END                         (0xFFFFFFFFL);	//End of the attribute list
		
		private long value;
		
		NTFS_ATTR_TYPE(long code) {this.value = code;}
		
		static String getType(long attrType) {
			for(NTFS_ATTR_TYPE type : values()){
				if(type.getValue() == attrType) return type.toString();
			}
			return null;
		}
		
		long getValue()		{ return value;		}
	}
	
	class NtfsRestartArea {
		private final String  magic;
		private final Long    restartOffset;
		private final Long    major;
		private final Long    minor;
		private final Long		clientInUseList;
		private final long 		flags;
		final static long 		RESTART_VOLUME_IS_CLEAN 				= 0x0002;
		final static long 		LOGFILE_NO_CLIENT		            	= 0xFFFF;
		final static String   CHKD                              			= "CHKD";
		final static String   RSTR                              			= "RSTR";
		
		NtfsRestartArea(int[] data) throws IllegalStateException {
			magic           = Utils.getStringValue(Utils.subArray(data, 0, 4));
			restartOffset   = Utils.getLong(Utils.subArray(data, 24, 26));
			major           = Utils.getLong(Utils.subArray(data, 26, 28));
			minor           = Utils.getLong(Utils.subArray(data, 28, 30));
			clientInUseList = Utils.getLong(Utils.subArray(data, restartOffset.intValue() + 12, restartOffset.intValue() + 14));
			flags           = Utils.getLong(Utils.subArray(data, restartOffset.intValue() + 14, restartOffset.intValue() + 16));
			
			if (CHKD.equals(magic)) {
				throw new IllegalStateException("The restart header page in $LogFile has been modified by chkdsk.  This NTFS volume is in an unknown state.");
			}
			if (!RSTR.equals(magic)) {
				throw new IllegalStateException("The restart header page in $LogFile has an unexpected value (" + magic + ").  This NTFS volume is in an unknown state.");
			}
			if (restartOffset == null || restartOffset < 31) {
				throw new IllegalStateException("The restart header page in $LogFile has an illegal offset.  This NTFS volume is in an unknown state.");
			}
			if (major == null || minor == null) {
				throw new IllegalStateException("The restart header page in $LogFile has a version of " + major + "." + minor + ".  This NTFS volume is in an unknown state.");
			}
			if (!clientInUseList.equals(LOGFILE_NO_CLIENT) && ((flags & RESTART_VOLUME_IS_CLEAN) != RESTART_VOLUME_IS_CLEAN)){
				throw new IllegalStateException("This NTFS volume is in an unknown state.  clientInUseList: " + clientInUseList + " flag: " + flags);
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NTFSRestartArea [magic=");
			builder.append(magic);
			builder.append(", restartOffset=");
			builder.append(restartOffset);
			builder.append(", major=");
			builder.append(major);
			builder.append(", minor=");
			builder.append(minor);
			builder.append(", clientInUseList=");
			builder.append(clientInUseList);
			builder.append(", flags=");
			builder.append(flags);
			builder.append("]");
			return builder.toString();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((magic == null) ? 0 : magic.hashCode());
			result = prime * result + ((major == null) ? 0 : major.hashCode());
			result = prime * result + ((minor == null) ? 0 : minor.hashCode());
			result = prime * result + ((restartOffset == null) ? 0 : restartOffset.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			NtfsRestartArea other = (NtfsRestartArea) obj;
			if (magic == null) {
				if (other.magic != null) {
					return false;
				}
			} else if (!magic.equals(other.magic)) {
				return false;
			}
			if (major == null) {
				if (other.major != null) {
					return false;
				}
			} else if (!major.equals(other.major)) {
				return false;
			}
			if (minor == null) {
				if (other.minor != null) {
					return false;
				}
			} else if (!minor.equals(other.minor)) {
				return false;
			}
			if (restartOffset == null) {
				if (other.restartOffset != null) {
					return false;
				}
			} else if (!restartOffset.equals(other.restartOffset)) {
				return false;
			}
			return true;
		}
	}
	class NtfsBitmapFile {
		private final long startingOffset;
		private final Map<Long,Long> bitmapRunList;
		private final long bitmapLength;
		private final long clusterSize;
		private final String errorReason;
		
		public NtfsBitmapFile(String error) {
			startingOffset = 0;
			bitmapRunList = null;
			bitmapLength = 0;
			clusterSize = 0;
			errorReason = error;
		}
		public NtfsBitmapFile(long startingOffset, Map<Long, Long> bitmapRunList, long bitmapLength, long clusterSize) {
			this.startingOffset = startingOffset;
			this.bitmapRunList = bitmapRunList;
			this.bitmapLength = bitmapLength;
			this.clusterSize = clusterSize;
			this.errorReason = null;
		}
		public long getStartingOffset() {
			return startingOffset;
		}
		
		public Map<Long, Long> getBitmapRunList() {
			return bitmapRunList;
		}
		
		public long getBitmapLength() {
			return bitmapLength;
		}
		
		public long getClusterSize() {
			return clusterSize;
		}
		
		public String getErrorReason() {
			return errorReason;
		}
		
		public boolean isValid() {
			return (errorReason == null);
		}
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NtfsBitmapFile [");
			if (isValid()) {
				builder.append("startingOffset=");
				builder.append(startingOffset);
				builder.append(", bitmapRunList=");
				builder.append(bitmapRunList);
				builder.append(", bitmapLength=");
				builder.append(bitmapLength);
				builder.append(", clusterSize=");
				builder.append(clusterSize);
			}
			else {
				builder.append("errorReason=");
				builder.append(errorReason);
			}
			builder.append("]");
			return builder.toString();
		}

	}

}
