/*
 * Refreshes a controller's SnapVault state through ZAPIs and issues SnapVault schedule, snapshot
 * and transfer requests, all sent through controllerUtil.invokeZAPI. updateSnapvault runs the
 * iterator protocol: start returns a record count and a tag, next pages through the records with
 * that tag, and end always closes the iterator. It replaces the controller's primary or secondary
 * relationship list only after the walk completes. updateSnapVaultSchedules clears the stored
 * schedules first and then fills them per volume from one list call. The schedule-changing and
 * snapshot calls clear cached values by prefix through blastCacheValues after the request
 * succeeds; the transfer and restore calls do not.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSnapVault;
import com.soltevo.offtap.data.NtapSnapVaultSchedule;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class SnapVaultUtil extends BaseControllerUtil {
    /**
     * constructor
     */
    SnapVaultUtil(ControllerUtil controllerUtil,
                  OfftapPreferences prefs) {
        super(controllerUtil, prefs);
    }
    /**
    *
    * snapvault-primary-relationship-status-list-iter-start <i/>: Iterator based
    * interface to retrieve a list of primary SnapVault snapshot relationship.
    *
    * <br><i/><b>Name of API</b>: snapvault-primary-relationship-status-list-iter-start</i>
    * @param controller  The selected filer.
    * @param naServer the server
    * @throws NaAPIFailedException if a ZAPI error occurs
    */
   @SuppressWarnings("unchecked")
   void updateSnapvaultFromPrimary(NtapController controller, NaServer naServer)
           throws NaAPIFailedException
           {
       // Results go to the controller's primary relationship list.
       updateSnapvault(controller,naServer,"primary");
           }

   /**
   *
   * snapvault-secondary-relationship-status-list-iter-start <i/>: Iterator based
   * interface to retrieve a list of as secondary SnapVault snapshot relationship.
   *
   * <br><i/><b>Name of API</b>: snapvault-secondary-relationship-status-list-iter-start</i>
   * @param controller  The selected filer.
   * @param naServer the server
   * @throws NaAPIFailedException if a ZAPI error occurs
   */
  @SuppressWarnings("unchecked")
  void updateSnapvaultFromSecondary(NtapController controller, NaServer naServer)
          throws NaAPIFailedException
          {
      // Results go to the controller's secondary relationship list.
      updateSnapvault(controller,naServer,"secondary");
          }

    /**
     * primarySecondary is placed in every API name, and any value other than "primary" writes to
     * the secondary list. Relationships are gathered into a local list, so a failure part way
     * through leaves the controller's stored list untouched.
     */
    private void updateSnapvault(
                                  NtapController controller,
                                  NaServer naServer,
                                  String primarySecondary)
                                          throws NaAPIFailedException {
        // A positive iteratorSize caps each page; zero or less requests all remaining records in a
        // single next call.
        long maxGrab = controllerUtil.iteratorSize;
        NaElement api = null;
        NaElement xo = null;

        /* Error 13008 from the iterator start is ignored
         * and leaves the stored relationships unchanged.
         **/
        try {
            api = new NaElement("snapvault-" + primarySecondary +"-relationship-status-list-iter-start");
            xo = controllerUtil.invokeZAPI(controller, naServer, api, 0);
        } catch (NaAPIFailedException nafe) {
            if (nafe.getErrno() == 13008) {
                return;
            } else {
                throw nafe;
            }            
        }

        // records counts down by the number requested per page, not by the number actually
        // returned.
        Long records = xo.getChildLongValue("records", 0);
        String tag = xo.getChildContent("tag");
        boolean done = false;
        Long grab = records;

        List<NtapSnapVault> snapVaults =  new ArrayList<NtapSnapVault>();

        try {
        while (done == false) {
            // Worked example: records 250 and maxGrab 100 give next calls asking for 100, 100 and
            // 50, after which records reaches 0 and the loop ends.
            if (maxGrab > 0 && grab > maxGrab) {
                grab = maxGrab;
            }

            // When the start call reports no records, no next call is made, but the finally block
            // still ends the iterator.
            if (records < 1)
                break;
            api =
                new NaElement("snapvault-" + primarySecondary +
                              "-relationship-status-list-iter-next");
            api.addNewChild("tag", tag);
            api.addNewChild("maximum", grab + "");
            xo = controllerUtil.invokeZAPI(controller, naServer, api, 0);

            // A reply without status-list adds nothing for that page but still counts against
            // records.
            if (xo != null &&
                xo.getChildByName("status-list") != null) {
                List<NaElement> pps =
                    ControllerUtil.getChildren(xo.getChildByName("status-list").getChildren());

                for (NaElement currXml: pps) {
                    // Numeric fields fall back to 0 when they are absent from the record.
                    NtapSnapVault snapVault = new NtapSnapVault();
                    snapVault.setSourceSystem(currXml.getChildContent("source-system"));
                    snapVault.setSourcePath(currXml.getChildContent("source-path"));
                    snapVault.setDestinationSystem(currXml.getChildContent("destination-system"));
                    snapVault.setDestinationPath(currXml.getChildContent("destination-path"));
                    snapVault.setLagTime(currXml.getChildLongValue("lag-time", 0));
                    snapVault.setMirrorTimestamp(currXml.getChildLongValue("mirror-timestamp", 0));
                    snapVault.setContents(currXml.getChildContent("contents"));
                    snapVault.setLastTransferType(currXml.getChildContent("last-transfer-type"));
                    snapVault.setLastTransferSize(currXml.getChildLongValue("last-transfer-size", 0));
                    snapVault.setLastTransferFromSystem(
                            currXml.getChildContent("last-transfer-from-system"));
                    snapVault.setLastTransferFromPath(
                            currXml.getChildContent("last-transfer-from-path"));
                    snapVault.setStatus(currXml.getChildContent("status"));
                    snapVault.setState(currXml.getChildContent("state"));
                    snapVault.setBaseSnapshot(currXml.getChildContent("base-snapshot"));
                    snapVaults.add(snapVault);
                }
            }

            records -= grab;

            if (records < 1) {
                done = true;
            } else {
                grab = records;
            }
        }
        } finally {
            // The iterator is ended whether the loop finished or threw; if this end call itself
            // throws, its exception replaces any earlier one.
            api = new NaElement("snapvault-" + primarySecondary +
                                "-relationship-status-list-iter-end");
            api.addNewChild("tag", tag);
            xo = controllerUtil.invokeZAPI(controller, naServer, api, 0);
        }

        // The stored list is cleared and refilled only here, after the iterator has been closed.
        if (primarySecondary.equals("primary")) {
            controller.getSnapVaultsPrimary().clear();
            controller.getSnapVaultsPrimary().addAll(snapVaults);
        } else {
            controller.getSnapVaultsSecondary().clear();
            controller.getSnapVaultsSecondary().addAll(snapVaults);

        }
    }

    /**
     * Get SnapVault primary snapshot schedules.
     *
     * @param controller     The selected filer.
     * @param naServer the server
     * @param optionalVolumeName the optional volume name
     */
    @SuppressWarnings("unchecked")
    void updateSnapVaultSchedules(
                                   NtapFiler controller,
                                   NaServer naServer,
                                   String optionalVolumeName)
            throws NaAPIFailedException {

        NaElement xi =
            new NaElement("snapvault-primary-snapshot-schedule-list-info");
        NaElement xo = null;

        // Existing schedules are cleared before the request, either for the named volume only or
        // for every volume. They therefore stay empty if the call returns errno 13008 or fails.
        if (StringUtils.isReal(optionalVolumeName)) {
            NtapVolume existingVolume = controller.getVolumes().get(optionalVolumeName);
            if (existingVolume != null) {
                existingVolume.getSnapVaultSchedules().clear();
            }
        } else {
           for (NtapVolume currVol :  controller.getVolumes().values()) {
               currVol.getSnapVaultSchedules().clear();
           }
        }

        // The volume-name filter is added only when a real name was given; otherwise the request
        // carries no filter.
        if (StringUtils.isReal(optionalVolumeName))
            xi.addNewChild("volume-name", optionalVolumeName);

        try {
             xo = controllerUtil.invokeZAPI(controller, naServer, xi, 1260000);   
        } catch (NaAPIFailedException ne) {
            // Errno 13008 is treated as nothing to load, and other API errors propagate.
            if (ne.getErrno() == 13008) {
                return;
            } else {
                throw ne;
            }
        }
        
        // Each returned schedule is attached to the volume named in its volume-name child;
        // schedules for volumes missing from the controller's map are dropped.
        if (xo.getChildByName("snapshot-schedules") != null) {
            List<NaElement> pps =
                ControllerUtil.getChildren((xo.getChildByName("snapshot-schedules").getChildren()));

            for (NaElement snapvaultSchedule : pps) {

                NtapSnapVaultSchedule schedule = new NtapSnapVaultSchedule();
                schedule.setName(snapvaultSchedule.getChildContent("schedule-name"));
                schedule.setRetentionCount(snapvaultSchedule.getChildLongValue("retention-count", 0));

                NaElement scheduleElement = snapvaultSchedule.getChildByName("schedule");
                // Days and hours are set only when both the schedule element and its
                // snapvault-schedule-info child are present.
                if (scheduleElement != null) {
                    NaElement scheduleInfoElement =  scheduleElement.getChildByName("snapvault-schedule-info");
                    if (scheduleInfoElement != null) {
                        schedule.setDaysOfWeek(scheduleInfoElement.getChildContent("days-of-week"));
                        schedule.setHoursOfDay(scheduleInfoElement.getChildContent("hours-of-day"));
                    }
                }

                String volumeName = snapvaultSchedule.getChildContent("volume-name");
                NtapVolume volume =  controller.getVolumes().get(volumeName);
                if (volume != null) {
                    volume.getSnapVaultSchedules().add(schedule);
                }

            }
        }
    }

    /**
     * Delete snapvault primary snapshot schedule.
     *
     * @param controller           The selected filer.
     * @param naServer the server
     * @param volumeName         the volume name
     * @param optionalScheduleName the optional schedule name
     */
    void deleteSnapvaultPrimarySnapshotSchedule(NtapFiler controller,
                                                NaServer naServer,
                                                String volumeName,
                                                String optionalScheduleName) throws NaAPIFailedException {

        NaElement xi =
            new NaElement("snapvault-primary-delete-snapshot-schedule");
        xi.addNewChild("volume-name", volumeName);

        // Without a real schedule name, the request carries only the volume name.
        if (StringUtils.isReal(optionalScheduleName))
            xi.addNewChild("schedule-name", optionalScheduleName);

        // Cached values with the prefix snapvault- are cleared only after the call returns; a
        // thrown NaAPIFailedException leaves them in place.
        controllerUtil.invokeZAPI(controller, naServer, xi, 0);
        controllerUtil.blastCacheValues("snapvault-");
    }

    /**
     * Set snapvault primary snapshot schedule.
     *
     * @param controller     The selected filer.
     * @param volumeName       the volume name
     * @param scheduleName     the schedule name
     * @param retentionCount   the retention count
     * @param server the server
     */
    void setSnapvaultPrimarySnapshotSchedule(NtapFiler controller,
                                             NaServer server,
                                             String volumeName,
                                             String scheduleName,
                                             int retentionCount) throws NaAPIFailedException {

        NaElement xi =
            new NaElement("snapvault-primary-set-snapshot-schedule");
        // The schedule info is nested two levels deep: request, then snapshot-schedule, then
        // snapvault-primary-snapshot-schedule-info.
        NaElement snapshotSchedule = new NaElement("snapshot-schedule");
        xi.addChildElem(snapshotSchedule);

        NaElement theRealSnapshotSchedule  =
            new NaElement("snapvault-primary-snapshot-schedule-info");
        /* *** theRealSnapshotSchedule elements ***
        /<days-of-month>[<count>1..31</count>]</days-of-month>
        /<days-of-week>[<count>mon</count><count>tue</count><count>wed</count><count>thu</count><count>fri</count><count>sat</count><count>sun</count>]</days-of-week>
        /<hours-of-day>[<count>0..23</count>]</hours-of-day>
        /<retention-count>int</retention-count>
        /<volume-name>string</volume-name>
        /<schedule-name>string</schedule-name>
        */
        snapshotSchedule.addChildElem(theRealSnapshotSchedule);
        // Only the volume, schedule name and retention count are filled in; none of the days or
        // hours elements listed above are sent.
        theRealSnapshotSchedule.addNewChild("volume-name", volumeName);
        theRealSnapshotSchedule.addNewChild("schedule-name", scheduleName);
        // The retention count is sent as decimal text, so 7 goes out as "7".
        theRealSnapshotSchedule.addNewChild("retention-count", "" + retentionCount);
        controllerUtil.invokeZAPI(controller, server, xi, 0);
        // Cached values with the prefix snapvault- are cleared only after the set request
        // succeeds.
        controllerUtil.blastCacheValues("snapvault-");
    }




    /**
     * Start a snapvault primary snapshot for the given schedule.
     *
     * @param controller     The selected filer.
     * @param server the server
     * @param volumeName       the volume name
     * @param scheduleName     the schedule name
     */
    void snapvaultPrimaryInitiateSnapshot(NtapFiler controller, NaServer server,
                                          String volumeName,  String scheduleName) throws NaAPIFailedException {

        NaElement xi =
            new NaElement("snapvault-primary-initiate-snapshot-create");
        xi.addNewChild("volume-name", volumeName);
        xi.addNewChild("schedule-name", scheduleName);
        controllerUtil.invokeZAPI(controller, server, xi, 0);
        // Clears cached values with the prefix snapshot-, not snapvault-, after the snapshot
        // request succeeds.
        controllerUtil.blastCacheValues("snapshot-");
    }

    /**
     * Invoke "snapvault-secondary-initiate-incremental-transfer" to kick off an immediate update.
     *
     * @param controller     The selected filer.
     * @param server the server
     */
    void snapVaultSecondaryInitiateIncrementalTransfer(NtapFiler controller,
                                                       NaServer server,
                                                       String secondaryPath)
            throws NaAPIFailedException {

        NaElement xi = new NaElement("snapvault-secondary-initiate-incremental-transfer");
        // Only the secondary path is sent, and no cached values are cleared afterwards.
        xi.addNewChild("secondary-path", secondaryPath);
        controllerUtil.invokeZAPI(controller, server, xi, 0);
    }

    /**
     * Start a restore transfer from the secondary to the primary path, incremental if requested.
     *
     * @param controller     The selected filer.
     * @param server the server
     */
    void snapvaultPrimaryInitiateRestoreTransfer(NtapFiler controller,
                                                 NaServer server,
                                                 String secondarySystem,
                                                 String secondaryPath,
                                                 String primaryPath,
                                                 boolean incremental,
                                                 String optionalSecondarySnapshot)
            throws NaAPIFailedException {

        NaElement xi = null;
        // The incremental flag chooses between two API names; both get the same secondary system,
        // secondary path and primary path children.
        if (incremental) {
            xi = new NaElement("snapvault-primary-initiate-incremental-restore-transfer");
        } else {
            xi = new NaElement("snapvault-primary-initiate-restore-transfer");
        }
        xi.addNewChild("secondary-system", secondarySystem);
        xi.addNewChild("secondary-path", secondaryPath);
        xi.addNewChild("primary-path", primaryPath);
        // The secondary snapshot is sent only when a real name is given.
        if (StringUtils.isReal(optionalSecondarySnapshot)) {
            xi.addNewChild("secondary-snapshot",optionalSecondarySnapshot);
        }
        // No cached values are cleared after the restore request.
        controllerUtil.invokeZAPI(controller, server, xi, 0);
    }
}
