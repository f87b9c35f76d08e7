/*
 * Clones a virtual machine or template many times over by copying disk files on the storage
 * controller, rather than through the virtualization manager's own copy. It uses two connections:
 * the oVirt engine SDK Api, for VMs, templates, storage domains and disk registration, and the
 * controller manager, for directories, file clones, copies and metadata edits. createClones
 * decides which source disks to use, moving them through a temporary template when they are on the
 * wrong domain or not raw. It then starts one thread per clone name. Each thread creates the VM,
 * clones and registers each disk, and attaches it. Every resource created is paired with a
 * RollbackAction on a Task.
 */
package com.soltevo.mobius.server.cloning;

import com.google.inject.Inject;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.persistence.UserPreferencesDAOProperties;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.tasks.RollbackAction;
import com.soltevo.mobius.server.tasks.RollbackFailedException;
import com.soltevo.mobius.server.tasks.Task;
import com.soltevo.mobius.server.tasks.Transactional;
import com.soltevo.mobius.server.util.EmsLogUtil;
import com.soltevo.mobius.server.util.VMCloneException;
import com.soltevo.mobius.server.util.VSCException;
import com.soltevo.mobius.server.util.VersionUtil;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapFile;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.http.client.ClientProtocolException;
import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.StorageDomain;
import org.ovirt.engine.sdk.decorators.StorageDomainDisk;
import org.ovirt.engine.sdk.decorators.Template;
import org.ovirt.engine.sdk.decorators.TemplateDisk;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.decorators.VMCdRom;
import org.ovirt.engine.sdk.decorators.VMDisk;
import org.ovirt.engine.sdk.decorators.VMDisks;
import org.ovirt.engine.sdk.decorators.VMNIC;
import org.ovirt.engine.sdk.decorators.VMTag;
import org.ovirt.engine.sdk.entities.Action;
import org.ovirt.engine.sdk.entities.CPU;
import org.ovirt.engine.sdk.entities.CdRom;
import org.ovirt.engine.sdk.entities.CdRoms;
import org.ovirt.engine.sdk.entities.Cluster;
import org.ovirt.engine.sdk.entities.CpuTopology;
import org.ovirt.engine.sdk.entities.Disk;
import org.ovirt.engine.sdk.entities.Disks;
import org.ovirt.engine.sdk.entities.Host;
import org.ovirt.engine.sdk.entities.NIC;
import org.ovirt.engine.sdk.entities.StorageDomains;
import org.ovirt.engine.sdk.entities.Tag;
import org.ovirt.engine.sdk.entities.Tags;
import org.ovirt.engine.sdk.entities.VmPlacementPolicy;
import org.ovirt.engine.sdk.exceptions.ServerException;

/**
 * Each instance holds one Api connection, used by every thread that createClones starts, while the
 * injected collaborators are static and shared by all instances.
 */
public class VmCloner extends Transactional {
    /**
     * Simple class name passed to the logger's entering, exiting and throwing calls so the trace
     * records name this class.
     */
    private static String className = VmCloner.class.getSimpleName();

    public static final String prodName = "Virtual Storage Console for Red Hat Enterprise Virtualization";
    /**
     * Resolved once through VersionUtil when the class is initialized.
     */
    public static final String version = VersionUtil.getVersion();

    /**
     * The three injected collaborators are static, so every instance shares them, and they must be
     * populated before a constructor or method that uses them runs; the RHEVServerInfo constructor
     * needs connectionManager, and most disk work needs cmi.
     */
    @Inject
    private static UserPreferencesDAOProperties prefs;

    @Inject
    private static ControllerManagerInstance cmi;

    @Inject
    private static RHEVConnectionManager connectionManager;

    /**
     * Set once by a constructor and then used for every manager call, including those made from
     * the clone threads and the rollback actions.
     */
    private Api rhevApi;

    private static final Logger logger = Logger.getLogger(VmCloner.class.getName());

    /**
     * 600000 ms; divided by UNLOCK_CHECK_INTERVAL it gives 1200 polls, the floor for the template
     * wait and the fixed limit for each disk wait.
     */
    private static final int IMAGE_UNLOCK_WAIT = 60 * 10 * 1000;// 10 minutes
    /**
     * Sleep between two polls of a locked template or disk, in milliseconds.
     */
    private static final int UNLOCK_CHECK_INTERVAL = 500; // 1/2 second

    /**
     * Alphabet of 62 letters and digits from which randomString picks each character.
     */
    private static char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    /**
     * Opens a fresh connection through the static connectionManager, so static injection must
     * already have run.
     */
    public VmCloner(RHEVServerInfo serverInfo) {
        // A constructor cannot return a half-built object, so the checked connection error is
        // wrapped in an unchecked IllegalStateException that keeps the cause.
        try {
            // If connecting fails, the stack trace is printed and construction fails.
            rhevApi = connectionManager.createConnection(serverInfo);
        } catch (RHEVConnectionException e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not connect to the virtualization server.", e);
        }
    }

    /**
     * Uses an existing connection as given and does not touch connectionManager.
     */
    public VmCloner(Api rhevApi) {
        this.rhevApi = rhevApi;
    }

    /**
     * Gives subclasses and same-package code access to the statically injected controller manager
     * instance.
     */
    protected static ControllerManagerInstance getControllerManagerInstance() {
        return cmi;
    }

