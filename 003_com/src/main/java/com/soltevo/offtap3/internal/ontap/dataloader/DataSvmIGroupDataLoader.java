/*
 * Loads the initiator groups of a data SVM through igroup-get-iter, read with
 * SimpleCdotIterativeLoader, and stores the result on the SVM. A full load rebuilds the whole
 * list. A refresh copies the current list, removes the igroup with the target's name, queries only
 * that name, and appends what comes back. Each record becomes an OntapIGroupImpl with its
 * protocol, OS type, UUID, ALUA flag, portset, initiator names and LUN id. ApiFailedException is
 * wrapped in DataLoaderException in both load and refresh.
 */
package com.soltevo.offtap3.internal.ontap.dataloader;

import com.soltevo.offtap3.OfftapPreferences;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.factories.DataLoader;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.AbstractDataLoader;
import com.soltevo.offtap3.internal.ontap.controller.DataSvmImpl;
import com.soltevo.offtap3.internal.ontap.intf.OntapIGroupImpl;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapIGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * This dataloader populates {@link DataSvmImpl}'s with its {@link OntapIGroup}s.
 */
public class DataSvmIGroupDataLoader extends AbstractDataLoader<DataSvmImpl> {

    private static final Logger LOGGER = Logger.getLogger(DataSvmIGroupDataLoader.class);
    OfftapPreferences prefs;

    /**
     * Create a new iGroup data loader.
     *
     * @param prefs preferences.
     */
    public DataSvmIGroupDataLoader(OfftapPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    protected boolean doLoad(DataSvmImpl dataSvm, DataLoader.LoadType loadType, Set<Resource> resources)
            throws DataLoaderException {
        try {
            // A null name tells populateIGroups to fetch every igroup and start from an empty
            // list.
            populateIGroups(dataSvm, null);
            return true;
        } catch (ApiFailedException e) {
            throw new DataLoaderException("Failed to load igroups: " + dataSvm, e);
        }
    }

    @Override
    protected Refreshable doRefresh(DataSvmImpl dataSvm, Resource resource, Refreshable refreshTarget) {
        try {
            // The refresh target's name selects which igroup is re-queried; the result is then
            // read back from the SVM by that same name.
            populateIGroups(dataSvm, refreshTarget.getName());
        } catch (ApiFailedException e) {
            throw new DataLoaderException(
                    "Failed to reload igroup " + refreshTarget.getName() + " on svm " + dataSvm.getName(), e);
        }
        return dataSvm.getIGroup(refreshTarget.getName());
    }

    void populateIGroups(DataSvmImpl dataSvm, String iGroupName) throws ApiFailedException {
        LOGGER.debug("populateIGroup (C-mode): start. iGroupName (null OK): " + iGroupName
                + " vServer:" + dataSvm.getName());
        List<OntapIGroup> iGroups;
        if (iGroupName == null) {
            //build a new list with all igroups
            iGroups = new CopyOnWriteArrayList<>();
        } else {
            //use our current list and replace just the old one
            iGroups = new CopyOnWriteArrayList<>(dataSvm.getIGroups());
            for (OntapIGroup iGroup : iGroups) {
                if (iGroup.getName().equals(iGroupName)) {
                    iGroups.remove(iGroup);
                }
            }
        }
        // when reloading a single igroup, query it by name
        NaElement xi = new NaElement("igroup-get-iter");
        // The name filter is nested as query, then initiator-group-info, then
        // initiator-group-name; without it the request returns all igroups.
        if (iGroupName != null) {
            NaElement query = new NaElement("query");
            NaElement igroupInfo = new NaElement("initiator-group-info");
            igroupInfo.addNewChild("initiator-group-name", iGroupName);
            query.addChildElem(igroupInfo);
            xi.addChildElem(query);
        }

        SimpleCdotIterativeLoader iterativeLoader = new SimpleCdotIterativeLoader(dataSvm, xi);
        for (NaElement iGroupInfo : iterativeLoader.loadChildren()) {
            // Each record produces a new object, so a refreshed igroup replaces the old instance
            // rather than updating it.
            OntapIGroupImpl iGroup = new OntapIGroupImpl<>(dataSvm);
            iGroup.setName(iGroupInfo.getChildContent("initiator-group-name"));
            iGroup.setProtocol(iGroupInfo.getChildContent("initiator-group-type"));
            iGroup.setOsType(iGroupInfo.getChildContent("initiator-group-os-type"));
            iGroup.setUuid(iGroupInfo.getChildContent("initiator-group-uuid"));
            iGroup.setAluaEnabled(
                    Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-alua-enabled")));
            iGroup.setPortsetName(iGroupInfo.getChildContent("initiator-group-portset-name"));

            //create a list of the initiators in this initiator group
            Set<String> initiators = new HashSet<>();
            NaElement initiatorsList = iGroupInfo.getChildByName("initiators");

            // Initiators are read only when at least one initiator-info child exists. Entries
            // without a name are skipped, and the set drops repeated names.
            if (initiatorsList != null && initiatorsList.getChildByName("initiator-info") != null) {
                for (NaElement el1 : initiatorsList.getChildren()) {
                    //probably don't need to do any parsing here.
                    String iname = el1.getChildContent("initiator-name");
                    if (iname != null) {
                        initiators.add(iname);
                    }
                }
            }
            iGroup.setInitiatorIds(initiators);

            int lunId;
            // A missing lun-id becomes -1. When it is present, the value is parsed with 0 passed
            // as the default.
            if (iGroupInfo.getChildContent("lun-id") != null) {
                lunId = iGroupInfo.getChildIntValue("lun-id", 0);
            } else {
                lunId = -1;
            }
            iGroup.setLunId(lunId);
            // A refreshed igroup is appended at the end, so its position in the list can change
            // after a refresh.
            iGroups.add(iGroup);
        }
        // The SVM receives the new list as a whole; a refresh that finds nothing leaves the target
        // igroup out.
        dataSvm.setIGroups(iGroups);
        LOGGER.debug("populateIGroup (C-mode): done. iGroupName (null OK): " + iGroupName
                + " vServer: " + dataSvm.getName() + " dataVServer.iGroups: " + dataSvm.getIGroups().size());
    }
}
