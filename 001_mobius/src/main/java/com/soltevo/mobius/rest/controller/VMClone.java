/*
 * Handles POST /vm/clone, which clones a VM or template onto a target storage domain. After the
 * required fields are checked, it opens an RHEV API connection and finds the NtapDataVServer
 * controller and its admin vServer for the target domain. It fills a CloningModel from the source
 * VM or template, then applies the request's overrides. It runs bean validation and executes
 * CloneVMActionActionHandler. Every exception along the way is caught, so the caller gets "OK" or
 * "Failed: <message>" rather than an HTTP error.
 */
package com.soltevo.mobius.rest.controller;

import com.soltevo.mobius.server.CloneVMActionActionHandler;
import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VMAffinity;
import com.soltevo.mobius.shared.action.CloneVMAction;
import com.soltevo.mobius.shared.data.ClusterDto;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.data.VMDto;
import com.soltevo.mobius.shared.validation.ServerGroup;
import com.soltevo.offtap.data.NtapDataVServer;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.groups.Default;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.Template;
import org.ovirt.engine.sdk.decorators.VM;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for handling VM cloning
 */
@Controller
@RequestMapping("/vm")
public class VMClone {
  private static final Logger logger = Logger.getLogger(VMClone.class.getName());
  /**
   * Class name passed to the logger's entering and exiting calls.
   */
  private static final String className = VMClone.class.getSimpleName();

  @RequestMapping(method = RequestMethod.POST, value = "/clone", produces = "application/json",
          consumes = {"*/*", "application/json"})
  public @ResponseBody CloneResponse cloneVM(@RequestBody CloneRequest cloneRequest)
          throws Exception {
    // Logs the whole request through CloneRequest.toString.
    logger.entering(className, "cloneVM", cloneRequest);
    CloneResponse response;

    try {
      // Runs first, so a missing field fails before any connection is opened; only the first
      // missing field is reported.
      validateRequired(cloneRequest);

      CloningModel model = new CloningModel();
      model.setServerInfo(cloneRequest.getServerInfo());

      // The same controller manager instance supplies both controllers and is handed to the clone
      // handler.
      ControllerManagerInstance cmi = StorageDomainUtil.getControllerManagerInstance();

      // Locate the vController holding the target storage domain, then fetch it
      // and its administrative vServer by id from the controller manager so the
      // model holds the managed instances.
      RHEVConnectionManager connectionManager = new RHEVConnectionManager();
      // This one connection serves both the storage domain lookup and the fetch of the source VM
      // or template.
      Api rhevApi = connectionManager.createConnection(cloneRequest.serverInfo);

      // after we have that then we can get the Ntap Controller object
      StorageDomainUtil.VolumeInfo volInfo =
              StorageDomainUtil.getVolumeForStorageDomainId(cloneRequest.targetStorageDomainId,
                      rhevApi);
      // Only a volume whose controller is an NtapDataVServer is accepted; a null lookup result or
      // any other controller type ends with the "could not be located" failure.
      if (volInfo != null && volInfo.getController() instanceof NtapDataVServer) {
        model.setVController(
                cmi.getController(volInfo.getController().getId()));
      } else {
        throw new Exception("A controller containing the specified storage domain could not be located.");
      }

      // and finally get the administrative vServer
      String adminId = ((NtapDataVServer) volInfo.getController()).getAdminVServer().getId();
      model.setController(cmi.getController(adminId));

      model.setDestinationStorageDomain(volInfo.getStorageDomainDto());

      model.setCloneName(cloneRequest.cloneName);

      model.setTemplateContext(cloneRequest.isTemplate);

      VMDto vmDto;
      // The source is read as a template or a VM depending on isTemplate; a malformed id makes
      // UUID.fromString throw IllegalArgumentException, which becomes a Failed response.
      if (cloneRequest.isTemplate) {
        Template template = rhevApi.getTemplates().get(UUID.fromString(cloneRequest.sourceVMId));
        vmDto = DtoUtils.getVMDto(template);
      } else {
        VM vm = rhevApi.getVMs().get(UUID.fromString(cloneRequest.sourceVMId));
        vmDto = DtoUtils.getVMDto(vm, rhevApi);
      }
      model.setVMContext(vmDto.getId());
      model.setSourceVMName(vmDto.getName());
      model.set64bit(vmDto.is64Bit());
      model.setVMWindows(vmDto.isWindows());
      model.setVMSize(vmDto.getSize());
      model.setMemorySize(vmDto.getMemory());

      // The model is partly filled before this check, but a powered-on source aborts before
      // anything is executed.
      if (vmDto.getPoweredOn()) {
        throw new Exception("RVSC1007: The selected Virtual Machine must be powered down before it can be cloned.");
      }

      // Starts from the source's CPU count; a non-zero virtualProcessors in the request replaces
      // it below.
      model.setVirtualProcessors(vmDto.getCpus());

      // Cluster and data center are passed on as DTOs that carry only their id.
      ClusterDto clusterDto = new ClusterDto();
      clusterDto.setId(cloneRequest.clusterId);
      model.setCluster(clusterDto);

      DataCenterDto dataCenterDto = new DataCenterDto();
      dataCenterDto.setId(cloneRequest.dataCenterId);
      model.setDataCenter(dataCenterDto);

      // hostId is optional and not checked in validateRequired; with no host, the model's host is
      // left unset.
      if (cloneRequest.hostId != null) {
        HostDto hostDto = new HostDto();
        hostDto.setId(cloneRequest.hostId);
        model.setHost(hostDto);
      }

      // Zero means "not supplied", because a primitive field absent from the JSON stays 0. A
      // request with memorySize 0 keeps the source's memory, while any non-zero value replaces it.
      if (cloneRequest.virtualProcessors != 0) {
        model.setVirtualProcessors(cloneRequest.virtualProcessors);
      }

      if (cloneRequest.memorySize != 0) {
        model.setMemorySize(cloneRequest.memorySize);
      }

      if (cloneRequest.vmAffinity != null) {
        // valueOf needs the exact constant name; any other string throws and the clone fails.
        model.setAffinity(VMAffinity.valueOf(cloneRequest.vmAffinity));
      }

      // Zero leaves whatever the model already holds for the clone count and the two numbering
      // fields.
      if (cloneRequest.numberOfClones != 0) {
        model.setNumberOfClones(cloneRequest.numberOfClones);
      }

      if (cloneRequest.startingCloneNumber != 0) {
        model.setStartingCloneNumber(cloneRequest.startingCloneNumber);
      }

      if (cloneRequest.cloneIncrementNumber != 0) {
        model.setCloneIncrementNumber(cloneRequest.cloneIncrementNumber);
      }
      
      // Copied unconditionally; it is false when the request omits it.
      model.setPowerOn(cloneRequest.getPowerOn());

      Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
      // Validates against both ServerGroup and Default; a new validator factory is built on each
      // call.
      Set<ConstraintViolation<CloningModel>> violations = validator.validate(model, ServerGroup.class, Default.class);
      if (!violations.isEmpty()) {
        // Two violations give the header line followed by each message on its own line, all in one
        // exception.
        StringBuilder violationMessage = new StringBuilder("The following data violations were found:\n");
        for (ConstraintViolation<CloningModel> violation : violations) {
          violationMessage.append(violation.getMessage());
          violationMessage.append("\n");
        }
        throw new Exception(violationMessage.toString());
      }

      CloneVMActionActionHandler cloneActionHandler =
              new CloneVMActionActionHandler(cmi);

      CloneVMAction cloneAction = new CloneVMAction(cloneRequest.serverInfo, model);
      // The handler does the actual cloning; the second argument is passed as null.
      cloneActionHandler.execute(cloneAction, null);

      response = new CloneResponse();

    } catch (Exception e) {
      // Every failure is logged with its stack trace, and its message goes into the response; a
      // null message produces "Failed: null".
      logger.log(Level.SEVERE, "Exception while processing VM cloning.", e);
      response = new CloneResponse(e.getMessage());
    }

    logger.exiting(className, "cloneVM", response);
    return response;
  }

