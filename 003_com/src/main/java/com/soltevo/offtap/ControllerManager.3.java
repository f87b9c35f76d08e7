package com.soltevo.offtap;

import com.soltevo.ndmp.NdmpException;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Each public operation first resolves controllerId through a demand lookup, which also fixes the
 * controller kind the operation accepts. It then passes that controller and the NaServer from
 * controllerUtil to the matching helper.
 */
public class ControllerManager {
	private static Logger logger = Logger.getLogger(ControllerManager.class);
	final ControllerUtil controllerUtil;
	private ExportUtil exportUtil;
	private VolumeUtil volumeUtil;
	private CloneUtil cloneUtil;
	private NdmpUtil ndmpUtil;
	private SnmpUtil snmpUtil;
	
	/**
	 * Creates a new volume.
	 * @param controllerId ID of the controller in which to create the volume
	 * @param volSpec Volume spec of the new volume
	 * @return the name of the created volume
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException 
	 */
	public String createVolume(String controllerId, NtapVolumeSpec volSpec) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// name stays null, and null is returned, when the controller is neither an NtapFiler nor
		// an NtapDataVServer.
		String name = null;
		NtapController controller = demandDataController(controllerId);
		if(controller instanceof NtapFiler){
			// The cast picks the mode-specific createVolume overload, so the controller type
			// decides which creation path runs.
			name = volumeUtil.createVolume((NtapFiler)controller,controllerUtil.getNaServer(controller), volSpec);
        }else if (controller instanceof NtapDataVServer){
        	name = volumeUtil.createVolume((NtapDataVServer)controller,controllerUtil.getNaServer(controller), volSpec);
        }
		return name;
	}
	
	/**
	 * Restricts a volume that was previously created.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName name of the volume
	 * @throws NaAPIFailedException
	 */
	public void restrictVolume(String controllerId, String volumeName) throws NaAPIFailedException{
		// This variant passes only the controller, with no NaServer, and declares only
		// NaAPIFailedException.
		NtapController controller = demandController(controllerId);
        volumeUtil.restrictVolume(controller, volumeName);
	}
	
	
	/**
	 * Sets the SIS (deduplication) status for a volume.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param dedupeEnabled turn deduplication for volume on/off
	 * @param rescan
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeSis(String controllerId, String volumeName, boolean dedupeEnabled, boolean dedupeOn, boolean rescan)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		// dedupeOn and rescan are forwarded unchanged alongside dedupeEnabled.
		volumeUtil.setVolumeSis(controller, controllerUtil.getNaServer(controller), volumeName, dedupeEnabled, dedupeOn, rescan);
	}

	/**
	 * Sets compression for a volume.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param compressionEnabled turn compression for volume on/off
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeCompression(String controllerId, String volumeName, boolean compressionEnabled)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		volumeUtil.setVolumeCompression(controller, controllerUtil.getNaServer(controller), volumeName, compressionEnabled);
	}

	/**
	 * Sets the values of volume options. The options set by this method are those that have no specific methods.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param options keyValuePairs of the options to set.
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeOptions(String controllerId, String volumeName, String[][] options)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		volumeUtil.setVolumeOptions(controller, controllerUtil.getNaServer(controller), volumeName, options);
	}
	
    /**
     * Updates the snap reserve value for the volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param percent the percent value to set snap reserve bytes
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void setVolumeSnapReserve( String controllerId, String volumeName,
            Integer percent ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandController(controllerId);
        volumeUtil.setVolumeSnapReserve(controller, controllerUtil.getNaServer(controller), volumeName, percent);
    }
    
    /**
    * Updates the autosize properties for volume.
    * @param controllerId ID of the controller in which the volume lives
    * @param volumeName
    * @param incrementInMB
    * @param maxInMB
    * @param enabled
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public void setVolumeAutoSize( String controllerId, String volumeName, Long incrementInMB, 
           Long maxInMB, Boolean enabled ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
       NtapController controller = demandController(controllerId);
       volumeUtil.setVolumeAutoSize(controller, controllerUtil.getNaServer(controller), volumeName, incrementInMB, maxInMB, enabled);
    }
    
    /**
     * Updates the autogrow threshold settings for a volume
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param mode
     * @param incrementInMB
     * @param maxInMB
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void setVolumeAutoGrowThreshold(String controllerId, String volumeName, String mode,
            Long incrementInMB, Long maxInMB) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandController(controllerId);
        volumeUtil.setVolumeAutoGrowThreshold(controller, controllerUtil.getNaServer(controller), volumeName, mode, incrementInMB, maxInMB);
    }
    
    /**
     * This overload takes a mode string instead of an increment and an enabled flag. Its arity of
     * four keeps it distinct from the five-argument setVolumeAutoSize above.
     */
    public void setVolumeAutoSize(String controllerId, String volumeName, Long maxInMB, String mode) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandController(controllerId);
        volumeUtil.setVolumeAutoSize(controller, controllerUtil.getNaServer(controller), volumeName, maxInMB, mode);
    }
    
    public void setQtreeSecurity(String controllerId, String fullPath, SecurityStyle type) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Qtree security is available only on 7-Mode controllers.
        NtapFiler controller = demand7ModeController(controllerId);
        exportUtil.setQtreeSecurity(controller, controllerUtil.getNaServer(controller), fullPath, type);
    }

    /**
     * Sets the unix permissions on the volume in CMode.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param unixPermissions
     * @throws NaAPIFailedException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     * @throws IOException 
     */
	public void setVolumeUnixPermissions(String controllerId, String volumeName, String unixPermissions, int userId, int groupId) 
			throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException{
		// Unix permissions, user ID and group ID apply only to a CMode data vserver.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
        exportUtil.setVolumeUnixSecurity(controller, controllerUtil.getNaServer(controller), volumeName, unixPermissions, userId, groupId);
	}

	/**
	 * Assigns an export policy to a volume
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param policyName
	 * @throws NaAPIFailedException
	 * @throws NaAuthenticationException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeExportPolicy(String controllerId, String volumeName, String policyName)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Export policies exist only on CMode data vservers. The same restriction applies to the
		// policy create and destroy methods below.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
        exportUtil.setVolumeExportPolicy(controller, controllerUtil.getNaServer(controller), volumeName, policyName);
	}
	
	public void setVolumeSnapDirAccess(String controllerId, String volumeName, boolean snapDirAccess)
			throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException{
		// Snapshot directory access is set only on a CMode data vserver.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
        volumeUtil.setVolumeSnapDirAccess(controller, controllerUtil.getNaServer(controller), volumeName, snapDirAccess);
	}
	
	/**
     * Creates a default export for the volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param hosts
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public void exportVolume(String controllerId, String volumeName, 
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandDataController(controllerId);
        // The default export path depends on the mode. On 7-Mode, volume "db1" is exported at
        // "/vol/db1"; on a data vserver it is exported at "/db1". In both cases writes are enabled
        // and the chain below fills in read/write access, root access and exportPathIsActual as
        // true.
        if(controller instanceof NtapFiler){
            //7Mode
            exportVolume(controllerId, volumeName, "/vol/"+volumeName, true, hosts); 
        }else {
            exportVolume(controllerId, volumeName, "/"+volumeName, true, hosts);
        }
    }
    
    public void deleteVolumeExport(String controllerId, String exportPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    	NtapController controller = demandController(controllerId);
    	exportUtil.deleteVolumeExport(controller, controllerUtil.getNaServer(controller), exportPath);
    	// The export list is refreshed only after the delete call returns. If the delete throws,
    	// updateExports is not reached.
    	updateExports(controllerId);
    }

    /**
     * Creates a default export for the volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param exportPath
     * @param writeEnable
     * @param hosts
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public void exportVolume(String controllerId, String volumeName, 
            String exportPath, boolean writeEnable,
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults readWriteAccess and rootAccess to true.
        exportVolume(controllerId, volumeName, exportPath, writeEnable, true, true,  hosts);
    }
    
    public void exportVolume(String controllerId, String volumeName, 
            String exportPath, boolean writeEnable,
            boolean readWriteAccess, boolean rootAccess,
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults exportPathIsActual to true. This only takes effect on 7-Mode controllers.
        exportVolume(controllerId, volumeName, exportPath, writeEnable, readWriteAccess, rootAccess, true,  hosts);
    }
    
    /**
     * Exports an existing volume
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param exportPath
     * @param writeEnable enables write access if true
     * @param readWriteAccess true means read/write, false means read-only
     * @param exportPathIsActual
     * @param rootAccess  enables root access if true
     * @param hosts
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public void exportVolume(String controllerId, String volumeName, 
            String exportPath, boolean writeEnable,
            boolean readWriteAccess, boolean rootAccess,
            boolean exportPathIsActual, 
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandDataController(controllerId);
        // The 7-Mode branch forwards exportPathIsActual. The data vserver branch has no such
        // argument and ignores it. Any other controller type falls through with no export and no
        // error.
        if(controller instanceof NtapFiler){
            //7Mode
            exportUtil.exportVolume((NtapFiler)controller, controllerUtil.getNaServer(controller), volumeName, exportPath, writeEnable, readWriteAccess, rootAccess, exportPathIsActual, hosts);     
        }else if(controller instanceof NtapDataVServer){
        	NtapDataVServer dataVS = (NtapDataVServer)controller;
            // The export is created first, then the cached volumes and exports of the data vserver
            // are repopulated. The refresh must come after the change so the caches include the
            // new export.
            exportUtil.exportVolume((NtapDataVServer)controller,controllerUtil.getNaServer(controller), volumeName, exportPath, writeEnable, readWriteAccess, rootAccess, hosts);
            volumeUtil.populateVolumes(dataVS, controllerUtil.getNaServer(controller));
            exportUtil.populateExports(dataVS, controllerUtil.getNaServer(controller));
        }
    }
    
    /**
     * Change the size of a volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName Name of the volume to change in size
     * @param sizeInMB New size of the volume, in MB
     * @throws NaAPIFailedException
     */
    public void resizeVolume(String controllerId, String volumeName, String sizeInMB) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandDataController(controllerId);
        if(controller instanceof NtapFiler){
            // As in createVolume, only NtapFiler and NtapDataVServer are resized; other data
            // controller types return without doing anything.
            volumeUtil.resizeVolume((NtapFiler)controller, controllerUtil.getNaServer(controller), volumeName, sizeInMB);
        }else if(controller instanceof NtapDataVServer){
            volumeUtil.resizeVolume((NtapDataVServer)controller, controllerUtil.getNaServer(controller), volumeName, sizeInMB);
        }
    }
    
    public void offlineVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.offlineVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    

    public void onlineVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.onlineVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    
    public Collection<String> getSnmpHosts(String controllerId, boolean exceptionOnNotEnabled) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	// SNMP operations go to the top-level controller rather than to a data controller. The
    	// same lookup is used by the add and delete listener methods below.
    	NtapController controller = demandTopLevelController(controllerId);
        return snmpUtil.getSnmpHosts(controller, controllerUtil.getNaServer(controller), exceptionOnNotEnabled);
    }
    
    public void addSnmpTrapListener(String controllerId, String listener) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandTopLevelController(controllerId);
        snmpUtil.addSnmpTrapListener(controller, controllerUtil.getNaServer(controller), listener);
    }

    public void deleteSnmpTrapListener(String controllerId, String listener) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandTopLevelController(controllerId);
        snmpUtil.deleteSnmpTrapListener(controller, controllerUtil.getNaServer(controller), listener);
    }
    

    public void unmountVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.unmountVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    
    public void destroyVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.destroyVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    
    /**
     * destroyParentIfLastClone is forwarded to volumeUtil unchanged.
     */
    public void destroyVolume(String controllerId, String volName, boolean destroyParentIfLastClone)throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.destroyVolume(controller, controllerUtil.getNaServer(controller), volName, destroyParentIfLastClone);
    }
    
    public void createExportPolicy(String controllerId, String policyName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	logger.debug("createExportPolicy: begin");
        NtapDataVServer controller = demandCModeDataVS(controllerId);
        exportUtil.createExportPolicy(controller, controllerUtil.getNaServer(controller), policyName);
        logger.debug("createExportPolicy: end");
    }
    
    public void destroyExportPolicy(String controllerId, String exportPolicyName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	exportUtil.destroyExportPolicy(controller, controllerUtil.getNaServer(controller), exportPolicyName);
    }
    
    /**
     * Single-file copy from source path to dest path on the same controller.
     * @param controllerId The Id of the controller on which the source and destination files reside
     * @param sourcePath Full path of the source file
     * @param destPath Full path of the destination file
     * @param createSnapshotFirst whether to create a snapshot before cloning
     * @return Number of blocks copied
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults: no fallback to copy, destination assumed not to exist, fallback threshold 0.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, false, false, 0);
    }
    
    /**
     * Single-file copy from source path to dest path on the same controller.
     * @param controllerId The Id of the controller on which the source and destination files reside
     * @param sourcePath Full path of the source file
     * @param destPath Full path of the destination file
     * @param createSnapshotFirst whether to create a snapshot before cloning
     * @param destExists Indicates if destination exists or not.
     * @return Number of blocks copied
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst, boolean destExists
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Same defaults as the four-argument overload, except that destExists is supplied by the
        // caller.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, false, destExists, 0);
    }
   
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst, boolean fallBackToCopy, boolean destExists, double fallBackThreshold) 
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
        // No status queue, so progress is not reported.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, destExists, fallBackThreshold, null);
    }
    
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst, boolean fallBackToCopy, boolean destExists, double fallBackThreshold,
            LinkedBlockingQueue<Integer> statusQueue
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults: no existing split token, no token created, no retry interval or count,
        // autodelete off.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, destExists, fallBackThreshold, 
                statusQueue, null, false, null,null, false);
    }
    
	public long sisClone(String controllerId, String sourcePath, String destPath, boolean createSnapshotFirst,
			boolean fallBackToCopy, boolean destExists, double fallBackThreshold, LinkedBlockingQueue<Integer> statusQueue,
			String existingSplitLoadTokenId, boolean createSplitLoadToken, Integer tokenRetryIntervalInSecs, Integer tokenRetryCount, boolean autodelete)
					throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Defaults isLun to false.
		return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, destExists, 
				fallBackThreshold, statusQueue, existingSplitLoadTokenId, createSplitLoadToken, 
				tokenRetryIntervalInSecs, tokenRetryCount, autodelete, false);
	}

	public long sisClone(String controllerId, String sourcePath, String destPath, boolean createSnapshotFirst,
			boolean fallBackToCopy, boolean destExists, double fallBackThreshold, LinkedBlockingQueue<Integer> statusQueue,
			String existingSplitLoadTokenId, boolean createSplitLoadToken, Integer tokenRetryIntervalInSecs, Integer tokenRetryCount, boolean autodelete, boolean isLun)
					throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Only the NtapFiler branch assigns blocksCopied. For an NtapDataVServer the result of
		// cloneUtil.clone is not captured, so this method returns 0 even when the clone succeeds.
		// Any other controller type also returns 0 and does nothing.
		long blocksCopied = 0;
		NtapController controller = demandDataController(controllerId);
		if (controller instanceof NtapFiler) {
			// The 7-Mode path uses createSnapshotFirst, fallBackToCopy, fallBackThreshold and
			// statusQueue. It ignores destExists, the split-token arguments, autodelete and isLun.
			blocksCopied = cloneUtil.sisClone((NtapFiler) controller, controllerUtil.getNaServer(controller), sourcePath, destPath,
					createSnapshotFirst, fallBackToCopy, fallBackThreshold, statusQueue);
		} else if (controller instanceof NtapDataVServer) {
			// The data vserver path uses destExists, the split-token arguments, autodelete and
			// isLun. It ignores createSnapshotFirst, fallBackToCopy, fallBackThreshold and
			// statusQueue.
			cloneUtil.clone((NtapDataVServer) controller, controllerUtil.getNaServer(controller),
					sourcePath, destPath, destExists, existingSplitLoadTokenId, createSplitLoadToken, 
					tokenRetryIntervalInSecs, tokenRetryCount, autodelete, isLun);
		}
		return blocksCopied;
	}

	
    public String createSisCloneTokenForSplit(String controllerId, String sourcePath, long fileSize,
    		int tokenRetryIntervalInSecs, int tokenRetryCount)
    				throws NaAPIFailedException {
    	NtapVServer controller = demandCModeController(controllerId);
    	NtapVersion version = NtapVersion.create(controller);
    	// Token creation is gated on the controller's version being at least FS. Older versions
    	// get an unchecked UnsupportedOperationException, which is not in the throws clause, so
    	// callers that catch only the declared exceptions will not see it.
    	if(version.atLeastFS()) {
    		// Besides the source path, only the retry interval and retry count are forwarded;
    		// fileSize is not passed on.
    		return cloneUtil.createSisCloneTokenForSplit((NtapDataVServer) controller, sourcePath, tokenRetryIntervalInSecs, tokenRetryCount);
    	}else {
    		throw new UnsupportedOperationException("createSisCloneTokenForSplit isn't supported for "+controller+" type, FS(8.3.0) or above required");
    	}
    }

	/**
	 * Returns the connect address of the controller, falling back to the admin vserver's
	 * address for a data vserver.
	 */
	static String getIPAddress(NtapController src) {
		if (src.getConnectIpAddress() != null)
			return src.getConnectIpAddress();
		if (src instanceof NtapDataVServer) {
			NtapDataVServer curr = (NtapDataVServer) src;
			if (curr.getAdminVServer() != null) {
				return curr.getAdminVServer().getConnectIpAddress();
			}
		}
		return null;
	}
	


	/**
     * Performs (dataonly) ndmpcopy command on the filer.
     * @param controllerId
     * @param sourcePath
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopy(String controllerId, String sourcePath, String destPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        // No status queue.
        return ndmpCopy(controllerId, sourcePath, destPath, null);
    }
    
    /**
     * Performs (dataonly) ndmpcopy command on the filer.
     * @param controllerId
     * @param sourcePath
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopy(String controllerId, String sourcePath, String destPath,
            LinkedBlockingQueue<Integer> statusQueue) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        // No extra ndmpcopy options.
        return ndmpCopy(controllerId, sourcePath, destPath, statusQueue, null);
    }
    
    public long ndmpCopy(String controllerId, String sourcePath, String destPath,
            LinkedBlockingQueue<Integer> statusQueue, String options) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        long fileSize = 0;
        // Only a 7-Mode controller is accepted; the value returned is whatever ndmpUtil reports.
        NtapFiler controller = demand7ModeController(controllerId);
        fileSize =  ndmpUtil.ndmpCopy(controller, controllerUtil.getNaServer(controller), sourcePath, destPath, statusQueue, options);
        return fileSize;
    }
    
    /**
     * Direct host-to-host ndmpcopy command between the admin vservers of the two controllers.
     * 
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopyDirect(String sourceControllerId, String sourcePath, String destControllerId, String destPath) 
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        // No status queue.
        return ndmpCopyDirect(sourceControllerId, sourcePath, destControllerId, destPath, null);
    }
    
    /**
     * Direct host-to-host ndmpcopy command between the admin vservers of the two controllers.
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @param statusQueue
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopyDirect(String sourceControllerId, String sourcePath, String destControllerId, String destPath,
            LinkedBlockingQueue<Integer> statusQueue) 
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
                    IOException{
        // No extra ndmpcopy options.
        return ndmpCopyDirect(sourceControllerId, sourcePath, destControllerId, destPath, statusQueue, null);
    }
    
    public long ndmpCopyDirect(String sourceControllerId, String sourcePath, String destControllerId, String destPath,
            LinkedBlockingQueue<Integer> statusQueue, String options) 
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
                    IOException{
        long fileSize = 0;
        // Both endpoints must be CMode controllers. Each is resolved to its admin vserver, and the
        // NaServer is built for that admin vserver rather than for the controller that was passed
        // in.
        NtapController sourceController = demandCModeController(sourceControllerId);
        NtapAdminVServer sourceAdminVs = controllerUtil.getNtapAdminVServer(sourceController);
        NaServer naSourceServer = controllerUtil.getNaServer(sourceAdminVs);

        NtapController destController = demandCModeController(destControllerId);
        NtapAdminVServer destAdminVs = controllerUtil.getNtapAdminVServer(destController);
        NaServer naDestinationServer = controllerUtil.getNaServer(destAdminVs);
        
        // Unlike ndmpCopyDirectWithNoPolling, this passes each admin vserver's connect user name
        // as-is, with no version check and no "root" default.
        fileSize =  ndmpUtil.ndmpCopyDirect(sourceAdminVs, naSourceServer, sourcePath,  
                sourceAdminVs.getConnectUserName(), destAdminVs, naDestinationServer, destPath, destAdminVs.getConnectUserName(),
                statusQueue, options);
        return fileSize;
    }
    
    /**
     * ndmpcopy between the admin vservers of the two controllers without polling.
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     * @throws NdmpException 
     */
    public long ndmpCopyDirectWithNoPolling(String sourceControllerId, String sourcePath, String destControllerId, String destPath) 
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, NdmpException  {
        // No status queue.
        return ndmpCopyDirectWithNoPolling(sourceControllerId, sourcePath, destControllerId, destPath, null);
    }
    
    /**
     * ndmpcopy between the admin vservers of the two controllers without polling.
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @param statusQueue
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     * @throws NdmpException
     */
    public long ndmpCopyDirectWithNoPolling(String sourceControllerId, String sourcePath,String destControllerId, String destPath, LinkedBlockingQueue<Integer> statusQueue)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, NdmpException {
    	// No extra ndmpcopy options.
    	return ndmpCopyDirectWithNoPolling(sourceControllerId, sourcePath, destControllerId, destPath, statusQueue, null);
    }

    public long ndmpCopyDirectWithNoPolling(String sourceControllerId, String sourcePath,String destControllerId, String destPath, 
    		LinkedBlockingQueue<Integer> statusQueue, String options) 
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, NdmpException {
		
		long fileSize = 0;
		NtapController sourceController = demandCModeController(sourceControllerId);
		NtapAdminVServer sourceAdminVS = controllerUtil.getNtapAdminVServer(sourceController);
		NaServer naSourceServer = controllerUtil.getNaServer(sourceAdminVS);

		NtapController destController = demandCModeController(destControllerId);
		NtapAdminVServer destAdminVS = controllerUtil.getNtapAdminVServer(destController);
		NaServer naDestinationServer = controllerUtil.getNaServer(destAdminVS);

		// The connect user name is used only from SN onwards; older versions use root
		String sourceUserName = "root", destinationUserName = "root";
		NtapVersion version = NtapVersion.create(sourceAdminVS);
		if (version.atLeastSN()) {
			sourceUserName = sourceAdminVS.getConnectUserName();
		}
		// Logs the chosen user name and version only, so the version gate can be checked from the
		// debug log.
		logger.debug("ndmpCopyDirectWithNoPolling: Src controller version:" + version + " Username:" + sourceUserName);

		// This reassigns version, so the debug line below reports the destination's version, not
		// the source's.
		version = NtapVersion.create(destController);
		// The destination version comes from destController itself, not from destAdminVS as on the
		// source side. The user name switches only when destController is an NtapVServer and that
		// version is at least SN.
		if (destController instanceof NtapVServer && version.atLeastSN()) {
			destinationUserName = destAdminVS.getConnectUserName();
		}
		logger.debug("ndmpCopyDirectWithNoPolling: Dst controller version:" + version + " Username:" + destinationUserName);

		fileSize = ndmpUtil.ndmpCopy(sourceAdminVS, naSourceServer, sourcePath, sourceUserName, destAdminVS, naDestinationServer,
				destPath, destinationUserName, statusQueue, options);
		return fileSize;
	}
    

}
