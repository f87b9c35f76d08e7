package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.ControllerLoader;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.File;
import com.soltevo.offtap3.HasFcpAdapters;
import com.soltevo.offtap3.IpInterface;

import java.util.List;
import java.util.Map;

/**
 * The filer-side counterpart of DataSvm. Both extend OntapDataController and SupportsNdmp.
 */
public interface Filer extends OntapDataController, SupportsNdmp, HasFcpAdapters {

    /**
     * getModel(), getVstorageStatus() and getSystemId() all come from the system_info resource.
     */
    @Override
    @ControllerLoader(ControllerResource.system_info)
    String getModel();

    /**
     * Same system_info resource as getModel().
     */
    @ControllerLoader(ControllerResource.system_info)
    String getVstorageStatus();

    /**
     * This method is only able to provide the UUID in HA-Cluster mode (7-mode).
     */
    @ControllerLoader(ControllerResource.vfilers)
    String getUuid();

    /**
     * Same system_info resource as getModel().
     */
    @ControllerLoader(ControllerResource.system_info)
    String getSystemId();

    /**
     * Comes from the vfilers resource, as getUuid() does.
     */
    @ControllerLoader(ControllerResource.vfilers)
    String getEtcVolName();

    /**
     * Shares the cf_info resource with isHaMode().
     */
    @ControllerLoader(ControllerResource.cf_info)
    ClusterFailoverInfo getClusterFailoverInfo();

    /**
     * Informs whether the cluster is in HA mode
     *
     * @return false in standalone mode, true in HA mode
     */
    @ControllerLoader(ControllerResource.cf_info)
    boolean isHaMode();

    /**
     * Informs whether the cluster is either in stand-alone mode or in HA mode
     * and is "usable", e.g. in HA mode both nodes need to be available.
     *
     * @return true if as described above
     */
    boolean isClusterUsable();

    /**
     * SnapVault relations where this filer is the primary.
     */
    @ControllerLoader(ControllerResource.primary_snapvaults)
    List<SnapVault> getSnapVaultsPrimary();

    /**
     * Looks up the primary-side relation by its source file.
     */
    @ControllerLoader(ControllerResource.primary_snapvaults)
    SnapVault getSnapVaultPrimary(File source);

    /**
     * SnapVault relations where this filer is the secondary.
     */
    @ControllerLoader(ControllerResource.secondary_snapvaults)
    List<SnapVault> getSnapVaultsSecondary();

    /**
     * Looks up the secondary-side relation by its destination file.
     */
    @ControllerLoader(ControllerResource.secondary_snapvaults)
    SnapVault getSnapVaultSecondary(File destination);

    /**
     * Declared here to attach the snapmirror loader to the inherited method.
     */
    @Override
    @ControllerLoader(ControllerResource.snapmirror)
    List<SnapMirrorRelation> getSnapMirrorRelations();

    /**
     * Narrows OntapDataController.getVolume(String) to FilerVolume.
     */
    @ControllerLoader(ControllerResource.volumes)
    FilerVolume getVolume(String volumeName);

    /**
     * Covariant override keyed by volume name.
     */
    @Override
    @ControllerLoader(ControllerResource.volumes)
    Map<String, FilerVolume> getVolumes();

    /**
     * Loaded from the interfaces resource.
     */
    @Override
    @ControllerLoader(ControllerResource.interfaces)
    Map<String, IpInterface> getIpInterfaces();
}
