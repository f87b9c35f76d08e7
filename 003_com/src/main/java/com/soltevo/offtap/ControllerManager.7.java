package com.soltevo.offtap;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapClusterPeer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapLunBindInfo;
import com.soltevo.offtap.data.NtapLunMapInfo;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapSFODInfo;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVolumeMaximums;
import com.soltevo.offtap.support.ZapiCache;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.volmaximums.VolumeMaximumsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Retrieves information from the filer and stores the results on the
 * inventory objects.  Inventory objects represent nodes in the topology that
 * can be discovered via the filer such as aggregates and volumes. 
 *
 */
public class ControllerManager {

  private static Logger logger = Logger.getLogger(ControllerManager.class);

  final ControllerUtil controllerUtil;

  private ClusterUtil clusterUtil;
  private LunUtil lunUtil;
  private VServerUtil vserverUtil;
  private SnapMirrorUtil snapmirrorUtil;
  private CloneUtil cloneUtil;
  private AggregateUtil aggrUtil;
  private VolumeMaximumsUtil volumeMaximumsUtil;
  
  private List<ControllerObserver> observers;
  
  /**
   * Cache to hold ZAPI responses.  Initially null, and will be instantiated on
   * the first call to getZapiCache().
   */
  private ZapiCache zapiCache;
  
  /**
   * Failure counts of MCC target lookups, keyed by admin vserver uuid.
   * 
   *  NOTE: there is no need to initalize this to anything, if a key is not found
   *  assume they are 0 or null.
   */
  private static ConcurrentHashMap<String, Long> mccFailureCounts = new ConcurrentHashMap<String, Long>();
  