    /**
     * Runs the whole cloning job synchronously: it fetches the source, checks it is powered off,
     * chooses disks, builds one base spec, and runs one thread per clone name. It joins every
     * thread before it deletes any temporary template. Errors from the clone threads, and from
     * every step after disk selection, are rolled back on createClonesTask and not rethrown.
     * Errors raised before that, or while moving disks, propagate to the caller. One Task exists
     * for the whole job and one for each clone.
     */
    public void createClones(CloningModel cloneModel) throws Exception {
        logger.entering(className, "createClones", cloneModel);
        Task createClonesTask = new Task("Create Clones", "Create rapid clones of the VM.", rhevApi);
        // The message reads, for example, "template Base" or "virtual machine web01".
        String vmDesignation = (cloneModel.isTemplateContext() ? "template" : "virtual machine") + " "
                + cloneModel.getSourceVMName();
        createClonesTask.logMessage("Beginning cloning task for " + vmDesignation + ".");
        StringBuilder sb = new StringBuilder();
        sb.append("Beginning cloning task for " + vmDesignation);
        sb.append(" Number of Clones: " + cloneModel.getNumberOfClones());
        sb.append(" Destination SD: " + cloneModel.getDestinationStorageDomain().getName());
        // Records the job start on the active controller's event log as well as in the task log.
        EmsLogUtil.logToEms(cmi.getControllerManager(), cloneModel.getActiveController().getId(), sb.toString());

        VM sourceVM = null;
        Template sourceTemplate = null;
        // The context string must be a UUID; if it is not, UUID.fromString throws
        // IllegalArgumentException before anything is created.
        UUID contextId = UUID.fromString(cloneModel.getVMContext());
        try {
            // Exactly one of sourceTemplate and sourceVM is set from here on, and later steps
            // choose their path by testing sourceVM for null.
            if (cloneModel.isTemplateContext())
                sourceTemplate = rhevApi.getTemplates().get(contextId);
            else
                sourceVM = rhevApi.getVMs().get(contextId);
        } catch (ServerException | IOException e) {
            logger.severe("Could not get the SourceVM");
            logger.throwing(className, "createClones", e);
            throw e;
        }
        // make sure source vm is powered off
        if (sourceVM != null) {
            logger.fine("VM Power State: " + sourceVM.getStatus().getState());
            // Only a VM source is checked; a VM whose state is anything other than "down" aborts
            // the job before any disk is touched.
            if (!sourceVM.getStatus().getState().equals("down")) {
                logger.severe("VM is not shutdown, please shut the VM down before cloning");
                throw new CloningException(
                        "VM is not in the 'down' state. Please shut the VM down before cloning");
            }
        }
        // collect the source disks on the destination storage domain
        StorageDomain destinationStorageDomain = rhevApi.getStorageDomains().get(
                UUID.fromString(cloneModel.getDestinationStorageDomain().getId()));

        // Three ways to choose the disks. Template disks are copied to the destination domain if
        // needed. VM disks that are already raw on the destination are used in place. Otherwise
        // the VM goes through a temporary template, and moveDisksToDestination copies that
        // template's disks.
        Set<CloneDiskInfo> disksToClone;
        if (sourceVM == null) {
            disksToClone = wrapTemplateDisks(sourceTemplate, cloneModel, destinationStorageDomain);
        } else if (diskMoveNeeded(sourceVM, cloneModel.getDestinationStorageDomain().getId())) {
            // A failure while moving disks rolls back createClonesTask, which by then may hold the
            // temporary template's delete action, and is then rethrown to the caller.
            try {
                disksToClone = moveDisksToDestination(sourceVM, cloneModel.getActiveController().getModel(),
                        destinationStorageDomain, cloneModel.getCloneName(), createClonesTask);
            } catch (Exception e) {
                rollback(createClonesTask, "Error occurred while cloning the virtual machine: " + e.getMessage(), e);
                throw e;
            }
        } else {
            disksToClone = wrapDisks(sourceVM, cloneModel, destinationStorageDomain);
        }
        // Shareable disks are not cloned; every clone gets the same source disk attached, so each
        // clone refers to one shared disk.
        Set<Disk> sharableDisks = new HashSet<Disk>();
        if (!cloneModel.isTemplateContext() && sourceVM != null) {
            for (Disk d : sourceVM.getDisks().list())
                if (d.getShareable())
                    sharableDisks.add(d);
        }

        // Errors from here on, including the first thread error rethrown below, are caught at the
        // end, rolled back on createClonesTask and not rethrown.
        try {
            // Built once up front, so the number of threads started equals the number of names in
            // this list.
            List<String> cloneNames = buildCloneNames(cloneModel);
            // build clone vm specification
            org.ovirt.engine.sdk.entities.VM baseCloneSpec;
            // The spec is built once and then copied for each thread, because cloneVM sets the
            // name on the object it receives.
            if (sourceVM == null)
                baseCloneSpec = buildBaseCloneVMSpec(sourceTemplate, cloneModel);
            else
                baseCloneSpec = buildBaseCloneVMSpec(sourceVM, cloneModel);

            createClonesTask.logMessage("Creating cloned virtual machines for source " + vmDesignation + ".");

            // The thread list is filled only by this thread; exceptions is written by all clone
            // threads, so it is a synchronized list.
            List<Thread> cloningThreads = new ArrayList<Thread>();
            final List<Exception> exceptions = Collections.synchronizedList(new ArrayList<Exception>());

            // Each pass captures final copies of its loop values for the anonymous Runnable, then
            // starts the thread at once, so clones are created concurrently.
            for (String cloneName : cloneNames) {

                final String fCloneName = cloneName;
                final VM fSourceVM = sourceVM;
                // A separate spec object for each thread, so concurrent setName calls in cloneVM
                // cannot overwrite each other's name.
                final org.ovirt.engine.sdk.entities.VM fBaseCloneSpec = copyVM(baseCloneSpec);
                final CloningModel fCloneModel = cloneModel;

                // Body of one clone thread. It creates the VM and registers its deletion, clones
                // and attaches each disk, attaches the shared disks, and optionally starts the VM.
                // On any error it rolls back only this clone's task and records the exception for
                // the parent thread.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Task cloneVMTask = null;
                        boolean rolledBack = false;
                        try {
                            cloneVMTask = new Task("Create VM Clone", "Create clone " + fCloneName
                                    + " of the VM", rhevApi);

                            // cloneVM is synchronized on this instance, so VM creation and NIC
                            // copying run one thread at a time, while the disk work below runs in
                            // parallel.
                            VM clonedVM = cloneVM(fSourceVM, fBaseCloneSpec, fCloneName);
                            if (clonedVM == null)
                                throw new VMCloneException("Failed to create VM clone " + fCloneName);
                            // Registered before any disk work, so a later failure removes the VM
                            // through this clone's task.
                            cloneVMTask.addRollbackAction(new ClonedVMRollbackAction(clonedVM));

                            // clone each disk and add it to the vm
                            for (CloneDiskInfo sourceDisk : disksToClone) {
                                // Each disk clone is a new image on the controller, registered on
                                // the domain and tied to cloneVMTask through a disk rollback
                                // action.
                                Disk clonedDisk = cloneDisk(sourceDisk, fCloneModel, cloneVMTask);
                                if (clonedDisk == null) {
                                    // Set before the rollback call so the catch block below does
                                    // not roll the same task back a second time.
                                    rolledBack = true;
                                    rollback(cloneVMTask, "Failed to clone the disk " + sourceDisk.getName());
                                } else
                                    attachDisk(clonedDisk, clonedVM);
                            }
                            // attach sharable disks to the vm
                            for (Disk d : sharableDisks)
                                attachDisk(d, clonedVM);

                            // power on the vm if that option is selected
                            if (cloneModel.isPowerOn()) {
                                // Starts the VM with an Action that carries an empty VM entity, so
                                // the start uses no overrides.
                                clonedVM.start(new Action() {
                                    {
                                        setVm(new org.ovirt.engine.sdk.entities.VM());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Error occurred while creating clone " + fCloneName, e);
                            // Rollback is skipped when the task was never created, because the
                            // Task constructor failed, or when it was already rolled back in the
                            // disk loop. Rollback errors are only logged so the original error is
                            // still recorded.
                            if (cloneVMTask != null && !rolledBack) {
                                try {
                                    rollback(cloneVMTask, "Error occurred while creating clone " + fCloneName
                                            + ": " + e.getMessage(), e);
                                } catch (Exception re) {
                                    logger.log(Level.FINE, "Rollback of clone " + fCloneName + " finished", re);
                                }
                            }
                            // Collected rather than thrown, because an exception thrown inside
                            // run() would end only this thread and never reach createClones.
                            exceptions.add(e);
                        }
                    }
                };

                // run & save thread
                Thread cloneThread = new Thread(runnable, cloneName);
                // Each thread is named after its clone, which makes the join log lines below
                // identify the clone.
                cloneThread.start();
                cloningThreads.add(cloneThread);

            }
            // wait for threads to finish
            for (Thread thread : cloningThreads) {
                logger.finest("Waiting for thread " + thread.getName() + " to finish...");
                // Joining every thread before the error check below means no clone is still
                // running when the first recorded error is rethrown.
                thread.join();
                logger.finest("Thread " + thread.getName() + " complete.");
            }
            // if any errors occurred, then re-throw the first one
            if (!exceptions.isEmpty())
                throw exceptions.get(0);

            // delete the temporary template
            if (!cloneModel.isTemplateContext()) {
                // getTemplateName is deterministic for a given clone name, so this lookup finds
                // the template that moveDisksToDestination created; when no move happened there is
                // none and the check below skips the delete.
                Template template = rhevApi.getTemplates().get(getTemplateName(cloneModel.getCloneName()));
                // A failed delete only logs a warning, because every clone already exists at this
                // point and a rollback would remove them.
                if (template != null) {
                    try {
                        template.delete();
                    } catch (Exception e) {
                        createClonesTask.logMessage("Unable to delete the temporary template " + template.getName()
                                + " that was created during the cloning process."
                                + " The template may have to be deleted manually.", Task.Severity.warning);
                    }
                }
            }
        } catch (Exception e) {
            // Rolls back createClonesTask with the error message and then continues, so the
            // completion message below is logged even after a failure.
            rollback(createClonesTask, "Error occurred while cloning the virtual machine: " + e.getMessage(), e);
        }
        createClonesTask.logMessage("Cloning task for " + vmDesignation + " is complete.");
        logger.exiting(className, "createClones");
    }

    /**
     * Copies the bean properties of the base spec onto a new VM entity with commons-beanutils, so
     * each thread has its own top-level object to name.
     */
    private org.ovirt.engine.sdk.entities.VM copyVM(org.ovirt.engine.sdk.entities.VM source)
            throws IllegalAccessException, InvocationTargetException {
        org.ovirt.engine.sdk.entities.VM target = new org.ovirt.engine.sdk.entities.VM();
        BeanUtils.copyProperties(target, source);
        return target;
    }

    /**
     * Handles the template case. Each template disk is first copied to the destination domain if
     * it is not already there. It is then described as if it lived on that domain, so the path
     * base points at the destination. Shareable template disks are included too.
     */
    private Set<CloneDiskInfo> wrapTemplateDisks(Template sourceTemplate, CloningModel cloneModel,
            StorageDomain storageDomain) throws ClientProtocolException, ServerException, IOException {
        Set<CloneDiskInfo> wrappedDisks = new HashSet<CloneDiskInfo>();
        // The info is given the disk's alias as name, its id as imageId and its image id as
        // diskId. cloneDisk therefore reads the directory named by the disk id and the file named
        // by the image id.
        for (TemplateDisk disk : sourceTemplate.getDisks().list()) {
            copyTemplateDisk(disk, storageDomain);
            ClonableDisk diskToClone = new ClonableDisk(disk, storageDomain);
            CloneDiskInfo diskInfo = new CloneDiskInfo(cloneModel.getActiveController().getModel(), storageDomain
                    .getId(), storageDomain.getStorage().getPath(), diskToClone.getAlias(), diskToClone.getId(),
                    diskToClone.getImageId(), diskToClone);
            wrappedDisks.add(diskInfo);
        }
        return wrappedDisks;
    }

    /**
     * Used when diskMoveNeeded found every disk raw and on the destination. The disks are wrapped
     * in place, and shareable disks are left out because createClones attaches them to each clone
     * unchanged.
     */
    private Set<CloneDiskInfo> wrapDisks(VM sourceVM, CloningModel cloneModel,
            StorageDomain storageDomain) throws ClientProtocolException, ServerException, IOException {
        Set<CloneDiskInfo> wrappedDisks = new HashSet<CloneDiskInfo>();
        for (VMDisk disk : sourceVM.getDisks().list()) {
            // Shareable disks are skipped here and collected into sharableDisks by createClones
            // instead.
            if (!disk.getShareable()) {
                ClonableDisk diskToClone = new ClonableDisk(disk);
                CloneDiskInfo diskInfo = new CloneDiskInfo(cloneModel.getActiveController().getModel(),
                        storageDomain.getId(),
                        storageDomain.getStorage().getPath(), diskToClone.getAlias(), diskToClone.getId(),
                        diskToClone.getImageId(), diskToClone);
                wrappedDisks.add(diskInfo);
            }
        }
        return wrappedDisks;
    }

    /**
     * Determines if the source disks need to be copied to a different Storage Domain
     * 
     * @param sourceVM
     *            The Source VM to be cloned
     * @param destinationDomainID
     *            The destination domain ID of the desired clones
     * @return true if a disk has to be moved because
     *         - it lies on a Storage Domain other than the destination
     *         - it is not in RAW format
     * @throws ServerException
     * @throws IOException
     * @throws ClientProtocolException
     */
    private boolean diskMoveNeeded(VM sourceVM, String destinationDomainID)
            throws ClientProtocolException, ServerException, IOException {
        // Shareable disks are checked as well, so a shareable disk on another domain or in a
        // non-raw format also forces the template path.
        for (VMDisk disk : sourceVM.getDisks().list()) {
            List<org.ovirt.engine.sdk.entities.StorageDomain> storageDomains = disk.getStorageDomains()
                    .getStorageDomains();
            for (org.ovirt.engine.sdk.entities.StorageDomain storageDomain : storageDomains)
                if (!destinationDomainID.equals(storageDomain.getId()))
                    return true;
            // Any format string other than exactly "raw", including null, counts as needing a
            // move.
            if (!"raw".equals(disk.getFormat()))
                return true;
        }
        return false;
    }

    /**
     * Makes a temporary template from the source VM. It waits for the template and then each of
     * its non-shareable disks to unlock, copies each disk to the destination domain, and returns
     * them wrapped for cloning. The caller passes a decorator VM, so getDisks() below returns a
     * VMDisks collection.
     */
    private Set<CloneDiskInfo> moveDisksToDestination(org.ovirt.engine.sdk.entities.VM sourceVM,
            NtapController destinationController, StorageDomain destinationStorageDomain, String cloneName, Task task)
            throws ClientProtocolException, ServerException, IOException, CloningException, VSCException,
            NaAuthenticationException, NaAPIFailedException, NaProtocolException {
        HashSet<CloneDiskInfo> destinationDisks = new HashSet<CloneDiskInfo>();

        // The template spec carries only the VM id and a name from getTemplateName, which
        // createClones later uses again to find and delete it.
        org.ovirt.engine.sdk.entities.Template sourceTemplate = createTemplate(sourceVM, cloneName);

        task.logMessage("Creating temporary template " + getTemplateName(cloneName) + " for use in cloning task.");
        Template resultTemplate = rhevApi.getTemplates().add(sourceTemplate);

        // The rollback finds the template by name when it runs, so it does not depend on
        // resultTemplate staying current.
        task.addRollbackAction(new DeleteTemplateRollbackAction(sourceTemplate.getName()));

        // The id is kept for re-fetching the template while polling, since the local object's
        // status does not change by itself.
        UUID templateId = UUID.fromString(resultTemplate.getId());

        // determine amount of time
        long vmSize = 0;
        // The entity and decorator VM types return different disk collections, so both are summed;
        // if getDisks() is null or of any other type the size stays 0 and only the 10-minute floor
        // applies.
        if (sourceVM.getDisks() != null && sourceVM.getDisks() instanceof Disks) {
            for (Disk d : ((Disks) sourceVM.getDisks()).getDisks()) {
                vmSize += d.getActualSize();
            }
        } else if (sourceVM.getDisks() != null && sourceVM.getDisks() instanceof VMDisks) {
            for (VMDisk d : ((VMDisks) sourceVM.getDisks()).list()) {
                vmSize += d.getActualSize();
            }
        }
        // at least 10 minutes
        // otherwise the configured timeout in minutes per GB of diskspace
        int timeout = prefs.getPreferences().getCloningTimeout();
        // The poll count is the larger of 1200 (10 minutes) and GB × timeout minutes in polls. For
        // example, 50 GB with a timeout of 2 minutes per GB gives 50 × 60000 × 2 / 500 = 12000
        // polls, about 100 minutes.
        int counter = (int) Math.max(IMAGE_UNLOCK_WAIT / UNLOCK_CHECK_INTERVAL,
                ((ByteConverter.toGB(vmSize) * 60000L * timeout) / UNLOCK_CHECK_INTERVAL));

        if (resultTemplate.getStatus().isSetState() && "locked".equals(resultTemplate.getStatus().getState().toLowerCase()))
            logger.finest("waiting up to " + (int) Math.max(10, ByteConverter.toGB(vmSize) * timeout)
                    + " minutes for image to become unlocked.");
        // The wait ends when the state is unset, not "locked" in any letter case, or the poll
        // budget is spent.
        while (resultTemplate.getStatus().isSetState()
                && "locked".equals(resultTemplate.getStatus().getState().toLowerCase()) && counter > 0) {
            counter--;
            try {
                Thread.sleep(UNLOCK_CHECK_INTERVAL);
            } catch (InterruptedException e) {
            }
            // Re-fetches the template by id on each pass, because the status on the old object
            // would never change.
            resultTemplate = rhevApi.getTemplates().get(templateId);
        }

        // A spent budget raises a VSCException naming the template and the larger of 10 and GB ×
        // timeout minutes; the template rollback action is already registered on the task.
        if (counter == 0) {
            throw new VSCException(Messages.getString(MessageKey.templateLocked, resultTemplate.getName(),
                    (int) Math.max(10, ByteConverter.toGB(vmSize) * timeout)));
        }
        // Only non-shareable disks are copied and wrapped, matching wrapDisks, because
        // createClones attaches shareable disks directly.
        for (TemplateDisk tDisk : resultTemplate.getDisks().list()) {
            if (!tDisk.getShareable()) {
                UUID diskId = UUID.fromString(tDisk.getId());
                // Each disk gets a fresh budget of 1200 polls, 10 minutes, whatever the disk's
                // size.
                counter = IMAGE_UNLOCK_WAIT / UNLOCK_CHECK_INTERVAL;
                if (tDisk.getStatus().isSetState() && "locked".equals(tDisk.getStatus().getState().toLowerCase()))
                    logger.finest("waiting up to 10 minutes for disk " + tDisk.getName() + " to become unlocked.");
                while (tDisk.getStatus().isSetState() && "locked".equals(tDisk.getStatus().getState().toLowerCase())
                        && counter > 0) {
                    logger.finest("Waiting for disk to become unlocked, counter = " + counter);
                    counter--;
                    try {
                        Thread.sleep(UNLOCK_CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                    }
                    tDisk = resultTemplate.getDisks().get(diskId);
                }
                if (counter == 0) {
                    throw new VSCException(Messages.getString(MessageKey.diskLocked, tDisk.getName(),
                            resultTemplate.getName(), 10));
                }

                task.logMessage("Copying disk " + tDisk.getName() + " to storage domain "
                        + destinationStorageDomain.getName() + ".");
                // Copies synchronously, and only if the disk is not already on the destination
                // domain.
                copyTemplateDisk(tDisk, destinationStorageDomain);

                ClonableDisk diskToClone = new ClonableDisk(tDisk, destinationStorageDomain);
                CloneDiskInfo destinationDisk = new CloneDiskInfo(destinationController, destinationStorageDomain
                        .getId(), destinationStorageDomain.getStorage().getPath(), diskToClone.getAlias(),
                        diskToClone.getId(), diskToClone.getImageId(), diskToClone);
                destinationDisks.add(destinationDisk);
            }
        }
        return destinationDisks;
    }

    /**
     * True when GB × timeout is under 10 minutes, the same case in which the 10-minute floor wins
     * in moveDisksToDestination; for example, 3 GB at 2 minutes per GB gives 6, so this returns
     * true.
     */
    private boolean defaultTimeoutNeeded(long vmSize, int timeout) {
        return ByteConverter.toGB(vmSize) * timeout < 10;
    }

    /**
     * Copies a template disk to the destination domain only when none of its current domains has
     * the destination's id, so a disk already there is left alone.
     */
    private void copyTemplateDisk(TemplateDisk disk, StorageDomain destination)
            throws ClientProtocolException, ServerException, IOException {
        logger.entering(className, "copyTemplateDisk", new Object[] { disk.getName(), destination.getName() });
        boolean contains = false;
        // Every domain is checked against the destination id.
        for (org.ovirt.engine.sdk.entities.StorageDomain domain : disk.getStorageDomains().getStorageDomains()) {
            if (domain.getId().equals(destination.getId()))
                contains = true;
        }
        if (!contains) {
            Action copyAction = new Action();
            copyAction.setStorageDomain(destination);
            // Synchronous copy: the call returns only after the manager finishes, so the caller
            // can use the destination copy at once.
            copyAction.setAsync(false);
            logger.fine("starting copy action for disk " + disk.getName());
            disk.copy(copyAction);
        }
        logger.exiting(className, "copyTemplateDisk");
    }

    /**
     * Builds only the request entity; the template exists on the manager only once it is passed to
     * getTemplates().add.
     */
    private org.ovirt.engine.sdk.entities.Template createTemplate(org.ovirt.engine.sdk.entities.VM sourceVM,
            String cloneName) {
        org.ovirt.engine.sdk.entities.Template template = new org.ovirt.engine.sdk.entities.Template();
        // The name comes from the clone name through getTemplateName, so any later call for the
        // same clone name gives the same template name.
        template.setName(getTemplateName(cloneName));

        org.ovirt.engine.sdk.entities.VM vm = new org.ovirt.engine.sdk.entities.VM();
        vm.setId(sourceVM.getId());
        template.setVm(vm);
        // Not delete-protected, so createClones and the rollback action can delete it.
        template.setDeleteProtected(false);
        return template;
    }

    /**
     * Turns a clone name pattern into a template name that is the same every time. "$ID" markers
     * are removed, the result is cut to 20 characters, and 10 characters are appended that are
     * seeded from that cut name's hash. "web$ID" becomes "web" plus ten fixed characters, at most
     * 30 in all.
     */
    private String getTemplateName(String cloneName) {
        // All "$ID" occurrences are removed, for example "db$ID-test" becomes "db-test".
        cloneName = cloneName.replace("$ID", "");
        if (cloneName.length() > 20)
            cloneName = cloneName.substring(0, 20);
        // The suffix is seeded from the cut name, not random per call, so createTemplate, the log
        // line and the lookup in createClones all agree.
        return cloneName + randomString(10, cloneName.hashCode());
    }

    /**
     * Returns length characters drawn from the 62-character alphabet; java.util.Random with the
     * same seed returns the same sequence, so equal inputs give equal strings.
     */
    public String randomString(int length, int seed) {
        StringBuilder sb = new StringBuilder();
        // A new Random on each call keeps the result reproducible from the seed alone; length 0
        // returns an empty string.
        Random random = new Random(seed);
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * This method performs a low level clone of a disk image. This is performed from the backend
     * volume with SIS Clone.
     * This method also updates the disk metadata (.meta) file after the cloning to make it
     * accurately reflect the new cloned image, instead of the source image.
     * 
     * @param sourceDisk
     *            The source Image information to be cloned
     * @param model
     *            The cloning model
     * @param currentTask
     *            The current cloning task
     * @return A reference to the RHEV Disk in the RHEV DB, which has been registered as a "floating"
     *         disk, which can be attached to later.
     * @throws CloningException
     * @throws ClientProtocolException
     * @throws ServerException
     * @throws IOException
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     */
    private Disk cloneDisk(CloneDiskInfo sourceDisk, CloningModel model, Task currentTask)
            throws CloningException, ClientProtocolException, ServerException, IOException,
            NaAuthenticationException, NaAPIFailedException, NaProtocolException {
        // Two fresh UUIDs name the new directory and the new volume file. registerDisk later uses
        // them as the disk id and the image id.
        logger.entering(className, "cloneDisk", new Object[] { sourceDisk, model, currentTask });
        String newImageUUID = UUID.randomUUID().toString();
        String newDiskUUID = UUID.randomUUID().toString();
        Disk clonedDisk = null;
        NtapController controller = sourceDisk.getController();
        String pathBase = sourceDisk.getPathBase();

        // Example: with pathBase "/vol/v1/sd/images/" the new directory is
        // "/vol/v1/sd/images/<newImageUUID>", created with mode 0777.
        String newImagesDir = pathBase + newImageUUID;
        cmi.getControllerManager().mkdir(controller.getId(), newImagesDir, "0777");

        // Source and destination follow the same directory/file layout; the source directory and
        // file come from the info's imageId and diskId fields.
        String sourcePath = pathBase + sourceDisk.getImageId() + "/" + sourceDisk.getDiskId();
        String destPath = pathBase + newImageUUID + "/" + newDiskUUID;
        // The file clone is made on the same controller within the same path base, so source and
        // copy sit on the same domain's storage.
        cmi.getControllerManager().sisClone(controller.getId(), sourcePath, destPath, false);
        // sis clone .meta file
        sourcePath = sourcePath + ".meta";
        destPath = destPath + ".meta";
        cmi.getControllerManager().sisClone(controller.getId(), sourcePath, destPath, false);
        // update disk metadata file
        updateDiskMetadata(newImageUUID, newDiskUUID, sourceDisk);

        // register disk
        clonedDisk = registerDisk(newImageUUID, newDiskUUID, sourceDisk, currentTask);

        // Returns the disk registered on the domain; its deletion is already on currentTask as a
        // rollback action.
        logger.exiting(className, "cloneDisk", clonedDisk);
        return clonedDisk;
    }

    /**
     * Copies one disk's volume and .meta files into the destination domain's path, and only when
     * the two infos name different domains. Each step that creates something registers its
     * rollback right after it succeeds.
     */
    private void moveDiskToDestination(CloneDiskInfo cloneSource, CloneDiskInfo cloneDestination, Task task)
            throws VSCException, NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // When the domain ids are equal nothing is done and no rollback action is added.
        if (!cloneDestination.getStorageDomainId().equals(cloneSource.getStorageDomainId())) {

            // different storage domain exists, lets make sure it belongs to the same controller
            if (!cloneSource.getController().equals(cloneDestination.getController())) {
                // different controller is not supported
                throw new VSCException(
                        "Cloning from one controller to a different controller is not supported yet."
                                + " Hang tight, it's on the way!");
            }

            // Creates the destination image directory and registers its removal before any file is
            // copied, so a failure during a copy still removes the directory.
            String newImagesDir = cloneDestination.getPathBase() + cloneDestination.getImageId();
            cmi.getControllerManager().mkdir(cloneDestination.getController().getId(), newImagesDir, "0777");

            // Each rollback action is added after its own step succeeds, so a failed step leaves
            // no action for a file that was never created.
            task.addRollbackAction(new DeleteDirRollbackAction(cloneDestination.getController(), newImagesDir));
            // copy source disk to the destination disk
            String sourceDiskFile = cloneSource.getPathBase() + cloneSource.getImageId() + "/"
                    + cloneSource.getDiskId();
            String destinationDiskFile = cloneDestination.getPathBase() + cloneDestination.getImageId() + "/"
                    + cloneDestination.getDiskId();

            // Both ends of the copy use the source controller, which the check above has shown
            // equals the destination controller.
            crossVolumeFileCopy(cloneSource.getController(), sourceDiskFile, destinationDiskFile);
            task.addRollbackAction(new DeleteFileRollbackAction(cloneSource.getController(), destinationDiskFile));

            // copy .meta file
            crossVolumeFileCopy(cloneSource.getController(), sourceDiskFile + ".meta",
                    destinationDiskFile + ".meta");
            task.addRollbackAction(new DeleteFileRollbackAction(cloneSource.getController(),
                    destinationDiskFile + ".meta"));
        }
    }

    /**
     * Copies a file with an NDMP direct copy, using the same controller as source and target.
     */
    private void crossVolumeFileCopy(NtapController controller, String sourcePath,
            String destinationPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // For a vserver the path must start with the vserver name: the first four characters are
        // cut off, which removes "/vol" from the paths that getVolumeBase builds. With vserver
        // "svm1", "/vol/vol1/a" becomes "/svm1/vol1/a".
        if (controller instanceof NtapDataVServer) {
            sourcePath = "/" + controller.getName() + sourcePath.substring(4);
            destinationPath = "/" + controller.getName() + destinationPath.substring(4);            
        }
        cmi.getControllerManager().ndmpCopyDirect(controller.getId(), sourcePath, controller.getId(), destinationPath);
    }

    /**
     * Rewrites the cloned .meta file in place so its DOMAIN line holds the info's storage domain
     * id and its IMAGE line holds the new image id; all other lines keep the source's values.
     */
    private void updateDiskMetadata(String imageId, String diskId, CloneDiskInfo diskInfo)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        logger.entering(className, "updateDiskMetadata");
        // open the .meta file for .../images/imageId/diskId.meta
        ControllerManager cm = cmi.getControllerManager();
        // Points at the cloned copy, pathBase + imageId + "/" + diskId + ".meta", never at the
        // source file.
        String metaDataFilePath = diskInfo.getPathBase() + imageId + "/" + diskId + ".meta";
        NtapFile metaDataFile = cm.getFile(diskInfo.getController().getId(), metaDataFilePath);
        // read the original contents
        String fileContents = cm.fileReadFile(diskInfo.getController().getId(), metaDataFile, metaDataFile
                .getFileSize(), 0);
        // set the Storage Domain ID and Image ID appropriately.
        String newFileContents = replaceValue(fileContents, "DOMAIN", diskInfo.getStorageDomainId());
        // Applied to the output of the DOMAIN replacement, so both changes end up in the single
        // write below.
        newFileContents = replaceValue(newFileContents, "IMAGE", imageId);
        logger.finer("new file contents = " + newFileContents.toString());
        // write the new contents
        cm.fileWriteFile(diskInfo.getController().getId(), metaDataFilePath, newFileContents);

        logger.exiting(className, "updateDiskMetadata");
    }

    /**
     * Replaces the first line that starts with property and "=" up to and including its newline.
     * For example, "IMAGE=old\n" becomes "IMAGE=<newValue>\n". If no such line is followed by a
     * newline, the contents are returned unchanged.
     */
    private String replaceValue(String contents, String property, String newValue) {
        // The value is placed into a regular-expression replacement, so the match is the property
        // text followed by "=", any characters and a newline.
        return contents.replaceFirst(property + "=.*\\n", property + "=" + newValue + "\n");
    }

    /**
     * Register a disk after cloning with the matching image ID and volume ID.
     * 
     * @param imageId
     *            The image ID of the cloned disk.
     * @param diskId
     *            The volume ID of the cloned disk.
     * @param sourceDisk
     *            The CloneDiskInfo object that contains the general disk information we have so far.
     * @param currentTask
     *            The current cloning task, which receives a rollback action for the registered disk.
     * @return An object representing the disk just registered.
     * @throws ServerException
     * @throws CloningException
     * @throws IOException
     * @throws ClientProtocolException
     */
    public StorageDomainDisk registerDisk(String imageId, String diskId, CloneDiskInfo sourceDisk,
            Task currentTask) throws CloningException, ClientProtocolException, ServerException, IOException {
        // The imageId argument is the new directory UUID and diskId the new file UUID, so the
        // registered disk's id is the directory name and its image id is the file name, as in the
        // source layout.
        logger.entering(className, "registerDisk", new Object[] { imageId, diskId, sourceDisk, currentTask });
        ClonableDisk originalDisk = sourceDisk.getOriginalDisk();
        // Works on a copy, so the shared original ClonableDisk, used by every clone thread, keeps
        // its ids.
        ClonableDisk disk = new ClonableDisk(originalDisk);
        disk.setImageId(diskId);
        disk.setId(imageId);

        logger.log(Level.FINE, "Registering disk", disk);
        String domainId = sourceDisk.getStorageDomainId();
        StorageDomain domain = rhevApi.getStorageDomains().get(UUID.fromString(domainId));
        // The extra arguments are passed to the SDK add call exactly as given.
        StorageDomainDisk sdDisk = domain.getDisks().add(disk, true, "201", "");
        // A rollback is recorded only when the add returned a disk; a null result goes back to the
        // caller, which treats it as a failed disk clone.
        if (sdDisk != null)
            currentTask.addRollbackAction(new ClonedDiskRollbackAction(sdDisk));
        logger.log(Level.FINE, "Registered disk", sdDisk);

        return sdDisk;
    }

    /**
     * Create a Virtual Machine from the given specification and copy the network interfaces of the
     * source VM, if there is one.
     * 
     * @param sourceVM
     *            The VM to clone, or null
     * @param clonedVMSpec
     *            The specification of the clone VM
     * @param cloneName
     *            The name of the clone VM
     * @return The object representation of the cloned VM.
     * @throws ClientProtocolException
     * @throws ServerException
     * @throws IOException
     */
    public synchronized VM cloneVM(VM sourceVM, org.ovirt.engine.sdk.entities.VM clonedVMSpec, String cloneName)
            throws ClientProtocolException, ServerException, IOException {

        // Synchronized on this instance, so concurrent clone threads create VMs and copy NICs one
        // at a time.
        logger.entering(className, "cloneVM", new Object[] { sourceVM, clonedVMSpec, cloneName });
        // Sets the name on the spec passed in, which is why createClones gives each thread its own
        // copy.
        clonedVMSpec.setName(cloneName);
        // The VM is created first; NICs can only be added to the returned decorator.
        VM clonedVM = rhevApi.getVMs().add(clonedVMSpec);

        // add nics if they exist
        if (sourceVM != null) {
            // Only name, network, plugged state, port mirroring and interface type are copied;
            // other NIC fields are left unset in the request.
            for (VMNIC vmNic : sourceVM.getNics().list()) {
                NIC nic = new NIC();
                nic.setName(vmNic.getName());
                nic.setNetwork(vmNic.getNetwork());
                nic.setPlugged(vmNic.getPlugged());
                nic.setPortMirroring(vmNic.getPortMirroring());
                nic.setInterface(vmNic.getInterface());

                clonedVM.getNics().add(nic);
            }
        }
        logger.exiting(className, "cloneVM", clonedVM);

        return clonedVM;
    }

    /**
     * Builds the create request for a clone of a VM. Cluster, memory, CPU topology, storage domain
     * and placement come from the cloning model, while display, OS, tags, CD-ROMs and the other
     * listed settings come from the source VM. Disks are not part of the spec; they are attached
     * per clone after creation.
     */
    private org.ovirt.engine.sdk.entities.VM buildBaseCloneVMSpec(VM sourceVM, CloningModel cloningModel)
            throws ClientProtocolException, ServerException, IOException {

        org.ovirt.engine.sdk.entities.VM clonedVMSpec = new org.ovirt.engine.sdk.entities.VM();

        Cluster cluster = new Cluster();
        cluster.setId(cloningModel.getCluster().getId());
        clonedVMSpec.setCluster(cluster);

        clonedVMSpec.setDisplay(sourceVM.getDisplay());
        clonedVMSpec.setFloppies(sourceVM.getFloppies());
        clonedVMSpec.setGuestInfo(sourceVM.getGuestInfo());
        clonedVMSpec.setHighAvailability(sourceVM.getHighAvailability());
        // Memory comes from the model, not from the source VM.
        clonedVMSpec.setMemory(cloningModel.getMemorySize());
        clonedVMSpec.setMemoryPolicy(sourceVM.getMemoryPolicy());
        clonedVMSpec.setOrigin(sourceVM.getOrigin());
        clonedVMSpec.setOs(sourceVM.getOs());
        clonedVMSpec.setQuota(sourceVM.getQuota());
        clonedVMSpec.setStateless(sourceVM.getStateless());
        clonedVMSpec.setTimezone(sourceVM.getTimezone());
        clonedVMSpec.setTunnelMigration(sourceVM.getTunnelMigration());
        clonedVMSpec.setType(sourceVM.getType());
        clonedVMSpec.setUsb(sourceVM.getUsb());
        clonedVMSpec.setVmPool(sourceVM.getVmPool());
        clonedVMSpec.setDeleteProtected(sourceVM.getDeleteProtected());
        clonedVMSpec.setCustomProperties(sourceVM.getCustomProperties());

        // Tags are rebuilt as plain entities that keep the source tag ids and names, with each
        // pointing at the new spec as its VM.
        Tags tags = new Tags();
        for (VMTag vmTag : sourceVM.getTags().list()) {
            Tag tag = new Tag();
            tag.setDescription(vmTag.getDescription());
            tag.setGroup(vmTag.getGroup());
            tag.setHost(vmTag.getHost());
            tag.setId(vmTag.getId());
            tag.setName(vmTag.getName());
            tag.setParent(vmTag.getParent());
            tag.setUser(vmTag.getUser());
            // Each tag's vm field points back at the spec object it is added to.
            tag.setVm(clonedVMSpec);
            tags.getTags().add(tag);
        }
        clonedVMSpec.setTags(tags);

        // The destination domain goes into the spec by id only.
        org.ovirt.engine.sdk.entities.StorageDomain storageDomain = new org.ovirt.engine.sdk.entities.StorageDomain();
        storageDomain.setId(cloningModel.getDestinationStorageDomain().getId());
        clonedVMSpec.setStorageDomain(storageDomain);
        // The host is taken from the model when one is set, and affinity always is.
        setPlacementPolicy(clonedVMSpec, cloningModel);

        // The cores per socket come from calculateCpuCores and the socket count is the processor
        // count divided by them. For 24 processors that gives 2 cores and 12 sockets.
        CPU cpu = new CPU();
        CpuTopology topology = new CpuTopology();
        topology.setCores(calculateCpuCores(cloningModel.getVirtualProcessors()));
        // Divides exactly, because calculateCpuCores only returns a divisor of the processor
        // count.
        topology.setSockets(cloningModel.getVirtualProcessors() / topology.getCores());
        cpu.setTopology(topology);
        clonedVMSpec.setCpu(cpu);

        // CD-ROMs are copied by file, name and href only.
        List<VMCdRom> vmCdRoms = sourceVM.getCdRoms().list();
        CdRoms cdRoms = new CdRoms();
        for (VMCdRom vmCdRom : vmCdRoms) {
            CdRom cdRom = new CdRom();
            cdRom.setFile(vmCdRom.getFile());
            cdRom.setName(vmCdRom.getName());
            cdRom.setHref(vmCdRom.getHref());
            cdRoms.getCdRoms().add(cdRom);
        }
        clonedVMSpec.setCdroms(cdRoms);

        // The spec names the template "Blank" as its base, so the clone's disks come only from
        // attachDisk.
        org.ovirt.engine.sdk.entities.Template sourceTemplate = new org.ovirt.engine.sdk.entities.Template();
        sourceTemplate.setName("Blank");
        clonedVMSpec.setTemplate(sourceTemplate);

        return clonedVMSpec;
    }

    /**
     * Template variant of the spec builder, using fewer source fields: there are no tags, CD-ROMs,
     * floppies, guest info, memory policy, quota, VM pool or custom properties. Cluster, memory,
     * CPU, domain, placement and the Blank base are set as in the VM variant.
     */
    private org.ovirt.engine.sdk.entities.VM buildBaseCloneVMSpec(Template sourceTemplate, CloningModel cloningModel)
            throws ClientProtocolException, ServerException, IOException {

        org.ovirt.engine.sdk.entities.VM clonedVMSpec = new org.ovirt.engine.sdk.entities.VM();

        Cluster cluster = new Cluster();
        cluster.setId(cloningModel.getCluster().getId());
        clonedVMSpec.setCluster(cluster);

        clonedVMSpec.setDisplay(sourceTemplate.getDisplay());
        clonedVMSpec.setHighAvailability(sourceTemplate.getHighAvailability());
        clonedVMSpec.setMemory(cloningModel.getMemorySize());
        clonedVMSpec.setOrigin(sourceTemplate.getOrigin());
        clonedVMSpec.setOs(sourceTemplate.getOs());
        clonedVMSpec.setStateless(sourceTemplate.getStateless());
        clonedVMSpec.setTimezone(sourceTemplate.getTimezone());
        clonedVMSpec.setTunnelMigration(sourceTemplate.getTunnelMigration());
        clonedVMSpec.setType(sourceTemplate.getType());
        clonedVMSpec.setUsb(sourceTemplate.getUsb());
        // Delete protection is copied from the template as it stands.
        clonedVMSpec.setDeleteProtected(sourceTemplate.getDeleteProtected());

        org.ovirt.engine.sdk.entities.StorageDomain storageDomain = new org.ovirt.engine.sdk.entities.StorageDomain();
        storageDomain.setId(cloningModel.getDestinationStorageDomain().getId());
        clonedVMSpec.setStorageDomain(storageDomain);
        setPlacementPolicy(clonedVMSpec, cloningModel);

        CPU cpu = new CPU();
        CpuTopology topology = new CpuTopology();
        topology.setCores(calculateCpuCores(cloningModel.getVirtualProcessors()));
        topology.setSockets(cloningModel.getVirtualProcessors() / topology.getCores());
        cpu.setTopology(topology);
        clonedVMSpec.setCpu(cpu);

        org.ovirt.engine.sdk.entities.Template blankTemplate = new org.ovirt.engine.sdk.entities.Template();
        blankTemplate.setName("Blank");
        clonedVMSpec.setTemplate(blankTemplate);

        return clonedVMSpec;
    }

    /**
     * Always sets a placement policy. Its host is an empty Host when the model has none, and its
     * affinity is the model enum's name(), so a null affinity throws NullPointerException.
     */
    private void setPlacementPolicy(org.ovirt.engine.sdk.entities.VM clonedVMSpec, CloningModel model) {
        VmPlacementPolicy placementPolicy = new VmPlacementPolicy();
        Host vmHost = new Host();
        // Without a model host the Host entity stays without an id.
        if (model.getHost() != null)
            vmHost.setId(model.getHost().getId());
        placementPolicy.setHost(vmHost);
        // The enum constant's name() is sent as the affinity string.
        placementPolicy.setAffinity(model.getAffinity().name());
        clonedVMSpec.setPlacementPolicy(placementPolicy);
    }

    /**
     * Based on the number of virtual processors on the desired vm, find the best fit number of cores to
     * set the desired vm.
     * This method will make sure that 16 or less sockets are used. This results in a limit to the
     * maximum number of virtual processors to 160 virtual processors.
     * 
     * @param totalCpus
     *            The desired number of virtual processors for the new vm
     * @return a value x, which will be the desired of cores per socket such that
     *         totalCpus % x == 0 and totalCpus / x <= 16
     */
    private int calculateCpuCores(int totalCpus) {
        // Tries 1 to 10 cores and returns the first that divides the total with 16 sockets or
        // fewer. 8 gives 1 core; 33 gives 3 cores and 11 sockets; 17 is prime and over 16, so
        // nothing fits. 0 gives 1 core and 0 sockets.
        for (int i = 1; i <= 10; i++) {// up to 10 cpu cores
            // Both conditions must hold: the division must be exact and the socket count must be
            // at most 16.
            if (totalCpus % i == 0 && totalCpus / i <= 16)
                return i;
        }

        // Reached for counts such as 17 or anything over 160, where no core count from 1 to 10
        // gives an exact split with 16 sockets or fewer.
        throw new IllegalArgumentException("Invalid number of virtual processors: " + totalCpus
                + " This number cannot be split in whole numbers between the virtual sockets and cores");
    }

    /**
     * Attaches a registered disk to a VM, then re-reads it through the VM by the disk's id. It
     * activates the disk unless it is already marked active.
     */
    public void attachDisk(Disk clonedDisk, VM vm) throws ClientProtocolException, ServerException, IOException {

        // Works both for new clone disks and for the source's shareable disks, which are attached
        // to every clone as they are.
        vm.getDisks().add(clonedDisk);
        // Re-fetched through the VM because the add does not hand back the attached VM disk; the
        // id must be a UUID string.
        VMDisk attachedDisk = vm.getDisks().get(UUID.fromString(clonedDisk.getId()));
        // An unset active flag is treated like false, so the disk is activated.
        if (!attachedDisk.isSetActive() || !attachedDisk.getActive()) {
            attachedDisk.activate(new Action());
        }
    }

    /**
     * Reads the four naming settings from the model and passes them to Utils.buildCloneNames in
     * the order name, count, start, increment.
     */
    public List<String> buildCloneNames(CloningModel cloneModel) {
        int start = cloneModel.getStartingCloneNumber();
        int increment = cloneModel.getCloneIncrementNumber();
        int num = cloneModel.getNumberOfClones();
        String name = cloneModel.getCloneName();
        // createClones starts one thread per entry in the returned list.
        return com.soltevo.mobius.shared.util.Utils.buildCloneNames(name, num, start, increment);
    }

    /**
     * A rollback action to delete a cloned VM
     */
    private class ClonedVMRollbackAction extends RollbackAction {
        /**
         * The decorator returned by cloneVM, kept so rollback can delete that exact VM.
         */
        private final VM vm;

        public ClonedVMRollbackAction(VM vm) {
            super();
            this.vm = vm;
        }

        /**
         * An SDK or I/O failure during the delete becomes a RollbackFailedException that keeps the
         * cause and is logged as thrown.
         */
        @Override
        public void rollback() throws RollbackFailedException {
            try {
                vm.delete();
            } catch (ServerException | IOException e) {
                logger.throwing(ClonedVMRollbackAction.class.getSimpleName(), "rollback", e);
                throw new RollbackFailedException("The rollback of the virtual machine failed: " + e.getMessage(), e);
            }
        }

        @Override
        public String getDescription() {
            return "Delete the virtual machine " + vm.getName() + ".";
        }
    }

    /**
     * A rollback action that deletes a clone disk from the RHEV database
     * 
     */
    private class ClonedDiskRollbackAction extends RollbackAction {
        /**
         * The disk returned by registerDisk, which belongs to a storage domain's disk collection.
         */
        private final StorageDomainDisk clonedDisk;

        public ClonedDiskRollbackAction(StorageDomainDisk clonedDisk) {
            super();
            this.clonedDisk = clonedDisk;
        }

        /**
         * Deleting through the domain decorator removes the registration; a failure is wrapped
         * with the disk's name.
         */
        @Override
        public void rollback() throws RollbackFailedException {
            try {
                clonedDisk.delete();
            } catch (ServerException | IOException e) {
                logger.throwing(ClonedDiskRollbackAction.class.getSimpleName(), "rollback", e);
                throw new RollbackFailedException("Error occurred while deleting cloned disk "
                        + clonedDisk.getName() + " during rollback.", e);
            }
        }

        @Override
        public String getDescription() {
            return "Delete the cloned disk " + clonedDisk.getName() + ".";
        }
    }

    /**
     * Deletes one file that moveDiskToDestination copied onto the controller, by controller id and
     * full path.
     */
    private class DeleteFileRollbackAction extends RollbackAction {
        private final NtapController controller;
        private final String filePath;

        public DeleteFileRollbackAction(NtapController controller, String filePath) {
            super();
            this.controller = controller;
            this.filePath = filePath;
        }

        @Override
        public void rollback() throws RollbackFailedException {
            // The existence check first lets a repeated rollback, or one after the file was
            // already removed, finish without error.
            try {
                if (cmi.getControllerManager().fileExists(controller.getId(), filePath))
                    cmi.getControllerManager()
                            .fileDeleteFile(controller.getId(), filePath);
            } catch (IOException | NaAuthenticationException | NaAPIFailedException | NaProtocolException e) {
                logger.throwing(DeleteFileRollbackAction.class.getSimpleName(), "rollback", e);
                throw new RollbackFailedException("Error occurred while deleting the file " + filePath
                        + " during rollback.", e);
            }
        }

        @Override
        public String getDescription() {
            return "Delete the copy of the file " + filePath + ".";
        }
    }

    /**
     * Removes a directory that moveDiskToDestination created on the controller.
     */
    private class DeleteDirRollbackAction extends RollbackAction {
        private final NtapController controller;
        private final String dirPath;

        public DeleteDirRollbackAction(NtapController controller, String dirPath) {
            super();
            this.controller = controller;
            this.dirPath = dirPath;
        }

        @Override
        public void rollback() throws RollbackFailedException {
            try {
                // The rmdir call is given true as its last argument; any controller error becomes
                // a RollbackFailedException.
                cmi.getControllerManager().rmdir(controller.getId(), dirPath, true);
            } catch (IOException | NaAuthenticationException | NaAPIFailedException | NaProtocolException e) {
                logger.throwing(DeleteFileRollbackAction.class.getSimpleName(), "rollback", e);
                throw new RollbackFailedException("Error occurred while deleting the directory " + dirPath
                        + " during rollback.", e);
            }
        }

        @Override
        public String getDescription() {
            return "Delete the directory " + dirPath + ".";
        }
    }

    /**
     * Deletes the temporary template created by moveDisksToDestination, looking it up by the name
     * that getTemplateName gives.
     */
    private class DeleteTemplateRollbackAction extends RollbackAction {
        private final String templateName;

        public DeleteTemplateRollbackAction(String templateName) {
            super();
            this.templateName = templateName;
        }

        @Override
        public void rollback() throws RollbackFailedException {
            try {
                // The lookup happens at rollback time, and a missing template means nothing is
                // deleted and the action succeeds.
                Template template = rhevApi.getTemplates().get(templateName);
                if (template != null)
                    template.delete();
            } catch (ServerException | IOException e) {
                throw new RollbackFailedException("Error occurred while deleting temporary template "
                        + templateName + ". The template may need to be manually deleted.");
            }
        }

        @Override
        public String getDescription() {
            return "Delete the template " + templateName + ".";
        }
    }

    /**
     * A plain Disk entity filled from one of three sources, so it can be sent in a create request.
     * Only image id, id, interface, wipe-after-delete, name, sparse, bootable, shareable,
     * propagate errors and storage domains are copied.
     */
    private class ClonableDisk extends Disk {

        /**
         * The template disk's own domains are replaced by the single given domain, so the
         * registered clone points at the destination domain.
         */
        public ClonableDisk(TemplateDisk disk, StorageDomain storageDomain) {
            setImageId(disk.getImageId());
            setId(disk.getId());
            setInterface(disk.getInterface());
            setWipeAfterDelete(disk.getWipeAfterDelete());
            setName(disk.getName());
            setSparse(disk.getSparse());
            setBootable(disk.getBootable());
            setShareable(disk.getShareable());
            setPropagateErrors(disk.getPropagateErrors());
            // Exactly one domain is listed, the destination passed in.
            StorageDomains domains = new StorageDomains();
            domains.getStorageDomains().add(storageDomain);
            setStorageDomains(domains);
        }

        /**
         * Keeps the VM disk's own storage domains as they are.
         */
        public ClonableDisk(VMDisk disk) {
            setImageId(disk.getImageId());
            setId(disk.getId());
            setStorageDomains(disk.getStorageDomains());
            setInterface(disk.getInterface());
            setWipeAfterDelete(disk.getWipeAfterDelete());
            setName(disk.getName());
            setSparse(disk.getSparse());
            setBootable(disk.getBootable());
            setShareable(disk.getShareable());
            setPropagateErrors(disk.getPropagateErrors());
        }

        /**
         * Copy constructor used by registerDisk, so the new ids are set on the copy rather than on
         * the disk shared by every clone thread.
         */
        public ClonableDisk(ClonableDisk disk) {
            setImageId(disk.getImageId());
            setId(disk.getId());
            setStorageDomains(disk.getStorageDomains());
            setInterface(disk.getInterface());
            setWipeAfterDelete(disk.getWipeAfterDelete());
            setName(disk.getName());
            setSparse(disk.getSparse());
            setBootable(disk.getBootable());
            setShareable(disk.getShareable());
            setPropagateErrors(disk.getPropagateErrors());
        }
    }

    /**
     * Everything cloneDisk and registerDisk need about one source disk: controller, domain id,
     * computed controller path base, name, the two ids used as directory and file names, and the
     * ClonableDisk used for registration. A single instance is read by all clone threads.
     */
    private class CloneDiskInfo {
        private final NtapController controller;
        private final String storageDomainId;
        /**
         * Not final because the constructor may replace it with a volume-based path for vservers.
         */
        private String pathBase; // path to the disk to clone: /vol/vol_name/../images/
        private final String name;
        private final String imageId;
        private final String diskId;
        private final ClonableDisk originalDisk;

        public CloneDiskInfo(NtapController controller, String storageDomainId, String storageDomainPath,
                String name, String imageId, String diskId, ClonableDisk originalDisk) {
            this.controller = controller;
            this.storageDomainId = storageDomainId;
            this.name = name;
            this.imageId = imageId;
            this.diskId = diskId;
            this.originalDisk = originalDisk;

            // Example: domain path "/exports/sd" and id "1234" give "/exports/sd/1234/images/".
            // For a vserver it is then rebuilt from the matching export's volume name.
            pathBase = storageDomainPath + "/" + storageDomainId + "/images/";
            // if the controller for the disk is a vserver, then we need a volume-specific path
            if (controller instanceof NtapDataVServer) {
                // get vol path for the pathBase
                pathBase = getVolumeBase(controller, pathBase);
            }
        }

        public String getPathBase() {
            return pathBase;
        }

        public NtapController getController() {
            return controller;
        }

        public String getName() {
            return name;
        }

        public String getImageId() {
            return imageId;
        }

        public String getDiskId() {
            return diskId;
        }

        public String getStorageDomainId() {
            return storageDomainId;
        }

        public ClonableDisk getOriginalDisk() {
            return originalDisk;
        }

        /**
         * Finds every export whose pathname is a prefix of pathBase and keeps the longest. It then
         * swaps that prefix for "/vol/" plus the export's volume name and "/". If no export
         * matches, exports.get(0) throws IndexOutOfBoundsException from the constructor.
         */
        private String getVolumeBase(NtapController controller, String pathBase) {
            NtapExport export;
            // there may be multiple exports leading up to this disk
            // for example: /vol/vol101 and /vol/vol101/../LUN102/ both lead up to this disk!
            // so we have to find the one that has the LONGEST exportPathname preceding the disk path
            // and match on that, rather then just taking the first or last result.
            List<NtapExport> exports = new ArrayList<NtapExport>();
            // Every export of the controller is compared, so the result does not depend on the
            // map's order.
            for (NtapExport currExport : controller.getExports().values()) {
                if (pathBase.startsWith(currExport.getExportPathname())) {
                    exports.add(currExport);
                }
            }
            // With several matches, the first one with the greatest pathname length wins, so ties
            // keep the earlier entry.
            if (exports.size() > 1) {
                NtapExport longest = exports.get(0);
                for (int i = 1; i < exports.size(); i++) {
                    if (exports.get(i).getExportPathname().length() > longest.getExportPathname().length())
                        longest = exports.get(i);
                }
                export = longest;
            } else
                export = exports.get(0);

            // The part of pathBase after the export's pathname is appended unchanged.
            String finalPathBase = "/vol/" + export.getVolumeName() + "/"
                    + pathBase.substring(export.getExportPathname().length());
            return finalPathBase;
        }

        /**
         * Multi-line dump of all fields, used by the logger's entering call in cloneDisk.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(Utils.getSimpleName(CloneDiskInfo.class));
            builder.append(":\n");
            builder.append("controller: ");
            builder.append(controller);
            builder.append("\nstorageDomainId: ");
            builder.append(storageDomainId);
            builder.append("\npathBase: ");
            builder.append(pathBase);
            builder.append("\nname: ");
            builder.append(name);
            builder.append("\nimageId: ");
            builder.append(imageId);
            builder.append("\ndiskId: ");
            builder.append(diskId);
            builder.append("\noriginalDisk: ");
            builder.append(originalDisk);

            return builder.toString();
        }
    }
}
