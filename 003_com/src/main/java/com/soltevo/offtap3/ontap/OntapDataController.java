package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.ControllerLoader;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.DataController;
import com.soltevo.offtap3.HasCifsShares;
import com.soltevo.offtap3.HasExports;
import com.soltevo.offtap3.HasVStorageSupport;
import com.soltevo.offtap3.HasVolumes;
import com.soltevo.offtap3.IGroupSpec;
import com.soltevo.offtap3.Size;
import com.soltevo.offtap3.SupportsIscsi;

import java.util.List;
import java.util.Map;

/**
 * This interface should be the common denominator of 7-mode filers and c-mode VServers
 * It contains the common functionality that data VServers or vFilers in ONTAP should implement
 *
 *
 */
public interface OntapDataController extends OntapController, DataController<OntapLunSpec>, HasVolumes, HasExports,
        SupportsIscsi, HasCifsShares, SupportsSnapMirror, HasVStorageSupport {

    /**
     * @return the name of the root volume
     */
    @ControllerLoader(ControllerResource.root_volume)
    String getRootVolume();

    /**
     * Obtain the root volume's security style. This is needed to decide whether to use Unix permissions on qtrees.
     *
     * @return root volume's security style
     */
    @ControllerLoader(ControllerResource.root_volume)
    String getRootVolumeSecurityStyle();

    /**
     * Obtains a volume given its name. If this volume does not exist, null is returned.
     *
     * @param name name, e.g. "vol1", of the volume to retrieve
     * @return an OntapVolume object or null
     */
    @ControllerLoader(ControllerResource.volumes)
    OntapVolume getVolume(String name);

    /**
     * @see {@link HasVolumes#getVolumes()}
     * @return a map of {@link OntapVolume}s keyed by their name
     */
    @Override
    @ControllerLoader(ControllerResource.volumes)
    Map<String, ? extends OntapVolume> getVolumes();

    /**
     * Comes from the same luns resource as getLun(String), which takes a full path such as
     * /vol/foo/mystuff.lun.
     */
    @Override
    @ControllerLoader(ControllerResource.luns)
    Map<String, OntapLun> getLuns();

    /**
     * Obtains a LUN given its path.
     *
     * @param path the full LUN path (e.g. /vol/foo/mystuff.lun)
     * @return the LUN
     */
    @ControllerLoader(ControllerResource.luns)
    OntapLun getLun(String path);

    /**
     * If this iGroup does not already exist on the ONTAP storage system, null is returned. The igroup name gets
     * validated prior to being looked up.
     *
     * @param igroupName Name of the iGroup to find
     * @return the provided iGroup or null if it does not exist
     */
    @ControllerLoader(ControllerResource.igroups)
    OntapIGroup getIGroup(String igroupName);

    /**
     * Returns a list of initiator groups; these are used to map LUNs.
     * The list / the igroups contained in it are live so modifying them will modify them instantly on the filer.
     *
     * @return met above
     */
    @Override
    @ControllerLoader(ControllerResource.igroups)
    List<OntapIGroup> getIGroups();

    /**
     * The spec normally comes from getVolumeSpecBuilder(). DataSvm narrows the returned type to
     * CModeVolume.
     */
    OntapVolume createVolume(OntapVolumeSpec spec);

    /**
     * Creates a consistency group
     *
     * @param name consistency group name
     * @param volumes list of volumes that belong to this consistency group 
     * @return ConsistencyGroup  name of the consistency group 
     */
    ConsistencyGroup createConsistencyGroup(String name, List<OntapVolume> volumes);

    /**
     * Returns a builder capable of building an {@link OntapVolumeSpec} object which can be passed to
     * {@link #createVolume(OntapVolumeSpec)} to create a volume on the filer.
     * <p>
     * It is encouraged to call setters on the builder for fields it accepts with their default vales, if appropriate,
     * for code documentation.
     *
     * @param name Build the spec for this volume name
     * @param containingAggregate the aggregate which the volume will be provisioned from
     * @param size build the spec for this volume size
     * @return an {@link OntapVolumeSpec.Builder} which is used to build the
     * {@link OntapVolumeSpec} object; note that many
     * parameters can be omitted
     */
    OntapVolumeSpec.Builder getVolumeSpecBuilder(String name, Aggregate containingAggregate,
                                                 Size size);

    /**
     * LunPath example: /vol/vol1/lun1
     *
     * @param name      name of the LUN
     * @param volume    the containing volume
     * @param lunPath   the LUN path
     * @param size      the LUN size
     */
    OntapLunSpec.Builder getLunSpecBuilder(String name, OntapVolume volume, String lunPath,
                                           Size size);

    /**
     * Create a new LUN.
     *
     * @param lunSpec the spec for the new NAS / LUN
     * @return a handle to the newly created controller resource
     */
    OntapLun createLun(OntapLunSpec lunSpec);

    /**
     * Create a {@link OntapIGroupSpec} builder
     *
     * type example: "fcp"
     *
     * @param name the initiator group name
     * @param type the igroup type
     * @return a new {@link OntapIGroupSpec.Builder}
     */
    OntapIGroupSpec.Builder getIGroupSpecBuilder(String name, String type);

    /**
     * Creates an initiator group (igroup). The igroup name gets validated prior to being created.
     * IGroup settings specify an IGroup name, target IQN and IGroup type in a map. The IGroup name
     * is mandatory. Type and Target IQN are optional. In case of the iSCSI protocol, the target IQN
     * is not used. If the FCP protocol is selected, an NPIV-enabled fcp adapter has to be available.
     *
     * @param iGroupSpec initiator group spec
     * @return {@link OntapIGroup} created from iGroup settings
     * @throws IllegalArgumentException    in case the name is null or empty
     * @throws IGroupOperationException    in case the initiator-group could not be created
     */
    OntapIGroup createIGroup(IGroupSpec iGroupSpec) throws IGroupOperationException;
}