  /**
   * Returns the cluster or vserver id where the data of controllerID is being served, plus the
   * vserver name found there, or null when no failover target is found. A data vserver with an
   * admin vserver is looked up as "<name>-mc" on each peer cluster first, then on its own cluster.
   * A data vserver without an admin vserver answers with itself. An admin vserver asks each known
   * peer for this cluster's MCC target.
   */
  public Pair<String, String> checkForMccFailover(String controllerID) throws NaAuthenticationException,
  NaAPIFailedException, NaProtocolException, IOException {

    //for an mcc data vserver, find the cluster where its -mc vserver is running
    //for an admin vserver, ask its peers for the mcc target of this cluster
    //null means no failover was found
    NtapVServer controller = demandCModeController(controllerID);
    if (controller instanceof NtapDataVServer) {
      //check if mcc vserver
      NtapDataVServer other = (NtapDataVServer)controller;
      if(!other.isMCC()) {
        logger.debug("MCCManager.checkForMccFailover for " + controllerID + " not mcc vserver");
        return null;
      } else if(other.getAdminVServer() != null) {
        NtapAdminVServer parent = other.getAdminVServer();
        //check whether a peer cluster is running the -mc vserver
        for(NtapClusterPeer peer : parent.getPeers()) {
          String farSide = peer.getUuid();
          NtapAdminVServer farSideAdminVs = (NtapAdminVServer) this.getController(farSide);
          NaServer naServer = controllerUtil.getNaServer(farSideAdminVs);
          logger.debug("MCCManager.checkForMccFailover for " + controllerID + " farSideAdminVs was " + farSideAdminVs);
          if(farSideAdminVs != null) {
            // The failed-over copy of an MCC data vserver is looked up under the data vserver's
            // name with "-mc" appended.
            String expectedVServerName = other.getName() + "-mc";
            try {
              // Each peer gets a short-timeout lookup. A null answer, a state other than running,
              // or an exception all move on to the next peer.
              Pair<String, String> nameAndState = vserverUtil.getVServerNameAndStateWithMinimalTimeout(farSideAdminVs, naServer, expectedVServerName);
              if(nameAndState == null) {
                logger.debug("MCCManager.checkForMccFailover for " + controllerID + " saw null nameAndState");
                continue;
              }
              String name = nameAndState.getA();
              String state = nameAndState.getB();
              logger.debug("MCCManager.checkForMccFailover for " + controllerID + " for farSideAdminVs of " + farSideAdminVs + " asking for " + expectedVServerName + " see " + name + " and " + state);
              // The state is compared without regard to case. Only a running vserver counts, and
              // the first running match wins in the order of getPeers().
              if("running".equalsIgnoreCase(state)) {
                return new Pair<String, String>(farSide, name);
              }
            } catch (Exception e) {
              // The exception is logged and not rethrown, so one unreachable peer cannot stop the
              // search of the remaining peers or of the own cluster.
              logger.error("Ran into an exception when running vserverUtil.getVServerNameAndStateWithMinimalTimeout(...)", e);
            }
          }
        }
        //no peer runs it, so check self
        try {
          //check self
          NaServer naServer = controllerUtil.getNaServer(parent);
          String expectedVServerName = other.getName() + "-mc";
          // The own cluster is checked only after no peer reports a running "-mc" vserver. The
          // peer answer therefore takes precedence when both run one.
          Pair<String, String> nameAndState = vserverUtil.getVServerNameAndStateWithMinimalTimeout(parent, naServer, expectedVServerName);
          if(nameAndState == null) {
            return null;
          }
          logger.debug("MCCManager.checkForMccFailover for " + controllerID + " looked at self and saw " + nameAndState.getA() + " and " + nameAndState.getB());
          if (!"running".equalsIgnoreCase(nameAndState.getB())) {
            return null;
          } else {
            // The own cluster is reported by the admin vserver's id, not by the data vserver's id.
            return new Pair<String, String>(parent.getId(), nameAndState.getA());
          }
        } catch (Exception e) {
          logger.error("Ran into an exception when running vserverUtil.getVServerNameAndStateWithMinimalTimeout(...)", e);
        }
        // Reached only when the self-check threw. The exception was logged, and the caller sees
        // the same null as "no failover".
        return null;
      } else { 
        // A data vserver without an admin vserver cannot be looked up on peers. It is reported as
        // its own target, with the name it returns for its own name.
        return new Pair<String, String>(controller.getId(), vserverUtil.getVServerNameWithMinimalTimeout(controller, controllerUtil.getNaServer(controller), controller.getName()));
      }
    } else if(controller instanceof NtapAdminVServer) {
      //look at all peers, and ask each peer for the answer
      NtapAdminVServer other = (NtapAdminVServer)controller;
      for(NtapClusterPeer peer : other.getPeers()) {
        String farSide = peer.getUuid();
        NtapAdminVServer farSideAdminVs = (NtapAdminVServer) this.getController(farSide);
        // The first peer that is not in the instance list ends the loop at once. It returns this
        // cluster's own id with a null vserver name, and peers later in the list are never asked.
        if(farSideAdminVs != null) {
          logger.debug("MCCManager.checkForMccFailover for admin of " + other + " looked at " + farSideAdminVs + " checking");
          NaServer naServer = controllerUtil.getNaServer(farSideAdminVs);
          try { 
            // Any exception from a peer is caught, so the loop moves on to the next peer. When
            // every known peer fails, the method falls through to return null.
            Pair<String, String> p = clusterUtil.getMCCTargetForClusterMinimalTimeout(other, farSideAdminVs, naServer);
            logger.debug("MCCManager.checkForMccFailover for admin of " + other + " returning " + p.getA() + " and " + p.getB());
            // A successful answer from a peer clears that peer's failure count. The next failure
            // therefore starts again from 0 and will not reset threads right away.
            mccFailureCounts.put(farSideAdminVs.getId(), new Long(0));
            return p;
          } catch (Exception e) {
            // Note this is only when it fails and it will then try again on the next
            // loop if you need more than once then that needs to be implimented below (out of this catch block)
            Long failureCount = mccFailureCounts.get(farSideAdminVs.getId());
            // A missing entry counts as zero failures, so the map needs no seeding per peer.
            if(failureCount == null) {
              failureCount = new Long(0);
            }
            // A failure count above zero means the previous lookup against this peer also failed.
            // Threads are only reset from the second failure in a row onward. For example, the
            // first failure reads null, treats it as 0, skips the reset and stores 1. The second
            // failure reads 1, resets the slapper threads and stores 2.
            if(failureCount > 0 && naServer instanceof HelpfulNaServer) {
              HelpfulNaServer helpfulNaServer = (HelpfulNaServer)naServer;
              logger.debug("MCCManager.checkForMccFailover - failover count on " + other + " was " + failureCount);
              //now check if we should reset the slapper threads
              MCCSlapperThread slapper = MCCManager.getInstance(this).getMCCSlapperThreadCanBeNull(helpfulNaServer);
              if(slapper != null) { //can be null for units tests
                slapper.resetThreads();
              }
            }
            //save the failure count
            mccFailureCounts.put(farSideAdminVs.getId(), new Long(failureCount + 1));
          }
        } else {
          //peer is not known, answer with this cluster and no vserver name
          return new Pair<String, String>(other.getId(), null);
        }
      }
    }
    
    return null;
  }
  
