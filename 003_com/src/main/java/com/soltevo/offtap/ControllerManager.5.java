package com.soltevo.offtap;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVirtualDisk;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

public class ControllerManager {

	final ControllerUtil controllerUtil;
	private final VirtualDiskUtil virtualDiskUtil;
	private ExportUtil exportUtil;
	private VolumeUtil volumeUtil;
	private ScsiUtil scsiUtil;
	private LunUtil lunUtil;
	private NetworkUtil networkUtil;
	private VServerUtil vserverUtil;
	private FileUtil fileUtil;
	private CloneUtil cloneUtil;
	private AggregateUtil aggrUtil;
	/**
	 * Controllers keyed by controller id. hasNtfsPartition and reclaimSpace consult it directly.
	 * ConcurrentHashMap throws NullPointerException for a null key, so a disk with a null
	 * controller id fails there.
	 */
	private final ConcurrentHashMap<String, NtapController> controllers = new ConcurrentHashMap<String, NtapController>();


	// *******************Lun methods ****************************
	
	/**
	 * 
	 * Given the path to a LUN, the name of an IGROUP and an optional LUN ID,
	 * issues a LUN-Map request to the filer to make that LUN accessible from
	 * the named IGROUP
	 * 
	 * @param controllerId
	 * @param lunPath
	 * @param igroup
	 * @param id
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public int mapLun(String controllerId, String lunPath, String igroup, Integer id) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		int lunId = -1;
		NtapController controller = demandDataController(controllerId);
		// The optional LUN id is passed through as given, including null. The returned value is
		// whatever lunUtil reports.
		lunId = lunUtil.mapLun(controller, controllerUtil.getNaServer(controller), lunPath, igroup, id);
		return lunId;
	}
	
	/**
	 * 
	 * Given the path to a LUN and the name of an IGROUP, issues a LUN-Unmap
	 * request to the filer so that the named IGROUP can no longer see the
	 * named LUN
	 * 
	 * @param controllerId
	 * @param lunPath
	 * @param igroup
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void unmapLun(String controllerId, String lunPath, String igroup) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		lunUtil.unMapLun(controller, controllerUtil.getNaServer(controller), lunPath, igroup);
	}
	
	
	/**
	 *  
	 * Given a LUN type, whether or not a LUN created should have spaceReserve
	 * disabled at creation, and a comment string, creates a LUN on a filer
	 * using the given LUN type, space reservation, and comment
	 *
	 * @param controllerId
	 * @param lunPath
	 * @param type
	 * @param spaceReserve
	 * @param comment
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public NtapLun createLunFromFile(String controllerId, String lunPath, String type, Boolean spaceReserve, String comment) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapLun lun = null;
		NtapController controller = demandDataController(controllerId);
		return lunUtil.createLunFromFile(controller, controllerUtil.getNaServer(controller), lunPath, type, spaceReserve, comment);
	}
	
	
	/**
	 * 
	 * Given the path to a Lun, destroys the lun on a filer
	 * 
	 * @param controllerId
	 * @param lunPath
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void destroyLun(String controllerId, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		lunUtil.deleteLun(controller, controllerUtil.getNaServer(controller), lunPath);
	}


	/**
	 * 
	 * Creates a new vserver with the given name on the named aggregate
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @param aggrName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void createVServer(String controllerId, String vServerName, String aggrName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.createVServer(controller, controllerUtil.getNaServer(controller), vServerName, aggrName);
		// added this so that we immediately have an accurate snapshot of the controller
		addConnection(new NtapConnectionInfo(controller));

	}

	public ZAPIInvoker getZapiInvoker() {
		return controllerUtil.getZapiInvoker();
	}


	/**
	 * 
	 * Given the name of a vserver and and the controller identifier, destroys a vserver
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void deleteVServer(String controllerId, String vServerName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Tears the vserver down in a fixed order: first every non-root volume, then the root
		// volume, then every iGroup, and only then the vserver itself. The cast below throws
		// ClassCastException unless the resolved controller is an NtapAdminVServer.
		NtapVServer controller = demandCModeController(controllerId);
		NaServer naServer = controllerUtil.getNaServer(controller);
		NtapAdminVServer adminServer = (NtapAdminVServer) controller;
		// Re-reads the admin vserver through addConnection and keeps the returned object, so the
		// volume and iGroup lists used below come from a fresh snapshot rather than from older
		// cached state.
		adminServer = (NtapAdminVServer) addConnection(new NtapConnectionInfo(adminServer));
		NtapDataVServer dataVServer = adminServer.getvServer(vServerName);
		// If the named vserver is not in the refreshed snapshot, nothing is cleaned up and only
		// the vserver delete call is sent.
		if(dataVServer != null){
			for(String volumeName : dataVServer.getVolumes().keySet()){
				// A null root volume name never equals a volume name, so in that case every volume
				// is destroyed in this loop and the root step below is skipped.
				if(!volumeName.equals(dataVServer.getRootVolume())){
					destroyVolume(dataVServer.getId(), volumeName);
				}
			}
			// The root volume is destroyed only after all other volumes, and only if it is named
			// and still present in the snapshot.
			if(dataVServer.getRootVolume() != null && dataVServer.getVolumes() != null && dataVServer.getVolumes().containsKey(dataVServer.getRootVolume())){
				destroyVolume(dataVServer.getId(), dataVServer.getRootVolume());
			}
			for(String key : dataVServer.getIGroups().keySet()){
				destroyIGroup(dataVServer.getId(), key);
			}
		}
		vserverUtil.destroyVServer(controller, naServer, vServerName);
	}


	/**
	 * 
	 * Given the name of a vserver, starts that vserver on the filer
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void startVServer(String controllerId, String vServerName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.startVServer((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), vServerName);
	}


	/**
	 * 
	 * Given the name of a vserver, stops that vserver on the filer
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void stopVServer(String controllerId, String vServerName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.stopVServer((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), vServerName);
	}
	
	
	/**
	 * 
	 * Given a vserver and a new name, renames the vserver on the filer accordingly
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @param newName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameVServer(String controllerId, String vServerName, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.vserverRename((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), vServerName, newName);
		// added this so that we immediately have an accurate snapshot of the controller
		addConnection(new NtapConnectionInfo(controller));
	}
	

	/**
	 * 
	 * Given an aggregate name and a new name, renames the aggregate on the filer accordingly
	 * 
	 * @param controllerId
	 * @param aggrName
	 * @param newName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameAggr(String controllerId, String aggrName, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		aggrUtil.aggrRename((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), aggrName, newName);
		// If updateAggregates throws after the clear, the cached aggregate list stays empty until
		// the next refresh.
		controller.getAggregates().clear(); // in order to reflect the rename
		updateAggregates(controllerId); // refresh the aggregate data
	}

	
	/**
	 * 
	 * Given an iGroup name and a new name, renames the iGroup on the filer accordingly
	 * 
	 * @param controllerId
	 * @param igroupName
	 * @param newName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameIGroup(String controllerId, String igroupName, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		scsiUtil.igroupRename(controller, controllerUtil.getNaServer(controller),  igroupName, newName);
		// Re-reads the iGroups from the filer so the cached map is keyed by the new name.
		scsiUtil.populateIGroups(controller, controllerUtil.getNaServer(controller));
	}
	
	
	/**
	 * 
	 * Given a volume name and a new name, renames the volume on the filer accordingly
	 * 
	 * @param controllerId
	 * @param volumeName
	 * @param newVolumeName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameVolume(String controllerId, String volumeName, String newVolumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		NtapDataVServer dataVServer = (NtapDataVServer) controller;
		volumeUtil.volumeRename(dataVServer, controllerUtil.getNaServer(controller), volumeName, newVolumeName);
		// Updates the cached volume map in place instead of re-reading it. The entry is re-keyed
		// under the new name, and a volume missing from the cache leaves the cache untouched. This
		// runs only if the rename call returned normally.
		NtapVolume volume = dataVServer.getVolumes().get(volumeName);
		if (volume != null){
			volume.setName(newVolumeName);
			dataVServer.getVolumes().remove(volumeName);
			dataVServer.getVolumes().put(newVolumeName, volume);	
		}
	}
	
	// *******************Iscsi methods ****************************
	
	
	/**
	 * 
	 * Creates an IGROUP on a given controller with the given name, protocol, OS, and ALUA support
	 * 
 	 * @param controllerId
	 * @param igroupName
	 * @param protocol
	 * @param os
	 * @param wantALUA
	 * @param changeIgroupName
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	
	public NtapIGroup createIGroup (String controllerId, String igroupName, String protocol, String os, boolean wantALUA, boolean changeIgroupName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapIGroup iGroup = null;
		NtapController controller = demandDataController(controllerId);
		iGroup = scsiUtil.createIGroup(controller, controllerUtil.getNaServer(controller), igroupName, protocol, os, wantALUA, changeIgroupName);
		return iGroup;
	}
	

	/**
	 * Same as the overload above, but without the changeIgroupName flag.
	 */
	public NtapIGroup createIGroup (String controllerId, String igroupName, String protocol, String os, boolean wantALUA) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapIGroup iGroup = null;
		NtapController controller = demandDataController(controllerId);
		iGroup = scsiUtil.createIGroup(controller, controllerUtil.getNaServer(controller), igroupName, protocol, os, wantALUA);
		return iGroup;
	}
	
	public NtapIGroup createIGroupWithName(String controllerId, String igroupName, String protocol, String os, boolean wantALUA) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException { 
		NtapIGroup iGroup = null; 
		NtapController controller = demandDataController(controllerId); 
		iGroup = scsiUtil.createIGroupWithName(controller, controllerUtil.getNaServer(controller), igroupName, protocol, os, wantALUA); 
		return iGroup; 
	}
	
	/**
	 * Makes an iGroup hold exactly the given initiators. Returns true only when an existing iGroup
	 * was changed. The create path also returns false, even though it adds initiators.
	 */
	public boolean setIGroupContents(String controllerId, String iGroupName, List<String> initiator, String protocol, String os, boolean wantALUA, boolean changeIgroupName)
	throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandCModeDataVS(controllerId);
		// The instanceof check is also false for a null controller, in which case nothing happens
		// and false is returned.
		if(controller instanceof NtapDataVServer){
			NtapDataVServer vServer = (NtapDataVServer) controller;
	        NtapIGroup current = vServer.getIGroups().get(iGroupName);
	        if(current == null){
	            NtapIGroup temp = createIGroup(controllerId, iGroupName, protocol, os, wantALUA, changeIgroupName);
	            // Adds to the name the returned iGroup carries, not the requested name. A null
	            // return from createIGroup ends in a NullPointerException here.
	            addToIGroup(controllerId, temp.getName(), initiator);
	        } else {
	            //compare against the initiators the existing iGroup already holds
	            Set<String> currentInitiatorIds = current.getInitiatorIds();
	            // Sets collapse duplicates. Example: the iGroup holds {a, b} and the wanted list
	            // is [b, c, c]; toAdd becomes {c} and toRemove becomes {a}. An empty wanted list
	            // removes every current initiator, and a null list throws.
	            Set<String> toAdd = new HashSet<String>();
	            Set<String> toRemove = new HashSet<String>();
	            //add wanted initiators the iGroup does not have yet
	            for(String currWanted : initiator){
	            		if(!currentInitiatorIds.contains(currWanted)){ 
	                    toAdd.add(currWanted);
	                }
	            }
	            //remove initiators the iGroup has that are not wanted
	            for(String currentHave : currentInitiatorIds){
	            	// Membership is tested with List.contains, which means exact string equality
	            	// and one linear scan per current initiator.
	            	if(!initiator.contains(currentHave)){
	            		toRemove.add(currentHave);
	            	}
	            }
	            // Additions go to the filer before removals, and each call is sent only when its
	            // set is non-empty. With no difference, the filer is not contacted.
	            if(toAdd.size() > 0) scsiUtil.addToIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, new ArrayList<String>(toAdd));
	            if(toRemove.size() > 0) scsiUtil.removeFromIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, new ArrayList<String>(toRemove), true);
	            if(toAdd.size() > 0 || toRemove.size() > 0 ) return true;
	        }
		}
        return false;
	}

	/**
	 * 
	 * Given the name of an iGroup, and an initiator, updated the named igroup to contain the given initiator
	 * 
	 * @param controllerId
	 * @param iGroupName
	 * @param initiator
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	
	public void addToIGroup(String controllerId, String iGroupName, List<String> initiator) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.addToIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, initiator);
	}
	
	/**
	 * Single-initiator variant of the list overload above.
	 */
	public void addToIGroup(String controllerId, String iGroupName, String initiator) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.addToIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, initiator);
	}


	/**
	 * 
	 * Given the name of an iGroup, set ALUA enabled or disabled for that iGroup
	 * 
	 * @param controllerId
	 * @param iGroupName
	 * @param enabled
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setAluaEnabled(String controllerId, String iGroupName, boolean enabled) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.setAluaEnabled(controller, controllerUtil.getNaServer(controller), iGroupName, enabled);
	}

	public void destroyIGroup(String controllerId, String igroupName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Destroys without force.
		destroyIGroup(controllerId, igroupName, false);
	}

	/**
	 * 
	 * Removes an iGroup froma filer
	 * 
	 * @param controllerId
	 * @param igroupName
	 * @param force
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void destroyIGroup(String controllerId, String igroupName, boolean force) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.destroyIGroup(controller, controllerUtil.getNaServer(controller), igroupName, force);
	}

	// *******************File and io methods ****************************

	
	/**
	 * 
	 * Determines if a file at the provided path on the file system of the named controller exists
	 * 
	 * @param controllerId
	 * @param path
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public boolean fileExists(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Any Throwable, including authentication, protocol and IO failures, is reported as false.
		// A false result therefore does not prove the file is absent, and the declared exceptions
		// never leave this method.
		try{
			if(getFile(controllerId, path) != null)
				return true;
			else
				return false;
		}catch(Throwable t){
			return false;
		}
	}
	
	
	/**
	 * 
	 * Given the path to a file, determines the number of unique bytes for that file
	 * 
	 * @param controllerId
	 * @param filename
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public long getUniqueBytes(String controllerId, String filename) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		return fileUtil.getUniqueBytes(controller, controllerUtil.getNaServer(controller), filename);
	}

	/**
	 * 
	 * Given a path to a file, returns an NtapFile object for that file
	 * 
	 * @param controllerId
	 * @param path
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public NtapFile getFile(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapFile file = null;
		NtapController controller = demandDataController(controllerId);
		file = fileUtil.getFile(controller, controllerUtil.getNaServer(controller), path);
		return file;
	}
	
	
	/**
	 * 
	 * Given a path to a file, obtains an NtapFile object for that file and uses it to
	 * return an NtapVirtualDisk object based on that data
	 * 
	 * @param controllerId
	 * @param path
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public NtapVirtualDisk getVirtualDisk(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// The controller id is stored in the disk so that hasNtfsPartition and reclaimSpace can
		// later look the controller up again.
		return new NtapVirtualDisk(getFile(controllerId, path), controllerId);
	}

	
	/**
	 * 
	 * Indicates if the given NtapVirtualDisk has an NTFS partition
	 * 
	 * @param disk
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public boolean hasNtfsPartition(NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// A disk whose controller id is not in the map yields false without contacting any filer.
		if (controllers.containsKey(disk.getControllerId())){
			return virtualDiskUtil.hasNtfsPartition((ControllerManager) this, disk);
		}
		return false;
	}


	/**
	 * 
	 * Reclaims space used by the given NtapVirtualDisk
	 * 
	 * @param disk
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void reclaimSpace(NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// A disk whose controller id is not in the map is skipped silently.
		if(controllers.containsKey(disk.getControllerId())){
			virtualDiskUtil.reclaimSpace((ControllerManager) this, disk);	
		}
	}

	/**
	 * 
	 * Enables or disables space reservaion for the file at the provided path on the named controller
	 * 
	 * @param controllerId
	 * @param path
	 * @param on
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setFileReservation(String controllerId, String path, boolean on) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		// A controller that is neither an NtapFiler nor an NtapDataVServer is a silent no-op.
		if(controller instanceof NtapFiler){
			fileUtil.setFileReservation((NtapFiler) controller, controllerUtil.getNaServer(controller), path, on);
		}else if(controller instanceof NtapDataVServer){
			fileUtil.setFileReservation((NtapDataVServer) controller, controllerUtil.getNaServer(controller), path, on);
		}

		
	}

	// *******************Vstorage methods ****************************


	/**
    *
    * @param vvolPePath
    * @param lunPath
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public List<String> lunBind(String controllerId, String vvolPePath, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        // The true flag selects bind. lunUnBind passes false to the same call.
        return lunUtil.lunBindUnbind(controller, controllerUtil.getNaServer(controller), vvolPePath, lunPath, true);
    }

    /**
    *
    * @param controllerId
    * @param volumeName
    * @param exportPath
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public void mountVolume(String controllerId, String volumeName, String exportPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	volumeUtil.mountVolume(controller, controllerUtil.getNaServer(controller), volumeName, exportPath);
    	// Re-reads the volumes after mounting so the cached volume data reflects the new mount.
    	volumeUtil.populateVolumes(controller, controllerUtil.getNaServer(controller));
    }

    public boolean enableNFS(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = (NtapDataVServer) controller;
    	// Decides from the cached flag alone. When the cache already says NFS is on, the filer is
    	// not contacted and false is returned.
    	if(!dataVServer.isNfsEnabled()){
    		exportUtil.enableNFS((NtapDataVServer) dataVServer, controllerUtil.getNaServer(controller));
    		// The cached flag changes only after the filer call returned without an exception.
    		dataVServer.setNfsEnabled(true);
    		return true;
    	}
    	return false;
    }

    
    public boolean enableISCSI(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = (NtapDataVServer) controller;
    	// Same pattern as enableNFS: the cached flag gates the filer call, and true means a
    	// request was actually sent.
    	if(!dataVServer.isIscsiEnabled()){
    		scsiUtil.enableISCSI((NtapDataVServer) dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setIscsiEnabled(true);
    		return true;
    	}
    	return false;
    }
    
    
    public boolean enableFCP(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = (NtapDataVServer) controller;
    	// Same pattern as enableNFS, applied to FCP.
    	if(!dataVServer.isFcpEnabled()){
    		scsiUtil.enableFCP((NtapDataVServer) dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setFcpEnabled(true);
    		return true;
    	}
    	return false;
    }
    
    /**
     * 
     * Disables NFS
     * 
     * @param controllerId
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public boolean disableNFS(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = (NtapDataVServer) controller;
    	// Only sends the disable request when the cache says NFS is on. Returns whether a request
    	// was sent.
    	if(dataVServer.isNfsEnabled()){
    		exportUtil.disableNFS((NtapDataVServer) dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setNfsEnabled(false);
    		return true;
    	}
    	return false;
    }

    /**
     * 
     *  Sets the node name for iSCSI on the named controller
     *  
     * @param controllerId
     * @param newName
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void setIscsiNodeName(String controllerId, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = (NtapDataVServer) controller;
    	// Node name changes are only allowed while iSCSI is enabled. iSCSI is disabled around the
    	// rename and enabled again afterwards. If the rename call throws, iSCSI stays disabled and
    	// the cached flag reads false.
    	if(dataVServer.isIscsiEnabled()){
    		disableISCSI(controllerId);
    		scsiUtil.setIscsiNodeName(dataVServer, controllerUtil.getNaServer(controller), newName);
    		// The cached node name is updated only after the filer accepted the new name.
    		dataVServer.setiScsiNodeName(newName);
    		enableISCSI(controllerId);
    	} else {
    		// A vserver with iSCSI disabled is rejected rather than renamed silently.
    		throw new UnsupportedOperationException("setIscsiNodeName should only be called for iscsi enabled vservers");
    	}
    }
    
    public boolean disableISCSI(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = (NtapDataVServer) controller;
    	// Only sends the disable request when the cache says iSCSI is on. Returns whether a
    	// request was sent.
    	if(dataVServer.isIscsiEnabled()){
    		scsiUtil.disableISCSI((NtapDataVServer) dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setIscsiEnabled(false);
    		return true;
    	}
    	return false;
    }

    /**
     * This method sets attributes for lun given the required lun path, attribute name and value.
     *
     *
     * @param lunPath
     * @param attributeName
     * @param attributeValue
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void lunSetAttribute(String controllerId, String lunPath, String attributeName, String attributeValue)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        lunUtil.lunSetAttribute(controller, controllerUtil.getNaServer(controller), lunPath, attributeName, attributeValue);
    }


    public String lunGetAttribute(String controllerId, String lunPath, String attributeName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        return lunUtil.lunGetAttribute(controller, controllerUtil.getNaServer(controller), lunPath, attributeName);
    }


    /**
     *
     * @param vvolPePath
     * @param lunPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public List<String> lunUnBind(String controllerId, String vvolPePath, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        // The false flag selects unbind.
        return lunUtil.lunBindUnbind(controller, controllerUtil.getNaServer(controller), vvolPePath, lunPath, false);
    }


    /**
    *
    * @param filename
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
   public String getOptimalInterfaceForFile(String controllerId, String filename) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
   {
	   NtapDataVServer controller = demandCModeDataVS(controllerId);
		return networkUtil.getOptimalInterfaceForFile(controller, controllerUtil.getNaServer(controller), filename);
   }


    /**
    *
    * @param controllerId
    * @param sourcePath
    * @param destinationPath
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public String crossVolumeCopyReturnImmediately(String controllerId, String sourcePath, String destinationPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	// Returns the copy job's id right away. Pass it to crossVolumeCopyCheckJobStatus to learn
    	// when the copy is done.
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	return cloneUtil.crossVolumeCopy(controller, controllerUtil.getNaServer(controller), sourcePath, destinationPath);
    }


    /**
    *
    * @param controllerId
    * @param sourcePath
    * @param destinationPath
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public String crossVolumeCopyWaitUntilFinished(String controllerId, String sourcePath, String destinationPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	String jobUuid = null;
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	// The returned value is the copy job's id. It is polled below and also returned to the
    	// caller.
    	jobUuid = cloneUtil.crossVolumeCopy(controller, controllerUtil.getNaServer(controller), sourcePath, destinationPath);

    	//check if it is completed
    	while(true){
    		// Sleeps before every check, so even a job that finishes at once costs one delay.
    		Utils.sleep(250);
    		if(crossVolumeCopyCheckJobStatus(controllerId, jobUuid) == true) break;
    	}
    	return jobUuid;
    }

    public boolean crossVolumeCopyCheckJobStatus(String controllerId, String jobUuid) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	return cloneUtil.crossVolumeCopyCheckJobStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
    }

    public String fileReadFile(String controllerId, NtapFile file, long length, long offset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    	// Reads without a stream name, since null is passed for streamName.
    	return fileReadFile(controllerId, file, length, offset, null);
    }
    
    public String fileReadFile(String controllerId, NtapFile file, long length, long offset, String streamName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	
    		NtapController controller = demandDataController(controllerId);
    		String data = null;
    		// For a controller of any other type, no read is sent and null is returned.
    		if(controller instanceof NtapFiler){
    			data = fileUtil.fileReadFile((NtapFiler) controller, controllerUtil.getNaServer(controller), file, length, offset, streamName);
    		}else if(controller instanceof NtapDataVServer){
    			data = fileUtil.fileReadFile((NtapDataVServer) controller, controllerUtil.getNaServer(controller), file, length, offset, streamName);
    		}
    		return data;
    	
    }	
    
    /**
     * This function reads Lun raw data.
     *
     * @param controllerId
     * @param file
     * @param length
     * @param offset
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */

    public String lunReadRaw(String controllerId, String file, long length, long offset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	// The raw LUN path is wrapped in an NtapFile only to satisfy lunRawRead's signature.
    	return lunUtil.lunRawRead(controller, controllerUtil.getNaServer(controller), new NtapFile(file), length, offset);
    }
    
    

    /**
     * Read a specific range of a binary file. 
     * 
     * @param controllerId
     * @param file
     * @param length
     * @param offset
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public String fileReadFileBin(String controllerId, NtapFile file, long length, long offset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    		NtapController controller = demandDataController(controllerId);
    		return fileUtil.fileReadFileBin(controller, controllerUtil.getNaServer(controller), file, length, offset);
    }


    /**
     *
     * @param controllerId
     * @param filePath
     * @param fileData
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    
    public void lunWriteRaw(String controllerId, String filePath, String fileData) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapVServer controller = demandCModeDataVS(controllerId);
    	// The offset is fixed at 0, so the data is always written starting at the beginning of the
    	// LUN.
    	lunUtil.lunWriteRaw(controller, controllerUtil.getNaServer(controller), filePath, fileData, (long) 0);
    }
    

    

}
