/*
 * Drives the wizard step where the user picks a data center and one of its hosts for a
 * DomainProvisioningModel. The lists are filled from the model when the step is revealed and again
 * when a DataCentersLoadedEvent arrives. Changing the data center clears the model's host and
 * refills the host list with its first host preselected. validate reports problems only once data
 * centers have loaded, and updateModel copies the two view selections back into the model.
 */
package com.soltevo.mobius.client.wizard.domain;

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
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.validation.ConstraintViolationImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;

/**
 * Presenter for the Select Domain Host step of the Storage Domain 
 * Provisioning wizard.
 */
public class StorageDomainHostStepPresenter 
  extends UpdateControllerStepEntryPresenter<
    StorageDomainHostStepPresenter.MyView,
    DomainProvisioningModel>
  implements 
    DataCentersLoadedEvent.DataCentersLoadedHandler,
    ChangeHandler {
  
  /**
   * The data center list drives the host list: only its change events are handled, and the host
   * list is refilled from the chosen data center's hosts.
   */
  public interface MyView extends Validatable, View {
    HasSingleSelectList<DataCenterDto> getDataCenterList();
    HasSingleSelectList<HostDto> getHostList();
  }
  
  /**
   * Set by onDataCentersLoaded and never cleared here; until then validate returns an empty set,
   * so the step shows no errors before the data exists.
   */
  private boolean dataCentersLoaded = false;
  
  private static Logger logger = Logger.getLogger(StorageDomainHostStepPresenter.class.getName());
  
  @Inject
  public StorageDomainHostStepPresenter(
      DispatchAsync              dispatcher,
      EventBus                   eventBus,
      MyView                     view,
      MobiusMessages             messages,
      MobiusConstants            constants,
      RHEVServerInfo             serverInfo) {
    super(eventBus, view, messages, dispatcher, serverInfo);
    setStepTitle(constants.dpwStorageDomainHost());
    setHelpTitle(constants.dpwStorageDomainHostHelpTitle());
    setHelpMessage(constants.dpwStorageDomainHostHelpMessage());
  }
  
  @Override
  public void onBind() {
    super.onBind();
    // Both registrations go through the presenter's own registration methods, so they are tied to
    // its bind lifecycle.
    addRegisteredHandler(DataCentersLoadedEvent.getType(), this);
    registerHandler(getView().getDataCenterList().addChangeHandler(this));
  }
  
  @Override
  public void onReveal() {
    super.onReveal();
    // Refreshes on every reveal, because the data centers may have loaded before this step was
    // shown.
    updateListValues();
  }
  
  @Override
  public void onChange(ChangeEvent event) {
    if (event.getSource().equals(getView().getDataCenterList())) {
      // Clears the model's host so a host from the previous data center is not kept; updateModel
      // later stores the new selection.
      model.setHost(null);
      updateHosts(getView().getDataCenterList().getValue());
    }
  }
  
  private void updateListValues() {
    // The model can still be unset when the step is revealed or the event arrives; nothing is
    // filled in then.
    if (model == null) {
      return;
    }

    List<DataCenterDto> dataCenters = model.getDataCenters();
    logger.finer("Updating list values, dataCenters = " + dataCenters);
    if (dataCenters != null) {
      // A data center already in the model means the step was filled before, so that selection and
      // its host are restored instead of the defaults.
      if (model.getDataCenter() != null) {
        getView().getDataCenterList().setValue(model.getDataCenter());
        if (model.getDataCenter().getHosts() != null && 
            !model.getDataCenter().getHosts().isEmpty()) {
          getView().getHostList().setSelectableList(model.getDataCenter().getHosts());
          getView().getHostList().setValue(model.getHost());
        }
      } else if (dataCenters.size() > 0) {
        getView().getDataCenterList().setSelectableList(dataCenters);
        getView().getDataCenterList().setValue(dataCenters.get(0));
        if (dataCenters.get(0).getHosts() != null && !dataCenters.get(0).getHosts().isEmpty()) {
          getView().getHostList().setSelectableList(dataCenters.get(0).getHosts());
          getView().getHostList().setValue(dataCenters.get(0).getHosts().get(0));
        }
        ValidatableValueChangedEvent.fire(getEventBus());
      }
    }
  }
  
  /**
   * dc must not be null, since its name is read for logging; a data center with no hosts empties
   * the host list and leaves nothing selected.
   */
  private void updateHosts(DataCenterDto dc) {
    logger.finer("Updating host values, datacenter " + dc.getName() + " selected.");
    if (dc.getHosts() == null || dc.getHosts().isEmpty()) {
      getView().getHostList().setSelectableList(new ArrayList<HostDto>());
      return;
    }
    getView().getHostList().setSelectableList(dc.getHosts());
    getView().getHostList().setValue(dc.getHosts().get(0));
  }

  @Override
  public Set<ConstraintViolation<DomainProvisioningModel>> validate() {
    Set<ConstraintViolation<DomainProvisioningModel>> violations =
        new HashSet<>();
    if (dataCentersLoaded) {
      if (model.getDataCenters() != null && !model.getDataCenters().isEmpty()) {
        // Reads the selection from the view, not the model, because updateModel may not have run
        // yet.
        DataCenterDto dataCenter = getView().getDataCenterList().getValue();
        if (dataCenter != null && 
            (dataCenter.getHosts() == null || 
            dataCenter.getHosts().isEmpty())) {
          ConstraintViolationImpl<DomainProvisioningModel> violation =
              new ConstraintViolationImpl<DomainProvisioningModel>(
                  "dataCenter", 
                  messages.noValidHosts());
          violations.add(violation);
        }
      } else {
        ConstraintViolationImpl<DomainProvisioningModel> violation =
            new ConstraintViolationImpl<DomainProvisioningModel>(
                "dataCenter", 
                messages.noValidDataCenters());
        violations.add(violation);
      }
    }
    return violations;
  }

  @Override
  public void updateModel() {
    model.setDataCenter(getView().getDataCenterList().getValue());
    model.setHost(getView().getHostList().getValue());
  }
  
  protected DispatchAsync getDispatcher() {
    return dispatcher;
  }

  @Override
  public void onDataCentersLoaded(DataCentersLoadedEvent event) {
    logger.fine("DataCenters loaded, updating list values.");
    // The flag is set before the lists are updated so that validation triggered by the event fired
    // there already counts the data as loaded.
    dataCentersLoaded = true;
    updateListValues();
  }
}
