package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapHoleList;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.soltevo.offtap.data.NtapVServer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

// File, directory, CIFS, LUN and SnapMirror operations that select a controller by id and
// delegate to the utility classes.
public class ControllerManager {
	final ControllerUtil controllerUtil;
	private CifsUtil cifsUtil;
	private LunUtil lunUtil;
	private SnapMirrorUtil snapmirrorUtil;
	private FileUtil fileUtil;

	public long getFileSize(String controllerId, String filePath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		long fileSize = 0;
		NtapController controller = demandDataController(controllerId);
		NtapFile fileToCheck = null;
		try {
			// Only NaAPIFailedException is caught, so a failed lookup returns 0 and cannot be told
			// apart from an empty file. Authentication, protocol and IO failures still propagate,
			// as does any failure from demandDataController above.
			fileToCheck = fileUtil.getFile(controller, controllerUtil.getNaServer(controller), filePath, 0L);
		} catch(NaAPIFailedException e) {
			return fileSize;
		}
		// A null result is also reported as size 0.
		if(fileToCheck != null) {
			fileSize = fileToCheck.getFileSize();
		}
		return fileSize;
	}
	public long getLunSize(String controllerId, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		long lunSize = 0;
		// Only data vservers of a cDOT system are accepted here. Filers cannot be queried through
		// this method.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		NtapLun lunToCheck = null;
		try {
			// As in getFileSize, an API failure or a null LUN both give 0. Other exception types
			// propagate.
			lunToCheck = lunUtil.getLun(controller, controllerUtil.getNaServer(controller), lunPath, 0L);
		} catch(NaAPIFailedException e) {
			return lunSize;
		}
		if(lunToCheck != null) {
			lunSize = lunToCheck.getTotalSize();
		}
		return lunSize;
	}