  /**
   * Returns true if this vserver is ready to fail over.  This is determined by
   * looking to see if all the peers of its admin vserver are currently in our instance list.
   * If they are then they are presumably alive.  A vserver without an admin vserver
   * is always reported as prepared.
   * 
   * @param controllerID
   * @return
   */
  public boolean isPreparedForMCCFailover(String controllerID) {
    // Only a C-Mode data vserver id is accepted here.
    NtapDataVServer dataVS = this.demandCModeDataVS(controllerID);
    boolean foundAny = false;
    boolean missedAny = false;
    NtapAdminVServer adminVs = dataVS.getAdminVServer();
    if (adminVs != null) { 
      for(NtapClusterPeer currPeer : adminVs.getPeers()) {
        NtapController partner = this.getController(currPeer.getUuid());
        if(partner != null) {
          foundAny = true;
        } else {
          missedAny = true;
        }
      }
      //if any of the peers is missing then this is not prepared for MCC failover
      if(missedAny) {
        return false;
      } else {
        // An admin vserver with no peers at all gives false. Every peer present gives true, and
        // any single missing peer gives false.
        return foundAny;
      }
    } else {
      //so far for what we are doing this is just to make sure we can call the MCC code with a proper ID
      return true;
    }
  }
  
  public String getMccState(String controllerId) {
    return this.clusterUtil.getMccState(controllerId);
  }
  
  public Long getMccStateDate(String controllerId) {
    return this.clusterUtil.getMccStateDate(controllerId);
  }
  
  /**
   * This returns the shared static map itself, not a copy. It holds counts for all
   * ControllerManager instances, and a caller's writes change the counts checkForMccFailover uses.
   */
  public ConcurrentHashMap<String, Long> getMccFailoverCounts() {
    return mccFailureCounts;
  }

