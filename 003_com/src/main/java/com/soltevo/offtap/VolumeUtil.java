/*
 * Reads and changes storage volumes on a controller by building API request elements and sending
 * them through the inherited invokeZAPI, with separate paths for single-node filers (7-mode) and
 * data vservers (c-mode). Listing goes through the populateVolume overloads: they page through the
 * controller's volume list, pass each record to a thread pool that runs the matching getVolume
 * builder, and store the resulting name-keyed map back on the controller. Each getVolume first
 * copies fields from the list record, then opens its own per-thread server for follow-up calls.
 * Mutating operations send one or more calls and then clear cached entries by key prefix through
 * blastCacheValues. Restrict, offline, online, unmount and destroy look the volume up in the
 * controller's cached map first and do nothing when the name is absent.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapQtree;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.NtapCallable;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

/**
 * Keeps no fields of its own beyond the two policy-name constants; the controller helper,
 * preferences, logger, request helpers and cache clearing all come from BaseControllerUtil through
 * the constructor arguments.
 */
class VolumeUtil extends BaseControllerUtil {
   /**
    * SIS policy name under which only inline efficiency runs; getVolume, setVolumeCompression and
    * setVolumeSis compare against and send this same string.
    */
   private static final String SIS_POLICY_INLINE_ONLY = "inline-only";
   /**
    * SIS policy name that setVolumeCompression and setVolumeSis switch a volume to when background
    * deduplication should run.
    */
   private static final String SIS_POLICY_DEFAULT = "default";

