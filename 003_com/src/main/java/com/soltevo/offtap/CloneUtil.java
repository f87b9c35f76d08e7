/*
 * Creates in-volume file and LUN clones, volume clones and server-side file copy and move jobs on
 * storage controllers, by building NaElement requests and sending them through the inherited
 * invokeZAPI. The clone method can attach a split-load token, which it gets from
 * createSisCloneTokenForSplit; that method uses getReserveSize and, when the node is at its limit,
 * getSisCloneTokenRetry and isCloneSplitLoadAvailable. The filer path starts a clone with
 * cloneStart, polls its status in sisClone, clears failed clones with cloneClear and can fall back
 * to an NDMP copy. State shared across calls is the prefs, controllerUtil and logger held by the
 * base class, plus cache entries passed to blastCacheValues after changes. The SFOD start methods
 * return job uuids that the matching status methods then query.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSFODInfo;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.exception.FlexCloneNotLicensedException;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

/**
 * Stateless beyond what BaseControllerUtil holds: each method builds its own request elements, so
 * calls do not depend on one another except through the job or token ids they return.
 */
class CloneUtil extends BaseControllerUtil {

   /**
    * Both arguments go straight to the base class, which supplies the controllerUtil, prefs and
    * logger fields used throughout.
    */
   CloneUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
      super(controllerUtil, prefs);
   }

   // ZAPI ONTAP access methods
   void clone(NtapDataVServer controller, 
              NaServer naServer,
              String sourcePath, 
              String destPath, 
              boolean destExists,
              String existingSplitLoadTokenId, 
              boolean createSplitLoadToken, 
              Integer tokenRetryIntervalInSecs, 
              Integer tokenRetryCount, 
              boolean autodelete, 
              boolean isLun) 
   throws NaAPIFailedException {

      logger.debug("Entered clone with srcPath=" + sourcePath + " destPath=" + destPath + " " +
    		      "destExistsFlag=" + destExists + " existingSplitLoadTokenId=" + existingSplitLoadTokenId + " " +
    		      "createSplitLoadToken=" + createSplitLoadToken + " tokenRetryIntervalInSecs" +
    		      tokenRetryIntervalInSecs + " tokenRetryCount" + tokenRetryCount +
    		      " autodelete=" + autodelete + " isLun=" + isLun);
      // The destination must resolve to both a volume name and a path inside that volume, because
      // clone-create addresses the clone by volume plus relative path; either lookup returning
      // null ends the call before any request is sent.
      String destVolumeName = this.controllerUtil.exportUtil.getVolumeName(destPath);
      if (destVolumeName == null)
         throw new IllegalArgumentException("Unable to determine volume name of " +
               "of " + destPath);

      String destRelativePath = this.controllerUtil.exportUtil.getPathInVolume(destPath);
      if (destRelativePath == null)
         throw new IllegalArgumentException("Unable to determine relative volume path of " +
               destPath);

      // The source volume is resolved only for the same-volume check and the later node lookup;
      // areEqual is used so that a null source volume is compared without throwing.
      String sourceVolumeName =  this.controllerUtil.exportUtil.getVolumeName(sourcePath);

      if (!com.soltevo.offtap.utils.Utils.areEqual(destVolumeName, sourceVolumeName))
         throw new IllegalArgumentException("Sis-clone only works within a volume - instead saw " +
               destVolumeName + " and " + sourceVolumeName);

      // When the source cannot be turned into an in-volume path, the caller's path is sent
      // unchanged as source-path, so a source already given relative to the volume still works.
      String sourceRelativePath = sourcePath;
      if (this.controllerUtil.exportUtil.getPathInVolume(sourceRelativePath) != null)
         sourceRelativePath = this.controllerUtil.exportUtil.getPathInVolume(sourceRelativePath);

      try {
         String service = "clone-create";
         NaElement xi = new NaElement(service);
         xi.addNewChild("volume", destVolumeName);
         xi.addNewChild("source-path", sourceRelativePath);
         xi.addNewChild("destination-path", destRelativePath);

         // destination-exists is added only when the controller reports isSNOrLater; on older
         // controllers the flag is dropped silently even when destExists is true.
         if (destExists && controller.isSNOrLater())
            xi.addNewChild("destination-exists", "true");

         NtapVersion version = NtapVersion.create(controller);

         // Autodelete and split-load tokens are only sent when the controller version passes
         // atLeastFS; below that, the autodelete, token and retry arguments are ignored entirely.
         if (version.atLeastFS()) {
            if (autodelete) {
               xi.addNewChild("autodelete","true");
            }
            if (existingSplitLoadTokenId != null) {
               // nodeName stays null when the source volume is not in the controller's volume map,
               // and that null is passed on to the token lookup as the node.
               String nodeName = null;
               NtapVolume volume = controller.getVolumes().get(sourceVolumeName);
               if (volume != null)
                  nodeName = controller.getCurrNodeVServer(sourceVolumeName).getName();

               // Check token is still valid
               long remainingTime = getSisCloneTokenRemainingTimeInSecs(controller, existingSplitLoadTokenId, nodeName);
               // A remaining time of 0 covers an expired token, a missing token and a reply
               // without clone-token-info, since getSisCloneTokenRemainingTimeInSecs returns 0 in
               // all three cases; any of them switches this call over to creating a fresh token.
               if (remainingTime > 0) {
                  xi.addNewChild("token-uuid",existingSplitLoadTokenId);
               } else {
                  StatsCollector.getInstance().addCounter("sisclone-expired-split-load-token");
                  logger.debug("clone:  sisClone split load" +
                        " token with id:" + existingSplitLoadTokenId + " has expired!");
                  // Make this null so we ask for a new one
                  existingSplitLoadTokenId = null;
                  createSplitLoadToken = true;
               }
            }
            // Reached either when the caller asked for a new token or when the existing one just
            // proved expired. Defaults apply here: a missing or non-positive interval becomes 60
            // seconds and a missing or negative retry count becomes 0, which means no retry rounds
            // if the node is at its split-load limit.
            if (createSplitLoadToken && (existingSplitLoadTokenId == null)) {
               if (tokenRetryIntervalInSecs == null || tokenRetryIntervalInSecs <= 0) {
                  tokenRetryIntervalInSecs = 60;
               }
               if (tokenRetryCount == null || tokenRetryCount < 0) {
                  tokenRetryCount = 0;
               }
               String tokenId = createSisCloneTokenForSplit(controller,sourcePath, tokenRetryIntervalInSecs, tokenRetryCount);
               // A null token is not fatal: the clone is still requested, just without token-uuid,
               // and the failure is only logged.
               if (tokenId != null) {
                  xi.addNewChild("token-uuid",tokenId);
               } else {
                  logger.error("clone:  Unable to create sisClone split load token, Skipping using the token");
               }
            }
         }

         // Busy and back-pressure errors retry after getSiscloneIntervalBetweenRetryInSecs
         // seconds, converted to milliseconds. If the last attempt hits one of them, that error
         // is thrown. A setting of 0 sends no clone-create at all.
         for (int i = 0; i < prefs.getSiscloneRetryTimesOnEbusy(); ++i) {
            try {
               @SuppressWarnings("unused")
               NaElement xo = this.invokeZAPI(controller,
                     naServer,
                     xi,
                     0);
               // The file- and lun- cache prefixes are passed to blastCacheValues only after a
               // create that returned normally, so a failed attempt leaves the cache as it was.
               this.blastCacheValues("file-");
               this.blastCacheValues("lun-");
               break;
            } catch (NaAPIFailedException e) {
               // Matching is done on the message text, so both the readable phrase and the errno
               // suffix are checked. Example: with 3 retries and a 5 second interval, attempts 1
               // and 2 each sleep 5000 ms before the next try, and a busy error on attempt 3 is
               // thrown to the caller.
               if (e.getMessage().trim().contains("Device busy") || e.getMessage().trim().contains("(errno=16)")) {
                  if (i + 1 >= prefs.getSiscloneRetryTimesOnEbusy())
                     throw e;
                  StatsCollector.getInstance().addCounter("sisclone-retry-EBUSY");
                  Utils.sleep(prefs.getSiscloneIntervalBetweenRetryInSecs() * 1000);
                  continue;
               } else if (e.getMessage().trim().contains("Requested space exceeds") || e.getMessage().trim().contains("(errno=14974)")) {
                  // Back pressure from the filer: wait for the configured interval and try again.
                  if (i + 1 >= prefs.getSiscloneRetryTimesOnEbusy())
                     throw e;
                  StatsCollector.getInstance().addCounter("sisclone-retry-BackPressure");
                  Utils.sleep(prefs.getSiscloneIntervalBetweenRetryInSecs() * 1000);
                  continue;
               } 
               else {
                  throw e;
               }
            }
         }
         // Runs only after the loop ends with a successful create, since every other exit from the
         // loop throws; a validation that never finds the file does not fail the clone.
         this.validateCloneReallyAppearedIfNecessary(controller, naServer, destVolumeName, destRelativePath);
         // Autodelete is switched off only for LUN clones created without autodelete on
         // controllers where isSNDotAnything holds; file clones are left with whatever the
         // controller defaults to.
         if (version.isSNDotAnything()) {
            if (!autodelete && isLun)
               disableCloneAutodeleteForSN(controller, naServer, destVolumeName, destRelativePath);
         }
      } catch (NaAPIFailedException e) {
         // An exact message match turns the license failure into FlexCloneNotLicensedException
         // with errno 14616; every other API failure, including exhausted busy retries, propagates
         // unchanged.
         if (e.getMessage().trim().equals("FlexClone not licensed (errno=14616)")) {
            throw new FlexCloneNotLicensedException(14616, "FlexClone not licensed");
         }
         throw e;
      }
   }

   /**
    * Polls for the new clone as a file under /vol/<volume>/<relative path>, every 250 ms for up to
    * 120000 ms, which is 120 seconds. Any Throwable from getFile counts as not there yet. On
    * success the elapsed milliseconds are added to the clone-validation-time counter; on timeout
    * the method simply returns, so callers never see an error from it.
    */
   private void validateCloneReallyAppearedIfNecessary(NtapDataVServer controller, NaServer naServer, String destVolumeName, String destRelativePath) {
      if (this.prefs.getWantsCloneValidation()) {
         long startTime = System.currentTimeMillis();
         while (System.currentTimeMillis() < startTime + 120000L) {
            try {
               @SuppressWarnings("unused")
               NtapFile file = this.controllerUtil.fileUtil.getFile(controller, naServer, "/vol/" + destVolumeName + "/" + destRelativePath);
               StatsCollector.getInstance().addCounter("clone-validation-time", (System.currentTimeMillis()-startTime));
               break;
            } catch (Throwable e) {
               Utils.sleep(250);
            }
         }
      }
   }

   /**
    * Sends clone-autodelete with enable=false for one clone, addressed by its volume and in-volume
    * path; the reply is discarded and API failures propagate to clone.
    */
   private void disableCloneAutodeleteForSN(NtapDataVServer controller, NaServer naServer, String destVolumeName, String destRelativePath) throws NaAPIFailedException {
      String service = "clone-autodelete";
      NaElement xi = new NaElement(service);
      xi.addNewChild("enable", "false");
      xi.addNewChild("clone-path", destRelativePath);
      xi.addNewChild("volume", destVolumeName);

      @SuppressWarnings("unused")
      NaElement xo = this.invokeZAPI(controller,
            naServer,
            xi,
            0);
   }
   
   /**
    * Creates a sisClone token for split load
    * @param controller
    * @param sourcePath
    * @param tokenRetryIntervalInSecs
    * @param tokenRetryCount (Retry count of zero means give up on first attempt)
    * @return the token uuid, or null if none could be obtained
    * @throws NaAPIFailedException
    */
   public String createSisCloneTokenForSplit(NtapDataVServer controller, 
                                                    String sourcePath, 
                                                    int tokenRetryIntervalInSecs, 
                                                    int tokenRetryCount) 
   throws NaAPIFailedException {

      // The node name comes from the controller's current node vserver for the source volume and
      // stays null when the volume is not in the controller's volume map; the same node is reused
      // for any retry rounds.
      String tokenId = null;
      String nodeName = null;
      
      String sourceVolumeName = this.controllerUtil.exportUtil.getVolumeName(sourcePath);
      NtapVolume volume = controller.getVolumes().get(sourceVolumeName);
      if (volume != null)
         nodeName = controller.getCurrNodeVServer(sourceVolumeName).getName();
      
      NaElement xi = new NaElement("clone-token-create");
      xi.addNewChild("node", nodeName);
      // getReserveSize runs before the try block, so a failure reading the source file propagates
      // as thrown instead of being wrapped below.
      xi.addNewChild("reserve-size", getReserveSize(controller, sourcePath) + "");

      // Submit the ZAPI request
      NtapAdminVServer adminVServer = controller.getAdminVServer();
      NaServer naServer = null;
      try {
         // The token request goes through the admin vserver's connection, not the data vserver's,
         // while the reserve size above was computed through the data vserver's connection.
         naServer = super.getNaServer(adminVServer);

         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);
         tokenId = xo.getChildContent("token-uuid");
         StatsCollector.getInstance().addCounter("sisclone-created-split-load-token");
      } catch (NaAPIFailedException e) {
         // Exceptions thrown from inside this catch block, including FlexCloneNotLicensedException
         // and the rethrow below, skip the following catch (Exception) clause, because sibling
         // catch clauses do not catch each other's throws.
         if (e.getMessage().trim().equals("FlexClone not licensed (errno=14616)")) {
            throw new FlexCloneNotLicensedException(14616, "FlexClone not licensed");
         }
         // At the node's split-load limit, the method sleeps tokenRetryCount seconds and then
         // hands over to getSisCloneTokenRetry with the same connection and node. With the default
         // count of 0 there is no sleep and no retry, so null comes back.
         if (e.getMessage().trim().contains("Reached maximum split load allowed on the node")) {
            StatsCollector.getInstance().addCounter("sisclone-split-load-hit-maximum");
            Utils.sleep(tokenRetryCount * 1000);
            tokenId = getSisCloneTokenRetry(controller, naServer, nodeName, sourcePath, tokenRetryIntervalInSecs, tokenRetryCount);
         } else {
            throw e;
         }
      } catch (Exception e) {
         // Any other failure, such as failing to get the admin connection, is logged and rethrown
         // wrapped as an NaAPIFailedException.
         logger.error("createSisCloneTokenForSplit:  Exception occured when trying to create split load token " + adminVServer.getName(),e);
         throw makeNaAPIFailedException("createSisCloneTokenForSplit:  Exception occured when trying to create split load token " + adminVServer.getName(),e);
      }
      return tokenId;
   }

   // This method is called when we hit maximum limit of split load allowed on the node
   // We just wait for one of the concurrent job to finish, release the token and then we
   // try to get a token for ourself.
   // Keep in mind that as we wait, new clone jobs may still come along and may acquire
   // the token that became available.
   // If we hit max number of retry, we give up
   private String getSisCloneTokenRetry(NtapDataVServer controller, 
                                               NaServer naServer,
                                               String nodeName,
                                               String sourcePath, 
                                               int tokenRetryIntervalInSecs, 
                                               int tokenRetryCount) 
   throws NaAPIFailedException {

      // The request element is built once and reused on every round, so the reserve size is fixed
      // at its value when the retries begin.
      String tokenId = null;
      NaElement xi = new NaElement("clone-token-create");
      xi.addNewChild("node", nodeName);
      long reserveSize = getReserveSize(controller, sourcePath);
      xi.addNewChild("reserve-size", reserveSize + "");

      // loop around till we get a token or hit max retry limit
      for (int i=0; i < tokenRetryCount; i++) {
         try {
            StatsCollector.getInstance().addCounter("sisclone-split-load-retry-count");
            // Each round first asks whether the node has enough available split load for the
            // reserve size. Example: a count of 3 and an interval of 60 gives at most three checks
            // and up to 180 seconds of waiting before null is returned.
            if (isCloneSplitLoadAvailable(controller, naServer, nodeName, reserveSize)) {
               NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);
               tokenId = xo.getChildContent("token-uuid");
               break;
            }
            StatsCollector.getInstance().addCounter("sisclone-split-load-retry-wait");
            Utils.sleep(tokenRetryIntervalInSecs * 1000);
         } catch (NaAPIFailedException e) {
            if (e.getMessage().trim().equals("FlexClone not licensed (errno=14616)")) {
               throw new FlexCloneNotLicensedException(14616, "FlexClone not licensed");
            }
            // This match requires the "Reason:" prefix and the trailing period, so it is stricter
            // than the check in createSisCloneTokenForSplit; any other wording is rethrown and
            // ends the retries.
            if (e.getMessage().trim().contains("Reason: Reached maximum split load allowed on the node.")) {
               StatsCollector.getInstance().addCounter("sisclone-split-load-hit-maximum");
               tokenId = null;
               Utils.sleep(tokenRetryIntervalInSecs * 1000);
            }  else {
               throw e;
            }
         } catch (Exception e) {
            logger.error("getSisCloneTokenRetry:  Exception occured when trying to create split load token for node: " + nodeName + " file:" + sourcePath, e);
            throw makeNaAPIFailedException("getSisCloneTokenRetry:  Exception occured when trying to create split load token for node  " +nodeName + " file:" + sourcePath,e);
         }
      }
      return tokenId;
   }

   /*
    * Reserve size for the split: the source file size in blocks
    * plus 2 blocks, doubled
    */
   private long getReserveSize(NtapDataVServer controller, String sourcePath) throws NaAPIFailedException {
      // Rounds the source file size up to whole 4096-byte blocks, adds 2 blocks and doubles the
      // result. Example: 10000 bytes gives ceil(10000/4096) = 3 blocks, plus 2 is 5, and 2 × 5 ×
      // 4096 = 40960 bytes. An empty file still reserves 2 × 2 × 4096 = 16384 bytes.
      NaServer naServer = null;
      final long WAFL_BLOCK_SIZE = 4096;
      try {
         // The data controller's own connection is used here, whatever connection the caller
         // holds; a failure to get it is rewrapped so the method only throws NaAPIFailedException.
         naServer = super.getNaServer(controller);
      } catch (Exception e) {
         throw makeNaAPIFailedException("getReserveSize:",e);
      }
      
      NtapFile file = this.controllerUtil.fileUtil.getFile(controller, naServer, sourcePath);
      long blocksUsed = (long) Math.ceil((double)file.getFileSize()/WAFL_BLOCK_SIZE); 
      blocksUsed = blocksUsed + 2;
      return 2L * blocksUsed * WAFL_BLOCK_SIZE;
   }
   
   public boolean isCloneSplitLoadAvailable(NtapDataVServer controller, NaServer naServer, String nodeName, long reserveSize) throws NaAPIFailedException {
      // Starts at 0, so a reply without attributes-list or clone-split-load-info counts as no
      // available load. Any reserve from getReserveSize, which is always at least 16384, then
      // reports unavailable.
      long availableSplitLoad = 0;
      
      try {
         String service = "clone-split-load-get-iter";
         NaElement xi = new NaElement(service);

         NaElement query = new NaElement("query");
         xi.addChildElem(query);

         NaElement cloneSplitLoadInfo = new NaElement("clone-split-load-info");
         query.addChildElem(cloneSplitLoadInfo);
         cloneSplitLoadInfo.addNewChild("node", nodeName);

         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);

         NaElement attributes = xo.getChildByName("attributes-list");
         if (attributes != null) {
            NaElement cloneSplitLoadInfoResponse = attributes.getChildByName("clone-split-load-info");
            if (cloneSplitLoadInfoResponse != null) {
               availableSplitLoad = cloneSplitLoadInfoResponse.getChildLongValue("available-split-load", 0L /* deflt */);
            }
         }

         // Availability means the reserve fits: equal values pass. Example: a reserve of 40960
         // against 40960 available returns true, while 40961 returns false.
         if (reserveSize > availableSplitLoad)
            return false;
         else
            return true;
       } catch (NaAPIFailedException e) {
         if (e.getMessage().trim().equals("FlexClone not licensed (errno=14616)")) {
            throw new FlexCloneNotLicensedException(14616, "FlexClone not licensed");
         }
         throw e;
       }
   }

   public long getSisCloneTokenRemainingTimeInSecs(NtapDataVServer controller, String tokenId, String nodeName) throws NaAPIFailedException{
      // 0 is the answer for every "no usable token" case: a reply without clone-token-info, an
      // entry that doesn't exist, or a token reported expired or not found. Callers in this class
      // treat only values above 0 as valid.
      long remainingTime = 0;

      // Get a reference to the AdminVServer for the ZAPI request
      NtapAdminVServer adminVServer = null;

      try {
         adminVServer = controller.getAdminVServer();

         NaServer naServer = super.getNaServer(adminVServer);

         String service = "clone-token-get";
         NaElement xi = new NaElement(service);
         xi.addNewChild("node", nodeName);
         xi.addNewChild("token-uuid", tokenId);

         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);
         NaElement cloneTokenInfo= xo.getChildByName("clone-token-info");
         if (cloneTokenInfo != null) {
            remainingTime = cloneTokenInfo.getChildLongValue("reservation-duration-remaining", 0L /* deflt */);
         }
      } catch (NaAPIFailedException e) {
         if (e.getMessage().trim().equals("FlexClone not licensed (errno=14616)")) {
            throw new FlexCloneNotLicensedException(14616, "FlexClone not licensed");
         }
         // The two messages are matched as substrings and both map to 0 rather than an error, so
         // an unknown or stale token id never stops a clone.
         if (e.getMessage().trim().contains("Reason: entry doesn't exist. (errno=13001)")) {
            // Token doesn't exist for the node
            remainingTime = 0;
         } else if (e.getMessage().trim().contains("Token expired or not found")) {
            // Token expired or doesn't exist
            remainingTime = 0;
         } else {
            throw e;
         }
      } catch (Exception e) {
         // If getAdminVServer itself throws, adminVServer is still null when this message is
         // built.
         logger.error("getSisCloneTokenRemainingTimeInSecs:  Exception occured when trying to get Token info " + adminVServer.getName(), e);
         throw makeNaAPIFailedException("getSisCloneTokenRemainingTimeInSecs:  Exception occured when trying to get Token info " + adminVServer.getName(),e);
      }
      return remainingTime;
   }

   /**
    * Tries clone-start up to three times and returns the reply of the first attempt that does not
    * throw. A snapshot failure replaces the request with a no-snap one and retries at once.
    * Shutdown and failover errors each wait 30 seconds before the next attempt. Any other error is
    * logged, its message is kept as the reason, and the attempt still counts toward the three.
    */
   private NaElement cloneStart(NtapFiler filer,
         NaServer naServer,
         String sourcePath,
         String destPath,
         boolean createSnapshotFirst)
   throws NaAPIFailedException {
      NaElement xo = null;
      NaElement xi = new NaElement("clone-start");
      xi.addNewChild("source-path", sourcePath);
      xi.addNewChild("destination-path", destPath);
      // no-snap is the inverse of createSnapshotFirst, so true here asks for a snapshot before
      // cloning.
      if (createSnapshotFirst != true) {
         xi.addNewChild("no-snap", "true");
      } else {
         xi.addNewChild("no-snap", "false");
      }
      
      String badNews = null;
      boolean notStarted = true;
      int attempts = 0;
      while (notStarted && (attempts < 3)) {
         ++attempts;
         try{
            xo = this.invokeZAPI(filer,
                  naServer,
                  xi,
                  0);
            notStarted = false;
         } catch (NaAPIFailedException e) {
            //Snapshot failed
            if (e.getErrno() == 14537) {
               logger.warn("The snapshot request failed.  We will try without the snapshot.");
               // The request is rebuilt instead of edited, so every later attempt in this call
               // runs without the snapshot, even if a later error is of another kind.
               xi = new NaElement("clone-start");
               xi.addNewChild("source-path", sourcePath);
               xi.addNewChild("destination-path", destPath);
               xi.addNewChild("no-snap", "true");
            //Shutdown in progress error
            } else if (e.getErrno() == 14548) {
               logger.warn("Node shutdown in progress.");
               try {
                  Thread.sleep(30000);
               } catch (InterruptedException ie){
                  logger.info("Woke from sleep while waiting on EDENSE_SHUTDOWN.");
               }
            //Cluster failover in progress error
            } else if (e.getErrno() == 14549) {
               logger.warn("Cluster failover in progress.");
               try {
                  Thread.sleep(30000);
               } catch (InterruptedException ie){
                  logger.info("Woke from sleep while waiting on EDENSE_FAILOVER.");
               }
            } else {
               //some other error
               logger.error("clone of "+
                            sourcePath+" to "+
                            destPath+
                            " failed to start. - "+
                            e.getMessage(), e);
               badNews = e.getMessage();
            }
         }
      }
      
      // Only reached after three failed attempts; the message of the last generic error becomes
      // the exception text.
      if (notStarted) {
         throw makeNaAPIFailedException(badNews);
      }
      return xo;
   }

   /**
    * Sends clone-clear for the given clone-id element and expects the reply's status attribute to
    * be "passed". Every failure is caught and rewrapped, including the method's own "cloneClear
    * failed." exception, which comes out as "Failed to clear clone: cloneClear failed.".
    */
   private void cloneClear(NtapFiler filer,
         NaServer naServer,
         NaElement cloneID)
   throws NaAuthenticationException,
   NaAPIFailedException,
   NaProtocolException,
   IOException {

      logger.debug("cloneClear: "+cloneID);
      NaElement xi = new NaElement("clone-clear");
      xi.addChildElem(cloneID);
      try {
         NaElement xo = this.invokeZAPI(filer,
               naServer,
               xi,
               0);
         if (xo.getAttr("status").equals("passed")) {
            logger.debug("cloneClear passed.");
         } else {
            throw makeNaAPIFailedException("cloneClear failed.");
         }
      } catch (Exception ex) {
         logger.error("Failed to clear clone.", ex);
         throw makeNaAPIFailedException("Failed to clear clone: " + ex.getMessage(), ex);
      }
   }

   /**
    * Creates numClones clones of one volume from a snapshot and returns their names in creation
    * order, or null when the parent volume is not in the controller's volume map. existingNames
    * must not be null, because every candidate name is checked against it. cloneNames, when given,
    * must hold at least numClones entries, since it is read by index.
    */
   List<String> createVolumeClones(NtapController controller,
         NaServer naServer,
         String volumeName,
         String snapname,
         String spaceReserve,
         int numClones,
         List<String> existingNames,
         List<String> cloneNames)
   throws NaAPIFailedException {

      logger.debug("createVolumeClones: "+volumeName+ " "+snapname+ " "+spaceReserve);
      int clone = 0;
      ArrayList<String> names = new ArrayList<String>();
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (volume != null)
      {
         String shortName = volumeName;
         for(int i=0; i<numClones; i++)
         {
            String clonename;

            // Generated names are the volume name, an underscore and a three-digit counter.
            // Example: for vol1 the first candidate is vol1_000, and if that volume exists or is
            // listed in existingNames, the loop moves on to vol1_001.
            if(cloneNames != null)
               clonename = cloneNames.get(i);
            else
               clonename = String.format("%s_%03d",
                                          shortName,
                                          clone);

            // A collision replaces even a caller-supplied name with a generated one. The counter
            // is not advanced after a successful create, so a later iteration avoids reusing a
            // name only through this check.
            while(controller.getVolumes().get(clonename) != null ||
                   (existingNames.contains(clonename))){
               clone++;
               clonename = String.format("%s_%03d",
                                          shortName,
                                          clone);
            }

            NaElement xi = new NaElement("volume-clone-create");
            xi.addNewChild("parent-snapshot",snapname);
            xi.addNewChild("parent-volume", volumeName);
            xi.addNewChild("space-reserve", spaceReserve);
            xi.addNewChild("volume", clonename);
            // Only data vservers get a junction path, mounted at /<clone name>; filers get no
            // junction-path element.
            if(controller instanceof NtapDataVServer)
              xi.addNewChild("junction-path", "/" + clonename);

            try {
               @SuppressWarnings("unused")
               NaElement xo = this.invokeZAPI(controller,
                                    naServer,
                                    xi,
                                    0);
               // Any failure stops the loop at that clone: clones created earlier in this call
               // stay in place, but their names are not returned because the exception is thrown.
               this.blastCacheValues("volume-");
            } catch (Exception ex) {
               logger.error("Failed to create clone of volume "+volumeName+".", ex);
               throw makeNaAPIFailedException("Failed to create clone of volume "+volumeName + ": " + ex.getMessage(), ex);
            }
            names.add(clonename);
            // Each new clone is loaded into the controller model with the populateVolume variant
            // for its controller type, right after its create succeeds.
            if (controller instanceof NtapFiler)
               this.controllerUtil.volumeUtil.populateVolume((NtapFiler)controller,naServer,clonename);
            else 
            if (controller instanceof NtapDataVServer)
               this.controllerUtil.volumeUtil.populateVolume((NtapDataVServer)controller,naServer,clonename, null);
         }
         if(controller instanceof NtapDataVServer){
            NtapDataVServer dataVServer = (NtapDataVServer)controller;
            // The LS root volume check runs once for the whole batch and receives the name list as
            // its toString form, such as "[vol1_000, vol1_001]".
            if (this.controllerUtil.snapmirrorUtil.supportsDirectLsMirrorUpdate(dataVServer)) {
               this.controllerUtil.volumeUtil.checkForLSRootVol(dataVServer, names.toString());
            } else {
               logger.debug("not checking for LS root volume, since " +
                     dataVServer.getName() + " is a direct-connect vserver " +
                     "and its version is less than 8.2.3.");
            }
         }
         return names;
      }
      return null;
   }

   /**
    * Convenience form: falls back to a copy whenever the clone stops short, since a 0.0 threshold
    * is passed, and reports no progress because there is no status queue.
    */
   long sisClone(NtapFiler filer,
         NaServer naServer,
         String sourcePath,
         String destPath,
         boolean createSnapshotFirst)
   throws NaAPIFailedException {
      return sisClone(filer, naServer, sourcePath, destPath, createSnapshotFirst, true, 0.0, null);
   }

   /**
    * Same as the full sisClone, without progress reporting.
    */
   long sisClone(NtapFiler filer,
         NaServer naServer,
         String sourcePath,
         String destPath,
         boolean createSnapshotFirst,
         boolean fallBackToCopy,
         double fallBackThreshold)
   throws NaAPIFailedException {
      return sisClone(filer, naServer, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, fallBackThreshold, null);
   }

   /**
    * Starts an asynchronous file-copy-start job with one source and one destination path and a
    * report-time of 60, and returns the job-uuid from the reply for use with
    * crossVolumeCopyCheckJobStatus. Cache entries are passed to blastCacheValues once the job is
    * accepted, not when the copy finishes.
    */
   String crossVolumeCopy(NtapDataVServer controller,
         NaServer naServer,
         String sourcePath,
         String destinationPath)
   throws NaAPIFailedException {
      String service = "file-copy-start";
      NaElement xi = new NaElement(service);

      NaElement sourcePaths = new NaElement("source-paths");
      xi.addChildElem(sourcePaths);

      sourcePaths.addNewChild("sfod-operation-path", sourcePath);

      NaElement descPaths = new NaElement("destination-paths");
      xi.addChildElem(descPaths);

      descPaths.addNewChild("sfod-operation-path", destinationPath);

      xi.addNewChild("report-time", "60");

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);
         this.blastCacheValues("file-");
         this.blastCacheValues("lun-");
         return xo.getChildContent("job-uuid");
      } catch (NaAPIFailedException e) {
         throw makeNaAPIFailedException("file-copy-start of "+sourcePath+ " to "+destinationPath+ " failed:"+e.getMessage(), e);
      }
   }

   /**
    * Returns false only when the job's is-destination-ready field is exactly "false". A missing
    * field makes the equals check true, and a missing attributes-list or file-copy-info element
    * throws inside the inner try, which also yields true.
    */
   boolean crossVolumeCopyCheckJobStatus(NtapDataVServer controller,
         NaServer naServer,
         String jobUuid)
   throws NaAPIFailedException {
      String service = "file-copy-get-iter";
      NaElement xi = new NaElement(service);

      NaElement query = new NaElement("query");
      xi.addChildElem(query);

      NaElement fileCopyInfo = new NaElement("file-copy-info");
      query.addChildElem(fileCopyInfo);

      fileCopyInfo.addNewChild("job-uuid", jobUuid);

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);
         try {
            if (!"false".equals(xo.getChildByName("attributes-list").
                  getChildByName("file-copy-info").
                  getChildContent("is-destination-ready"))){
               return true;
            } else {
               return false;
            }
         } catch (Throwable e) {
            return true;
         }
      } catch (NaAPIFailedException e) {
         // Only failures of the request itself reach here; problems reading the reply are already
         // mapped to true above.
         throw makeNaAPIFailedException("file-copy-get-iter of "+jobUuid+ " failed:"+e.getMessage(), e);
      }
   }

   long sisClone(NtapFiler filer,
         NaServer naServer,
         String sourcePath,
         String destPath,
         boolean createSnapshotFirst,
            boolean fallBackToCopy,
            double fallBackThreshold,
            LinkedBlockingQueue<Integer> statusQueue)
   throws NaAPIFailedException {

      // Starts a clone on a filer and polls clone-list-status about once a second until it stops
      // running, then returns the blocks-copied value from the last running poll. It returns 0
      // when the clone finished before any running poll or after a fallback to an NDMP copy. Ten
      // counted failures end the wait with an exception, and an authentication error ends it at
      // once.
      NaElement xo;
      logger.debug("clone: "+sourcePath+ " "+destPath+" starting.");
      long blocksCopied = 0;
      int failures = 0;
      String status = "badNews";
      xo = cloneStart(filer, naServer, sourcePath, destPath, createSnapshotFirst);
      if(xo != null)
         status = xo.getAttr("status");
      // status starts as "badNews", so a null reply from cloneStart falls through to the exception
      // at the end of the method.
      if (status.equals("passed")) {
         NaElement cloneID = xo.getChildByName("clone-id").getChildByName("clone-id-info");
         // now lets loop waiting for it to finish
         boolean running = true;
         NaElement cloneOpsInfo = null;

         int percentDone = 0;

         // failures counts both failed clone states caused by failover or shutdown and generic
         // request errors; once it reaches 10, the loop stops and the method throws.
         while (running && failures < 10) {
            NaElement xi = new NaElement("clone-list-status");
            NaElement ci = new NaElement("clone-id");
            ci.addChildElem(cloneID);
            xi.addChildElem(ci);
            try {
               xo = this.invokeZAPI(filer,
                     naServer,
                     xi,
                     0);
               this.blastCacheValues("file-");
               NaElement cloneOpsStatus = xo.getChildByName("status");
               if (cloneOpsStatus != null) {
                  cloneOpsInfo = cloneOpsStatus.getChildByName("ops-info");

                  // Any state other than running and failed counts as finished and simply stops
                  // the loop.
                  if (!cloneOpsInfo.getChildContent("clone-state").equals("running")) {
                     if (cloneOpsInfo.getChildContent("clone-state").equals("failed")) {
                        final int error = cloneOpsInfo.getChildIntValue("error", 0 /* deflt */);
                        logger.debug("clone-state is failed.  error=" + error + ". " + cloneOpsInfo);
                        // A failed state caused by failover or shutdown waits 10 seconds and polls
                        // again without restarting the clone. Each occurrence uses up one of the
                        // ten allowed failures.
                        if(error == 14549) {
                           logger.warn("Waiting for clone of " + cloneOpsInfo.getChildContent("destination-file") + " to start again.  Cluster failover in progress.");
                           ++failures;
                           try {
                              Thread.sleep(10000);
                           } catch (InterruptedException e) {
                              logger.info("Woke from sleep while waiting on EDENSE_FAILOVER.");
                           }
                        } else if(error == 14548) {
                           logger.warn("Waiting for clone of " + cloneOpsInfo.getChildContent("destination-file") + " to start again.  Node shutdown in progress.");
                           ++failures;
                           try {
                              Thread.sleep(10000);
                           } catch (InterruptedException e) {
                              logger.info("Woke from sleep while waiting on EDENSE_SHUTDOWN.");
                           }
                        } else {
                           logger.error("Unable to create clone " + cloneOpsInfo.getChildContent("destination-file") + ". ");
                           // running is set to false before the clear and the throws, because the
                           // NaAPIFailedException catch below rethrows only when running is false;
                           // that lets this failure leave the loop instead of being counted and
                           // retried.
                           running = false;
                           try {
                              // An IOException from the first clear leads to one more clear
                              // attempt; an exception from that second attempt propagates.
                              this.cloneClear(filer,
                                                 naServer,
                                                 ci);
                           } catch (IOException e) {
                              logger.error("Unable to create clear clone for " + cloneOpsInfo.getChildContent("destination-file"));
                              this.cloneClear(filer,
                                                 naServer,
                                                 ci);
                           }
                           // Report the filer's reason when one is given
                           if(cloneOpsInfo.getChildContent("reason") != null){
                              throw makeNaAPIFailedException(cloneOpsInfo.getChildContent("reason"));
                           } else {
                              throw makeNaAPIFailedException("Unable to create clone");
                           }
                        }
                     } else {
                        running = false;
                     }
                  } else {
                     percentDone = cloneOpsInfo.getChildIntValue("percent-done", 0 /* deflt */);
                     blocksCopied = cloneOpsInfo.getChildLongValue("blocks-copied", 0L /* deflt */);
                     double totalBlocks = cloneOpsInfo.getChildLongValue("total-blocks", 0L /* deflt */);
                        // Computed in floating point, so a total-blocks of 0 gives Infinity or NaN
                        // instead of throwing. Example: 500 of 2000 blocks gives 25.0.
                        double percentCopied = ((double)blocksCopied / totalBlocks) * 100.0;
                        logger.debug(cloneOpsInfo.getChildContent("destination-file") + " clone is " + cloneOpsInfo.getChildContent("clone-state") + " and is " + percentDone
                               + "% done. "+blocksCopied + " blocks have required duplication.");
                        if(statusQueue != null){
                           try{
                              // add throws IllegalStateException when a bounded queue is full;
                              // that case is only logged, so a slow consumer misses progress
                              // values but never stops the clone.
                              statusQueue.add(percentDone);
                           } catch (IllegalStateException e) {
                              logger.error("IllegalStateException caught while adding percentDone to statusQueue.  percentDone="+percentDone);
                           }
                        }
                        // A clone still under 99 percent done with copied blocks is treated as
                        // having hit max shared blocks. With the 25.0 example and a threshold of
                        // 20 it falls back to a copy; with a threshold of 30 it keeps polling.
                        if (percentDone < 99 && blocksCopied > 0) {
                           logger.info(cloneOpsInfo.getChildContent("destination-file") + " hit max shared blocks.");
                           if (fallBackToCopy && percentCopied > fallBackThreshold) {
                              logger.debug("Requesting copy in place of clone "+cloneID);
                              try{
                                 logger.debug("requesting clone-stop on " + cloneID);
                                 // clone-stop failures are only logged, so the NDMP copy below
                                 // runs even if the clone could not be stopped.
                                 xi = new NaElement("clone-stop");
                                 xi.addChildElem(ci);
                                 xo = this.invokeZAPI(filer,
                                       naServer,
                                       xi,
                                       0);
                              } catch (Exception e){
                                 logger.warn("clone-stop request returned "+e.getMessage()+" for "+cloneID);
                              }
                              if(statusQueue != null){
                                 this.controllerUtil.ndmpUtil.ndmpCopy(filer, naServer, sourcePath, destPath, statusQueue);
                              } else {
                                 this.controllerUtil.ndmpUtil.ndmpCopy(filer,
                                       naServer,
                                       sourcePath,
                                       destPath);
                              }
                              // Ends polling and reports 0 duplicated blocks, since the data was
                              // copied instead of cloned.
                              running = false;
                              blocksCopied = 0;
                           } else {
                              logger.debug("We either haven't hit the threshold or the user does not want to fall back to ndmp copy");
                           }
                        }

                        try {
                           Thread.sleep(1000);
                        } catch (InterruptedException e) {
                           logger.info("Woke from sleep.");
                        }
                  }
               } else {
                  // A reply without a status element ends polling at once, and the method then
                  // returns the last blocksCopied value as success.
                  logger.debug("clone-list-status returned as null.  This is running RR.");
                  break;
               }
            } catch (NaAuthenticationException e) {
               logger.error("NaAuthenticationException - get clone status of "+sourcePath+ " to "+destPath+" failed. "+e.getMessage());
               // Setting failures to 99 ends the loop on its next check and forces the failure
               // exception after it, with no retry.
               failures = 99;
            } catch (NaAPIFailedException e) {
               if (!running)
                  throw e;
               //Shutdown in progress error
               if (e.getErrno() == 14548) {
                  // Shutdown and failover errors from the status request wait 10 seconds without
                  // counting as failures, so a long outage can keep the loop polling for as long
                  // as it lasts.
                  logger.warn("Waiting for clone operation to start again.  Node shutdown in progress.");
                  try {
                     Thread.sleep(10000);
                  } catch (InterruptedException ie){
                     logger.info("Woke from sleep while waiting on EDENSE_SHUTDOWN.");
                  }
               //Cluster failover in progress error
               } else if (e.getErrno() == 14549) {
                  logger.warn("Waiting for clone operation to start again.  Cluster failover in progress.");
                  try {
                     Thread.sleep(10000);
                  } catch (InterruptedException ie){
                     logger.info("Woke from sleep while waiting on EDENSE_FAILOVER.");
                  }
               } else {
                  logger.error("NaAPIFailedException - get clone status of "+sourcePath+ " to "+destPath+" failed. "+e.getMessage());
                  ++failures;
               }
            } catch (NaProtocolException e) {
               logger.error("NaProtocolException - get clone status of "+sourcePath+ " to "+destPath+" failed. "+e.getMessage());
               ++failures;
            } catch (IOException e) {
               logger.error("IOException - get clone status of "+sourcePath+ " to "+destPath+" failed. "+e.getMessage());
               ++failures;
            }
         }
         logger.debug("clone "+sourcePath+ " "+destPath+" finished, "+blocksCopied+ " blocks were duplicated.  (errors="+failures+")");
         // Reached after a normal finish, a fallback, or a missing status; only failure counts of
         // 10 or more turn into the exception.
         if (failures < 10)
            return blocksCopied;
         throw makeNaAPIFailedException("clone "+sourcePath+ " "+destPath+" failed.");
      }
      logger.error("clone of "+sourcePath+ " to "+destPath+" failed.");
      throw makeNaAPIFailedException("clone of "+sourcePath+ " to "+destPath+" failed.");
   }
   
   /**
    * This routine constructs a file-move-start zapi call and returns the job-id in
    * case the zapi call succeeds, otherwise an NaAPIFailedException is thrown 
    * @param srcController
    * @param dstController
    * @param naServer
    * @param paths Map containing source and destination as key-value pairs
    * @param refPath Reference source path in case the source and destination don't yet share blocks
    * @return the job-id of the file-move zapi
    */
   public String fileMoveSFOD(NtapDataVServer srcController,
                              NtapDataVServer dstController,                               
                              NaServer naServer,
                              Map<String, String> paths,
                              String refPath) 
   throws NaAPIFailedException{
      // Builds parallel source-paths and destination-paths lists from the map in its iteration
      // order. Entries whose destination is not StringUtils.isReal are skipped, and each kept pair
      // is added to both lists in the same step, so positions stay matched. The request is sent
      // through the source controller's connection.
      logger.debug("Enter fileMoveStart");
      String service = "file-move-start";
      String jobUuid = null;
      NaElement xi = new NaElement(service);
      NaElement xa = new NaElement("source-paths");
      NaElement xb = new NaElement("destination-paths");
      for (String srcPath : paths.keySet()) {
         if (StringUtils.isReal(paths.get(srcPath))) {
            String srcSfodPath = generateSfodPath(srcController.getName(),srcPath);
            String dstSfodPath = generateSfodPath(dstController.getName(),paths.get(srcPath));
            xa.addNewChild("sfod-operation-path", srcSfodPath);
            xb.addNewChild("sfod-operation-path", dstSfodPath);
            logger.debug("Going to SFMod src file=" + srcPath + " to dest=" + paths.get(srcPath));
         }
      }    
      xi.addChildElem(xa);
      xi.addChildElem(xb);
      if (StringUtils.isReal(refPath)) {
         // The reference path is prefixed with the source vserver name, like the source paths.
         xi.addNewChild("reference-path", generateSfodPath(srcController.getName(), refPath));
      }
      try {
          NaElement xo = this.invokeZAPI(srcController, naServer, xi, 0);
          logger.debug("Invoking Zapi file-move-start");
          jobUuid = xo.getChildContent("job-uuid");
      } catch (Exception e) {
         logger.error("Unable to SfMod files with src,dest:" + paths);
         // Any failure, including a missing job-uuid handling error from the reply, is rethrown as
         // an NaAPIFailedException whose message carries the whole path map.
         throw makeNaAPIFailedException("Unable to SfMod files with src,dest:" + paths + " " + e.getMessage(), e);
      }
      return jobUuid;
   }

   /**
    * This routine constructs a file-move-get-iter zapi call and returns the file-move-info 
    * structure that contains progress information of the ongoing file move.
    * 
    * @param controller
    * @param naServer
    * @param jobUuid The uuid associated with the move operation to be checked
    * @return list of NtapSFODInfo objects containing the status of a SFOD file operation
    */
   public List<NtapSFODInfo> getFileMoveSFODStatus(NtapDataVServer controller, 
         NaServer naServer, String jobUuid) {

      // Reports one NtapSFODInfo per file-move-info entry for the job and never throws on request
      // or parsing failures: those are logged and the entries collected so far are returned, which
      // may be an empty list.
      logger.debug("Enter getFileMoveStatus for controller: " + controller.getName());
      NaElement xi = new NaElement("file-move-get-iter");
      NaElement query = new NaElement("query");
      NaElement jobDetails = new NaElement("file-move-info");
      jobDetails.addNewChild("job-uuid", jobUuid);
      query.addChildElem(jobDetails);
      xi.addChildElem(query);

      List<NtapSFODInfo> results = new ArrayList<NtapSFODInfo> ();

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0);
         if ( xo != null && xo.getChildByName("attributes-list") != null) {
            List<NaElement> file_move_info = getChildren (xo.
                  getChildByName("attributes-list").
                  getChildren());
            // A null scanner-status makes the comparisons below throw; the catch (Exception) then
            // ends the loop, so only the entries before that one are returned.
            for ( NaElement currXML : file_move_info ) {
               String destinationPath = currXML.getChildContent("destination-path");
               String uuid = currXML.getChildContent("job-uuid");
               String scannerStatus = currXML.getChildContent("scanner-status");
               NtapSFODInfo fileMoveInfo = new NtapSFODInfo (destinationPath, uuid, scannerStatus);

               /*
                * Progress and destination readiness are only recorded once the
                * scanner is in the "data" or "complete" phase.
                */
               if ( scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.data.toString()) ||
                     scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.complete.toString()) ) {
                  // A missing scanner-progress-percentage reads as 0, and a missing
                  // is-destination-ready parses as false.
                  fileMoveInfo.setScannerProgressPercentage(
                        currXML.getChildIntValue("scanner-progress-percentage", 0));
                  fileMoveInfo.setDestinationReady(
                        Boolean.parseBoolean(
                              currXML.getChildContent("is-destination-ready")));
               }

               /*
                * A destroyed or destroying operation carries its failure reason.
                */
               if ( scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroyed.toString()) ||
                     scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroying.toString()) ) {
                  fileMoveInfo.setFailureReason(currXML.getChildContent("last-failure-reason"));
               }
               results.add(fileMoveInfo);
            }
         }
      } catch (NaAPIFailedException e) {
         logger.error("ZAPI failure trying to get file move status: " + controller.getName(), e);

      } catch (Exception e) {
         logger.error("Unexpected error processing ZAPI result for file-move-get-iter: " + controller.getName(), e);

      }

      if ( results.size() == 0 ) {
         logger.debug("No file move status information found: " + controller.getName() + " for job:" + jobUuid);
      }

      return results;
   }


   /**
    * 
    * This routine constructs a file-copy-start zapi call and returns the job-id
    * 
    * @param srcController
    * @param dstController
    * @param naServer
    * @param paths Map containing source and destination as key-value pairs
    * @param refPath Reference source path in case the source and destination don't yet share blocks
    * @return the job-id of the file-copy zapi
    */
   public String fileCopySFOD(NtapDataVServer srcController,
                              NtapDataVServer dstController,                               
                              NaServer naServer,
                              Map<String, String> paths,
                              String refPath)
   throws NaAPIFailedException{
      // Same request shape as fileMoveSFOD, but starts a copy job; the debug line shows the
      // prefixed paths rather than the raw map entries.
      logger.debug("Enter fileCopyStart");
      String service = "file-copy-start";
      String jobUuid = null;
      NaElement xi = new NaElement(service);
      NaElement xa = new NaElement("source-paths");
      NaElement xb = new NaElement("destination-paths");
      for (String srcPath : paths.keySet()) {
         if (StringUtils.isReal(paths.get(srcPath))) {
            String srcSfodPath = generateSfodPath(srcController.getName(),srcPath);
            String dstSfodPath = generateSfodPath(dstController.getName(),paths.get(srcPath));
            xa.addNewChild("sfod-operation-path", srcSfodPath);
            xb.addNewChild("sfod-operation-path", dstSfodPath);
            logger.debug("Going to SFCod src file=" + srcSfodPath + " to dest=" + dstSfodPath);
         }
      }
      xi.addChildElem(xa);
      xi.addChildElem(xb);
      if (StringUtils.isReal(refPath)) {
         xi.addNewChild("reference-path", generateSfodPath(srcController.getName(),refPath));
      }
      try {
          NaElement xo = this.invokeZAPI(srcController, naServer, xi, 0);
          logger.debug("Invoking Zapi file-copy-start");
          jobUuid = xo.getChildContent("job-uuid");
      } catch (Exception e) {
         logger.error("Unable to SfCod files with src,dest:" + paths);
         throw makeNaAPIFailedException("Unable to SfCod files with src,dest:" + paths + " " + e.getMessage(), e);
      }
      // Null only if the reply has no job-uuid; request failures are thrown above.
      return jobUuid;
   }
   
   /**
    * Joins the vserver name and path with a colon, e.g. "vs1" and "/vol/a/f" give "vs1:/vol/a/f".
    */
   private String generateSfodPath(String controllerName, String path) {
      return (controllerName + ":" + path);
   }
   
   /**
    * Copy-job counterpart of getFileMoveSFODStatus, queried with file-copy-get-iter through the
    * source controller; it has the same rules for progress, readiness and failure reasons and the
    * same no-throw behavior on errors.
    */
   public List<NtapSFODInfo> getFileCopySFODStatus(NtapDataVServer srcController,
                                                    NaServer naServer,
                                                    String jobUuid) {
      logger.debug("Enter getFileCopyStatus for controller: " + srcController.getName());
      NaElement xi = new NaElement("file-copy-get-iter");
      NaElement query = new NaElement("query");
      NaElement jobDetails = new NaElement("file-copy-info");
      jobDetails.addNewChild("job-uuid", jobUuid);
      query.addChildElem(jobDetails);
      xi.addChildElem(query);

      List<NtapSFODInfo> results = new ArrayList<NtapSFODInfo> ();

      try {
         NaElement xo = this.invokeZAPI(srcController, naServer, xi, 0);
         if ( xo != null && xo.getChildByName("attributes-list") != null) {
            List<NaElement> file_copy_info = getChildren (xo.
                  getChildByName("attributes-list").
                  getChildren());
            // As in the move status method, progress fields are filled only in the data or
            // complete phase, and the failure reason only for destroyed or destroying jobs;
            // entries in other phases carry just path, uuid and status.
            for ( NaElement currXML : file_copy_info ) {
               String destinationPath = currXML.getChildContent("destination-path");
               String uuid = currXML.getChildContent("job-uuid");
               String scannerStatus = currXML.getChildContent("scanner-status");
               NtapSFODInfo fileCopyInfo = new NtapSFODInfo (destinationPath, uuid, scannerStatus);

               /*
                * Progress and destination readiness are only recorded once the
                * scanner is in the "data" or "complete" phase.
                */
               if ( scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.data.toString()) ||
                     scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.complete.toString()) ) {
                  fileCopyInfo.setScannerProgressPercentage(
                        currXML.getChildIntValue("scanner-progress-percentage", 0));
                  fileCopyInfo.setDestinationReady(
                        Boolean.parseBoolean(
                              currXML.getChildContent("is-destination-ready")));
               }

               /*
                * A destroyed or destroying operation carries its failure reason.
                */
               if ( scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroyed.toString()) ||
                     scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroying.toString()) )  {
                  fileCopyInfo.setFailureReason(currXML.getChildContent("last-failure-reason"));
               }
               results.add(fileCopyInfo);
            }
         }
      } catch (NaAPIFailedException e) {
         logger.error("ZAPI failure trying to get file copy status: " + srcController.getName(), e);

      } catch (Exception e) {
         logger.error("Unexpected error processing ZAPI result for file-copy-get-iter: " + srcController.getName(), e);

      }

      // An empty list covers both a job with no entries and a failed query, so callers cannot tell
      // the two apart from the result alone.
      if ( results.size() == 0 ) {
         logger.debug("No file copy status information found: " + srcController.getName() + " for job:" + jobUuid);
      }

      return results;
   }
}
