/*
 * Wraps snapshot operations on a controller as ZAPI requests: restoring a single file or a whole
 * volume, renaming, deleting one or many, creating with a unique name, and reloading the snapshot
 * lists held in the controller's volume map. Each change is sent through invokeZAPI and, once it
 * succeeds, is followed by blastCacheValues with the "snapshot-" prefix. Both populateSnapshots
 * overloads first empty every volume's snapshot list and then refill it from the responses. Rename
 * is the only change that also edits the in-memory model.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSnapshot;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class SnapshotUtil extends BaseControllerUtil {

    SnapshotUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
        super(controllerUtil, prefs);
    }
    
    void snapshotRestoreFile(NtapController controller, NaServer naServer, String snapshotName, String filename, String restoreFileName, String optionalVolumeName)
    throws NaAPIFailedException {
        NaElement request = new NaElement("snapshot-restore-file");
        request.addNewChild("path", filename);
        request.addNewChild("restore-path", restoreFileName);
        request.addNewChild("snapshot", snapshotName);
        // The volume child is sent only for a vserver with a non-blank volume name, so for a filer
        // the optional name is ignored.
        if (StringUtils.isReal(optionalVolumeName) && controller instanceof NtapVServer) {
            request.addNewChild("volume", optionalVolumeName);
        }
        controllerUtil.invokeZAPI(controller, naServer, request, 0);
        // Both prefixes are passed because a file restore changes snapshot state and file state
        // alike; neither call runs if the request throws.
        controllerUtil.blastCacheValues("snapshot-");
        controllerUtil.blastCacheValues("file-");
    }
    
    void renameSnapshot(NtapController controller, NaServer naServer, String volumeName, String snapshotOldName, String snapshotNewName)
    throws NaAPIFailedException {
        NaElement request = new NaElement("snapshot-rename");
        request.addNewChild("volume", volumeName);
        request.addNewChild("current-name", snapshotOldName);
        request.addNewChild("new-name", snapshotNewName);
        controllerUtil.invokeZAPI(controller, naServer, request, 0);
        controllerUtil.blastCacheValues("snapshot-");
        // The in-memory snapshot is renamed only after the request succeeds, so a failed rename
        // leaves the model unchanged; if the volume or old name is not in the model, only the
        // remote rename happens.
        NtapVolume volume = controller.getVolumes().get(volumeName);
        if (volume != null) {
            NtapSnapshot snapshot = volume.getSnapshotByName(snapshotOldName);
            if (snapshot != null) {
                snapshot.setName(snapshotNewName);
            }
        }
    }

    void snapshotMultiDelete(NtapController controller, NaServer naServer, String snapshotName, List<String> volumeNames)
    throws NaAPIFailedException {
        NaElement request = new NaElement("snapshot-multidelete");
        request.addNewChild("snapshot", snapshotName);
        // The volume names are nested under a single volume-names element; an empty list still
        // sends that element, just with no children.
        NaElement volumes = new NaElement("volume-names");
        request.addChildElem(volumes);
        for (String currVolume : volumeNames) {
            volumes.addNewChild("volume-name", currVolume);
        }
        controllerUtil.invokeZAPI(controller, naServer, request, 0);
        controllerUtil.blastCacheValues("snapshot-");
    }

    /**
     * Reloads the snapshots of every volume on the filer, issuing one
     * snapshot-list-info call per volume in parallel.
     *
     * @throws NaAPIFailedException
     */
    void populateSnapshots(final NtapFiler controller, final NaServer server)
    throws NaAPIFailedException {
        // The callbacks below add to each volume's snapshot list from parallel threads, so the
        // collections are switched to concurrent ones first when the preference asks for it.
        if (prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(controller);
        }
        if (controller.getVolumes() != null) {
            for (NtapVolume theVol : controller.getVolumes().values()) {
                theVol.getSnapshots().clear();
            }
        }
        List<Utils.Callback> callbacks = new ArrayList<Utils.Callback>();
        for (final String volumeName : controller.getVolumes().keySet()) {
            // Each callback keeps its own volume name, and each snapshot it parses is filed under
            // that requested volume.
            final String myVolume = volumeName;
            Utils.Callback callback = new Utils.Callback() {
                @Override
                public Object call() throws Exception {
                    NaElement request = new NaElement("snapshot-list-info");
                    request.addNewChild("volume", myVolume);
                    request.addNewChild("terse", "true");
                    NaElement response = null;
                    response = controllerUtil.invokeZAPI(controller, server, request, 600000);
                    NaElement attributesList = response.getChildByName("snapshots");
                    // A response with no snapshots element leaves that volume's list empty, as it
                    // was cleared above.
                    if (attributesList == null) {
                        return null;
                    }
                    List<NaElement> volumeInfo = ControllerUtil.getChildren(attributesList.getChildren());
                    for (NaElement currXML : volumeInfo) {
                        NtapSnapshot snapshot = new NtapSnapshot();
                        // A missing access-time becomes 0.
                        snapshot.setDate(currXML.getChildLongValue("access-time", 0L));
                        snapshot.setName(currXML.getChildContent("name"));
                        snapshot.setVolumeName(myVolume);
                        NtapVolume volume = controller.getVolumes().get(snapshot.getVolumeName());
                        if (volume != null) {
                            volume.getSnapshots().add(snapshot);
                        }
                    }
                    return null;
                }
            };
            callbacks.add(callback);
        }
        // Any failure in a callback is printed and rethrown as a single NaAPIFailedException, so
        // the volumes that did load keep their partial lists.
        try {
            Utils.executeCallbacksInParallel(callbacks);
        } catch (Exception e) {
            e.printStackTrace();
            throw controllerUtil.makeNaAPIFailedException("Unable to load snapshots", e);
        }
    }

    /*
     * Reloads the snapshots of the vserver's volumes with paged snapshot-get-iter calls.
     */
    void populateSnapshots(final NtapVServer controller, final NaServer server)
    throws NaAPIFailedException {
        String nextTag = null;
        if (prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(controller);
        }
        if (controller.getVolumes() != null) {
            for (NtapVolume theVol : controller.getVolumes().values()) {
                theVol.getSnapshots().clear();
            }
        }
        // Paging loop: each response's next-tag is sent back as the tag of the next request until
        // a blank tag ends it. With iteratorSize 100 and 250 snapshots, this takes three calls
        // returning 100, 100 and 50 records.
        do {
            NaElement request = new NaElement("snapshot-get-iter");
            NaElement response = null;
            // When iteratorSize is zero or negative, max-records is left out and the server's
            // default page size applies.
            if (controllerUtil.iteratorSize > 0) {
                request.addNewChild("max-records", "" + controllerUtil.iteratorSize);
            }
            if (StringUtils.isReal(nextTag)) {
                request.addNewChild("tag", nextTag);
            }
            response = controllerUtil.invokeZAPI(controller, server, request, 600000);
            NaElement attributesList = response.getChildByName("attributes-list");
            // A page with no attributes-list ends loading at once, even if earlier pages were
            // read.
            if (attributesList == null) {
                return;
            }
            List<NaElement> volumeInfo = ControllerUtil.getChildren(attributesList.getChildren());
            for (NaElement currXML : volumeInfo) {
                NtapSnapshot snapshot = new NtapSnapshot();
                snapshot.setDate(currXML.getChildLongValue("access-time", 0L));
                snapshot.setName(currXML.getChildContent("name"));
                // Unlike the filer version, the volume comes from each record, so snapshots of
                // volumes missing from the controller's map are dropped.
                snapshot.setVolumeName(currXML.getChildContent("volume"));
                NtapVolume volume = controller.getVolumes().get(snapshot.getVolumeName());
                if (volume != null) {
                    volume.getSnapshots().add(snapshot);
                }
            }
            nextTag = response.getChildContent("next-tag");
        } while (StringUtils.isReal(nextTag));
    }
    
    void deleteSnapshot(NtapController controller, NaServer naServer, String volumeName, String snapshotName) throws NaAPIFailedException {
        try {
            NaElement request = new NaElement("snapshot-delete");
            request.addNewChild("volume", volumeName);
            request.addNewChild("snapshot", snapshotName);

            invokeZAPI(controller, naServer, request, 0);
            blastCacheValues("snapshot-");
        } catch(NaAPIFailedException e) {
            // The server's message is folded into the new message along with the snapshot and
            // volume names, and the original exception is kept as the cause.
            throw makeNaAPIFailedException("Failed to delete snapshot of " +
                    snapshotName + " off of " + volumeName + ", specifics: "
                    + e.getMessage(), e);
        }
    }
    
    String createSnapshot(NtapController controller, NaServer naServer, String volumeName, String snapshotName) throws NaAPIFailedException {
        logger.debug("createSnapshot on volume " + volumeName + " with name " + snapshotName);
        // Names of the snapshots already on the volume, used below to pick a free name.
        ArrayList<String> snapnames = new ArrayList<String>();
        int version = 0;
        // The requested name always gets a numeric suffix, starting at .0.
        String name = snapshotName + "." + version;
        NtapVolume volume = controller.getVolumes().get(volumeName);
        // If the volume is not in the controller's map, nothing is sent and null is returned.
        if (volume != null) {
            NaElement request = new NaElement("snapshot-list-info");
            request.addNewChild("volume", volumeName);
            request.addNewChild("terse", "true");
            NaElement response;

            try {
                response = invokeZAPI(controller, naServer, request, 0);
                blastCacheValues("snapshot-");
                if (response.getChildByName("snapshots") != null) {
                    List<NaElement> elementsL1 = getChildren(response.getChildByName("snapshots").getChildren());
                    for (NaElement el1 : elementsL1) {
                        snapnames.add(el1.getChildContent("name"));
                    }
                }
            } catch (Exception e) {
                logger.error("List Snapshot " + volumeName + " failed.", e);
                throw makeNaAPIFailedException("Failed to list snapshots of " + volumeName + ".  Error: " + e.getMessage(), e);
            }
            // Bumps the suffix until the name is unused: with "nightly.0" and "nightly.1" present,
            // "nightly" becomes "nightly.2". The returned name is the one actually created.
            while (snapnames.contains(name)) {
                version++;
                name = snapshotName + "." + version;
            }

            request = new NaElement("snapshot-create");
            request.addNewChild("volume", volumeName);
            request.addNewChild("snapshot", name);

            try {
                invokeZAPI(controller, naServer, request, 0);
                blastCacheValues("snapshot-");
            } catch (Exception e) {
                logger.error("Created Snapshot " + name + " failed.", e);
                throw makeNaAPIFailedException("Failed to offline " + volumeName + ".  Error: " + e.getMessage(), e);
            }
            logger.info("Created Snapshot " + name + ".");
            return name;
        }
        return null;
    }
    
    public void restoreFromSnapshot(NtapController controller, NaServer naServer, String volumeName, String snapshotName) throws NaAPIFailedException {
        logger.debug("restoreFromSnapshot on volume " + volumeName + " with name " + snapshotName);
        NtapVolume volume = controller.getVolumes().get(volumeName);
        // An unknown volume gives an UnsupportedOperationException rather than
        // NaAPIFailedException, so callers catching only the latter will not see it.
        if (volume != null) {
            NaElement request = new NaElement("snapshot-restore-volume");
            request.addNewChild("volume", volumeName);
            request.addNewChild("snapshot", snapshotName);

            try {
                invokeZAPI(controller, naServer, request, 0);
                blastCacheValues("snapshot-");
            } catch(NaAPIFailedException e) {
                throw makeNaAPIFailedException("Failed to restore from snapshot of " +
                        snapshotName + " off of " + volumeName + ", specifics: "
                        + e.getMessage(), e);
            }
        } else 
            throw new UnsupportedOperationException("Volume of " + volumeName + " missing");
    }
}