   /**
    * Hands both dependencies to the base class and does no other work, so one instance can serve
    * any number of controllers.
    */
   VolumeUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
      super(controllerUtil, prefs);
   }

   /**
    * Sends a request with no arguments through controllerUtil.invokeZAPI rather than the inherited
    * overload and returns the "volume" child of the reply; an API failure propagates to the caller
    * unchanged.
    */
   String getRootVolumeName(NtapController controller, NaServer naServer) throws NaAPIFailedException {
      NaElement xi = new NaElement("volume-get-root-name");
      NaElement xo = this.controllerUtil.invokeZAPI(controller, naServer, xi, 0L);
      return xo.getChildContent("volume");
   }

   /**
    * Returns the junction path the controller reports for the named volume, or null when the API
    * call fails, so callers get null both for an unknown volume and for any other API error
    * instead of an exception.
    */
   String getVolumePath(NtapController controller, NaServer naServer, String volumeName, boolean nfsStyle) throws NaAPIFailedException {
      NaElement xi = new NaElement("volume-get-volume-path");
      xi.addNewChild("volume", volumeName);
      // The flag is inverted because the request asks for CIFS style: nfsStyle true sends "false"
      // and nfsStyle false sends "true".
      xi.addNewChild("is-style-cifs", "" + !nfsStyle);

      try {
         NaElement xo = this.controllerUtil.invokeZAPI(controller, naServer, xi, 0L);
         return xo.getChildContent("junction");
      } catch (NaAPIFailedException nfe) {
         return null;
      }
   }

   /**
    * A null volume name makes the worker rebuild the whole map from scratch, so volumes no longer
    * on the filer drop out.
    */
   void populateVolumes(NtapFiler controller, NaServer naServer) throws NaAPIFailedException {
      this.populateVolume(controller, naServer, null);
   }

   /**
    * Uses the older three-step list iterator: a start call returns a total and a tag, next calls
    * fetch batches with that tag, and the end call in the finally block releases the tag. Each
    * record goes to a pool thread that calls getVolume(filer, record), which itself makes further
    * API calls per volume. Errors are recorded on the filer through its error flag instead of
    * being thrown, so the caller gets whatever volumes were built.
    */
   void populateVolume(NtapFiler filer, NaServer naServer, String volumeName) throws NaAPIFailedException {
      logger.debug("populateVolume: start " + filer + " for " + (volumeName == null ? "ALL" : volumeName));
      Map<String, NtapVolume> volumes;
      // With no name a fresh map replaces the whole list; with a name the filer's own map is
      // reused and only that entry is replaced, so all other cached volumes stay and the workers
      // write straight into the live map.
      if (volumeName == null) {
         volumes = new HashMap<>();
      } else {
         volumes = filer.getVolumes();
      }

      NaElement xi = new NaElement("volume-list-info-iter-start");
      // The verbose flag asks for full records, because getVolume reads nested sections such as
      // sis, snap-autodelete, vm-align and clone information from each record.
      xi.addNewChild("verbose", "true");
      if (volumeName != null) {
         xi.addNewChild("volume", volumeName);
      }

      // Results are never taken from the completion service here; completion is detected instead
      // by shutdown followed by awaitTermination in the finally block.
      ExecutorService pool = Executors.newFixedThreadPool(this.prefs.getMaxRunningVolumeThreads());
      CompletionService<Void> completionService = new ExecutorCompletionService<>(pool);
      String tag = null;

      try {
         NaElement xo = this.invokeZAPI(naServer, xi, 0L);
         // The start call only reports how many records exist; nothing is fetched until the loop
         // below. Zero records skip the loop entirely and leave an empty map for an all-volume
         // refresh.
         int retrievedRecords = xo.getChildIntValue("records", 0);
         tag = xo.getChildContent("tag");
         logger.debug("populateVolume: volume-list-info-iter-start: records=" + retrievedRecords + " tag=" + tag);

         while(retrievedRecords > 0) {
            // Each batch asks for the smaller of the last count and the preference cap, and the
            // loop ends only when a next call returns zero. Example with 250 records and a cap of
            // 100: ask 100 get 100, ask 100 get 100, ask 100 get 50, ask 50 get 0, stop.
            int fetch = Math.min(retrievedRecords, this.prefs.getMaxVolumeListInfoRecords());
            xi = new NaElement("volume-list-info-iter-next");
            xi.addNewChild("tag", tag);
            xi.addNewChild("maximum", String.valueOf(fetch));
            logger.debug("populateVolume: volume-list-info-iter-next  IN: maximum=" + fetch + " tag=" + tag);
            xo = this.invokeZAPI(naServer, xi, 0L);
            retrievedRecords = xo.getChildIntValue("records", 0);
            logger.debug("populateVolume: volume-list-info-iter-next OUT: records=" + retrievedRecords + " tag=" + tag);
            // Continuing with a zero count re-tests the while condition, which is now false, so
            // this is how the loop exits.
            if (retrievedRecords == 0) {
               continue;
            }

            // One task is queued per volume record, so the volumes of a batch are built in
            // parallel while the loop goes on fetching the next batch.
            for (NaElement volumeInfo : getChildren(xo.getChildByName("volumes").getChildren())) {
               completionService.submit(new NtapCallable<Void>() {
                  @Override
                  public Void callLocal() {
                     try {
                        NtapVolume vol = VolumeUtil.this.getVolume(filer, volumeInfo);
                        if (vol != null) {
                           // Several pool threads put into the same HashMap at once, and in the
                           // named case it is the filer's live map, so every write is serialized
                           // on the map itself.
                           synchronized (volumes) {
                              volumes.put(vol.getName(), vol);
                           }
                        }
                     } catch (Exception e) {
                        // A failure for one volume is logged with its raw record and flagged on
                        // the filer, and that volume is simply missing from the map while the
                        // other tasks carry on.
                        BaseControllerUtil.logger.error("getVolumes: " + filer + " Unable to buildVolume using:\n" + volumeInfo + "\n", e);
                        filer.setErrorEncountered(true);
                     }

                     return null;
                  }
               });
            }
         }
      } catch (NaAPIFailedException e) {
         // A failed start or next call is logged and flagged but not rethrown; tasks already
         // queued still finish and the partial map is still stored on the filer below.
         filer.setErrorEncountered(true);
         logger.error("populateVolume: " + filer + " Unable to load volumes.");
      } finally {
         // always release the iterator on the controller and wait for the submitted volume lookups
         pool.shutdown();

         // The end call is made only when the start call returned a tag, so a failed start does
         // not try to release an iterator that was never opened.
         if (tag != null) {
            xi = new NaElement("volume-list-info-iter-end");
            xi.addNewChild("tag", tag);
            this.invokeZAPI(naServer, xi, 0L);
            logger.debug("populateVolume: volume-list-info-iter-end: tag=" + tag);
         }

         try {
            // If the 30-minute wait runs out, the method goes on and stores whatever the workers
            // have added by then; an interrupt is logged and handled the same way.
            pool.awaitTermination(30L, TimeUnit.MINUTES);
         } catch (InterruptedException ie) {
            logger.error("InterruptedException while waiting for pool to finish", ie);
         }
      }

      // In the named case this stores the same map object back; in the all case it replaces the
      // filer's map with the freshly built one.
      filer.setVolumes(volumes);
      logger.debug("populateVolume: done " + filer);
   }

   /**
    * A null name lists every volume; the null section set is what the worker passes to
    * wantsSection for each optional attribute group.
    */
   void populateVolumes(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
      this.populateVolume(dataVServer, naServer, null, null);
   }

   /**
    * Pages through volume-get-iter with next-tag, asking only for the attribute groups that
    * wantsSection allows. Each page gets its own pool, the futures are taken one per submitted
    * task, temporary volumes are dropped, and the map is stored on the vserver after every page.
    * Results therefore become visible page by page rather than all at once at the end.
    */
   void populateVolume(final NtapDataVServer dataVServer, final NaServer naServer, String volumeName, Set<String> elementsToRetrieve) throws NaAPIFailedException {
      logger.debug("populateVolume: start");
      // The map starts as a copy of the current cache, so an entry the controller no longer
      // returns stays in the map; only returned volumes are added or replaced.
      Map<String, NtapVolume> volumes = new HashMap<>(dataVServer.getVolumes());
      // When the preference asks for concurrent-safe controllers, the map is passed to
      // Utils.concurrentifyAllCollections before it is filled and shared.
      if (this.prefs.getWantsConcurrentSafeControllers()) {
         Utils.concurrentifyAllCollections(volumes);
      }

      String nextTag = null;

      do {
         NaElement xi = new NaElement("volume-get-iter");
         // A name turns the call into a query for that single volume; without it every volume of
         // the vserver comes back.
         if (volumeName != null) {
            NaElement query = new NaElement("query");
            NaElement queryAttributes = new NaElement("volume-attributes");
            NaElement queryVolumeId = new NaElement("volume-id-attributes");
            queryVolumeId.addNewChild("name", volumeName);
            queryAttributes.addChildElem(queryVolumeId);
            query.addChildElem(queryAttributes);
            xi.addChildElem(query);
         }

         NaElement desiredAttributes = new NaElement("desired-attributes");
         NaElement desiredVolumeAttributes = new NaElement("volume-attributes");
         NaElement volumeIdAttributes = new NaElement("volume-id-attributes");
         // The identity group is always requested, since getVolume keys the volume by this name
         // and reads aggregate, junction and type from the same group.
         volumeIdAttributes.addChildElem(new NaElement("name"));
         volumeIdAttributes.addChildElem(new NaElement("instance-uuid"));
         volumeIdAttributes.addChildElem(new NaElement("flexgroup-uuid"));
         volumeIdAttributes.addChildElem(new NaElement("containing-aggregate-name"));
         volumeIdAttributes.addChildElem(new NaElement("containing-aggregate-uuid"));
         volumeIdAttributes.addChildElem(new NaElement("junction-path"));
         volumeIdAttributes.addChildElem(new NaElement("type"));
         // style-extended is requested only when the version check passes, and getVolume applies
         // the same check before reading it, so the two must change together.
         if (NtapVersion.create(dataVServer).atLeastLB_1()) {
            logger.debug("FlexGroups- Current version of filer is: " + NtapVersion.create(dataVServer).toString());
            volumeIdAttributes.addChildElem(new NaElement("style-extended"));
         }

         desiredVolumeAttributes.addChildElem(volumeIdAttributes);
         if (this.wantsSection(elementsToRetrieve, "volume-state-attributes")) {
            NaElement volumeStateAttributes = new NaElement("volume-state-attributes");
            volumeStateAttributes.addChildElem(new NaElement("state"));
            volumeStateAttributes.addChildElem(new NaElement("is-inconsistent"));
            volumeStateAttributes.addChildElem(new NaElement("is-vserver-root"));
            volumeStateAttributes.addChildElem(new NaElement("is-node-root"));
            volumeStateAttributes.addChildElem(new NaElement("is-cluster-volume"));
            desiredVolumeAttributes.addChildElem(volumeStateAttributes);
            // The inode group sits inside the state check, so file counts are requested only when
            // both the state group and the inode group are wanted.
            if (this.wantsSection(elementsToRetrieve, "volume-inode-attributes")) {
               NaElement volumeInodeAttributes = new NaElement("volume-inode-attributes");
               volumeInodeAttributes.addChildElem(new NaElement("files-total"));
               volumeInodeAttributes.addChildElem(new NaElement("files-used"));
               desiredVolumeAttributes.addChildElem(volumeInodeAttributes);
            }
         }

         if (this.wantsSection(elementsToRetrieve, "volume-striping-attributes")) {
            NaElement volumeStripingAttributes = new NaElement("volume-striping-attributes");
            volumeStripingAttributes.addChildElem(new NaElement("stripe-width"));
            desiredVolumeAttributes.addChildElem(volumeStripingAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-space-attributes")) {
            NaElement volumeSpaceAttributes = new NaElement("volume-space-attributes");
            volumeSpaceAttributes.addChildElem(new NaElement("percentage-snapshot-reserve"));
            volumeSpaceAttributes.addChildElem(new NaElement("percentage-snapshot-reserve-used"));
            volumeSpaceAttributes.addChildElem(new NaElement("snapshot-reserve-size"));
            volumeSpaceAttributes.addChildElem(new NaElement("size-total"));
            volumeSpaceAttributes.addChildElem(new NaElement("size-used"));
            volumeSpaceAttributes.addChildElem(new NaElement("size-available"));
            volumeSpaceAttributes.addChildElem(new NaElement("percentage-size-used"));
            volumeSpaceAttributes.addChildElem(new NaElement("space-guarantee"));
            volumeSpaceAttributes.addChildElem(new NaElement("is-space-guarantee-enabled"));
            volumeSpaceAttributes.addChildElem(new NaElement("percentage-fractional-reserve"));
            desiredVolumeAttributes.addChildElem(volumeSpaceAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-sis-attributes")) {
            NaElement volumeSisAttributes = new NaElement("volume-sis-attributes");
            volumeSisAttributes.addChildElem(new NaElement("percentage-deduplication-space-saved"));
            volumeSisAttributes.addChildElem(new NaElement("deduplication-space-saved"));
            volumeSisAttributes.addChildElem(new NaElement("deduplication-space-shared"));
            volumeSisAttributes.addChildElem(new NaElement("is-sis-volume"));
            desiredVolumeAttributes.addChildElem(volumeSisAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-vm-align-attributes")) {
            NaElement volumeVMAlignAttributes = new NaElement("volume-vm-align-attributes");
            volumeVMAlignAttributes.addChildElem(new NaElement("vm-align-sector"));
            volumeVMAlignAttributes.addChildElem(new NaElement("vm-align-suffix"));
            desiredVolumeAttributes.addChildElem(volumeVMAlignAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-autosize-attributes")) {
            NaElement volumeAutosizeAttributes = new NaElement("volume-autosize-attributes");
            volumeAutosizeAttributes.addChildElem(new NaElement("increment-size"));
            volumeAutosizeAttributes.addChildElem(new NaElement("is-enabled"));
            volumeAutosizeAttributes.addChildElem(new NaElement("maximum-size"));
            desiredVolumeAttributes.addChildElem(volumeAutosizeAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-performance-attributes")) {
            NaElement volumePerformanceAttributes = new NaElement("volume-performance-attributes");
            volumePerformanceAttributes.addChildElem(new NaElement("is-atime-update-enabled"));
            desiredVolumeAttributes.addChildElem(volumePerformanceAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-language-attributes")) {
            NaElement volumeLanguageAttributes = new NaElement("volume-language-attributes");
            volumeLanguageAttributes.addChildElem(new NaElement("is-convert-ucode-enabled"));
            volumeLanguageAttributes.addChildElem(new NaElement("is-create-ucode-enabled"));
            desiredVolumeAttributes.addChildElem(volumeLanguageAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-mirror-attributes")) {
            NaElement volumeMirrorAttributes = new NaElement("volume-mirror-attributes");
            volumeMirrorAttributes.addChildElem(new NaElement("is-data-protection-mirror"));
            volumeMirrorAttributes.addChildElem(new NaElement("is-load-sharing-mirror"));
            desiredVolumeAttributes.addChildElem(volumeMirrorAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-clone-attributes")) {
            NaElement volumeCloneAttributes = new NaElement("volume-clone-attributes");
            volumeCloneAttributes.addChildElem(new NaElement("clone-child-count"));
            volumeCloneAttributes.addChildElem(new NaElement("volume-clone-parent-attributes"));
            desiredVolumeAttributes.addChildElem(volumeCloneAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-qos-attributes")) {
            NaElement volumeQosAttributes = new NaElement("volume-qos-attributes");
            volumeQosAttributes.addChildElem(new NaElement("policy-group-name"));
            desiredVolumeAttributes.addChildElem(volumeQosAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-snapshot-autodelete-attributes")) {
            NaElement snapshotAutodeleteAttributes = new NaElement("volume-snapshot-autodelete-attributes");
            snapshotAutodeleteAttributes.addChildElem(new NaElement("is-autodelete-enabled"));
            snapshotAutodeleteAttributes.addChildElem(new NaElement("trigger"));
            snapshotAutodeleteAttributes.addChildElem(new NaElement("commitment"));
            desiredVolumeAttributes.addChildElem(snapshotAutodeleteAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-snapshot-attributes")) {
            NaElement snapshotAttributes = new NaElement("volume-snapshot-attributes");
            snapshotAttributes.addChildElem(new NaElement("snapdir-access-enabled"));
            desiredVolumeAttributes.addChildElem(snapshotAttributes);
         }

         // The export group is requested with no child fields; getVolume reads its "policy" child
         // when the group is present in the reply.
         if (this.wantsSection(elementsToRetrieve, "volume-export-attributes")) {
            NaElement volumeExportAttributes = new NaElement("volume-export-attributes");
            desiredVolumeAttributes.addChildElem(volumeExportAttributes);
         }

         if (this.wantsSection(elementsToRetrieve, "volume-security-attributes")) {
            NaElement securityAttributes = new NaElement("volume-security-attributes");
            // The unix element is requested empty; getVolume reads permissions, user-id and
            // group-id from it with no null check, so a reply carrying the security group is
            // expected to contain this child.
            NaElement unixAttributes = new NaElement("volume-security-unix-attributes");
            securityAttributes.addChildElem(unixAttributes);
            desiredVolumeAttributes.addChildElem(securityAttributes);
         }

         desiredAttributes.addChildElem(desiredVolumeAttributes);
         xi.addChildElem(desiredAttributes);
         // A positive iteratorSize caps the records per page; zero or less leaves the page size to
         // the controller.
         if (this.controllerUtil.iteratorSize > 0L) {
            xi.addNewChild("max-records", "" + this.controllerUtil.iteratorSize);
         }

         // The tag from the previous reply continues the same iteration; the first request carries
         // none.
         if (nextTag != null) {
            xi.addNewChild("tag", nextTag);
         }

         NaElement xo = this.invokeZAPI(dataVServer, naServer, xi, 600000L);
         NaElement attributesList = xo.getChildByName("attributes-list");
         // No attributes-list means nothing matched, and the loop ends before setVolumes, so for
         // example refreshing a name that no longer exists leaves the cached map unchanged.
         if (attributesList == null) {
            break;
         }

         ExecutorService pool = Executors.newFixedThreadPool(this.prefs.getMaxRunningVolumeThreads());

         try {
            CompletionService<NtapVolume> completionService = new ExecutorCompletionService<>(pool);
            // The same list both feeds the submissions and fixes how many futures must be taken
            // below.
            List<NaElement> volumesAttributes = getChildren(xo.getChildByName("attributes-list").getChildren());

            for (NaElement volumeInfo : volumesAttributes) {
               completionService.submit(new NtapCallable<NtapVolume>() {
                  @Override
                  public NtapVolume callLocal() {
                     try {
                        // Each worker passes on the shared naServer, which getVolume hands to the
                        // snapmirror lookup; its own follow-up calls use a separate per-thread
                        // server.
                        return VolumeUtil.this.getVolume(dataVServer, volumeInfo, elementsToRetrieve, naServer);
                     } catch (Exception e) {
                        // A volume that fails to build is logged with its raw record, flagged on
                        // the vserver and returned as null, so the take loop below skips it.
                        BaseControllerUtil.logger.error("getVolumes: " + dataVServer + " Unable to buildVolume using:\n" + volumeInfo + "\n", e);
                        dataVServer.setErrorEncountered(true);
                        return null;
                     }
                  }
               });
            }

            int n = volumesAttributes.size();

            // Exactly one future is taken per submitted task, in completion order, so every task
            // of this page has finished before the map is stored and the pool is shut down.
            for(int t = 0; t < n; ++t) {
               Future<NtapVolume> f = null;
               NtapVolume volume = null;

               try {
                  f = completionService.take();
                  volume = f.get();
               } catch (InterruptedException e) {
                  dataVServer.setErrorEncountered(true);
                  dataVServer.setErrorMessage("Internal ERROR InterruptedException.");
                  logger.error("populateVolume: " + dataVServer + " Unable to load volumes.", e);
               } catch (ExecutionException e) {
                  dataVServer.setErrorEncountered(true);
                  dataVServer.setErrorMessage("Internal ERROR ExecutionException.");
                  logger.error("populateVolume: " + dataVServer + " Unable to load volumes.", e);
               }

               if (volume != null) {
                  // A volume whose flex type is "tmp" is not put in the map, and any entry already
                  // cached under that name is left as it was.
                  if ("tmp".equals(volume.getFlexVolType())) {
                     logger.debug("populateVolume: " + dataVServer + " discarding as tmp volume " + volume);
                  } else {
                     // Only this calling thread writes here, after each future is taken, so the
                     // map needs no locking in this overload.
                     volumes.put(volume.getName(), volume);
                     logger.debug("populateVolume: " + dataVServer + " added " + volume);
                  }
               }
            }

            // Storing after each page means a later page failure still leaves the earlier pages'
            // volumes on the vserver.
            dataVServer.setVolumes(volumes);
         } finally {
            // On the normal path all tasks were already taken, so shutdownNow finds nothing
            // running; after an exception it interrupts any tasks still in flight.
            pool.shutdownNow();
         }

         // A missing next-tag ends the do-while loop; a present one sends the next request with
         // it.
         nextTag = xo.getChildContent("next-tag");
      } while(nextTag != null);

      logger.debug("populateVolume: end");
   }

   /**
    * Builds a new volume from one list record, then, when a per-thread server can be obtained,
    * makes follow-up calls for options, snapmirror status, autosize, df output, qtrees and
    * snapshots. Each follow-up is wrapped in its own try, so one failing call leaves its fields at
    * defaults and the volume is still returned. Parsing errors from the record itself, such as a
    * bad threshold, propagate to the caller.
    */
   NtapVolume getVolume(NtapFiler filer, NaElement volInfo) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
      NtapVolume vol = new NtapVolume();
      if (this.prefs.getWantsConcurrentSafeControllers()) {
         Utils.concurrentifyAllCollections(vol);
      }

      logger.trace("getVolume: " + filer.getName() + " " + volInfo);
      vol.setName(volInfo.getChildContent("name"));
      vol.setUuid(volInfo.getChildContent("uuid"));
      vol.setState(volInfo.getChildContent("state"));
      vol.setType(volInfo.getChildContent("type"));
      vol.setSnapshotPercentReserved(volInfo.getChildIntValue("snapshot-percent-reserved", 0));
      vol.setSnapshotReservePercentUsed(volInfo.getChildIntValue("percentage-snapshot-reserve-used", 0));
      // The reserved block count is scaled by 1024, so 500 reserved blocks are stored as 512000.
      vol.setSnapshotSpaceReserved(volInfo.getChildLongValue("snapshot-blocks-reserved", 0L) * 1024L);
      String threshold = volInfo.getChildContent("spacemgmnt-high-threshold-trigger-percentage");
      if (threshold != null) {
         // Integer.decode accepts decimal, hex and octal forms, so "90" and "0x5A" both give 90; a
         // value it cannot parse throws NumberFormatException out of this method.
         vol.setEarlyWarningThreshold(Integer.decode(threshold));
      }

      vol.setSizeTotal(volInfo.getChildLongValue("size-total", 0L));
      vol.setSizeUsed(volInfo.getChildLongValue("size-used", 0L));
      vol.setSizeAvailable(volInfo.getChildLongValue("size-available", 0L));
      vol.setPercentageUsed(volInfo.getChildIntValue("percentage-used", 0));
      vol.setInconsistent(Boolean.parseBoolean(volInfo.getChildContent("is-inconsistent")));
      if (volInfo.getChildByName("sis") != null) {
         NaElement sisInfo = null;
         // The sis element may wrap a sis-info child or carry the fields directly, so the child is
         // tried first and the sis element itself is the fallback.
         sisInfo = volInfo.getChildByName("sis").getChildByName("sis-info");
         if (sisInfo == null) {
            sisInfo = volInfo.getChildByName("sis");
         }

         if (sisInfo != null) {
            // On this path the raw and effective enabled flags always come from the same state;
            // only the c-mode builder can make them differ.
            vol.setSisEnabledRaw("enabled".equals(sisInfo.getChildContent("state")));
            vol.setSisEnabled("enabled".equals(sisInfo.getChildContent("state")));
            vol.setLastSisBeginDate(sisInfo.getChildContent("last-operation-begin"));
            vol.setLastSisEndDate(sisInfo.getChildContent("last-operation-end"));
            vol.setSisType(sisInfo.getChildContent("type"));
            vol.setSisStatus(sisInfo.getChildContent("status"));
            vol.setSisSchedule(sisInfo.getChildContent("schedule"));
            vol.setSisSizeShared(sisInfo.getChildLongValue("size-shared", 0L));
            vol.setSisSizeSaved(sisInfo.getChildLongValue("size-saved", 0L));
            vol.setSisPercentSaved(sisInfo.getChildIntValue("percentage-saved", 0));
         }
      }

      if (volInfo.getChildByName("snap-autodelete") != null) {
         List<NaElement> autoDelInfoList = ControllerUtil.getChildren(volInfo.getChildByName("snap-autodelete").getChildren());

         // If several autodelete entries come back, each one overwrites the previous, so the last
         // entry's state and trigger are the ones kept.
         for (NaElement autoDelInfo : autoDelInfoList) {
            vol.setSnapshotAutoDeleteStatus(autoDelInfo.getChildContent("state"));
            vol.setSnapshotAutoDeleteTrigger(autoDelInfo.getChildContent("trigger"));
         }
      }

      if (volInfo.getChildByName("vm-align") != null) {
         NaElement vmAlignInfo = volInfo.getChildByName("vm-align").getChildByName("vm-align-info");
         vol.setVmAlignSector(vmAlignInfo.getChildIntValue("vm-align-sector", 0));
         vol.setVmAlignSuffix(vmAlignInfo.getChildContent("vm-align-suffix"));
      }

      // Only flex volumes carry these fields; for any other type they stay at their defaults.
      if ("flex".equals(vol.getType())) {
         vol.setSpaceReserveEnabled(Boolean.parseBoolean(volInfo.getChildContent("space-reserve-enabled")));
         vol.setContainingAggregate(volInfo.getChildContent("containing-aggregate"));
         vol.setSpaceReserve(volInfo.getChildContent("space-reserve"));
         vol.setSnapLock(Boolean.parseBoolean(volInfo.getChildContent("is-snaplock")));
      }

      if (volInfo.getChildByName("clone-children") != null) {
         // The child count is the number of entries listed under clone-children.
         vol.setCloneChildCount(getChildren(volInfo.getChildByName("clone-children").getChildren()).size());
      }

      String parentSnapshotName = null;
      String parentVolumeName = null;
      if (volInfo.getChildByName("clone-parent") != null) {
         parentSnapshotName = volInfo.getChildByName("clone-parent").getChildByName("clone-parent-info").getChildContent("parent-snapshot-name");
         parentVolumeName = volInfo.getChildByName("clone-parent").getChildByName("clone-parent-info").getChildContent("parent-volume-name");
      }

      // A volume that is not a clone gets null parent names, and destroyVolume checks exactly that
      // to decide whether a parent needs refreshing.
      vol.setParentSnapshotName(parentSnapshotName);
      vol.setParentVolumeName(parentVolumeName);
      // This connection is separate from the caller's naServer because getVolume runs on pool
      // threads; it is closed once all follow-up calls are done.
      NaServer threadNaServer = this.getNaServer(filer);
      if (threadNaServer != null) {
         NaElement xi = new NaElement("volume-options-list-info");
         xi.addNewChild("volume", vol.getName());

         try {
            NaElement xo = this.invokeZAPI(filer, threadNaServer, xi, 600000L);
            List<NaElement> volOptInfoList = getChildren(xo.getChildByName("options").getChildren());

            for (NaElement volOptInfo : volOptInfoList) {
               // Option values are mapped as follows: convert_ucode and create_ucode are on when
               // the value equals "on" ignoring case, atime updates are enabled only when
               // no_atime_update is exactly "off", and fractional_reserve is read as an integer
               // defaulting to 0.
               if (volOptInfo.getChildContent("name").equals("convert_ucode")) {
                  String value = volOptInfo.getChildContent("value");
                  vol.setConvertUcodeEnabled("on".equalsIgnoreCase(value));
               }

               if (volOptInfo.getChildContent("name").equals("create_ucode")) {
                  String value = volOptInfo.getChildContent("value");
                  vol.setCreateUcodeEnabled("on".equalsIgnoreCase(value));
               }

               if (volOptInfo.getChildContent("name").equals("no_atime_update")) {
                  String value = volOptInfo.getChildContent("value");
                  vol.setAtimeUpdateEnabled("off".equals(value));
               }

               if (volOptInfo.getChildContent("name").equals("fractional_reserve")) {
                  vol.setFractionalReserve(volOptInfo.getChildIntValue("value", 0));
               }
            }
         } catch (NaAPIFailedException e) {
            filer.setErrorEncountered(true);
         } catch (Exception e) {
            logger.error("getVolume: " + filer + " " + vol.getName() + " failed to get volume options : " + e.getMessage());
            filer.setErrorMessage(vol.getName() + " failed to get volume options : " + e.getMessage());
            filer.setErrorEncountered(true);
         }

         // Snapmirror status is asked for only when licenses are loaded, the volume is online and
         // a snapmirror license is present; otherwise both mirror flags stay false.
         if (filer.getLicenses() != null && "online".equals(vol.getState()) && this.controllerUtil.isLicensed(filer, "snapmirror")) {
            xi = new NaElement("snapmirror-get-volume-status");
            xi.addNewChild("volume", vol.getName());

            try {
               NaElement snapMirrorInfo = this.invokeZAPI(filer, threadNaServer, xi, 1260000L);
               vol.setSnapMirrorSource(Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-source")));
               vol.setSnapMirrorDest(Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-destination")));
               vol.setSnapMirrorInProgress(Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-transfer-in-progress")));
               vol.setSnapMirrorBroken(Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-transfer-broken")));
            } catch (NaAPIFailedException e) {
               filer.setErrorEncountered(true);
            } catch (Exception e) {
               logger.error("getVolume: " + filer + " " + vol.getName() + " failed to get snapmirror status : " + e.getMessage());
               filer.setErrorMessage(vol.getName() + " failed to get snapmirror status");
               filer.setErrorEncountered(true);
            }
         }

         // Autosize is skipped for offline, trad and snapmirror volumes; it depends on the mirror
         // flags set just above, so the status call has to come first.
         if ("online".equals(vol.getState()) && !"trad".equals(vol.getType()) && !vol.isSnapMirrorSource() && !vol.isSnapMirrorDest()) {
            try {
               logger.trace("Getting volume-autosize-get for " + vol.getName());
               xi = new NaElement("volume-autosize-get");
               xi.addNewChild("volume", vol.getName());
               NaElement autoSizeInfo = this.invokeZAPI(filer, threadNaServer, xi, 600000L);
               vol.setAutoSizeEnabled(Boolean.parseBoolean(autoSizeInfo.getChildContent("is-enabled")));
               vol.setAutoSizeIncrement(autoSizeInfo.getChildLongValue("increment-size", 0L));
               vol.setAutoSizeMax(autoSizeInfo.getChildLongValue("maximum-size", 0L));
               logger.trace("Finished volume-autosize-get for " + vol.getName());
            } catch (Exception e) {
               filer.setErrorEncountered(true);
               logger.error("Exception while getting autosize.", e);
               filer.setErrorMessage(vol.getName() + " Exception while getting autosize. " + e.getMessage());
            }
         }

         if ("online".equals(vol.getState())) {
            long totalSnapshotSpace = 0L;
            NaServer localNaServer = threadNaServer;

            try {
               xi = new NaElement("system-cli");
               xi.addNewChild("priv", "admin");
               NaElement xa = new NaElement("args");
               // A vfiler with a known physical filer runs df through "vfiler run <name>" on the
               // physical filer's connection; if that connection cannot be built, the command
               // still gets the vfiler prefix but goes to the thread server.
               if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
                  try {
                     localNaServer = this.getNaServer(filer.getPhysicalFiler());
                  } catch (Exception ex) {
                     logger.error("Failed to build naServer for the physical filer", ex);
                  }

                  xa.addNewChild("arg", "vfiler");
                  xa.addNewChild("arg", "run");
                  xa.addNewChild("arg", filer.getName());
               }

               xa.addNewChild("arg", "df");
               xa.addNewChild("arg", vol.getName());
               xi.addChildElem(xa);
               NaElement xo = this.invokeZAPI(filer, localNaServer, xi, 0L);
               int rc = xo.getChildIntValue("cli-result-value", 0);
               String output = xo.getChildContent("cli-output");
               // A result value other than 1 is logged, and parsing still goes ahead on whatever
               // output came back.
               if (rc != 1) {
                  logger.error(String.format("Get snapshot size (using df) failed. rc = %s.  output = %s", rc, output));
               }

               // Matches the volume's .snapshot line and captures the second number after the
               // path; for a line "/vol/vol1/.snapshot 1048576 2048 ..." the captured value is
               // 2048.
               Pattern dfPattern = Pattern.compile("/vol/" + vol.getName() + "/.snapshot\\s+\\d+\\s+(\\d+)");

               // Every matching line overwrites the total, so the last match wins; null output
               // makes split throw, which the catch below records while the total stays 0.
               for (String line : output.split("\\n")) {
                  Matcher matchedLine = dfPattern.matcher(line);
                  if (matchedLine.find()) {
                     String value = matchedLine.group(1);
                     totalSnapshotSpace = Long.parseLong(value);
                  }
               }

               logger.debug("Total snapshot space for " + vol.getName() + " : " + totalSnapshotSpace);
            } catch (Exception e) {
               filer.setErrorEncountered(true);
               logger.error("Exception while getting snapshot space.", e);
               filer.setErrorMessage(vol.getName() + " Exception while getting snapshot space. " + e.getMessage());
            } finally {
               // Passes the physical-filer connection, if one was opened, to closeIfOther together
               // with the thread server, which the later calls in this method still use.
               closeIfOther(localNaServer, threadNaServer);
            }

            // Set after the try so that any failure above stores 0.
            vol.setTotalSnapshotSpace(totalSnapshotSpace);
            // Qtrees are added to the volume's own map in place, so entries appear on the returned
            // volume as they are read.
            Map<String, NtapQtree> qtrees = vol.getQtrees();

            try {
               logger.trace("Calling quota-report for " + vol.getName());
               NaElement api = new NaElement("quota-report");
               api.addNewChild("volume", vol.getName());
               NaElement result = this.invokeZAPI(filer, threadNaServer, api);
               List<NaElement> quotaList = getChildren(result.getChildByName("quotas").getChildren());
               Map<String, NaElement> quotaMap = new HashMap<>();

               // Quota entries are keyed by tree name; only the keys are used below, to tell which
               // qtrees have a quota.
               for (NaElement quota : quotaList) {
                  String qtree = quota.getChildContent("tree");
                  quotaMap.put(qtree, quota);
               }

               logger.trace("Calling qtree-list for " + vol.getName());
               xi = new NaElement("qtree-list");
               xi.addNewChild("volume", vol.getName());
               result = this.invokeZAPI(filer, threadNaServer, xi);
               List<NaElement> qtreeList = getChildren(result.getChildByName("qtrees").getChildren());

               for (NaElement qtreeInfo : qtreeList) {
                  String qtreeName = qtreeInfo.getChildContent("qtree");
                  // Entries with an empty qtree name are skipped, so only named qtrees are
                  // recorded.
                  if ("".equals(qtreeName)) {
                     continue;
                  }

                  // The second argument is true when the quota report listed an entry for the same
                  // tree name.
                  NtapQtree qtree = new NtapQtree(qtreeName, quotaMap.containsKey(qtreeName));
                  qtrees.put(qtreeName, qtree);
               }
            } catch (Exception ex) {
               logger.error("Exception while calling quota-report/qtree-list.", ex);
            }

            try {
               xi = new NaElement("snapshot-list-info");
               xi.addNewChild("volume", vol.getName());
               NaElement xo = this.invokeZAPI(filer, threadNaServer, xi, 1260000L);
               long totalUsed = 0L;
               if (xo.getChildByName("snapshots") != null) {
                  List<NaElement> snapshotInfos = ControllerUtil.getChildren(xo.getChildByName("snapshots").getChildren());

                  for (NaElement snapshotInfo : snapshotInfos) {
                     // Snapshot totals are summed and then scaled by 1024; for example snapshots
                     // of 100, 200 and 0 give 300, stored as 307200.
                     totalUsed += snapshotInfo.getChildLongValue("total", 0L);
                  }
               }

               vol.setSnapshotReserveUsed(1024L * totalUsed);
            } catch (Exception e) {
               logger.error("Exception while calling snapshot-list-info to calculate snapshot used actual", e);
            }
         }

         // Closes the per-thread connection once every follow-up call above has been made.
         threadNaServer.close();
      } else {
         logger.error("getVolume: " + filer + " " + vol.getName() + " unable to get thread connected to controller.");
      }

      // The timestamp is set even when no per-thread connection could be made and only record
      // fields were filled.
      vol.setLastUpdate(new Date());
      return vol;
   }

   /**
    * Fills a volume from the attribute groups of one volume-get-iter record; each group present
    * overwrites its fields and each absent group leaves them alone. When the reuse check passes,
    * the cached object with the same name is updated in place instead of a new one, so unrequested
    * fields keep their earlier values. After that, a per-thread connection is used for sis-get and
    * the paged quota and qtree listings.
    */
   NtapVolume getVolume(NtapDataVServer dataVServer, NaElement volInfo, Set<String> elementsToRetrieve, NaServer naServer) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
      NtapVolume vol = new NtapVolume();
      if (this.prefs.getWantsConcurrentSafeControllers()) {
         Utils.concurrentifyAllCollections(vol);
      }

      boolean wantsQuota = this.prefs.getWantsVolQuota();
      boolean wantsQuotaReport = this.prefs.getWantsVolQuotaReport();
      // The skip-qtree marker in the section set turns off both quota steps for this call,
      // whatever the preferences say.
      if (elementsToRetrieve != null && elementsToRetrieve.contains("skip-qtree")) {
         wantsQuota = false;
         wantsQuotaReport = false;
      }

      logger.trace("getVolume: " + dataVServer.getName() + " " + volInfo);
      NaElement volumeId = volInfo.getChildByName("volume-id-attributes");
      if (volumeId != null) {
         vol.setName(volumeId.getChildContent("name"));
         // Reuse happens when Utils.isReal is true for the section set or either quota preference
         // is off; the returned object is then the same instance already held in the vserver's
         // map.
         if (Utils.isReal(elementsToRetrieve) || !wantsQuota || !wantsQuotaReport) {
            NtapVolume candidateReplacement = dataVServer.getVolumes().get(vol.getName());
            if (candidateReplacement != null) {
               vol = candidateReplacement;
            }
         }

         vol.setUuid(volumeId.getChildContent("instance-uuid"));
         vol.setFlexGroupUuid(volumeId.getChildContent("flexgroup-uuid"));
         vol.setContainingAggregate(volumeId.getChildContent("containing-aggregate-name"));
         vol.setAggregateUUID(volumeId.getChildContent("containing-aggregate-uuid"));
         vol.setJunctionPath(volumeId.getChildContent("junction-path"));
         vol.setFlexVolType(volumeId.getChildContent("type"));
         if (NtapVersion.create(dataVServer).atLeastLB_1()) {
            logger.debug("FlexGroups- Current version of filer is: " + NtapVersion.create(dataVServer).toString());
            vol.setFlexGroupStyle(volumeId.getChildContent("style-extended"));
         }
      }

      NaElement volumeStripingAttributes = volInfo.getChildByName("volume-striping-attributes");
      if (volumeStripingAttributes != null) {
         String stripeWidth = volumeStripingAttributes.getChildContent("stripe-width");

         try {
            if (stripeWidth != null) {
               // Width is -1 when the group or its value is missing; a value that does not parse
               // is logged and the width keeps whatever it held, which on a reused object is the
               // earlier value.
               vol.setStripeWidth(Integer.parseInt(stripeWidth));
            } else {
               vol.setStripeWidth(-1);
            }
         } catch (NumberFormatException e) {
            logger.error("getVolume: " + dataVServer.getName() + " " + vol.getName() + " Unable to determine stripe width.  Error parsing value \"" + stripeWidth + "\".");
         }
      } else {
         vol.setStripeWidth(-1);
      }

      NaElement volumeState = volInfo.getChildByName("volume-state-attributes");
      if (volumeState != null) {
         vol.setState(volumeState.getChildContent("state"));
         vol.setInconsistent(Boolean.parseBoolean(volumeState.getChildContent("is-inconsistent")));
         vol.setVserverRoot(Boolean.parseBoolean(volumeState.getChildContent("is-vserver-root")));
         vol.setClusterVolume(Boolean.parseBoolean(volumeState.getChildContent("is-cluster-volume")));
         // Any record with a state group marks the volume as flex, whatever type it had before.
         vol.setType("flex");
      }

      NaElement volumeInode = volInfo.getChildByName("volume-inode-attributes");
      if (volumeInode != null) {
         vol.setFilesTotal(volumeInode.getChildLongValue("files-total", 0L));
         vol.setFilesUsed(volumeInode.getChildLongValue("files-used", 0L));
      }

      NaElement volumeSpace = volInfo.getChildByName("volume-space-attributes");
      if (volumeSpace != null) {
         vol.setSnapshotPercentReserved(volumeSpace.getChildIntValue("percentage-snapshot-reserve", 0));
         vol.setSnapshotReservePercentUsed(volumeSpace.getChildIntValue("percentage-snapshot-reserve-used", 0));
         vol.setSnapshotSpaceReserved(volumeSpace.getChildLongValue("snapshot-reserve-size", 0L));
         // This value is read from the top-level record, not from the space group, and becomes 0
         // when the record lacks it.
         vol.setSnapshotReserveUsed(volInfo.getChildLongValue("reserve-used-actual", 0L));
         vol.setSizeTotal(volumeSpace.getChildLongValue("size-total", 0L));
         vol.setSizeUsed(volumeSpace.getChildLongValue("size-used", 0L));
         vol.setSizeAvailable(volumeSpace.getChildLongValue("size-available", 0L));
         vol.setPercentageUsed(volumeSpace.getChildIntValue("percentage-size-used", 0));
         vol.setSpaceReserveEnabled(Boolean.parseBoolean(volumeSpace.getChildContent("is-space-guarantee-enabled")));
         vol.setSpaceReserve(volumeSpace.getChildContent("space-guarantee"));
         vol.setFractionalReserve(volumeSpace.getChildIntValue("percentage-fractional-reserve", 0));
      }

      NaElement sisInfoAttrs = volInfo.getChildByName("volume-sis-attributes");
      boolean updateSis = sisInfoAttrs != null;
      // The skip-sis marker keeps the sis group from overwriting the sis fields even when the
      // reply carries it.
      if (elementsToRetrieve != null && elementsToRetrieve.contains("skip-sis")) {
         updateSis = false;
      }

      if (updateSis) {
         vol.setSisSizeSaved(sisInfoAttrs.getChildLongValue("deduplication-space-saved", 0L));
         vol.setSisSizeShared(sisInfoAttrs.getChildLongValue("deduplication-space-shared", 0L));
         vol.setSisPercentSaved(sisInfoAttrs.getChildIntValue("percentage-deduplication-space-saved", 0));
         // SIS counts as enabled only when is-sis-volume is exactly "true".
         vol.setSisEnabled("true".equals(sisInfoAttrs.getChildContent("is-sis-volume")));
      }

      NaElement vmAlignInfoAttrs = volInfo.getChildByName("volume-vm-align-attributes");
      if (vmAlignInfoAttrs != null) {
         vol.setVmAlignSector(vmAlignInfoAttrs.getChildIntValue("vm-align-sector", 0));
         vol.setVmAlignSuffix(vmAlignInfoAttrs.getChildContent("vm-align-suffix"));
      }

      NaElement volumeLanguage = volInfo.getChildByName("volume-language-attributes");
      if (volumeLanguage != null) {
         vol.setConvertUcodeEnabled(Boolean.parseBoolean(volumeLanguage.getChildContent("is-convert-ucode-enabled")));
         vol.setCreateUcodeEnabled(Boolean.parseBoolean(volumeLanguage.getChildContent("is-create-ucode-enabled")));
      }

      NaElement performance = volInfo.getChildByName("volume-performance-attributes");
      if (performance != null) {
         vol.setAtimeUpdateEnabled(Boolean.parseBoolean(performance.getChildContent("is-atime-update-enabled")));
      }

      NaElement autosizeInfo = volInfo.getChildByName("volume-autosize-attributes");
      if (autosizeInfo != null) {
         vol.setAutoSizeEnabled(Boolean.parseBoolean(autosizeInfo.getChildContent("is-enabled")));
         long val = autosizeInfo.getChildLongValue("increment-size", 0L);
         // Sizes are divided by 1024 when above 1023, so 1073741824 becomes 1048576; anything from
         // 0 to 1023 is stored as 0.
         if (val > 1023L) {
            vol.setAutoSizeIncrement(val / 1024L);
         } else {
            vol.setAutoSizeIncrement(0L);
         }

         val = autosizeInfo.getChildLongValue("maximum-size", 0L);
         if (val > 1023L) {
            vol.setAutoSizeMax(val / 1024L);
         } else {
            vol.setAutoSizeMax(0L);
         }
      }

      NaElement qosInfo = volInfo.getChildByName("volume-qos-attributes");
      if (qosInfo != null && qosInfo.getChildContent("policy-group-name") != null) {
         vol.setQosPolicyGroup(qosInfo.getChildContent("policy-group-name"));
         // Each volume with a policy group makes one more lookup through qosUtil to fill its
         // maximum throughput.
         NtapQosThroughput qosValue = this.controllerUtil.qosUtil.populateQos(vol.getQosPolicyGroup(), dataVServer);
         vol.setQosMaxThroughput(qosValue);
      }

      NaElement cloneInfo = volInfo.getChildByName("volume-clone-attributes");
      if (cloneInfo != null) {
         vol.setCloneChildCount(cloneInfo.getChildIntValue("clone-child-count", 0));
         NaElement parentInfo = cloneInfo.getChildByName("volume-clone-parent-attributes");
         if (parentInfo != null) {
            vol.setParentVolumeName(parentInfo.getChildContent("name"));
            vol.setParentSnapshotName(parentInfo.getChildContent("snapshot-name"));
         }
      }

      NaElement mirrorInfo = volInfo.getChildByName("volume-mirror-attributes");
      if (mirrorInfo != null) {
         boolean isDpMirror = Boolean.parseBoolean(mirrorInfo.getChildContent("is-data-protection-mirror"));
         boolean isLsMirror = Boolean.parseBoolean(mirrorInfo.getChildContent("is-load-sharing-mirror"));
         // Either mirror kind marks the volume as a destination; the source flag and mirror
         // details are then filled by snapmirrorUtil when the vserver is licensed or isSNOrLater
         // is true.
         vol.setSnapMirrorDest(isDpMirror || isLsMirror);
         if (this.controllerUtil.isLicensed(dataVServer, "snapmirror") || dataVServer.isSNOrLater()) {
            this.controllerUtil.snapmirrorUtil.determineIfVolIsSnapMirrorSourceAndGetSnapMirrorInfos(dataVServer, naServer, vol.getName(), vol);
         }
      }

      NaElement securityInfo = volInfo.getChildByName("volume-security-attributes");
      if (securityInfo != null) {
         NaElement unixPermissions = securityInfo.getChildByName("volume-security-unix-attributes");
         vol.setUnixPermissions(unixPermissions.getChildContent("permissions"));
         vol.setUnixUserId(unixPermissions.getChildIntValue("user-id", -1));
         vol.setUnixGroupId(unixPermissions.getChildIntValue("group-id", -1));
      }

      NaElement snapshotAutodeleteInfo = volInfo.getChildByName("volume-snapshot-autodelete-attributes");
      if (snapshotAutodeleteInfo != null) {
         boolean isAutoDeleteEnabled = Boolean.parseBoolean(snapshotAutodeleteInfo.getChildContent("is-autodelete-enabled"));
         vol.setSnapshotAutoDeleteEnabled(isAutoDeleteEnabled);
         // Trigger and commitment are updated only when autodelete is enabled; a disabled reply
         // leaves their earlier values on a reused object.
         if (isAutoDeleteEnabled) {
            vol.setSnapshotAutoDeleteTrigger(snapshotAutodeleteInfo.getChildContent("trigger"));
            vol.setSnapshotAutoDeleteCommitment(snapshotAutodeleteInfo.getChildContent("commitment"));
         }
      }

      NaElement snapshotInfo = volInfo.getChildByName("volume-snapshot-attributes");
      if (snapshotInfo != null) {
         boolean isSnapDirAccessEnabled = Boolean.parseBoolean(snapshotInfo.getChildContent("snapdir-access-enabled"));
         vol.setSnapDirAccessEnabled(isSnapDirAccessEnabled);
      }

      NaElement exportInfo = volInfo.getChildByName("volume-export-attributes");
      if (exportInfo != null) {
         vol.setExportPolicyName(exportInfo.getChildContent("policy"));
      }

      NaServer threadNaServer = this.getNaServer(dataVServer);
      if (threadNaServer != null) {
         try {
            boolean retrieveSis = false;
            // sis-get runs only when the preference asks for it, the skip-sis marker is absent and
            // the volume's effective SIS flag is already true from the record or a reused object.
            if (this.prefs.getSisInformation()) {
               retrieveSis = true;
            }

            if (elementsToRetrieve != null && elementsToRetrieve.contains("skip-sis")) {
               retrieveSis = false;
            }

            if (retrieveSis && vol.isSisEnabled()) {
               logger.trace("Invoking sis-get for " + vol.getName());
               NaElement xi = new NaElement("sis-get");
               xi.addNewChild("path", "/vol/" + vol.getName());
               NaElement xo = this.invokeZAPI(dataVServer, threadNaServer, xi, 600000L);
               NaElement attributes = xo.getChildByName("attributes");
               if (attributes != null) {
                  NaElement sisInfo = attributes.getChildByName("sis-status-info");
                  vol.setSisEnabled("enabled".equals(sisInfo.getChildContent("state")));
                  vol.setSisEnabledRaw("enabled".equals(sisInfo.getChildContent("state")));
                  vol.setBackgroundDedupeEnabled(vol.isSisEnabled());
                  vol.setSisType(sisInfo.getChildContent("type"));
                  vol.setSisState(sisInfo.getChildContent("state"));
                  vol.setSisStatus(sisInfo.getChildContent("status"));
                  // Timestamps are seconds and are multiplied by 1000 for Date, then formatted in
                  // the default locale; a missing timestamp becomes 0 and formats as the epoch.
                  vol.setLastSisBeginDate(DateFormat.getDateTimeInstance().format(new Date(sisInfo.getChildLongValue("last-op-begin-timestamp", 0L) * 1000L)));
                  vol.setLastSisEndDate(DateFormat.getDateTimeInstance().format(new Date(sisInfo.getChildLongValue("last-op-end-timestamp", 0L) * 1000L)));
                  vol.setSisSchedule(sisInfo.getChildContent("schedule"));
                  // Compression counts as on when either the background or the inline compression
                  // flag is "true", but only while raw SIS is enabled.
                  if (vol.isSisEnabledRaw()) {
                     vol.setCompressionEnabled("true".equals(sisInfo.getChildContent("is-compression-enabled")) || "true".equals(sisInfo.getChildContent("is-inline-compression-enabled")));
                  } else {
                     vol.setCompressionEnabled(false);
                  }

                  vol.setSisPolicy(sisInfo.getChildContent("policy"));
                  vol.setInlineDedupeEnabled("true".equals(sisInfo.getChildContent("is-inline-dedupe-enabled")));
                  // Under the inline-only policy, background dedupe is off and the effective flag
                  // follows inline dedupe. For example state "enabled" with inline dedupe false
                  // gives raw true, effective false, state "disabled", and compression taken from
                  // the inline compression flag alone.
                  if ("inline-only".equals(vol.getSisPolicy())) {
                     vol.setBackgroundDedupeEnabled(false);
                     boolean isDedupeEnabled = false;
                     if (vol.isInlineDedupeEnabled()) {
                        isDedupeEnabled = true;
                     }

                     if (!isDedupeEnabled) {
                        vol.setSisEnabled(false);
                        vol.setSisState("disabled");
                     }

                     if (vol.isSisEnabledRaw()) {
                        vol.setCompressionEnabled("true".equals(sisInfo.getChildContent("is-inline-compression-enabled")));
                     } else {
                        vol.setCompressionEnabled(false);
                     }
                  }
               }
            }
         } catch (NaAPIFailedException e) {
            // An API failure from sis-get marks both SIS and compression off, while any other
            // exception is logged and flagged on the vserver.
            vol.setSisEnabled(false);
            vol.setCompressionEnabled(false);
         } catch (Exception e) {
            logger.error("getVolume: " + dataVServer + " " + vol.getName() + " failed to get snapmirror status : " + e.getMessage());
            dataVServer.setErrorMessage(vol.getName() + " failed to get snapmirror status");
            dataVServer.setErrorEncountered(true);
         }

         // Quota work runs only for online volumes and only when at least one quota step is still
         // wanted.
         if ("online".equals(vol.getState()) && (wantsQuotaReport || wantsQuota)) {
            try {
               String nextTag = null;
               Map<String, NaElement> quotaMap = new HashMap<>();
               // The quota report is paged by next-tag and collected into a map keyed by tree
               // name; the qtree loop below only checks its keys.
               if (wantsQuotaReport) {
                  logger.trace("Calling quota-report for " + vol.getName());

                  do {
                     NaElement api = new NaElement("quota-report-iter");
                     api.addNewChild("path", "/vol/" + vol.getName());
                     if (this.controllerUtil.iteratorSize > 0L) {
                        api.addNewChild("max-records", "" + this.controllerUtil.iteratorSize);
                     }

                     if (nextTag != null) {
                        api.addNewChild("tag", nextTag);
                     }

                     NaElement result = this.invokeZAPI(dataVServer, threadNaServer, api, 600000L);
                     NaElement attributesList = result.getChildByName("attributes-list");
                     if (attributesList == null) {
                        break;
                     }

                     List<NaElement> quotas = getChildren(result.getChildByName("attributes-list").getChildren());

                     for (NaElement quota : quotas) {
                        String qtree = quota.getChildContent("tree");
                        quotaMap.put(qtree, quota);
                     }

                     nextTag = result.getChildContent("next-tag");
                  } while(nextTag != null);
               }

               if (wantsQuota) {
                  Map<String, NtapQtree> qtrees = vol.getQtrees();
                  logger.trace("Calling qtree-list for " + vol.getName());

                  do {
                     NaElement api = new NaElement("qtree-list-iter");
                     NaElement query = new NaElement("query");
                     NaElement qtreeQueryInfo = new NaElement("qtree-info");
                     // The vserver name for the qtree query is resolved by MCCManager from the
                     // controller manager, and the query names both vserver and volume.
                     qtreeQueryInfo.addNewChild("vserver", MCCManager.getInstance(this.controllerUtil.controllerManager).getVServerNameByUuid(dataVServer));
                     qtreeQueryInfo.addNewChild("volume", vol.getName());
                     query.addChildElem(qtreeQueryInfo);
                     api.addChildElem(query);
                     if (this.controllerUtil.iteratorSize > 0L) {
                        api.addNewChild("max-records", "" + this.controllerUtil.iteratorSize);
                     }

                     if (nextTag != null) {
                        api.addNewChild("tag", nextTag);
                     }

                     NaElement result = this.invokeZAPI(dataVServer, threadNaServer, api, 1260000L);
                     NaElement attributesList = result.getChildByName("attributes-list");
                     if (attributesList == null) {
                        break;
                     }

                     List<NaElement> qtreeInfos = getChildren(result.getChildByName("attributes-list").getChildren());

                     for (NaElement qtreeInfo : qtreeInfos) {
                        String qtreeName = qtreeInfo.getChildContent("qtree");
                        if ("".equals(qtreeName)) {
                           continue;
                        }

                        // As in the 7-mode path, the flag is true when the quota report had an
                        // entry for the same qtree name.
                        NtapQtree qtree = new NtapQtree(qtreeName, quotaMap.containsKey(qtreeName));
                        qtrees.put(qtreeName, qtree);
                     }

                     nextTag = result.getChildContent("next-tag");
                  } while(nextTag != null);
               }
            } catch (Exception ex) {
               // Failures are only logged; qtrees are added or replaced and never removed here, so
               // a reused volume keeps qtree entries from earlier refreshes.
               logger.error("Exception while calling quota-report/qtree-list.", ex);
            }
         }

         // Closed only after the sis and quota steps, which both use this connection.
         threadNaServer.close();
      } else {
         logger.error("getVolume: " + dataVServer + " " + vol.getName() + " unable to get thread connected to controller.");
      }

      vol.setLastUpdate(new Date());
      return vol;
   }

   /**
    * Creates a 7-mode volume with the size written as megabytes plus "m", so 2048 becomes "2048m",
    * and the space reserve sent as the enum constant name. After success it clears cached volume
    * data, sets the qtree security style on "/vol/<name>" when one is given, and refreshes just
    * that volume into the filer's map before returning the name.
    */
   String createVolume(NtapFiler filer, NaServer naServer, NtapVolumeSpec volSpec) throws NaAPIFailedException {
      logger.debug("createVolume (7-mode): " + volSpec);
      String volumeName = volSpec.getVolumeName();
      NaElement xi = new NaElement("volume-create");
      xi.addNewChild("volume", volumeName);
      xi.addNewChild("containing-aggr-name", volSpec.getAggregateName());
      xi.addNewChild("size", volSpec.getSizeInMB() + "m");
      xi.addNewChild("space-reserve", volSpec.getSpaceReserve().name());
      // Alignment is sent only when both a positive sector and a suffix are given; either one
      // alone is ignored.
      if (volSpec.getVmAlignSector() > 0 && volSpec.getVmAlignSuffix() != null) {
         xi.addNewChild("vm-align-sector", Integer.toString(volSpec.getVmAlignSector()));
         xi.addNewChild("vm-align-suffix", volSpec.getVmAlignSuffix());
      }

      try {
         NaElement xo = this.invokeZAPI(filer, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         logger.info("Create " + volSpec.getVolumeName() + ":" + xo.getAttr("status") + ".");
      } catch (NaAPIFailedException e) {
         // A failed create marks the filer, logs, and throws a wrapped exception, so the security
         // and refresh steps never run.
         filer.setErrorEncountered(true);
         logger.error("createVolume: " + filer + " Unable to create volume. " + e.getMessage());
         throw this.makeNaAPIFailedException("Failed to createVolume " + volumeName, e);
      }

      if (volSpec.getSecurityStyle() != null) {
         this.controllerUtil.exportUtil.setQtreeSecurity(filer, naServer, "/vol/" + volumeName, volSpec.getSecurityStyle());
      }

      this.populateVolume(filer, naServer, volumeName);
      return volumeName;
   }

   /**
    * Renames on the controller and clears cached entries with the "volume" prefix; the vserver's
    * volume map is not updated here and still holds the old name.
    */
   void volumeRename(NtapDataVServer dataVServer, NaServer naServer, String oldVolumeName, String newVolumeName) throws NaAPIFailedException {
      NaElement xi = new NaElement("volume-rename");
      xi.addNewChild("volume", oldVolumeName);
      xi.addNewChild("new-volume-name", newVolumeName);

      try {
         this.invokeZAPI(dataVServer, naServer, xi, 0L);
         this.blastCacheValues("volume");
         logger.info("Renamed volume " + oldVolumeName + " to " + newVolumeName + ".");
      } catch (NaAPIFailedException e) {
         logger.error("volumeRename: " + dataVServer + " Unable to renameVolume.", e);
         throw this.makeNaAPIFailedException("volumeRename: " + dataVServer + " Unable to renameVolume.", e);
      }
   }

   /**
    * Creates a c-mode volume; required fields are always sent, and optional ones only when set.
    * Encryption and tiering also need atLeastHN, and user and group ids are skipped when they
    * equal -1. After success the cache is cleared, the root volume's load-sharing mirror is
    * checked when direct updates are supported, and the new volume is refreshed into the vserver's
    * map.
    */
   String createVolume(NtapDataVServer dataVServer, NaServer naServer, NtapVolumeSpec volSpec) throws NaAPIFailedException {
      logger.debug("createVolume (c-mode): " + volSpec);
      String volumeName = volSpec.getVolumeName();
      NaElement xi = new NaElement("volume-create");
      xi.addNewChild("volume", volumeName);
      xi.addNewChild("containing-aggr-name", volSpec.getAggregateName());
      xi.addNewChild("size", volSpec.getSizeInMB() + "m");
      xi.addNewChild("space-reserve", volSpec.getSpaceReserve().name());
      xi.addNewChild("volume-type", volSpec.getVolumeType().name());
      if (NtapVersion.create(dataVServer).atLeastHN() && volSpec.getEncryption() != null) {
         xi.addNewChild("encrypt", volSpec.getEncryption());
      }

      if (NtapVersion.create(dataVServer).atLeastHN() && volSpec.getTieringPolicy() != null) {
         xi.addNewChild("tiering-policy", volSpec.getTieringPolicy());
      }

      if (volSpec.getSnapshotPolicy() != null) {
         xi.addNewChild("snapshot-policy", volSpec.getSnapshotPolicy());
      }

      if (volSpec.getQosPolicyGroupName() != null) {
         xi.addNewChild("qos-policy-group-name", volSpec.getQosPolicyGroupName());
      }

      if (volSpec.getVmAlignSector() > 0 && volSpec.getVmAlignSuffix() != null) {
         xi.addNewChild("vm-align-sector", Integer.toString(volSpec.getVmAlignSector()));
         xi.addNewChild("vm-align-suffix", volSpec.getVmAlignSuffix());
      }

      if (volSpec.getSecurityStyle() != null) {
         xi.addNewChild("volume-security-style", volSpec.getSecurityStyle().name());
      }

      if (volSpec.getSecurityPermissions() != null) {
         xi.addNewChild("unix-permissions", volSpec.getSecurityPermissions());
      }

      if (volSpec.getUserId() != -1) {
         xi.addNewChild("user-id", String.valueOf(volSpec.getUserId()));
      }

      if (volSpec.getGroupId() != -1) {
         xi.addNewChild("group-id", String.valueOf(volSpec.getGroupId()));
      }

      if (volSpec.getJunctionPath() != null) {
         xi.addNewChild("junction-path", volSpec.getJunctionPath());
      }

      if (volSpec.getExportPolicy() != null) {
         xi.addNewChild("export-policy", volSpec.getExportPolicy());
      }

      try {
         NaElement xo = this.invokeZAPI(dataVServer, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         logger.info("Create " + volumeName + ":" + xo.getAttr("status") + ".");
      } catch (NaAPIFailedException e) {
         dataVServer.setErrorEncountered(true);
         logger.error("createVolume: " + dataVServer + " Unable to create volume.", e);
         // A failed create marks the vserver and throws a wrapped exception before the mirror
         // check and refresh.
         throw this.makeNaAPIFailedException("Failed to createVolume " + volumeName, e);
      }

      // The root mirror check is done only when snapmirrorUtil reports direct LS mirror updates
      // are supported; otherwise it is only logged.
      if (this.controllerUtil.snapmirrorUtil.supportsDirectLsMirrorUpdate(dataVServer)) {
         this.checkForLSRootVol(dataVServer, volumeName);
      } else {
         logger.debug("not checking for LS root volume, since " + dataVServer.getName() + " is a direct-connect vserver and its version is less than 8.2.3.");
      }

      this.populateVolume(dataVServer, naServer, volumeName, null);
      return volumeName;
   }

   /**
    * Looks only at the first source relationship of the vserver's root volume and, when its type
    * contains "load_sharing", updates that mirror with the preference timeout. It returns false
    * when there is no relationship or an API call fails, and true otherwise, including when the
    * first relationship is not load sharing. Only NaAPIFailedException is caught; other exceptions
    * reach the caller.
    */
   boolean checkForLSRootVol(NtapDataVServer dataVServer, String volumeName) {
      boolean hasLSRootVol = false;

      try {
         Iterator iterator = this.controllerUtil.snapmirrorUtil.getSnapMirrorSourceRelationships(dataVServer, dataVServer.getRootVolume()).iterator();
         if (!iterator.hasNext()) {
            return false;
         }

         // only the first relationship of the root volume is inspected
         NtapSnapMirrorInfo temp = (NtapSnapMirrorInfo)iterator.next();
         if (temp.getRelationshipType().contains("load_sharing")) {
            hasLSRootVol = true;
            logger.info("Root volume " + dataVServer.getRootVolume() + " is in an LS mirror.  Updating relationship...");
            this.controllerUtil.snapmirrorUtil.updateLSMirror(dataVServer, dataVServer.getRootVolume(), this.prefs.getRootVolMirrorUpdateTimeout());
         }

         return true;
      } catch (NaAPIFailedException nafe) {
         // hasLSRootVol tells which step failed: true means the mirror update failed, false means
         // listing the relationships failed.
         if (hasLSRootVol) {
            logger.error("Failed to update LS mirror relationship for the root volume of vserver: " + dataVServer.getName() + ".  It is possible that the volume being created '" + volumeName + "' will fail to mount.");
            return false;
         } else {
            logger.error("Failed to retrieve SnapMirror relationships for the root volume of vserver: " + dataVServer.getName() + ".  If the root volume is the source of an LS mirror, then the volume being created '" + volumeName + " may fail to mount.");
            return false;
         }
      }
   }

   /**
    * Restricts a cached volume through a connection built just for this call and invokeElem
    * directly, closing it in finally. Error number 13061 is tolerated and the cached state still
    * becomes "restricted"; any other API error is rethrown and other exceptions are wrapped.
    */
   void restrictVolume(NtapController controller, String volumeName) throws NaAPIFailedException {
      logger.trace("restrictVolume(" + controller.getName() + ":" + volumeName + "): enter");
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (volume != null) {
         try {
            logger.info("Online " + volumeName + ".");
            NaElement xi = new NaElement("volume-restrict");
            xi.addNewChild("name", volumeName);
            NaServer restrictNaServer = this.getNaServer(controller);
            try {
               restrictNaServer.invokeElem(xi);
            } finally {
               restrictNaServer.close();
            }
            logger.debug(volumeName + " is now restricted.");
         } catch (NaAPIFailedException e) {
            // Only error number 13061 passes through silently; the code then goes on to set the
            // cached state.
            if (e.getErrno() != 13061) {
               logger.error("Failed to restrict " + volumeName + ".", e);
               throw e;
            }
         } catch (Exception ex) {
            logger.error("Failed to restrict " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to restrict volume " + volumeName, ex);
         }

         volume.setState("restricted");
      }

      logger.debug("restrictVolume(" + controller.getName() + ":" + volumeName + "): exit");
   }

   /**
    * Destroys without removing a parent that has no clones left.
    */
   void destroyVolume(NtapController controller, NaServer naServer, String volumeName) throws NaAPIFailedException {
      this.destroyVolume(controller, naServer, volumeName, false);
   }

   /**
    * Takes the volume offline first, which for vservers also unmounts it, then destroys it and
    * clears volume and aggregate caches. For a clone, the entry is removed, the parent is
    * refreshed, and when the parent has no clones left and the flag is set, the parent is
    * destroyed through the two-argument overload. So at most one parent level is removed:
    * destroying clone C of P removes P, but never P's own parent.
    */
   void destroyVolume(NtapController controller, NaServer naServer, String volumeName, boolean destroyParentIfLastClone) throws NaAPIFailedException {
      logger.debug("destroyVolume: " + volumeName);
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (volume != null) {
         this.offlineVolume(controller, naServer, volumeName);

         try {
            logger.info("Destroy " + volumeName + ".");
            NaElement xi = new NaElement("volume-destroy");
            xi.addNewChild("name", volumeName);
            this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
            this.blastCacheValues("aggr-");
            logger.debug(volumeName + " has been destroyed.");
         } catch (NaAPIFailedException ex) {
            controller.setErrorEncountered(true);
            logger.error("Failed to destroy  " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to destroy " + volumeName, ex);
         }

         if (volume.getParentVolumeName() != null) {
            controller.getVolumes().remove(volumeName);
            if (controller instanceof NtapFiler) {
               // The 7-mode refresh reuses the filer's map and replaces only the parent's entry,
               // while the c-mode refresh passes a null section set.
               this.populateVolume((NtapFiler)controller, naServer, volume.getParentVolumeName());
            } else {
               this.populateVolume((NtapDataVServer)controller, naServer, volume.getParentVolumeName(), null);
            }

            NtapVolume parent = controller.getVolumes().get(volume.getParentVolumeName());
            if (parent.getCloneChildCount() == 0) {
               if (destroyParentIfLastClone) {
                  logger.debug("destroyVolume removing parent " + parent.getName());
                  this.destroyVolume(controller, naServer, parent.getName());
               } else {
                  logger.debug("destroyVolume leaving parent " + parent.getName());
               }
            } else {
               logger.debug("destroyVolume leaving parent " + parent.getName() + " because of " + parent.getCloneChildCount() + " clones.");
            }
         } else {
            // A volume without a parent is removed from the cache map here.
            controller.getVolumes().remove(volumeName);
         }
      }
   }

   /**
    * Returns true when any move record for the volume has a state other than "done"; no records,
    * or no attributes-list, gives false.
    */
   boolean isVolumeMoving(NtapAdminVServer filer, NaServer naServer, String volumeName) throws NaAPIFailedException {
      boolean stillRunning = false;
      NaElement xi = new NaElement("volume-move-get-iter");
      NaElement child = new NaElement("query");
      child.addNewChild("volume", volumeName);
      xi.addChildElem(child);
      NaElement xo = this.invokeZAPI(filer, naServer, xi, 0L);
      NaElement moves = xo.getChildByName("attributes-list");
      List<NaElement> theVals = moves == null ? null : getChildren(moves.getChildren());
      if (theVals != null) {
         for (NaElement currChild : theVals) {
            String state = currChild.getChildContent("state");
            if (!"done".equals(state)) {
               stillRunning = true;
            }
         }
      }

      return stillRunning;
   }

   /**
    * Mounts the volume at the given junction path and clears volume caches; every failure is
    * wrapped, and the cached volume's junction path is not changed here.
    */
   void mountVolume(NtapDataVServer dataVServer, NaServer naServer, String volumeName, String exportPath) throws NaAPIFailedException {
      NaElement xi = new NaElement("volume-mount");
      xi.addNewChild("volume-name", volumeName);
      xi.addNewChild("junction-path", exportPath);
      String message = "Mounted " + volumeName + " to " + exportPath;

      try {
         this.invokeZAPI(dataVServer, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         logger.info(message);
      } catch (Exception ex) {
         logger.error("Failed to " + message, ex);
         throw this.makeNaAPIFailedException(message + " Error: " + ex.getMessage(), ex);
      }
   }

   /**
    * For data vservers the volume is force-unmounted first, ignoring any failure, then offlined
    * after a one-second pause. Error number 13042 from the offline call is tolerated, and the
    * cached state becomes "offline" whenever the call succeeds or gives that error.
    */
   void offlineVolume(NtapController controller, NaServer naServer, String volumeName) throws NaAPIFailedException {
      logger.debug("offlineVolume: " + volumeName);
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (volume != null) {
         if (controller instanceof NtapDataVServer) {
            try {
               // The cast selects the NtapDataVServer overload of unmountVolume, which forces the
               // unmount, rather than the general NtapController one.
               this.unmountVolume((NtapDataVServer)controller, naServer, volumeName);
            } catch (Throwable e) {
            }

            try {
               // One-second pause between unmount and offline; an interrupt only logs a warning
               // and the offline still follows.
               Thread.sleep(1000L);
            } catch (InterruptedException ex) {
               logger.warn("Interrupted exception while sleeping after unmount");
            }
         }

         try {
            logger.info("Offline " + volumeName + ".");
            NaElement xi = new NaElement("volume-offline");
            xi.addNewChild("name", volumeName);
            this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
            logger.debug(volumeName + " is now offline.");
         } catch (NaAPIFailedException ex) {
            if (ex.getErrno() != 13042) {
               logger.error("Failed to offline " + volumeName + ".", ex);
               throw this.makeNaAPIFailedException("Failed to offline " + volumeName + ".  Error: " + ex.getMessage(), ex);
            }
         } catch (Exception ex) {
            logger.error("Failed to offline " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to offline " + volumeName + ".  Error: " + ex.getMessage(), ex);
         }

         volume.setState("offline");
      }
   }

   /**
    * Brings a cached volume online and marks the cached state "online"; all failures are wrapped,
    * so the cached state changes only on success.
    */
   void onlineVolume(NtapController controller, NaServer naServer, String volumeName) throws NaAPIFailedException {
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (volume != null) {
         try {
            NaElement xi = new NaElement("volume-online");
            xi.addNewChild("name", volumeName);
            this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
            logger.debug(volumeName + " is now online.");
         } catch (Exception ex) {
            logger.error("Failed to online " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to online " + volumeName + ".  Error: " + ex.getMessage(), ex);
         }

         volume.setState("online");
      }
   }

   /**
    * Overload used when the static type is not NtapDataVServer; on success it clears the cached
    * junction path of the volume.
    */
   void unmountVolume(NtapController controller, NaServer naServer, String volumeName) throws NaAPIFailedException {
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (volume != null) {
         try {
            NaElement xi = new NaElement("volume-unmount");
            xi.addNewChild("volume-name", volumeName);
            this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
            logger.debug(volumeName + " is now unmounted.");
         } catch (Exception ex) {
            logger.error("Failed to offline " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to unmount " + volumeName + ".  Error: " + ex.getMessage(), ex);
         }

         volume.setJunctionPath(null);
      }
   }

   /**
    * Turns fs_size_fixed off first, treating failure as a warning only, then sets the new size as
    * megabytes plus "m". For a vfiler with a known physical filer the size call goes to the
    * physical filer's connection, which is closed afterwards. Returns the volume-size the reply
    * reports, which may be null.
    */
   String resizeVolume(NtapFiler filer, NaServer naServer, String volName, String sizeInMB) throws NaAPIFailedException {
      logger.debug("resizeVolume (7-mode): " + volName + " to " + sizeInMB + " MB.");
      String size = null;
      NaElement xi = new NaElement("volume-set-option");
      xi.addNewChild("volume", volName);
      xi.addNewChild("option-name", "fs_size_fixed");
      xi.addNewChild("option-value", "off");

      try {
         this.invokeZAPI(filer, naServer, xi, 0L);
         this.blastCacheValues("volume-");
      } catch (Exception ex) {
         logger.warn(String.format("WARNING ONLY: Failed to set the fs_size_fixed option on volume (%s) to off", volName));
      }

      NaServer localNaServer = naServer;
      // If building the physical filer's connection fails, the size call falls back to the
      // caller's connection.
      if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
         try {
            localNaServer = this.getNaServer(filer.getPhysicalFiler());
         } catch (Exception ex) {
            logger.error("Failed to build naServer for the physical filer", ex);
         }
      }

      xi = new NaElement("volume-size");
      xi.addNewChild("volume", volName);
      xi.addNewChild("new-size", sizeInMB + "m");

      try {
         NaElement xo = this.invokeZAPI(filer, localNaServer, xi, 0L);
         this.blastCacheValues("volume-");
         size = xo.getChildContent("volume-size");
         return size;
      } catch (Exception ex) {
         logger.error("Failed to resize volume " + volName + " to " + sizeInMB + " MB.", ex);
         throw this.makeNaAPIFailedException("Failed to resize volume " + volName + " to " + sizeInMB + " MB.  Error: " + ex.getMessage(), ex);
      } finally {
         closeIfOther(localNaServer, naServer);
      }
   }

   /**
    * Same two steps as the 7-mode resize without the vfiler redirect; the option step also clears
    * aggregate caches.
    */
   String resizeVolume(NtapDataVServer dataVServer, NaServer naServer, String volName, String sizeInMB) throws NaAPIFailedException {
      logger.debug("resizeVolume (c-mode): " + volName + " to " + sizeInMB + " MB.");
      String size = null;
      NaElement xi = new NaElement("volume-set-option");
      xi.addNewChild("volume", volName);
      xi.addNewChild("option-name", "fs_size_fixed");
      xi.addNewChild("option-value", "off");

      try {
         this.invokeZAPI(dataVServer, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         this.blastCacheValues("aggr-");
      } catch (Exception ex) {
         logger.warn(String.format("WARNING ONLY: Failed to set the fs_size_fixed option on volume (%s) to off", volName));
      }

      xi = new NaElement("volume-size");
      xi.addNewChild("volume", volName);
      xi.addNewChild("new-size", sizeInMB + "m");

      try {
         NaElement xo = this.invokeZAPI(dataVServer, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         size = xo.getChildContent("volume-size");
         return size;
      } catch (Exception ex) {
         logger.error("Failed to resize volume " + volName + " to " + sizeInMB + " MB.", ex);
         throw this.makeNaAPIFailedException("Failed to resize volume " + volName + " to " + sizeInMB + " MB.  Error: " + ex.getMessage(), ex);
      }
   }

   /**
    * enabled must not be null, because it is turned to text for both the log and the request;
    * increment and maximum are sent only when both are given, each in megabytes with an "m"
    * suffix.
    */
   void setVolumeAutoSize(NtapController controller, NaServer naServer, String volumeName, Long incrementInMB, Long maxInMB, Boolean enabled) throws NaAPIFailedException {
      logger.debug("setVolAutoSize: " + volumeName + " inc " + incrementInMB + " max " + maxInMB + " enable " + enabled.toString());
      NaElement xi = new NaElement("volume-autosize-set");
      xi.addNewChild("volume", volumeName);
      xi.addNewChild("is-enabled", enabled.toString());
      if (incrementInMB != null && maxInMB != null) {
         xi.addNewChild("increment-size", incrementInMB.toString() + "m");
         xi.addNewChild("maximum-size", maxInMB.toString() + "m");
      }

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         logger.info("AutoSize for " + volumeName + ":" + xo.getAttr("status") + ".");
      } catch (Exception ex) {
         logger.error("Failed to set AutoSize for " + volumeName + ".", ex);
         throw this.makeNaAPIFailedException("Failed to set AutoSize for " + volumeName + ".  Error: " + ex.getMessage(), ex);
      }
   }

   /**
    * Sets the autosize mode and, independently, the increment and maximum when each is non-null.
    */
   void setVolumeAutoGrowThreshold(NtapController controller, NaServer naServer, String volumeName, String mode, Long incrementInMB, Long maxInMB) throws NaAPIFailedException {
      logger.debug("setVolAutoSize: " + volumeName + " Mode:" + mode + " inc " + incrementInMB + " max " + maxInMB);
      NaElement xi = new NaElement("volume-autosize-set");
      xi.addNewChild("volume", volumeName);
      xi.addNewChild("mode", mode);
      if (incrementInMB != null) {
         xi.addNewChild("increment-size", incrementInMB.toString() + "m");
      }

      if (maxInMB != null) {
         xi.addNewChild("maximum-size", maxInMB.toString() + "m");
      }

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         logger.info("AutoSize for " + volumeName + ":" + xo.getAttr("status") + ".");
      } catch (Exception ex) {
         logger.error("Failed to set AutoSize for " + volumeName + ".", ex);
         throw this.makeNaAPIFailedException("Failed to set AutoSize for " + volumeName + ".  Error: " + ex.getMessage(), ex);
      }
   }

   /**
    * Works only when atLeastSN is true; on older controllers it always throws. The maximum is sent
    * only together with a mode, so with no mode the request names just the volume.
    */
   void setVolumeAutoSize(NtapController controller, NaServer naServer, String volumeName, Long maxInMB, String mode) throws NaAPIFailedException {
      logger.debug("setVolAutoSize: " + volumeName + " mode " + mode + " max " + maxInMB);
      NaElement xi = new NaElement("volume-autosize-set");
      xi.addNewChild("volume", volumeName);
      logger.debug("setVolAutoSize: Controller version is greater then SN " + NtapVersion.create(controller).atLeastSN());
      if (NtapVersion.create(controller).atLeastSN()) {
         if (mode != null) {
            logger.debug("setVolAutoSize: Mode and max size set succefully");
            xi.addNewChild("mode", mode);
            if (maxInMB != null) {
               xi.addNewChild("maximum-size", maxInMB.toString() + "m");
            }
         }

         try {
            NaElement xo = this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
            logger.info("AutoSize for " + volumeName + ":" + xo.getAttr("status") + ".");
            return;
         } catch (Exception ex) {
            logger.error("Failed to set AutoSize for " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to set AutoSize for " + volumeName + ".  Error: " + ex.getMessage(), ex);
         }
      }

      throw this.makeNaAPIFailedException("Failed to set volume size:Version issue");
   }

   /**
    * Works out a policy and background and inline compression flags from the requested state,
    * atLeastFS, whether the volume is on AFFP, and its SIS state, then sends sis-set-config only
    * when that differs from what is cached. For a data vserver the volume is refreshed with only
    * the sis group first; whether that refresh updates this same object depends on getVolume
    * reusing the cached instance.
    */
   void setVolumeCompression(NtapController controller, NaServer naServer, String volumeName, boolean compressionEnabled) throws NaAPIFailedException {
      logger.debug("setVolumeCompression: start");
      boolean isAffp = false;
      if (controller instanceof NtapDataVServer) {
         isAffp = ((NtapDataVServer)controller).isVolumeOnAffp(volumeName);
      }

      boolean isAtLeastFs = NtapVersion.create(controller).atLeastFS();
      NtapVolume volume = controller.getVolumes().get(volumeName);
      if (controller instanceof NtapDataVServer) {
         this.populateVolume((NtapDataVServer)controller, naServer, volumeName, Utils.toSet(new String[]{"volume-sis-attributes", "skip-qtree"}));
      }

      String policy = volume.getSisPolicy();
      boolean inline = false;
      boolean background = false;
      // Before atLeastFS, compression needs SIS already enabled, and the call fails before
      // changing anything otherwise.
      if (compressionEnabled && !volume.isSisEnabled() && !isAtLeastFs) {
         logger.error("Failed to enable compression. Volume " + volumeName + " does not have SiS enabled");
         throw this.makeNaAPIFailedException("Failed to enable compression. Volume " + volumeName + " does not have SiS enabled");
      }

      // From atLeastFS on, the policy is "default" for SIS volumes and "inline-only" otherwise,
      // but always "default" when the volume is not on AFFP.
      if (isAtLeastFs) {
         if (volume.isSisEnabled()) {
            policy = "default";
         } else {
            policy = "inline-only";
         }

         if (!isAffp) {
            policy = "default";
         }
      }

      // Enabling turns on SIS first when the raw flag is off, then always sets background
      // compression. Example at atLeastFS on AFFP with SIS on: policy "default", background and
      // inline true; without SIS: inline true and policy "inline-only".
      if (compressionEnabled) {
         if (!volume.isSisEnabledRaw()) {
            NaElement xi = new NaElement("sis-enable");
            xi.addNewChild("path", "/vol/" + volume.getName());

            try {
               this.invokeZAPI(controller, naServer, xi, 0L);
               this.blastCacheValues("volume-");
               this.blastCacheValues("sis-");
            } catch (Exception ex) {
               logger.error("Failed to enable sis", ex);
               throw this.makeNaAPIFailedException("Failed to enable sis in preparation of using compression. Error: " + ex.getMessage(), ex);
            }
         }

         background = true;
         if (isAffp) {
            inline = true;
         } else {
            inline = false;
         }

         if (isAtLeastFs && !volume.isSisEnabled()) {
            inline = true;
            policy = "inline-only";
         }
      } else {
         background = false;
         inline = false;
      }

      boolean makeTheCall = true;
      // The call is skipped when the policy matches the cached one and both compression flags
      // equal the cached compression flag.
      if (Utils.areEqual(policy, volume.getSisPolicy()) && background == volume.isCompressionEnabled() && inline == volume.isCompressionEnabled()) {
         makeTheCall = false;
      }

      // It is also skipped at atLeastFS when the volume has no policy and compression is being
      // turned off.
      if (isAtLeastFs && volume.getSisPolicy() == null && !compressionEnabled && !inline) {
         makeTheCall = false;
      }

      if (makeTheCall) {
         // Any running SIS operation is stopped before the configuration change.
         this.stopSisIfNeeded(volume, controller, naServer);
         NaElement xi = new NaElement("sis-set-config");
         xi.addNewChild("path", "/vol/" + volume.getName());
         xi.addNewChild("enable-compression", "" + background);
         xi.addNewChild("enable-inline-compression", "" + inline);
         if (policy != null) {
            xi.addNewChild("policy-name", "" + policy);
         }

         try {
            // The call is handed to Utils.tryNTimesWithSleepAndReason with a count of 10 and a
            // 3000 pause value; a failure coming out of it is logged and wrapped.
            Utils.tryNTimesWithSleepAndReason(10, new Utils.Callback() {
               @Override
               public Object call() throws Exception {
                  VolumeUtil.this.invokeZAPI(controller, naServer, xi, 0L);
                  VolumeUtil.this.blastCacheValues("volume-");
                  VolumeUtil.this.blastCacheValues("sis-");
                  return null;
               }
            }, 3000L, "sis-set-config");
         } catch (Exception ex) {
            logger.error("Failed to enable compression", ex);
            throw this.makeNaAPIFailedException("Failed to enable compression. Error: " + ex.getMessage(), ex);
         }
      }

      logger.debug("setVolumeCompression: end");
   }

   /**
    * Refreshes the volume, decides whether inline dedupe is possible, and then either enables SIS,
    * fixes its policy and starts or stops it, or turns it off. Error number 13001 is tolerated on
    * policy changes and on the start call. When dedupe is off, a volume with compression at
    * atLeastFS is moved to the inline-only policy with inline compression kept instead of having
    * SIS disabled.
    */
   void setVolumeSis(NtapController controller, NaServer naServer, String volumeName, boolean dedupeEnabled, boolean dedupeOn, boolean rescan) throws NaAPIFailedException {
      logger.debug("setVolumeSis: start");
      if (controller instanceof NtapFiler) {
         this.populateVolume((NtapFiler)controller, naServer, volumeName);
      } else {
         this.populateVolume((NtapDataVServer)controller, naServer, volumeName, Utils.toSet(new String[]{"volume-sis-attributes", "skip-qtree"}));
      }

      NtapVolume volume = controller.getVolumes().get(volumeName);
      boolean isInlineDedupeCapable = false;
      NtapVersion version = NtapVersion.create(controller);
      // Inline dedupe needs atLeastFS2, a data vserver, and a cached containing aggregate that is
      // hybrid or a volume on AFFP; a missing aggregate leaves it off.
      if (version.atLeastFS2() && controller instanceof NtapDataVServer) {
         NtapAggregate aggr = controller.getAggregates().get(volume.getContainingAggregate());
         if (aggr != null) {
            if (aggr.isHybrid()) {
               isInlineDedupeCapable = true;
            }

            if (((NtapDataVServer)controller).isVolumeOnAffp(volumeName)) {
               isInlineDedupeCapable = true;
            }
         }
      }

      // The preference can switch inline dedupe off whatever the hardware allows.
      if (!this.prefs.wantsInlineDedupe()) {
         isInlineDedupeCapable = false;
      }

      NaElement xi;
      if (dedupeEnabled) {
         if (volume.isSisEnabledRaw()) {
            // Already-enabled SIS only gets inline dedupe added when possible, not yet on, and the
            // policy is not inline-only; error 13001 is tolerated.
            if (isInlineDedupeCapable && !volume.isInlineDedupeEnabled() && !"inline-only".equals(controller.getVolumes().get(volumeName).getSisPolicy())) {
               xi = new NaElement("sis-set-config");
               xi.addNewChild("path", "/vol/" + volume.getName());
               xi.addNewChild("enable-inline-dedupe", "true");

               try {
                  this.invokeZAPI(controller, naServer, xi, 0L);
                  this.blastCacheValues("volume-");
                  this.blastCacheValues("sis-");
               } catch (NaAPIFailedException nfe) {
                  if (nfe.getErrno() != 13001) {
                     throw this.makeNaAPIFailedException("Failed to change policy. Error: " + nfe.getMessage(), nfe);
                  }
               }
            }
         } else {
            logger.debug("Issuing the sis-enable command");
            xi = new NaElement("sis-enable");
            xi.addNewChild("path", "/vol/" + volume.getName());

            try {
               this.invokeZAPI(controller, naServer, xi, 0L);
               this.blastCacheValues("volume-");
               this.blastCacheValues("sis-");
            } catch (Exception ex) {
               logger.error("Failed to enable sis", ex);
               throw this.makeNaAPIFailedException("Failed to enable sis. Error: " + ex.getMessage(), ex);
            }
         }

         // The volume is refreshed so the inline-only check below sees the policy after enabling.
         if (controller instanceof NtapDataVServer) {
            this.populateVolume((NtapDataVServer)controller, naServer, volumeName, Utils.toSet(new String[]{"volume-sis-attributes", "skip-qtree"}));
         }

         this.stopSisIfNeeded(volume, controller, naServer);
         // An inline-only volume is switched to the default policy, with inline dedupe when
         // possible, refreshed, and must then report SIS enabled or the call fails.
         if ("inline-only".equals(controller.getVolumes().get(volumeName).getSisPolicy())) {
            xi = new NaElement("sis-set-config");
            xi.addNewChild("path", "/vol/" + volume.getName());
            xi.addNewChild("policy-name", "default");
            if (isInlineDedupeCapable) {
               xi.addNewChild("enable-inline-dedupe", "true");
            }

            try {
               this.invokeZAPI(controller, naServer, xi, 0L);
               this.blastCacheValues("volume-");
               this.blastCacheValues("sis-");
            } catch (NaAPIFailedException nfe) {
               if (nfe.getErrno() != 13001) {
                  throw this.makeNaAPIFailedException("Failed to change policy. Error: " + nfe.getMessage(), nfe);
               }
            } catch (Exception ex) {
               logger.error("Failed to start sis", ex);
               throw this.makeNaAPIFailedException("Failed to change policy. Error: " + ex.getMessage(), ex);
            }

            this.populateVolume((NtapDataVServer)controller, naServer, volumeName, Utils.toSet(new String[]{"volume-sis-attributes", "skip-qtree"}));
            if (!controller.getVolumes().get(volumeName).isSisEnabled()) {
               throw this.makeNaAPIFailedException("Unable to change policy on " + volumeName + " even after attempting to modify policy");
            }
         }

         if (dedupeOn) {
            logger.debug("Issuing the sis-start command");
            xi = new NaElement("sis-start");
            xi.addNewChild("path", "/vol/" + volume.getName());
            // rescan is sent as "true" or "false"; error 13001 from the start call is tolerated.
            xi.addNewChild("scan", rescan ? "true" : "false");

            try {
               this.invokeZAPI(controller, naServer, xi, 0L);
               this.blastCacheValues("volume-");
               this.blastCacheValues("sis-");
            } catch (NaAPIFailedException nfe) {
               if (nfe.getErrno() != 13001) {
                  throw this.makeNaAPIFailedException("Failed to start sis. Error: " + nfe.getMessage(), nfe);
               }
            } catch (Exception ex) {
               logger.error("Failed to start sis", ex);
               throw this.makeNaAPIFailedException("Failed to start sis. Error: " + ex.getMessage(), ex);
            }
         }

         // With dedupe requested off, any running SIS operation is stopped after enabling.
         if (!dedupeOn) {
            this.stopSisIfNeeded(volume, controller, naServer);
         }
      } else {
         boolean dedupeStopped = false;
         if (!dedupeOn) {
            dedupeStopped = this.stopSisIfNeeded(volume, controller, naServer);
         }

         // A three-second pause follows a successful stop before SIS is reconfigured or disabled;
         // an interrupt just ends the pause early.
         if (dedupeStopped) {
            try {
               Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
         }

         if (volume.isSisEnabled()) {
            boolean isItHandled = false;
            // A compressed volume at atLeastFS keeps inline compression under the inline-only
            // policy, with inline dedupe explicitly turned off when possible, instead of being
            // disabled.
            if (volume.isCompressionEnabled() && NtapVersion.create(controller).atLeastFS()) {
               xi = new NaElement("sis-set-config");
               xi.addNewChild("path", "/vol/" + volume.getName());
               xi.addNewChild("policy-name", "inline-only");
               if (isInlineDedupeCapable) {
                  xi.addNewChild("enable-inline-dedupe", "false");
               }

               xi.addNewChild("enable-inline-compression", "true");

               try {
                  this.invokeZAPI(controller, naServer, xi, 0L);
                  this.blastCacheValues("volume-");
                  this.blastCacheValues("sis-");
               } catch (NaAPIFailedException nfe) {
                  if (nfe.getErrno() != 13001) {
                     throw this.makeNaAPIFailedException("Failed to change policy. Error: " + nfe.getMessage(), nfe);
                  }
               } catch (Exception ex) {
                  logger.error("Failed to start sis", ex);
                  throw this.makeNaAPIFailedException("Failed to change policy. Error: " + ex.getMessage(), ex);
               }

               isItHandled = true;
            }

            if (!isItHandled) {
               logger.debug("Issuing the sis-disable command");
               xi = new NaElement("sis-disable");
               xi.addNewChild("path", "/vol/" + volume.getName());

               try {
                  this.invokeZAPI(controller, naServer, xi, 0L);
                  this.blastCacheValues("volume-");
                  this.blastCacheValues("sis-");
               } catch (Exception ex) {
                  logger.error("Failed to disable sis", ex);
                  throw this.makeNaAPIFailedException("Failed to disable sis. Error: " + ex.getMessage(), ex);
               }
            }
         }
      }

      logger.debug("setVolumeSis: end");
   }

   /**
    * Sends sis-stop only when the volume reports SIS as active; returns true only when that stop
    * succeeded, and a failed stop is logged at debug and returns false.
    */
   private boolean stopSisIfNeeded(NtapVolume volume, NtapController controller, NaServer naServer) throws NaAPIFailedException {
      if (volume.isSisActive()) {
         logger.debug("Issuing the sis-stop command");
         NaElement xi = new NaElement("sis-stop");
         xi.addNewChild("path", "/vol/" + volume.getName());

         try {
            this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
            this.blastCacheValues("sis-");
            return true;
         } catch (Exception ex) {
            logger.debug("Failed to stop sis - continuing");
            return false;
         }
      }

      return false;
   }

   /**
    * Each row is an option name and value, so rows need at least two entries, and options are sent
    * one at a time in order. Error numbers 13114 and 160 are tolerated and logged as applied; any
    * other failure stops the loop with the earlier options already set. An empty array sends
    * nothing.
    */
   void setVolumeOptions(NtapController controller, NaServer naServer, String volumeName, String[][] options) throws NaAPIFailedException {
      logger.debug("setVolumeOptions (start): " + volumeName);

      for (String[] option : options) {
         NaElement xi = new NaElement("volume-set-option");
         xi.addNewChild("volume", volumeName);
         xi.addNewChild("option-name", option[0]);
         xi.addNewChild("option-value", option[1]);

         try {
            this.invokeZAPI(controller, naServer, xi, 0L);
            this.blastCacheValues("volume-");
         } catch (NaAPIFailedException ex) {
            if (ex.getErrno() != 13114 && ex.getErrno() != 160) {
               logger.error("Failed to set volume options.", ex);
               throw this.makeNaAPIFailedException("Failed to set volume options. Error: " + ex.getMessage(), ex);
            }
         } catch (Exception ex) {
            logger.error("Failed to set volume options.", ex);
            throw this.makeNaAPIFailedException("Failed to set volume options. Error: " + ex.getMessage(), ex);
         }

         logger.info("Applied option " + option[0] + " " + option[1] + " to " + volumeName + ".");
      }

      logger.debug("setVolumeOptions (end): " + volumeName);
   }

   /**
    * percent must not be null, because it is turned to text; clears both volume and snapshot
    * caches after success.
    */
   void setVolumeSnapReserve(NtapController controller, NaServer naServer, String volumeName, Integer percent) throws NaAPIFailedException {
      logger.debug("setVolSnapReserve (start): " + volumeName + " " + percent.toString());
      NaElement xi = new NaElement("snapshot-set-reserve");
      xi.addNewChild("volume", volumeName);
      xi.addNewChild("percentage", percent.toString());

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0L);
         this.blastCacheValues("volume-");
         this.blastCacheValues("snapshot");
         logger.info("Set SnapReserve to " + percent.toString() + "% for " + volumeName + ":" + xo.getAttr("status") + ".");
      } catch (Exception ex) {
         logger.error("Failed to set volume snap reserve for " + volumeName + ".", ex);
         throw this.makeNaAPIFailedException("Failed to set volume snap reserve for " + volumeName + ". Error: " + ex.getMessage(), ex);
      }

      logger.debug("setVolSnapReserve (end)");
   }

   /**
    * Changes snapdir access through volume-modify-iter with a name query; caches are cleared only
    * after success, and the cached volume's snapdir flag is not updated here.
    */
   public void setVolumeSnapDirAccess(NtapDataVServer controller, NaServer naServer, String volumeName, boolean snapDirAccess) throws NaAPIFailedException {
      logger.debug("Enter changeVolumeSnapDirAccess for controller: " + controller.getName() + " and volume:" + volumeName);
      NaElement modify = new NaElement("volume-modify-iter");
      NaElement query = new NaElement("query");
      NaElement queryAttributes = new NaElement("volume-attributes");
      NaElement queryVolumeId = new NaElement("volume-id-attributes");
      queryVolumeId.addNewChild("name", volumeName);
      queryAttributes.addChildElem(queryVolumeId);
      query.addChildElem(queryAttributes);
      modify.addChildElem(query);
      NaElement attributes = new NaElement("attributes");
      NaElement volumeAttributes = new NaElement("volume-attributes");
      NaElement snapshotAttributes = new NaElement("volume-snapshot-attributes");
      snapshotAttributes.addNewChild("snapdir-access-enabled", Boolean.toString(snapDirAccess));
      volumeAttributes.addChildElem(snapshotAttributes);
      attributes.addChildElem(volumeAttributes);
      modify.addChildElem(attributes);

      try {
         this.invokeZAPI(controller, naServer, modify, 0L);
      } catch (Exception e) {
         logger.error("Failed to modify snapdir-access.", e);
         throw this.makeNaAPIFailedException("Failed to modify snapdir-access. error: " + e.getMessage(), e);
      }

      this.blastCacheValues("volume-");
   }

   /**
    * Force-unmounts a cached volume; error number 14716 is tolerated, and unlike the general
    * overload this clears no caches and leaves the cached junction path.
    */
   void unmountVolume(NtapDataVServer dataVServer, NaServer naServer, String volumeName) throws NaAPIFailedException {
      logger.debug("unmountVolume: " + volumeName);
      NtapVolume volume = dataVServer.getVolumes().get(volumeName);
      if (volume != null) {
         try {
            logger.info("Unmount " + volumeName + ".");
            NaElement xi = new NaElement("volume-unmount");
            xi.addNewChild("volume-name", volumeName);
            xi.addNewChild("force", "true");
            this.invokeZAPI(dataVServer, naServer, xi, 0L);
            logger.debug(volumeName + " is now unmounted.");
         } catch (NaAPIFailedException ex) {
            if (ex.getErrno() != 14716) {
               logger.error("Failed to unmount " + volumeName + ".", ex);
               throw this.makeNaAPIFailedException("Failed to unmount " + volumeName + ".  Error: " + ex.getMessage(), ex);
            }
         } catch (Exception ex) {
            logger.error("Failed to unmount " + volumeName + ".", ex);
            throw this.makeNaAPIFailedException("Failed to unmount " + volumeName + ".  Error: " + ex.getMessage(), ex);
         }
      }
   }

   /**
    * Starts a move to the destination aggregate and, when asked, polls isVolumeMoving once per
    * second. After 600 polls, about ten minutes plus the call time, it throws
    * IllegalArgumentException, which the catch wraps like any other failure.
    */
   void moveVolume(NtapAdminVServer filer, NaServer naServer, String vserverName, String volumeName, String destinationAggr, boolean spinUntilComplete) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
      NaElement xi = new NaElement("volume-move-start");
      xi.addNewChild("source-volume", volumeName);
      xi.addNewChild("dest-aggr", destinationAggr);
      xi.addNewChild("vserver", vserverName);

      try {
         this.invokeZAPI(filer, naServer, xi, 0L);
         this.blastCacheValues("volume");
         if (spinUntilComplete) {
            boolean stillRunning = true;
            int count = 0;

            while(stillRunning) {
               // Sleeping before each poll gives the move time to show up in the move list.
               Utils.sleep(1000L);
               count++;
               stillRunning = this.isVolumeMoving(filer, naServer, volumeName);
               if (count > 600) {
                  throw new IllegalArgumentException("vol move not completed in 10 minutes, breaking");
               }
            }
         }
      } catch (Exception e) {
         logger.error("Unable to move  " + volumeName + " to " + destinationAggr, e);
         throw this.makeNaAPIFailedException("Unable to move  " + volumeName + " to " + destinationAggr + " error: " + e.getMessage(), e);
      }
   }

   /**
    * Adds "/vol/<volume>" as storage of the named vfiler on the given filer; any failure is logged
    * and wrapped.
    */
   void addToVFiler(NtapFiler controller, NaServer naServer, String vfilerName, String volumeName) throws NaAPIFailedException {
      logger.debug("addToVFiler: " + volumeName + " vfiler: " + vfilerName);
      NaElement xi = new NaElement("vfiler-add-storage");
      xi.addNewChild("vfiler", vfilerName);
      xi.addNewChild("storage-path", "/vol/" + volumeName);

      try {
         NaElement xo = this.invokeZAPI(controller, naServer, xi, 0L);
         logger.info("Added storage path: /vol/" + volumeName + " to vfiler: " + vfilerName + ". status: " + xo.getAttr("status"));
      } catch (Exception ex) {
         logger.error("Failed to add storage path to vfiler", ex);
         throw this.makeNaAPIFailedException("Failed to add storage path to vfiler.  Error: " + ex.getMessage(), ex);
      }
   }

   /**
    * Adds each argument to both the text buffer and the args element in the same order, so the
    * buffer reads as the full command line.
    */
   private static void addCommandElement(StringBuffer commandToExecute, NaElement argsElement, String item) {
      commandToExecute.append(item);
      commandToExecute.append(" ");
      argsElement.addNewChild("arg", item);
   }

   /**
    * Runs "set diag; volume efficiency stat" for one volume with the shared-data field through
    * system-cli, using the admin vserver's connection when there is one. It returns null when
    * there is no reply, no result value, a result value of 0, or any exception. Otherwise it
    * parses the output into a byte count.
    */
   Long getDedupeSizeShared(NtapDataVServer dataVServer, String volumeName) throws NaAPIFailedException {
      StringBuffer commandToExecute = new StringBuffer();
      NaElement xi = new NaElement("system-cli");
      NaElement argsElement = new NaElement("args");
      xi.addChildElem(argsElement);
      addCommandElement(commandToExecute, argsElement, "set");
      addCommandElement(commandToExecute, argsElement, "diag;");
      addCommandElement(commandToExecute, argsElement, "volume");
      addCommandElement(commandToExecute, argsElement, "efficiency");
      addCommandElement(commandToExecute, argsElement, "stat");
      addCommandElement(commandToExecute, argsElement, "-vserver");
      addCommandElement(commandToExecute, argsElement, dataVServer.getName());
      addCommandElement(commandToExecute, argsElement, "-volume");
      addCommandElement(commandToExecute, argsElement, volumeName);
      addCommandElement(commandToExecute, argsElement, "-fields");
      addCommandElement(commandToExecute, argsElement, "shared-data");
      NaServer threadNaServer = null;

      try {
         if (dataVServer.getAdminVServer() != null) {
            threadNaServer = this.getNaServer(dataVServer.getAdminVServer());
         } else {
            threadNaServer = this.getNaServer(dataVServer);
         }

         NaElement xo = this.invokeZAPI(dataVServer, threadNaServer, xi);
         if (xo != null) {
            if (xo.getChildContent("cli-result-value") != null) {
               // A non-zero result value is what leads to parsing; a value of 0 returns null.
               if (Integer.parseInt(xo.getChildContent("cli-result-value")) != 0) {
                  String cliOutput = xo.getChildContent("cli-output");
                  // Quotes are removed so that numbers and unit words split cleanly on whitespace.
                  cliOutput = cliOutput.replace("\"", "");
                  Scanner scanner = new Scanner(cliOutput);
                  // With output "shared-data 12 GB" the result is 12 times
                  // Utils.spaceStringToBytes("gb"); with no unit word the multiplier stays 0 and
                  // the result is 0.
                  Long spaceShared = 0L;
                  Long multiplier = 0L;

                  // the last number seen is the shared size, the last unit token seen gives the multiplier
                  while(scanner.hasNext()) {
                     if (scanner.hasNextLong()) {
                        spaceShared = scanner.nextLong();
                        continue;
                     }

                     String next = scanner.next();
                     if (next.equalsIgnoreCase("kb")) {
                        multiplier = Utils.spaceStringToBytes("kb");
                        continue;
                     }

                     if (next.equalsIgnoreCase("mb")) {
                        multiplier = Utils.spaceStringToBytes("mb");
                        continue;
                     }

                     if (next.equalsIgnoreCase("gb")) {
                        multiplier = Utils.spaceStringToBytes("gb");
                        continue;
                     }

                     if (next.equalsIgnoreCase("tb")) {
                        multiplier = Utils.spaceStringToBytes("tb");
                        continue;
                     }

                     if (next.equalsIgnoreCase("pb")) {
                        multiplier = Utils.spaceStringToBytes("pb");
                     }
                  }

                  scanner.close();
                  return spaceShared * multiplier;
               }

               return null;
            }

            return null;
         }

         return null;
      } catch (Exception e) {
         logger.error("getDedupeSizeShared:Unable to get dedupe-size-shared vserver:" + dataVServer.getName() + " volume:" + volumeName);
         return null;
      } finally {
         // The per-call connection is closed on every path, including the null returns and the
         // exception.
         if (threadNaServer != null) {
            threadNaServer.close();
         }
      }
   }
}
