/*
 * Finds the RHEV storage domains served by known storage controllers and tags each with its
 * controller id. execute lists domains, optionally limited to one data center and to data-type
 * domains, and keys them by storage host plus path. Then, for each controller, it pairs every
 * export path with every interface IP and matches those pairs against the keys through
 * getStorageDomains. Only matched domains are returned, each once. Connection, server and IO
 * failures are wrapped in a VSCActionException.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadStorageDomainsAction;
import com.soltevo.mobius.shared.action.LoadStorageDomainsActionResult;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapExport;
import com.soltevo.offtap.data.NtapInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.entities.StorageDomain;
import org.ovirt.engine.sdk.exceptions.ServerException;

public class LoadStorageDomainsActionHandler extends BaseRHEVActionHandler implements ActionHandler<LoadStorageDomainsAction, LoadStorageDomainsActionResult>
{
	/**
	 * Injected; it is used only when the action names a single controller.
	 */
	private ControllerManagerInstance cmi;
	
	private static final String className = LoadStorageDomainsActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadStorageDomainsActionHandler.class.getName());

	
	@Inject
	public LoadStorageDomainsActionHandler(ControllerManagerInstance cmi) 
	{
		this.cmi = cmi;
	}
	
	@Override
	public LoadStorageDomainsActionResult execute(
			LoadStorageDomainsAction action, ExecutionContext context)
			throws VSCActionException 
	{
		logger.entering(className, "execute", action);
		RHEVServerInfo serverInfo = action.getServerInfo();
		DataCenterDto dataCenterDto = action.getDataCenter();
		// When false, only data-type domains are kept; when true, ISO and export domains can match
		// as well.
		boolean includeIsoExport = action.getIncludeIsoExport();
		
		try 
		{
			Api rhevApi;
			rhevApi = getRhevApi(serverInfo);

			List<? extends StorageDomain> storageDomains;
			if (dataCenterDto != null) 
			{
				// With a data center given, domains are found by a search on its name; otherwise
				// every domain on the server is listed.
				storageDomains = rhevApi.getStorageDomains().list("datacenter = " + dataCenterDto.getName(), true, 10000);
			} 
			else 
			{
				storageDomains = rhevApi.getStorageDomains().list();
			}
						
			Map<String, StorageDomainDto> allStorageDomainsMap = new HashMap<String, StorageDomainDto>();
			Set<StorageDomainDto> ntapStorageDomainsList = new HashSet<StorageDomainDto>();
						
			for (StorageDomain storageDomain : storageDomains) 
			{
				//skip non-data domains unless iso/export domains were requested
				if(!includeIsoExport && !storageDomain.getType().toLowerCase().equals("data")) 
				{
					continue;
				}
				
				StorageDomainDto storageDomainDto = DtoUtils.getStorageDomainDto(storageDomain);
				// The key is the host that StorageDomainUtil.getIPv4Host derives from the storage
				// address, followed by the storage path; for example, host H with path /vol/vm
				// gives H/vol/vm. Two domains with the same host and path share a key, and the
				// later one replaces the earlier in the map.
				allStorageDomainsMap.put(StorageDomainUtil.getIPv4Host(storageDomain.getStorage().getAddress()) + storageDomain.getStorage().getPath(), storageDomainDto);
			}
			
			List<NtapController> controllersToCheck;
			if (action.getControllerId() == null) 
			{
				// With no controller id, every controller that
				// StorageDomainUtil.getControllersWithVolumes returns is checked.
				controllersToCheck = StorageDomainUtil.getControllersWithVolumes();
			} 
			else 
			{
				ProvisioningController controller = cmi.getController(action.getControllerId());
				// A single named controller is checked through its underlying model.
				controllersToCheck = Arrays.asList(controller.getModel());
			}

			for (NtapController controller: controllersToCheck) 
			{
				Map<String, NtapExport> exportsMap = controller.getExports();
				
				for(NtapExport export : exportsMap.values()) 
				{
					// Each export is paired with each of the controller's interfaces, so a domain
					// mounted through any of the controller's IPs can match.
					Map<String, NtapInterface> ipsMap = controller.getInterfaces();
					for(NtapInterface ip : ipsMap.values()) 
					{
						// Built in the same host-plus-path form as the map keys, so the two can be
						// compared.
						String uniqueness = ip.getIpAddress() + export.getExportPathname(); 

						Set<StorageDomainDto> dtos = getStorageDomains(allStorageDomainsMap, uniqueness);
						if(!dtos.isEmpty()) 
						{
							for(StorageDomainDto dto: dtos) 
							{
								// A domain matched by more than one controller keeps the id of the
								// last controller that matched it.
								dto.setControllerId(controller.getId());
							}
								// The map holds one DTO instance per key, so a domain matched
								// through several IPs or exports is added to the set only once.
								ntapStorageDomainsList.addAll(dtos);
						}
					}
				}
			}
			
			// Domains that match no controller export are left out of the result.
			LoadStorageDomainsActionResult result = new LoadStorageDomainsActionResult(new ArrayList<StorageDomainDto>(ntapStorageDomainsList));
			logger.exiting(className, "execute", result);
			return result;

		} catch (RHEVConnectionException | ServerException | IOException e) {
			VSCActionException actionExc = new VSCActionException(e);
			logger.throwing(className, "execute", actionExc);
			throw actionExc;
		}
			
	}
	
	/**
	 * Scans every map key on each call, so the total work grows with domains times exports times
	 * interfaces. An empty set means no match.
	 */
	private Set<StorageDomainDto> getStorageDomains(Map<String, StorageDomainDto> allStorageDomains, String key) 
	{
		Set<StorageDomainDto> storageDomains = new HashSet<StorageDomainDto>();
		// Appending / to both sides makes the prefix test stop at path boundaries: key H/vol/a/
		// matches the map keys H/vol/a/ and H/vol/a/sub/ but not H/vol/ab/.
		key = key + "/";
	
		//match domains whose host and path equal the key or lie below it
		for(String mapKey : allStorageDomains.keySet())
		{
			String modifiedMapKey = mapKey + "/";
			if(modifiedMapKey.startsWith(key))
			{	
				storageDomains.add(allStorageDomains.get(mapKey));
			}
		}
		
		return storageDomains;
	}

	/**
	 * undo does nothing; the controller ids set in execute live only on the returned DTOs.
	 */
	@Override
	public void undo(LoadStorageDomainsAction action,
			LoadStorageDomainsActionResult result, ExecutionContext context)
			throws VSCActionException {}

	/**
	 * Tells the dispatcher which action class this handler serves.
	 */
	@Override
	public Class<LoadStorageDomainsAction> getActionType() { return LoadStorageDomainsAction.class; }
}