	/**
	 * Writes the data to the file at offset 0, with overwrite off and update on.
	 * @param controllerId
	 * @param filePath
	 * @param fileData
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void fileWriteFile(String controllerId, final String filePath, final String fileData) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// The defaults are offset 0, overwriteIfExists false and createTargetIfRequired true.
		fileWriteFile(controllerId, filePath, fileData, 0L, false, true);
	}
	
	public void fileWriteFile(String controllerId, final String filePath, final String fileData, final long offset, final boolean overwriteIfExists, boolean createTargetIfRequired) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// A null stream name is passed, which the seven-argument overload forwards unchanged.
		fileWriteFile(controllerId, filePath, fileData, offset, overwriteIfExists, createTargetIfRequired, null);
	}
	
	public void fileWriteFile(String controllerId, final String filePath, final String fileData, final long offset, final boolean overwriteIfExists, boolean createTargetIfRequired, final String streamName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// Both branches make the same call. A controller that is neither a filer nor a data
		// vserver gets no write and no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.fileWriteFile(controller, controllerUtil.getNaServer(controller), filePath, fileData, offset, overwriteIfExists, createTargetIfRequired, streamName);
		} else if(controller instanceof NtapDataVServer) {
			fileUtil.fileWriteFile(controller, controllerUtil.getNaServer(controller), filePath, fileData, offset, overwriteIfExists, createTargetIfRequired, streamName);
		}
	}

	/** Deletes a file on a data controller.
	 * 
	 * @param controllerId
	 * @param path
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void fileDeleteFile(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// The clone flag defaults to false.
		fileDeleteFile(controllerId, path, false);
	}

	/** Deletes a file on a data controller. The clone flag is only passed on for data vservers.
	 * 
	 * @param controllerId
	 * @param path
	 * @param isCloneFile
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void fileDeleteFile(String controllerId, String path, boolean isCloneFile) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// The filer overload takes no clone flag, so isCloneFile is ignored for filers. Any
		// controller of another type gets no delete and no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.fileDeleteFile(controller, controllerUtil.getNaServer(controller), path);
		} else if(controller instanceof NtapDataVServer) {
			fileUtil.fileDeleteFile(controller, controllerUtil.getNaServer(controller), path, isCloneFile);
		}
	}

	public void fileTruncateFile(final String controllerId, final String filePath, final long sizeInBytes) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// No type check is made here. Every data controller goes to the same truncate call.
		fileUtil.fileTruncateFile(controller, controllerUtil.getNaServer(controller), filePath, sizeInBytes);
	}

	public void filePunchHoles(final String controllerId, final String path, final NtapHoleList holes) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		final NtapController controller = demandDataController(controllerId);
		// The casts select the typed filePunchHoles overload for each controller kind. Any other
		// kind gets no call and no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.filePunchHoles((NtapFiler) controller, controllerUtil.getNaServer(controller), path, holes);
		} else if(controller instanceof NtapDataVServer) {
			fileUtil.filePunchHoles((NtapDataVServer) controller, controllerUtil.getNaServer(controller), path, holes);
		}
	}

	public void rmdir(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// By default only the directory itself is removed. Its contents are left in place.
		rmdir(controllerId, path, false);
	}

	public void rmdir(String controllerId, String path, boolean includeContents) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// Contents are removed before the directory itself, so rmdir is only attempted after every
		// listed entry has been deleted.
		if(includeContents) {
			// This resolves the controller again by id rather than reusing the one above.
			removeDirectoryContents(controllerId, path);
		}
		fileUtil.rmdir(controller, controllerUtil.getNaServer(controller), path);
	}
	
	public void removeDirectoryContents(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		List<String> files = fileUtil.listFiles(controller, controllerUtil.getNaServer(controller), path);
		// Every listed entry is passed straight to fileDeleteFile, never to rmdir. The first
		// failure ends the loop and leaves the earlier entries deleted. An empty listing deletes
		// nothing.
		for(String file : files) {
			fileUtil.fileDeleteFile(controller, controllerUtil.getNaServer(controller), file);
		}
	}

	public List<String> getDirectoryContents(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		return fileUtil.listFiles(controller, controllerUtil.getNaServer(controller), path);
	}

	/**
	 * Makes directory on a data controller specified by controllerId, with 0755 for permissions.
	 * @param controllerId
	 * @param path
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void mkdir(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Permissions are passed as the string "755", with no leading zero, and the three-argument
		// mkdir forwards them unchanged.
		mkdir(controllerId, path, "755");
	}

	/**
	 * Makes directory on a data controller specified by controllerId, with permissions.
	 * @param controllerId
	 * @param path
	 * @param permissions
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void mkdir(String controllerId, String path, String permissions) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		fileUtil.mkdir(controller, controllerUtil.getNaServer(controller), path, permissions);
	}
	
	/**
	 * Moves a file on a data controller.
	 * @param controllerId
	 * @param source
	 * @param destination
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void moveFile(String controllerId, String source, String destination) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// The casts pick the typed moveFile overload. A controller of another kind leaves the file
		// in place and raises no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.moveFile((NtapFiler)controller, controllerUtil.getNaServer(controller), source, destination);
		} else if (controller instanceof NtapDataVServer) {
			fileUtil.moveFile((NtapDataVServer)controller, controllerUtil.getNaServer(controller), source, destination);
		}
	}
	
	
	/** Initializes a SnapMirror relationship on the controller, without a relationship type.
	 * 
	 * @param controllerId
	 * @param destinationLocation
	 * @param sourceLocation
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void initializeSnapMirror(String controllerId, String destinationLocation, String sourceLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Unlike the typed overloads, this accepts any controller kind and passes a null
		// relationship type.
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.initializeSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation, null);
	}

	/**
	 * Initializes a SnapMirror relationship on a cDOT controller.
	 * @param controllerId
	 * @param destinationLocation
	 * @param sourceLocation
	 * @param relationshipType
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void initializeSnapMirror(String controllerId, String destinationLocation, String sourceLocation, SnapMirrorRelationshipType relationshipType) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// This overload and the one below require a cDOT controller, because a relationship type
		// is passed.
		NtapVServer controller = demandCModeController(controllerId);
		snapmirrorUtil.initializeSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation, relationshipType);
	}


	/**
	 * Initializes a SnapMirror relationship between two volumes on a cDOT controller.
	 * @param controllerId  id of the vserver
	 * @param destinationVServer vserver on destination containing destination volume
	 * @param destinationVolume volume name on destination receiving the update
	 * @param sourceVServer vserver on source containing source volume
	 * @param sourceVolume
	 * @param relationshipType
	 */
	public void initializeSnapMirror(
			String controllerId,
			String destinationVServer,
			String destinationVolume,
			String sourceVServer,
			String sourceVolume,
			SnapMirrorRelationshipType relationshipType) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapVServer controller = demandCModeController(controllerId);
		snapmirrorUtil.initializeSnapMirror(controller, controllerUtil.getNaServer(controller), destinationVServer, destinationVolume, sourceVServer, sourceVolume, relationshipType);
	}

	/** Sets a snapmirror schedule on the target controller. A data vserver is handled through its admin vserver.
	 * 
	 * @param controllerId
	 * @param destinationLocation
	 * @param sourceLocation
	 * @param schedule to set
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void setSnapMirrorSchedule(String controllerId, String destinationLocation, String sourceLocation, NtapSnapMirrorSchedule schedule) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		if(controller instanceof  NtapFiler) {
			snapmirrorUtil.setSnapMirrorSchedule((NtapFiler)controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation, schedule);
		} else {
			// A data vserver is replaced by its admin vserver, and the call uses the admin
			// vserver's NaServer rather than the data vserver's.
			NtapAdminVServer vserver = null;
			if (controller instanceof NtapDataVServer) {
				if(((NtapDataVServer)controller).getAdminVServer() == null) {
					throw new UnsupportedOperationException("NtapDataVServers cannot be passed to this method unless their NtapAdminVServer is accessible.");
				}
				vserver = ((NtapDataVServer)controller).getAdminVServer();
			} else {
				// Any controller that is neither a filer nor a data vserver is assumed to be an
				// admin vserver. Another type would fail this cast with ClassCastException.
				vserver = (NtapAdminVServer)controller;
			}
			snapmirrorUtil.setSnapMirrorSchedule(vserver, controllerUtil.getNaServer(vserver), destinationLocation, sourceLocation, schedule);
		}
	}
	
	public void deleteSnapMirrorSchedule(final String controllerId, final String destinationLocationOrScheduleName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		// The parameter is passed unchanged to either overload. What it names depends on which
		// overload handles it.
		if(controller instanceof NtapFiler) {
			snapmirrorUtil.deleteSnapMirrorSchedule((NtapFiler)controller, controllerUtil.getNaServer(controller), destinationLocationOrScheduleName);
		} else {
			// Every controller that is not a filer is cast to NtapVServer, and a different type
			// would fail here with ClassCastException. The same cast is used in the CIFS and
			// status methods below.
			snapmirrorUtil.deleteSnapMirrorSchedule((NtapVServer)controller, controllerUtil.getNaServer(controller), destinationLocationOrScheduleName);
		}
	}

	/**
	 * Requests a SnapMirror update on a cDOT controller, with optional relationship parameters.
	 * @param controllerId
	 * @param optionalSourceSnapshot
	 * @param optionalDestinationLocation
	 * @param optionalRelationshipType
	 * @param optionalVserver
	 * @param optionalMaxTransferRate
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void updateSnapMirrorIter(String controllerId, String optionalSourceSnapshot, String optionalDestinationLocation, String optionalRelationshipType, String optionalVserver, String optionalMaxTransferRate) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// The optional arguments are passed through unchanged. Any defaulting for null values is
		// left to updateSnapMirrorIter.
		NtapVServer controller = demandCModeController(controllerId);
		snapmirrorUtil.updateSnapMirrorIter(controller, controllerUtil.getNaServer(controller), optionalSourceSnapshot, optionalDestinationLocation, optionalRelationshipType, optionalVserver, optionalMaxTransferRate);
	}
	
	public void updateSnapMirror(String controllerId, String destinationLocation, String sourceLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.updateSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation);
	}
	
	/**
	 * Starts a SnapMirror restore to the destination on a cDOT controller
	 * @param controllerId ID of vserver
	 * @param destinationLocation
	 * @param sourceLocation
	 * @param optionalSourceSnapshot Snapshot on source to restore from
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void snapMirrorRestore(String controllerId, String destinationLocation, String sourceLocation, String optionalSourceSnapshot) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		final NtapVServer vserver = demandCModeController(controllerId);
		// The NaServer comes from the same vserver that was demanded, so the restore runs on that
		// vserver.
		snapmirrorUtil.snapMirrorRestore(vserver, controllerUtil.getNaServer(vserver), destinationLocation, sourceLocation, optionalSourceSnapshot);
	}
	
	/** Refreshes the CIFS shares of the controller
	 * 
	 * @param controllerId ID of the controller
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void updateCifsShares(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			cifsUtil.updateCifsShares((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			cifsUtil.updateCifsShares((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
	}
	
	/** Adds a cifs share to a controller.
	 * 
	 * @param controllerId
	 * @param shareName New share name
	 * @param path Server path for share
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void addCifsShare(String controllerId, String shareName, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		NtapController controller = demandController(controllerId);
		// Filers add the share with cifsShareAdd, while vservers use cifsShareCreate. Both take
		// the same share name and path.
		if(controller instanceof NtapFiler) {
			cifsUtil.cifsShareAdd((NtapFiler)controller, controllerUtil.getNaServer(controller), shareName, path);
		} else {
			cifsUtil.cifsShareCreate((NtapVServer)controller, controllerUtil.getNaServer(controller), shareName, path);
		}
	}
	
	public void deleteCifsShare(final String controllerId, final String shareName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		final NtapController controller = demandController(controllerId);
		// No branch on controller kind is made here. One cifsShareDelete overload receives every
		// kind of controller.
		cifsUtil.cifsShareDelete(controller, controllerUtil.getNaServer(controller), shareName);
	}
	
	public void lunSetSpaceReservation(final String controllerId, final String lunPath, final boolean enabled) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		final NtapController controller = demandDataController(controllerId);
		lunUtil.setLunSpaceReservation(controller, controllerUtil.getNaServer(controller), lunPath, enabled);
		// The LUN is refreshed only after the reservation change succeeds. If
		// setLunSpaceReservation throws, updateLun is not called.
		updateLun(controllerId, lunPath);
	}
	
	public void lunCreateCloneFromSnapshot(final String controllerId, final String originalLunPath, final String targetLunPath, final String snapshotName, boolean spaceReserved) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		final NtapFiler filer = demand7ModeController(controllerId);
		lunUtil.lunCreateCloneFromSnapshot(filer, controllerUtil.getNaServer(filer), originalLunPath, targetLunPath, snapshotName, spaceReserved);
		// The refresh uses the filer's own id rather than the id passed in, and it targets the
		// clone rather than the original LUN.
		updateLun(filer.getId(), targetLunPath);
	}
	
	
	
	public void breakSnapMirrorRelation(String controllerId, String destinationLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		// 0 seconds is passed as the retry window, so this overload makes no timed retries.
		breakSnapMirrorRelation(controllerId, destinationLocation, 0);
	}
	public void breakSnapMirrorRelation(String controllerId, String destinationLocation, int secondsToRetry) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.breakSnapMirrorRelation(controller, controllerUtil.getNaServer(controller), destinationLocation, secondsToRetry);
	}
	
	public void releaseSnapMirror(String controllerId, String sourceLocation, String destinationLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.releaseSnapMirror(controller, controllerUtil.getNaServer(controller), sourceLocation, destinationLocation);
	}
	
	public void destroySnapMirror(String controllerId, String sourceLocation, String destinationLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandCModeController(controllerId);
		// demandCModeController already returns a vserver, so this cast cannot fail.
		snapmirrorUtil.destroySnapMirror((NtapVServer)controller, controllerUtil.getNaServer(controller), sourceLocation, destinationLocation);
	}
	
	public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(final String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		Set<NtapSnapMirrorInfo> snapMirrorInfoSet = new HashSet<NtapSnapMirrorInfo>();
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			// The empty set above is replaced by whatever the utility returns, so the result is
			// exactly that set.
			snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
		return snapMirrorInfoSet;
	}

	public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(final String controllerId, String location) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		Set<NtapSnapMirrorInfo> snapMirrorInfoSet = new HashSet<NtapSnapMirrorInfo>();
		// The location-filtered status query is only offered for 7-Mode filers. The three-argument
		// overload below is cDOT only.
		final NtapController controller = demand7ModeController(controllerId);
		snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapFiler)controller, controllerUtil.getNaServer(controller), location);
		return snapMirrorInfoSet;
	}
	
	public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(final String controllerId, String destinationLocation, String sourceLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		Set<NtapSnapMirrorInfo> snapMirrorInfoSet = new HashSet<NtapSnapMirrorInfo>();
		final NtapController controller = demandCModeController(controllerId);
		snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapVServer)controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation);
		return snapMirrorInfoSet;
	}
	
	public boolean isSnapMirrorTerminated(final String controllerId, final String volume) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean isTerminated = false;
		// The top-level controller is looked up here, unlike the demandController and
		// demandDataController lookups used elsewhere.
		final NtapController controller = demandTopLevelController(controllerId);
		// A vserver on SN or later takes this branch whether it is an admin or a data vserver. A
		// data vserver before SN matches neither branch and reaches the exception, and any other
		// controller uses the generic overload.
		if(controller instanceof NtapVServer && ((NtapVServer)controller).isSNOrLater()) {
			isTerminated = snapmirrorUtil.isSnapMirrorTerminated((NtapVServer)controller, controllerUtil.getNaServer(controller), volume);
		} else if (!(controller instanceof NtapDataVServer)) {
			isTerminated = snapmirrorUtil.isSnapMirrorTerminated(controller, controllerUtil.getNaServer(controller), volume);
		} else {
			// Data vservers before SN have to be queried through their admin vserver instead.
			throw new UnsupportedOperationException("isSnapMirrorTerminated must be invoked on the admin vserver on cDOT.");
		}
		return isTerminated;
	}
	
	public boolean isSnapMirrorDestination(final String controllerId, final String volume) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean isDestination = false;
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			isDestination = snapmirrorUtil.isSnapMirrorDestination((NtapFiler)controller, controllerUtil.getNaServer(controller), volume);
		} else {
			isDestination = snapmirrorUtil.isSnapMirrorDestination((NtapVServer)controller, controllerUtil.getNaServer(controller), volume);
		}
		return isDestination;
	}
	
	public boolean isSnapMirrorAvailable(final String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean available = false;
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			available = snapmirrorUtil.isSnapMirrorAvailable((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			available = snapmirrorUtil.isSnapMirrorAvailable((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
		return available;
	}
	
	public boolean isSnapMirrorSource(final String controllerId, final String volume) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean isSource = false;
		NtapController controller = demandDataController(controllerId);
		if(controller instanceof NtapFiler) {
			isSource = snapmirrorUtil.isSnapMirrorSource((NtapFiler)controller, controllerUtil.getNaServer(controller), volume);
		} else if (controller instanceof NtapDataVServer) {
			final NtapDataVServer vserver = (NtapDataVServer) controller;
			// The data vserver overload takes no NaServer, unlike the filer branch.
			isSource = snapmirrorUtil.isSnapMirrorSource(vserver, volume);
		} else if (controller instanceof NtapAdminVServer) {
			throw new UnsupportedOperationException("Admin vServer can't have volumes");
		}
		return isSource;
	}
}
