/*
 * Exposes JSON endpoints under /storage for listing storage domains and polling for changes. The
 * GET and POST list endpoints only differ in where origin and session come from; both build an
 * RHEVServerInfo and call _listStorageDomains. That method resets the controller manager's "list
 * updated" flag, checks the URL and session, and runs LoadStorageDomainsActionHandler. /state
 * reports "refresh" while that flag is set, so a client that polls the state and then lists clears
 * the signal. Failures are returned in the response's message field rather than as HTTP errors.
 */
package com.soltevo.mobius.rest.controller;

import com.soltevo.mobius.server.LoadStorageDomainsActionHandler;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadStorageDomainsAction;
import com.soltevo.mobius.shared.action.LoadStorageDomainsActionResult;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.util.Utils;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for handling Storage Domain management
 */
@Controller
@RequestMapping("/storage")
public class StorageDomainController {
  @RequestMapping(method = RequestMethod.GET, value = "/list", produces = "application/json", 
      params = {"origin"})
  public @ResponseBody ListResponse listStorageDomains(
      @RequestParam("origin") String origin,
      @RequestParam("restSession") String restSession) {
    RHEVServerInfo serverInfo = new RHEVServerInfo(origin, restSession);
    return _listStorageDomains(serverInfo);
  }
  
  
  /**
   * Accepts any content type; the body is bound to ListRequest.
   */
  @RequestMapping(method = RequestMethod.POST, value = "/list", produces = "application/json", 
          consumes = {"*/*", "application/json"})
  public @ResponseBody ListResponse listStorageDomains(@RequestBody ListRequest request) {
    RHEVServerInfo serverInfo = new RHEVServerInfo(request.getOrigin(), request.getRestSession());
    return _listStorageDomains(serverInfo);
  }
  
  @RequestMapping(method = RequestMethod.GET, value = "/state", produces = "application/json")
  public @ResponseBody StateResponse getStorageDomainState() {
    StateResponse response = new StateResponse();
    // "refresh" tells the client the controller list changed since its last list call; otherwise
    // "nominal".
    if (StorageDomainUtil.getControllerManagerInstance().isControllerListUpdated()) {
      response.setState("refresh");
    } else {
      response.setState("nominal");
    }
    return response;
  }
  
  private ListResponse _listStorageDomains(RHEVServerInfo serverInfo) {
    ListResponse response = new ListResponse();
    // The reset runs before the checks below, so even a request rejected for a missing URL or
    // session clears the refresh flag.
    StorageDomainUtil.getControllerManagerInstance().resetControllerListUpdated();
    
    // A missing URL or session returns a message with a null list, without contacting the server.
    if (Utils.isEmpty(serverInfo.getUrl())) {
      response.message = "Missing RHEV Server URL";
      return response;
    }
    if (Utils.isEmpty(serverInfo.getSessionId())) {
      response.message = "Missing REST session ID";
      return response;
    }

    LoadStorageDomainsAction action = new LoadStorageDomainsAction(serverInfo, null, null);
    // A new handler is built per request around the shared controller manager instance.
    LoadStorageDomainsActionHandler handler =
        new LoadStorageDomainsActionHandler(
            StorageDomainUtil.getControllerManagerInstance());
    try {
      LoadStorageDomainsActionResult result = handler.execute(action, null);
      response.list = result.getStorageDomains();
    } catch (VSCActionException e) {
      e.printStackTrace();
      response.message = e.getMessage();
    }
    
    return response;
  }
  
  /**
   * Exactly one of message or list is set on return: list on success, message on any failure. The
   * getters are what the JSON converter reads.
   */
  private class ListResponse {
    String message;
    List<StorageDomainDto> list;
    
    public String getMessage() {
      return message;
    }
    public void setMessage(String message) {
      this.message = message;
    }
    public List<StorageDomainDto> getList() {
      return list;
    }
    public void setList(List<StorageDomainDto> list) {
      this.list = list;
    }
  }
  
  /**
   * Static, with a public no-argument constructor, so an instance can be created without an
   * enclosing controller when the request body is bound.
   */
  private static class ListRequest {
    String origin;
    String restSession;
    
    public ListRequest() {}
    
    public ListRequest(String origin, String restSession) {
      this.origin = origin;
      this.restSession = restSession;
    }
    
    public String getOrigin() {
      return origin;
    }
    public void setOrigin(String origin) {
      this.origin = origin;
    }
    public String getRestSession() {
      return restSession;
    }
    public void setRestSession(String restSession) {
      this.restSession = restSession;
    }
  }
  
  /**
   * State is either "refresh" or "nominal".
   */
  private class StateResponse {
    String state;

    public String getState() {
      return state;
    }

    public void setState(String state) {
      this.state = state;
    }
  }
}