  /**
   * Enable snapmirror on the controller
   * @param controllerId
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   */
  public void turnOnSnapMirror(String controllerId) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapController controller = demandController(controllerId);
    // Every controller that is not a filer is cast to NtapVServer. Any other controller type
    // raises ClassCastException here.
    if (controller instanceof NtapFiler) {
    	snapmirrorUtil.turnOnSnapMirror((NtapFiler)controller, controllerUtil.getNaServer(controller));
    }
    else {
    	snapmirrorUtil.turnOnSnapMirror((NtapVServer)controller, controllerUtil.getNaServer(controller));
    }
  }
  
  /**
   * Disable snapmirror on the controller
   * @param controllerId
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   */
  public void turnOffSnapMirror(String controllerId) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapController controller = demandController(controllerId);
    // Same dispatch as turnOnSnapMirror: controllers other than filers must be vservers.
    if (controller instanceof NtapFiler) {
      	snapmirrorUtil.turnOffSnapMirror((NtapFiler)controller, controllerUtil.getNaServer(controller));
    }
    else {
      	snapmirrorUtil.turnOffSnapMirror((NtapVServer)controller, controllerUtil.getNaServer(controller));
    }
  }
  
  /**
   * Resyncs the snapmirror at the given destination location for the given controller
   * @param controllerId
   * @param destinationLocation
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   */
  public void resyncSnapMirror(String controllerId, String destinationLocation) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapController controller = demandController(controllerId);
    snapmirrorUtil.resyncSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation);
  }
 
  /**
   * Get a list of object containing details about all initiator-lun connections on a controller
   * @param controllerId
   * @return
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapLunMapInfo> getLunInitListMap(String controllerId) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    List<NtapLunMapInfo> lunMapInfo = new ArrayList<NtapLunMapInfo>();
    // Accepts only data-serving controllers, and the returned list replaces the empty one created
    // above.
    NtapController controller = demandDataController(controllerId);
    lunMapInfo = lunUtil.getLunInitListMap(controller, controllerUtil.getNaServer(controller));
    return lunMapInfo;
  }
  
  /**
   * Gets the lun-lif bindings to inform if a LUN is accessible through a lif
   * @param controllerId
   * @return
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapLunBindInfo> getLunBindInfo(String controllerId)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    List<NtapLunBindInfo> lunBindInfo = new ArrayList<NtapLunBindInfo>();
    NtapDataVServer controller = demandCModeDataVS(controllerId);
    lunBindInfo = lunUtil.getLunBindInfo(controller, controllerUtil.getNaServer(controller));
    return lunBindInfo;
  }
  
  /**
   * Asynchronously moves a file or directory from one location to another.
   * Currently only supports CMode to Cmode.
   * @param srcControllerId
   * @param dstControllerId
   * @param paths Map of source paths to destination paths to move
   * @param refPath empty or existing file to move
   * @return job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String fileMoveSFOD(String srcControllerId, String dstControllerId, Map<String, String> paths, String refPath) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String fileMoveJobUuid = null;
    NtapController srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapController dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // The move is sent over the source vserver's own connection, unlike the copy methods, which
    // use the admin vserver when there is one.
    NaServer naServer = controllerUtil.getNaServer(srcController);
    fileMoveJobUuid = cloneUtil.fileMoveSFOD((NtapDataVServer)srcController, (NtapDataVServer)dstController, naServer, paths, refPath);
    return fileMoveJobUuid;
  }
  
  /**
   * Get's status of a file move job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getFileMoveSFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId);
    return cloneUtil.getFileMoveSFODStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
  }
  
  /**
   * Asynchronously copies a file or directory from one location to another.
   * Currently only supports CMode to Cmode.
   * @param srcControllerId
   * @param dstControllerId
   * @param paths Map of source paths to destination paths to copy
   * @param refPath empty or existing file to copy
   * @return job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String fileCopySFOD(String srcControllerId, String dstControllerId, Map<String, String> paths, String refPath) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String fileCopyJobUuid = null;
    NtapDataVServer srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapDataVServer dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // directly connected vservers have no admin vserver
    NaServer naServer = null;
    // The copy job is submitted through the cluster admin connection when one exists. Only
    // direct-connect vservers use their own connection.
    if (srcController.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(srcController.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(srcController);
    }
    
    fileCopyJobUuid = cloneUtil.fileCopySFOD(srcController, dstController, naServer, paths, refPath);
    return fileCopyJobUuid;
  }
  
  /**
   * Get's status of a LUN move job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getLunMoveSFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId);
    return lunUtil.getLunMoveSFODStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
  }
  
  /**
   * Asynchronously copies a LUN from one location to another.  This 
   * currently only supports CMode.
   * @param srcControllerId - UUID of source vserver, must be app aware cmode
   * @param dstControllerId - UUID of destination vserver, must be app aware cmode
   * @param paths Map of source LUN files to destination LUN files to copy
   * @return job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String lunCopySFOD(String srcControllerId, String dstControllerId, Map<String, String> paths) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String lunCopyJobUuid = null;
    NtapDataVServer srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapDataVServer dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // directly connected vservers have no admin vserver
    NaServer naServer = null;
    if (srcController.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(srcController.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(srcController);
    }
    lunCopyJobUuid = lunUtil.lunCopySFOD(srcController, dstController, naServer, paths);
    return lunCopyJobUuid;
  }
  
  /**
   * Asynchronously moves a LUN from one location to another.  This
   * currently only supports CMode.
   * @param srcControllerId - UUID of source vserver, must be app aware cmode
   * @param dstControllerId - UUID of destination vserver, must be app aware cmode
   * @param paths Map of source LUN files to destination LUN files to move
   * @return relocate job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String lunMoveSFOD(String srcControllerId, String dstControllerId, Map<String, String> paths)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String lunRelocateJobUuid = null;
    NtapController srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapController dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // As in fileMoveSFOD, the source vserver's own connection is used even when it has an admin
    // vserver.
    NaServer naServer = controllerUtil.getNaServer(srcController);
    lunRelocateJobUuid = lunUtil.lunMoveSFOD((NtapDataVServer)srcController, (NtapDataVServer)dstController, naServer, paths);
    return lunRelocateJobUuid;
  }
  
  /**
   * Get's status of a file copy job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getFileCopySFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId);
    NaServer naServer = null;
    // The status is read over the same connection choice as fileCopySFOD used to start the job.
    if (controller.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(controller.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(controller);
    }
    return cloneUtil.getFileCopySFODStatus(controller, naServer, jobUuid);
  }
  
  /**
   * Get's status of a LUN copy job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getLunCopySFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId); 
    NaServer naServer = null;
    if (controller.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(controller.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(controller);
    }
    return lunUtil.getLunCopySFODStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
  }
  
  /**
   * Get list of installed licenses on a controller
   * @param controllerId
   * @return
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public Set<String> getLicenses(String controllerId)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    // Starts as an empty set, so a direct-connect data vserver, or a type not listed below, yields
    // an empty set instead of null.
    Set<String> licenses = new HashSet<String>();
    NtapController controller = demandController(controllerId);
    if (controller instanceof NtapFiler) {
      licenses = clusterUtil.getLicenses((NtapFiler) controller, controllerUtil.getNaServer(controller));
    } else if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      // Licenses live on the cluster, so a data vserver is answered through its admin vserver.
      if (dataVServer.getAdminVServer() != null) { // not supported via direct connect VServers
        NaServer naServer = controllerUtil.getNaServer(dataVServer.getAdminVServer());
        licenses = clusterUtil.getLicenses(dataVServer.getAdminVServer(), naServer);
      }
    } else if (controller instanceof NtapAdminVServer) {
      licenses = clusterUtil.getLicenses((NtapAdminVServer) controller, controllerUtil.getNaServer(controller));
    }
    return licenses;
  }
  
  /**
   * Adds feature lic codes passed in the list and adds to the controller, if valid.
   * @param controllerId
   * @param licenses
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public void addLicenses(String controllerId, List<String> licenses)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    // A direct-connect data vserver and any vserver type other than data or admin are passed over
    // silently. No license is added and no error is raised.
    NtapVServer controller = demandCModeController(controllerId);
    if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      if (dataVServer.getAdminVServer() != null) { // not supported via direct connect VServers
        NaServer naServer = controllerUtil.getNaServer(dataVServer.getAdminVServer());
        clusterUtil.addLicenses(dataVServer.getAdminVServer(), naServer, licenses);
      }
    } else if (controller instanceof NtapAdminVServer) {
      clusterUtil.addLicenses(controller, controllerUtil.getNaServer(controller), licenses);
    }
  }
  
  /**
   * Delete a feature lic code, if valid and installed.
   * @param controllerId
   * @param licensedPackage
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public void deleteLicense(String controllerId, String licensedPackage)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    // Same dispatch as addLicenses: nothing happens for direct-connect data vservers or other
    // vserver types.
    NtapVServer controller = demandCModeController(controllerId);
    if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      if (dataVServer.getAdminVServer() != null) { // not supported via direct connect VServers
        NaServer naServer = controllerUtil.getNaServer(dataVServer.getAdminVServer());
        clusterUtil.deleteLicense(dataVServer.getAdminVServer(), naServer, licensedPackage);
      }
    } else if (controller instanceof NtapAdminVServer) {
      clusterUtil.deleteLicense(controller, controllerUtil.getNaServer(controller), licensedPackage);
    }
  }
  
  public Set<NtapLun> getLunsMappedToInitiator(String controllerId, String initiator) {
    logger.debug("getLunsMappedToInitiator: begin");
    Set<NtapLun> mappedLuns = new HashSet<NtapLun>();
    logger.debug("getLunsMappedToInitiator: " + controllerId + "," + initiator);
    NtapFiler controller = demand7ModeController(controllerId);
    // Only 7-Mode filers are handled. The set keeps each LUN once even when several of its igroups
    // hold the initiator.
    for (NtapLun lun : controller.getLuns().values()) {
      // LUNs with no igroup list are skipped instead of failing.
      if (lun.getIgroups() != null) {
        for (NtapIGroup igroup : lun.getIgroups()) {
          if (igroup.getInitiatorIds().contains(initiator)) {
            mappedLuns.add(lun);
          }
        }
      }
    }
    logger.debug("getLunsMappedToInitiator: finish");
    return mappedLuns;
  }
  
  public NtapVolumeMaximums getVolumeMaximums(NtapController controller) throws VolumeMaximumsException {
    // The maximums are read once before the lock is taken. Only a null value leads to population
    // under the controller's monitor.
    NtapVolumeMaximums volumeMaximums = controller.getVolumeMaximums();
    // Populate the volume maximums under the controller lock if they are not known yet
    synchronized (controller) {
      if (volumeMaximums == null) {
        // The values are filled in on the controller object and read back from it. If population
        // leaves them unset, null is returned.
        volumeMaximumsUtil.populateVolumeMaximums(controller);
        volumeMaximums = controller.getVolumeMaximums();
      }
    }
    return volumeMaximums;
  }
  
  public void emsLogger(String controllerId, String message, EmsLogLevel emsll, String app, String version) 
	      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException { 
	  // The enum overload sends the level's emsLogValue. All shorter overloads default sendAlert
	  // to false, and the node, computer, event and category values to null.
	  emsLogger(controllerId, message, emsll.emsLogValue, app, version, false);
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version) 
      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException {	  
	  emsLogger(controllerId, message, level, app, version, false);  
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version, Boolean sendAlert) 
	      throws NaAuthenticationException, NaAPIFailedException,
	      NaProtocolException, IOException {   
	  emsLogger(controllerId, message, level, app, version, sendAlert, null);  
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version, Boolean sendAlert, String nodeName) 
      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException {
	  emsLogger(controllerId, message, level, app, version, sendAlert, nodeName, null, null, null);  
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version, Boolean sendAlert, String nodeName, String computerName, String eventId, String category) 
      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException {
    // Only filers and data vservers write anything. Any other controller type returned here is
    // passed over without logging.
    NtapController controller = demandDataController(controllerId);
    if (controller instanceof NtapFiler) {
      clusterUtil.emsLogger(controller, controllerUtil.getNaServer(controller), message, String.valueOf(level), app, version, sendAlert, computerName, eventId, category);
    } else if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      if (dataVServer.getAdminVServer() != null) {
        NtapAdminVServer adminVServer = dataVServer.getAdminVServer();
        // When a node name is given but no node vserver has that name, nothing is written and
        // nothing is logged.
        if (nodeName != null) {
          NtapNodeVServer nodeVServer = adminVServer.getNodeVServers().get(nodeName);
          if (nodeVServer != null) {
            NaServer naServer = controllerUtil.getNaServer(nodeVServer);
            clusterUtil.emsLogger(nodeVServer, naServer, message, String.valueOf(level), app, version, sendAlert, computerName, eventId, category);
          }
        } else {
          // A cluster with no node vservers writes nothing, and this branch logs no message
          // either.
          if (!adminVServer.getNodeVServers().isEmpty()) {
            // We don't know which node that we should be querying to write to the autosupport log.
            // Get one node at a time and check if it is up. We will only query the first node
            // vserver that is up.
            boolean emsLogged = false;
            Iterator<NtapNodeVServer> iter = adminVServer.getNodeVServers().values().iterator();
            // Exactly one EMS entry is written, to the first node that reports up in the map's
            // iteration order. Nodes after it are not checked.
            while (!emsLogged && iter.hasNext()) {
              NtapNodeVServer nodeVServer = iter.next();
              if (clusterUtil.isNodeUp(nodeVServer)) {
                // We have found a node that is up, so send it an EMS log request
                NaServer naServer = controllerUtil.getNaServer(nodeVServer);
                clusterUtil.emsLogger(nodeVServer, naServer, message, String.valueOf(level), app, version, sendAlert, computerName, eventId, category);
                emsLogged = true;
              } else {
                // Node was not up, try the next one
                logger.debug("Node VServer (" + nodeVServer + ") was not up, trying next one");
              }
            }
            // All nodes being down is logged at info level only. The caller gets no exception.
            if (!emsLogged) {
              logger.info("Failed to write autosupport message. All Node vServers reported as down");
            }
          }
        }
      } else {
        logger.debug("You cannot write to autosupport via direct connect vservers");
      }
    }
  }
  
  /**
   * Set the list of controller observers.
   * 
   * @param observers
   */
  public void setObservers(List<ControllerObserver> observers) {
    this.observers = observers;
  }

  public void setIterationSize(long size) {
    controllerUtil.setIteratorSize(size);
  }

  /**
   * Lazy-loads and caches the instance of the ZapiCache object to use.
   */
  synchronized public ZapiCache getZapiCache() {
    // Synchronized together with setZapiCache, so the lazy default is fetched at most once and
    // cannot overwrite a cache set concurrently.
    if (this.zapiCache == null) {
      this.zapiCache = ZapiCache.getInstance();
    }
    return this.zapiCache;
  }

  /**
   * Set the instance of the ZapiCache object to use.  If you do not call this setter,
   * then calling getZapiCache() will lazily create and cache a reference to the default
   * instance of ZapiCache.
   */
  synchronized public void setZapiCache(ZapiCache zapiCache) {
    this.zapiCache = zapiCache;
    // Only this setter hands the cache to controllerUtil. The default that getZapiCache creates
    // lazily is not passed on.
    this.controllerUtil.setZapiCache(zapiCache);
  }

  /**
   * Method to check NAE status for given controller
   * 
   * @param controllerId
   * @param aggrName
   *         name of the aggregate to check
   * @return true if NAE enabled or false
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public boolean checkAggrNaeStatus(String controllerId, String aggrName)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    logger.debug("checkAggrNaeStatus from ControllerManager: begin");
    boolean aggrNaeStatus = false;
    NtapController controller = demandController(controllerId);
    // Filers are never queried and always give false. Only vservers ask the aggregate utility.
    if (controller instanceof NtapVServer) {
      aggrNaeStatus = aggrUtil.checkAggrNaeStatus((NtapVServer) controller,
          controllerUtil.getNaServer(controller), aggrName, null);
    }
    logger.debug("checkAggrNaeStatus from ControllerManager: end");
    return aggrNaeStatus;
  }
  
}