  /**
   * Only null is checked, so empty strings pass here; the fields are tested in a fixed order and
   * the first null one is reported.
   */
  private void validateRequired(CloneRequest cloneRequest) throws Exception {
    if (cloneRequest.serverInfo == null) {
      throw new RequiredFieldException("serverInfo");
    }

    if (cloneRequest.serverInfo.getUrl() == null) {
      throw new RequiredFieldException("serverInfo:url");
    }

    if (cloneRequest.dataCenterId == null) {
      throw new RequiredFieldException("dataCenterId");
    }

    if (cloneRequest.clusterId == null) {
      throw new RequiredFieldException("clusterId");
    }

    if (cloneRequest.sourceVMId == null) {
      throw new RequiredFieldException("sourceVMId");
    }

    if (cloneRequest.cloneName == null) {
      throw new RequiredFieldException("cloneName");
    }

    if (cloneRequest.targetStorageDomainId == null) {
      throw new RequiredFieldException("targetStorageDomainId");
    }

  }

  /**
   * Keeps its text in its own field and overrides getMessage, so the catch in cloneVM returns "The
   * field X must have a supplied value.".
   */
  class RequiredFieldException extends Exception {
    private static final long serialVersionUID = 1L;
    private String            message;

    public RequiredFieldException(String fieldName) {
      this.message = "The field " + fieldName + " must have a supplied value.";
    }

    @Override
    public String getMessage() {
      return message;
    }
  }


  /**
   * result is "OK" from the no-argument constructor, or "Failed: " plus the given text.
   */
  private class CloneResponse {
    String result = "OK";

