/*
 * Runs the clone destination wizard step: it shows the chosen data center's name, offers that data
 * center's clusters, the selected cluster's hosts behind a leading "any host" entry, and the VM
 * affinities, then writes the picks back into the CloningModel. Data arrives through
 * DataCentersLoadedEvent, which marks data centers as loaded, sets a default data center and fills
 * the lists; onReveal refills them from the model each time the step is shown. Changing the
 * cluster clears the host and rebuilds the host list, and changing the host narrows or widens the
 * affinity choices. validate reports problems only once data centers have loaded.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.event.DataCentersLoadedEvent;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.client.widget.HasSingleSelectList;
import com.soltevo.mobius.client.wizard.UpdateControllerStepEntryPresenter;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VMAffinity;
import com.soltevo.mobius.shared.data.ClusterDto;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.validation.ConstraintViolationImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;

public class CloneDestinationStepPresenter extends UpdateControllerStepEntryPresenter<CloneDestinationStepPresenter.MyView, CloningModel>
        implements DataCentersLoadedEvent.DataCentersLoadedHandler, ChangeHandler {

    public interface MyView extends Validatable, View {            
       void setDataCenterLabel(String dcLabel);
       HasSingleSelectList<ClusterDto> getClusterList();
       HasSingleSelectList<HostDto> getHostList();
       HasSingleSelectList<VMAffinity> getAffinityList();               

    }

    /**
     * Set by onDataCentersLoaded and never cleared; while false, validate returns an empty set, so
     * the step is not flagged before data arrives.
     */
    private boolean dataCentersLoaded;

    /**
     * Sentinel placed first in every host list; its null id is what updateAffinityList tests, so
     * choosing it is treated the same as having no host.
     */
    private final HostDto ANY_CLUSTER_HOST = new HostDto();

    private final MobiusConstants constants;

    private static Logger logger = Logger.getLogger(CloneDestinationStepPresenter.class.getName());

    @Inject
    public CloneDestinationStepPresenter(final EventBus eventBus, final MyView view, final MobiusConstants constants, final MobiusMessages messages, final DispatchAsync dispatcher, final RHEVServerInfo serverInfo) {
        super(eventBus, view, messages, dispatcher, serverInfo);

        setStepTitle(constants.cwCloneDestination());
        setHelpTitle(constants.cwCloneDestinationHelpTitle());
        setHelpMessage(constants.cwCloneDestinationHelpMessage());

        this.constants = constants;

        ANY_CLUSTER_HOST.setName(constants.cwAnyHostSelection());
        ANY_CLUSTER_HOST.setId(null);

        // Starts with every affinity; updateAffinityList later replaces this list according to the
        // host selection.
        view.getAffinityList().setSelectableList(Arrays.asList(VMAffinity.values()));
    }

    @Override
    public void onBind() {
        super.onBind();
        addRegisteredHandler(DataCentersLoadedEvent.getType(), this);

        // Cluster list changes go to this presenter's onChange, while host list changes get their
        // own handler in tieHostToAffinity.
        registerHandler(getView().getClusterList().addChangeHandler(this));
        tieHostToAffinity();
    }

    @Override
    public void onReveal() {
        super.onReveal();
        // Lists are refilled before the affinity is restored from the model, and
        // updateAffinityList then trims it; a saved affinity outside the two migratable ones is
        // not put back when the host is "any host".
        updateListValues();
        getView().getAffinityList().setValue(model.getAffinity());
        updateAffinityList();
    }

    private void tieHostToAffinity() {
        registerHandler(getView().getHostList().addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                updateAffinityList();
            }
            
        }));
    }
    
    private void updateAffinityList() {
        List<VMAffinity> affinityList;
        // With no host value or the "any host" entry, only the two migratable affinities are
        // offered. A concrete host makes every affinity available.
        if (getView().getHostList().getValue() == null || getView().getHostList().getValue().getId() == null) {
            affinityList = Arrays.asList(VMAffinity.migratable, VMAffinity.user_migratable);
        } else {
            affinityList = Arrays.asList(VMAffinity.values());    
        }
        // Read before the list is replaced so it can be reselected if it is still allowed, e.g.
        // user_migratable stays chosen when switching to "any host".
        VMAffinity currentValue = getView().getAffinityList().getValue();
        getView().getAffinityList().setSelectableList(affinityList);
        if (affinityList.contains(currentValue)) {
            getView().getAffinityList().setValue(currentValue);
        }
    }
    
    private void updateListValues() {
        logger.finer("Updating list values");

        if (model.getDataCenter() != null) {
             getView().setDataCenterLabel(model.getDataCenter().getName());
             updateClusters(model.getDataCenter());
        } else {
             getView().setDataCenterLabel(constants.unknown());
        }
        // Tells listeners on the event bus that validated values may have changed after the label
        // and lists were updated.
        ValidatableValueChangedEvent.fire(getEventBus());
    }

    private void updateClusters(DataCenterDto dataCenter) {
        getView().getClusterList().setSelectableList(dataCenter.getClusters());
        
        // A cluster already in the model wins; otherwise the first cluster becomes the default.
        // With clusters [A, B] and none in the model, A is selected and A's hosts are listed; with
        // no clusters neither list is touched.
        if (model.getCluster() != null) {
            getView().getClusterList().setValue(model.getCluster());
            updateHosts(model.getCluster());
        } else if (dataCenter.getClusters().size() > 0){
            getView().getClusterList().setValue(dataCenter.getClusters().get(0));
            updateHosts(dataCenter.getClusters().get(0));
        }
    }

    /**
     * Builds [any host, host1, host2, ...] and selects the model's host, which is null right after
     * a cluster change.
     */
    private void updateHosts(ClusterDto cluster) {
        ArrayList<HostDto> hostList = new ArrayList<>();
        hostList.add(ANY_CLUSTER_HOST);
        hostList.addAll(cluster.getHosts());
        getView().getHostList().setSelectableList(hostList);
        getView().getHostList().setValue(model.getHost());
    }

    /**
     * The data center is not copied here; it is set on the model in onDataCentersLoaded.
     */
    @Override
    public void updateModel() {
        model.setCluster(getView().getClusterList().getValue());
        model.setHost(getView().getHostList().getValue());
        model.setAffinity(getView().getAffinityList().getValue());
    }

    @Override
    public void onChange(ChangeEvent event) {
        // Only the cluster list registers this handler, so the source check guards against other
        // sources.
        if (event.getSource().equals(getView().getClusterList())) {
            //changed cluster, need to update hosts, and clear old selection
            model.setHost(null);
            updateHosts(getView().getClusterList().getValue());
        }
    }

 
      /**
       * Both violations use the property "dataCenter", which the view ties to its data center
       * label.
       */
      @Override
    public Set<ConstraintViolation<CloningModel>> validate() {
        //Check for valid data center.
      
       Set<ConstraintViolation<CloningModel>> violations = new HashSet<ConstraintViolation<CloningModel>>();

        if (dataCentersLoaded) {
            // The data centers have been loaded.
            // Check for valid data center, valid cluster.
            if ((model.getDataCenter()) == null) {
                //Invalid data center
                ConstraintViolationImpl<CloningModel> violation = new ConstraintViolationImpl<CloningModel>("dataCenter", messages.noValidDataCenters());
                violations.add(violation);
            } else {
                //check this data centers clusters.
                DataCenterDto dataCenter = model.getDataCenter();
                if ((dataCenter.getClusters() == null) || dataCenter.getClusters().isEmpty()) {
                    //no cluster found 
                    ConstraintViolationImpl<CloningModel> violation = new ConstraintViolationImpl<CloningModel>("dataCenter", messages.noValidClusters());
                    violations.add(violation);
                }
            }
        }
        return violations;

    }

    /**
     * The first data center becomes the model's default before the lists are refilled, so
     * updateListValues sees it.
     */
    @Override
    public void onDataCentersLoaded(DataCentersLoadedEvent event) {
        logger.fine("Data centers loaded, updating list values.");
        dataCentersLoaded = true;
        if (event.getDataCenters().size() > 0){
            // pick the first data center as default
            model.setDataCenter(model.getDataCenters().get(0));
        }
        updateListValues();
    }

    /**
     * Returns the inherited dispatcher field.
     */
    protected DispatchAsync getDispatcher() {
        return dispatcher;
    }

}
