/*
 * Collects naming data about a RHEV setup. This covers the names of all storage domains, the
 * export and ISO domains attached to each data center, and the names of data centers with at least
 * one attached domain. execute walks the global domain list once, then each data center's attached
 * domains, sorting each by its type string. Any failure is logged and replaced by a
 * VSCActionException that carries only the localized noDomainNameValidation message.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadStorageDomainNames;
import com.soltevo.mobius.shared.action.LoadStorageDomainNamesResult;
import com.soltevo.mobius.shared.data.StorageDomainDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.DataCenter;
import org.ovirt.engine.sdk.decorators.DataCenterStorageDomain;
import org.ovirt.engine.sdk.decorators.DataCenters;
import org.ovirt.engine.sdk.decorators.StorageDomain;

public class LoadStorageDomainNamesActionHandler extends BaseRHEVActionHandler implements ActionHandler<LoadStorageDomainNames, LoadStorageDomainNamesResult> {
	
	private static final String className = LoadStorageDomainsActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(LoadStorageDomainNamesActionHandler.class.getName());
	/**
	 * Each attached domain's type is compared against these strings without regard to case.
	 */
	private static final String EXPORT_DOMAIN_TYPE = "export";
	private static final String ISO_DOMAIN_TYPE = "iso";
	
	/**
	 * Takes no dependencies; the RHEV API comes from BaseRHEVActionHandler on each call.
	 */
	@Inject
	public LoadStorageDomainNamesActionHandler() {	
	}

	@Override
	public LoadStorageDomainNamesResult execute(LoadStorageDomainNames action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);
		RHEVServerInfo serverInfo = action.getServerInfo();
		
		try {
			Api rhevApi = getRhevApi(serverInfo);
			
			//names of all storage domains
			List<String> domainNames = new ArrayList<String>();
			// Names come from every storage domain on the server, whether attached or not, and
			// repeated names are kept as listed.
			List<StorageDomain> storageDomains = rhevApi.getStorageDomains().list();
			for (StorageDomain domain : storageDomains) {
				domainNames.add(domain.getName());
			}
			
			//iso and export domains attached to data centers
			List<StorageDomainDto> isoStorageDomains = new ArrayList<StorageDomainDto>(); 
			List<StorageDomainDto> exportStorageDomains = new ArrayList<StorageDomainDto>();
			
			//names of the data centers that have at least one storage domain
			List<String> dcWithDomain = new ArrayList<String>();
	
			DataCenters dataCenters = rhevApi.getDataCenters();
			
			Collection<DataCenter> listDatacenters = dataCenters.list();
			
			for(DataCenter dataCenter: listDatacenters){
				boolean dcAdded=false;
				// Only attached domains are visited here, so a domain in no data center never
				// reaches the export or ISO lists.
				Collection<DataCenterStorageDomain> listDataCenterStorageDomains = dataCenter.getStorageDomains().list();
				for(DataCenterStorageDomain storageDomain: listDataCenterStorageDomains){
					// A type of "EXPORT" or "Iso" still matches. Other types, such as data, only
					// count toward marking the data center.
					if(EXPORT_DOMAIN_TYPE.equalsIgnoreCase(storageDomain.getType())){
						exportStorageDomains.add(DtoUtils.getStorageDomainDto(storageDomain));
					}else if(ISO_DOMAIN_TYPE.equalsIgnoreCase(storageDomain.getType())){
						isoStorageDomains.add(DtoUtils.getStorageDomainDto(storageDomain));
					}
					// ArrayList.add returns true, so the data center's name is added on its first
					// attached domain and skipped after that. A data center with no attached
					// domains is never added.
					if(!dcAdded)
						dcAdded=dcWithDomain.add(dataCenter.getName());
				}
			}
			
			// Export domains come before ISO domains in the constructor arguments, the reverse of
			// the order the lists were declared in.
			LoadStorageDomainNamesResult result = new LoadStorageDomainNamesResult(domainNames, exportStorageDomains, isoStorageDomains, dcWithDomain);
			return result;
		} 
		catch(Exception e){
			// The stack trace goes to standard error as well as to the logger.
			e.printStackTrace();
			logger.throwing(className, "execute", e);
			// The caught exception is not attached, so callers see only the localized message.
			throw new VSCActionException(Messages.getString(MessageKey.noDomainNameValidation));
		}
	}
	
	@Override
	public void undo(LoadStorageDomainNames action, LoadStorageDomainNamesResult result, ExecutionContext context) throws VSCActionException {
	}
	
	@Override
	public Class<LoadStorageDomainNames> getActionType() {
		return LoadStorageDomainNames.class;
	}

}
