/*
 * Creates a new controller of the same concrete data type as its argument and fills it field by
 * field. A chain of helpers runs from the most specific subtype down to copyController, which sets
 * the fields common to all controllers. Each value goes straight from a getter to the matching
 * setter, with no copying here, so anything the getters return is shared between source and copy.
 * A null argument fails every instanceof check and reaches the final branch, where getClass()
 * throws NullPointerException.
 */
package com.soltevo.mobius.server.util;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVFiler;
import com.soltevo.offtap.data.NtapVServer;

public class CopyUtil
{
    public static NtapController copy(NtapController controller)
    {
        // NtapVFiler must be tested before NtapFiler: copyVFiler passes its arguments to
        // copyFiler, so a VFiler is also a Filer, and testing Filer first would give it a plain
        // Filer copy without its VFiler state.
        if (controller instanceof NtapVFiler)
        {
            NtapVFiler vFiler = new NtapVFiler();
            copyVFiler((NtapVFiler) controller, vFiler);
            return vFiler;
        }
        else if (controller instanceof NtapFiler)
        {
            NtapFiler filer = new NtapFiler();
            copyFiler((NtapFiler) controller, filer);
            return filer;
        }
        else if (controller instanceof NtapAdminVServer)
        {
            NtapAdminVServer admin = new NtapAdminVServer();
            copyAdminVServer((NtapAdminVServer) controller, admin);
            return admin;
        }
        else if (controller instanceof NtapDataVServer)
        {
            NtapDataVServer data = new NtapDataVServer();
            copyDataVServer((NtapDataVServer) controller, data);
            return data;
        }
        else if (controller instanceof NtapNodeVServer)
        {
            NtapNodeVServer node = new NtapNodeVServer();
            copyNodeVServer((NtapNodeVServer) controller, node);
            return node;
        }
        else
        {
            // Any other controller subtype is rejected rather than copied partly as a base
            // controller.
            throw new UnsupportedOperationException("The controller type " + controller.getClass().getCanonicalName() + " cannot be copied.");
        }
    }

    /**
     * Sets the shared vserver fields first, then the node-specific ones.
     */
    private static void copyNodeVServer(NtapNodeVServer source, NtapNodeVServer target)
    {
        copyVServer(source, target);
        target.setAdminVServer(source.getAdminVServer());
        target.setAsupEnabled(source.isAsupEnabled());
        target.setClusterStatus(source.getClusterStatus());
        target.setFlashCacheCapacity(source.getFlashCacheCapacity());
        target.setHighAvailabilityMode(source.getHighAvailabilityMode());
        target.setPartner(source.getPartner());
    }

    /**
     * Sets the shared vserver fields first, then the data-vserver fields, including the owning
     * admin vserver reference.
     */
    private static void copyDataVServer(NtapDataVServer source, NtapDataVServer target)
    {
        copyVServer(source, target);
        target.setAdminVServer(source.getAdminVServer());
        target.setAllowedProtocols(source.getAllowedProtocols());
        target.setNfsInfo(source.getNfsInfo());
        target.setRepository(source.isRepository());
    }

    /**
     * Sets the shared vserver fields first. The node and data vserver lists are passed by
     * reference, not copied one by one.
     */
    private static void copyAdminVServer(NtapAdminVServer source, NtapAdminVServer target)
    {
        copyVServer(source, target);
        target.setClusterState(source.getClusterState());
        target.setClusterStateReason(source.getClusterStateReason());
        target.setNodeVServers(source.getNodeVServers());
        target.setvServers(source.getvServers());
    }