    public CloneResponse() {
    }

    public CloneResponse(String result) {
      this.result = "Failed: " + result;
    }

    public String getResult() {
      return result;
    }

    public void setResult(String result) {
      this.result = result;
    }

    @Override
    public String toString() {
      return CloneResponse.class.getSimpleName() + ": " + result;
    }
  }

  /**
   * Bound from the POST body; primitive fields default to 0 or false when absent, which is what
   * the zero checks in cloneVM rely on.
   */
  private static class CloneRequest {
    RHEVServerInfo serverInfo;
    String dataCenterId;
    String clusterId;
    String hostId;
    String sourceVMId;
    boolean isTemplate;
    String cloneName;
    int virtualProcessors;
    long memorySize;
    String vmAffinity;
    boolean powerOn;
    int numberOfClones;
    int startingCloneNumber;
    int cloneIncrementNumber;
    String targetStorageDomainId;

    public RHEVServerInfo getServerInfo() {
      return serverInfo;
    }

    public void setServerInfo(RHEVServerInfo serverInfo) {
      this.serverInfo = serverInfo;
    }

    public String getDataCenterId() {
      return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
      this.dataCenterId = dataCenterId;
    }

    public String getClusterId() {
      return clusterId;
    }

    public void setClusterId(String clusterId) {
      this.clusterId = clusterId;
    }

    public String getHostId() {
      return hostId;
    }

    public void setHostId(String hostId) {
      this.hostId = hostId;
    }

    public String getSourceVMId() {
      return sourceVMId;
    }

    public void setSourceVMId(String sourceVMId) {
      this.sourceVMId = sourceVMId;
    }

    public boolean getIsTemplate() {
      return isTemplate;
    }

    public void setIsTemplate(boolean isTemplate) {
      this.isTemplate = isTemplate;
    }

    public String getCloneName() {
      return cloneName;
    }

    public void setCloneName(String cloneName) {
      this.cloneName = cloneName;
    }

    public int getVirtualProcessors() {
      return virtualProcessors;
    }

    public void setVirtualProcessors(int virtualProcessors) {
      this.virtualProcessors = virtualProcessors;
    }

    public long getMemorySize() {
      return memorySize;
    }

    public void setMemorySize(long memorySize) {
      this.memorySize = memorySize;
    }

    public String getVmAffinity() {
      return vmAffinity;
    }

    public void setVmAffinity(String vmAffinity) {
      this.vmAffinity = vmAffinity;
    }

    public boolean getPowerOn() {
      return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
      this.powerOn = powerOn;
    }

    public int getNumberOfClones() {
      return numberOfClones;
    }

    public void setNumberOfClones(int numberOfClones) {
      this.numberOfClones = numberOfClones;
    }

    public int getStartingCloneNumber() {
      return startingCloneNumber;
    }

    public void setStartingCloneNumber(int startingCloneNumber) {
      this.startingCloneNumber = startingCloneNumber;
    }

    public int getCloneIncrementNumber() {
      return cloneIncrementNumber;
    }

    public void setCloneIncrementNumber(int cloneIncrementNumber) {
      this.cloneIncrementNumber = cloneIncrementNumber;
    }

    public String getTargetStorageDomainId() {
      return targetStorageDomainId;
    }

    public void setTargetStorageDomainId(String targetStorageDomainId) {
      this.targetStorageDomainId = targetStorageDomainId;
    }

    @Override
    public String toString() {
      // Lists every field on its own line; used by the logger's entering call in cloneVM.
      StringBuilder str = new StringBuilder();
      str.append(CloneRequest.class.getSimpleName());
      str.append(":\nserverInfo: ");
      str.append(serverInfo);
      str.append("\ndataCenterId: ");
      str.append(dataCenterId);
      str.append("\nclusterId: ");
      str.append(clusterId);
      str.append("\nhostId: ");
      str.append(hostId);
      str.append("\nsourceVMId: ");
      str.append(sourceVMId);
      str.append("\nisTemplate: ");
      str.append(isTemplate);
      str.append("\ncloneName: ");
      str.append(cloneName);
      str.append("\nvirtualProcessors: ");
      str.append(virtualProcessors);
      str.append("\nmemorySize: ");
      str.append(memorySize);
      str.append("\nvmAffinity: ");
      str.append(vmAffinity);
      str.append("\npowerOn: ");
      str.append(powerOn);
      str.append("\nnumberOfClones: ");
      str.append(numberOfClones);
      str.append("\nstartingCloneNumber: ");
      str.append(startingCloneNumber);
      str.append("\ncloneIncrementNumber: ");
      str.append(cloneIncrementNumber);
      str.append("\ntargetStorageDomainId: ");
      str.append(targetStorageDomainId);
      return str.toString();
    }
  }
}