    /**
     * Sets the common controller fields first and then the root volume, state, type and version
     * fields shared by all vserver kinds.
     */
    private static void copyVServer(NtapVServer source, NtapVServer target)
    {
        copyController(source, target);
        target.setRootVolume(source.getRootVolume());
        target.setRootVolumeAggregate(source.getRootVolumeAggregate());
        target.setSnapShotPolicy(source.getSnapShotPolicy());
        target.setState(source.getState());
        target.setType(source.getType());
        target.setTypeString(source.getTypeString());
        target.setVersionClustered(source.isVersionClustered());
        target.setVersionGeneration(source.getVersionGeneration());
        target.setVersionMajor(source.getVersionMajor());
        target.setVersionMinor(source.getVersionMinor());
    }

    /**
     * The filer fields are set by copyFiler before the one field specific to a VFiler is added.
     */
    private static void copyVFiler(NtapVFiler source, NtapVFiler target)
    {
        copyFiler(source, target);
        target.setVFilerState(source.getVFilerState());
    }

    /**
     * Used both for plain filers and, through copyVFiler, for VFilers.
     */
    private static void copyFiler(NtapFiler source, NtapFiler target)
    {
        copyController(source, target);
        target.setAsupEnabled(source.isAsupEnabled());
        target.setCfMode(source.getCfMode());
        target.setCfState(source.getCfState());
        target.setEtcVol(source.getEtcVol());
        // The boolean getter is converted to the string form the setter takes: true becomes "ha"
        // and false becomes "".
        target.setHaMode(source.isHaMode() ? "ha" : "");
        target.setPartnerName(source.getPartnerName());
        target.setPfiler(source.isPfiler());
        target.setPhysicalFiler(source.getPhysicalFiler());
        target.setSystemId(source.getSystemId());
        target.setUuid(source.getUuid());
        target.setVersion(source.getVersion());
        target.setVfiler(source.isVfiler());
        target.setVfilerInterfaces(source.getVfilerInterfaces());
        target.setVfilerLunSN(source.getVfilerLunSN());
        target.setVfilers(source.getVfilers());
        target.setvFilerSet(source.getvFilerSet());
        target.setVstorageStatus(source.getVstorageStatus());
    }

    /**
     * Base step of every copy. It includes the connection address, port, SSL flag and credentials,
     * so the copy can connect as the source does.
     */
    private static void copyController(NtapController source, NtapController target)
    {
        target.setAggregates(source.getAggregates());
        target.setConnectIpAddress(source.getConnectIpAddress());
        target.setConnectPassword(source.getConnectPassword());
        target.setConnectPort(source.getConnectPort());
        target.setConnectSSL(source.isConnectSSL());
        target.setConnectUserName(source.getConnectUserName());
        target.setDfmId(source.getDfmId());
        target.setErrorEncountered(source.isErrorEncountered());
        target.setErrorMessage(source.getErrorMessage());
        target.setExports(source.getExports());
        target.setFcInterfaces(source.getFcInterfaces());
        target.setFcpAdapters(source.getFcpAdapters());
        target.setFcpEnabled(source.isFcpEnabled());
        target.setGlobalStatus(source.getGlobalStatus());
        target.setGlobalStatusMessage(source.getGlobalStatusMessage());
        target.setiScsiNodeName(source.getiScsiNodeName());
        target.setId(source.getId());
        target.setIGroups(source.getIGroups());
        target.setInterfaces(source.getInterfaces());
        target.setIscsiAdapters(source.getIscsiAdapters());
        target.setIscsiConnections(source.getIscsiConnections());
        target.setIscsiEnabled(source.isIscsiEnabled());
        target.setLastUpdate(source.getLastUpdate());
        target.setLicenses(source.getLicenses());
        target.setLuns(source.getLuns());
        target.setModel(source.getModel());
        target.setName(source.getName());
        target.setNfsEnabled(source.isNfsEnabled());
        target.setOntapiVersion(source.getOntapiVersion());
        target.setRawVersionString(source.getRawVersionString());
        target.setUsage(source.getUsage());
        target.setUserAvailableZapis(source.getUserAvailableZapis());
        target.setVolumes(source.getVolumes());
        target.setVolumeMaximums(source.getVolumeMaximums());
    }
}
