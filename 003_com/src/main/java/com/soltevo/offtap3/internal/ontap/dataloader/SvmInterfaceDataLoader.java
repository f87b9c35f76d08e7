/*
 * Loads a controller's network data interfaces with net-interface-get-iter and sorts each record
 * into an FC interface when its data protocols include "fcp" and into an IP interface otherwise,
 * then stores both sets on the controller. When any FC interfaces are found, a second
 * fcp-interface-get-iter query replaces the controller's FC list with port-level records. That
 * second pass reuses the first pass's objects when interface name and vserver match. A refresh
 * reruns the whole load and then finds the refreshed object in the new data, by WWPN for FC and by
 * IP address for IP.
 */
package com.soltevo.offtap3.internal.ontap.dataloader;

import com.soltevo.offtap3.FcInterface;
import com.soltevo.offtap3.IpInterface;
import com.soltevo.offtap3.OfftapPreferences;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.factories.DataLoader;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.AbstractDataLoader;
import com.soltevo.offtap3.internal.ontap.controller.AbstractOntapController;
import com.soltevo.offtap3.internal.ontap.intf.CModeInterfaceImpl;
import com.soltevo.offtap3.internal.ontap.intf.CModeIpInterfaceImpl;
import com.soltevo.offtap3.internal.ontap.intf.FcInterfaceImpl;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.CModeIpInterface;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapController;
import com.soltevo.offtap3.utils.IPAddressUtil;
import com.soltevo.offtap3.utils.SafeConcurrentHashMap;
import com.soltevo.offtap3.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SvmInterfaceDataLoader extends AbstractDataLoader<AbstractOntapController<?extends OntapController>> {
	private final static Logger LOGGER = Logger.getLogger(SvmInterfaceDataLoader.class);
	/**
	 * Supplies the iterator page size used by both iterative queries.
	 */
	private OfftapPreferences prefs;
	public SvmInterfaceDataLoader(OfftapPreferences prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Because doLoad replaces the controller's collections, the object returned is one built by
	 * the new load, not refreshTarget itself; null comes back when refreshTarget is neither FC nor
	 * IP or when no FC WWPN matches.
	 */
	@Override
	protected Refreshable doRefresh(AbstractOntapController<? extends OntapController> loadTarget, Resource resource, Refreshable refreshTarget) {
		// Run a full reload, then look up the refreshed interface in the new data
		doLoad(loadTarget, DataLoader.LoadType.refresh, Collections.<Resource>singleton(resource));
		
		if(refreshTarget instanceof FcInterface) {
			for (FcInterface fcInterface : loadTarget.getFcInterfaces()) {
				// When the second pass ran, these WWPNs come from its port-name field.
				if(fcInterface.getWwpn().equals(((FcInterface)refreshTarget).getWwpn())) return fcInterface;
			}			
		}else if(refreshTarget instanceof IpInterface) {
			// The IP map is keyed by address, as filled in doLoad.
			return (Refreshable) loadTarget.getIpInterfaces().get( ((IpInterface)refreshTarget).getIpAddress() );
		}

		return null;
	}
	
	
	@Override
	protected boolean doLoad(AbstractOntapController<? extends OntapController> controller, DataLoader.LoadType loadType, Set<Resource> resources) throws DataLoaderException {
		LOGGER.debug("populateInterfaces: start");
		// Two loads needed:
		// 1. net-interface-get-iter, to retrieve data interface network details, including IP protocols and SAN protocols
		// 2. fcp-interface-get-iter, to retrieve actual FCP port details including port address, node name and WWPN
		CdotIterativeLoader<NaElement> intfLoader = new CdotIterativeLoader<NaElement>(controller, new NaElement("net-interface-get-iter"), new CumulativeDataParser(), prefs.getIteratorSize(), 600000L);
		
		// Keyed by IP address, so a later record with the same address overwrites an earlier one.
		Map<String, CModeIpInterface> ipInterfaces = new SafeConcurrentHashMap<String, CModeIpInterface>();
		List<FcInterface> fcInterfaces = new ArrayList<FcInterface>();
		// Filled by the loader; the loop below treats each child as one interface record.
		NaElement results = new NaElement("results");
		
		try {
			intfLoader.load(results);
		} catch (ApiFailedException e) {
			// The setters run only after a successful query, so on failure the controller keeps
			// its previous interface collections.
			throw new DataLoaderException(controller+" failed to load interfaces", e);
		}
		// Now process the results
		for(NaElement intf : results.getChildren()) {
			List<String> protocols = new ArrayList<String>();
	
			// collection "data-protocols" contains data-protocol elements whose text is the protocol name
			if(intf.getChildByName("data-protocols")!=null ) {
				List<NaElement> dataProtocols = intf.getChildByName("data-protocols").getChildren();
				for (NaElement naDataProtocol : dataProtocols) {
					protocols.add(naDataProtocol.getContent());
				}
			}
			
			CModeInterfaceImpl cmodeInterface;   
			// A record listing "fcp" among other protocols becomes only an FC interface and gets
			// no IP map entry; for example ["fcp"] yields an FC interface while ["nfs","cifs"]
			// yields an IP interface.
			if(protocols.contains("fcp")) {
				//FcInterface
				FcInterfaceImpl fcIntf = new FcInterfaceImpl(controller); 
				fcIntf.setWwpn(intf.getChildContent("wwpn"));
				fcIntf.setPortAddress(intf.getChildContent("port-address"));
				fcInterfaces .add(fcIntf);
				cmodeInterface = fcIntf; 
			}else {
				// IpInterface
				CModeIpInterfaceImpl ipIntf = new CModeIpInterfaceImpl(controller); 
				ipIntf.setIpAddress(intf.getChildContent("address"));
				
				// address-family, firewall-policy, netmask
				String netmask = intf.getChildContent("netmask");
				// The network is derived from the address just stored and the netmask, so
				// setIpAddress has to run first.
				String network = IPAddressUtil.getNetwork(ipIntf.getIpAddress(), netmask);
				ipIntf.setNetmask(netmask );
				ipIntf.setNetwork(network);
				
				ipIntf.setFirewallPolicy(intf.getChildContent("firewall-policy"));
				ipIntf.setAddressFamily(intf.getChildContent("address-family"));
				ipInterfaces.put(ipIntf.getIpAddress(), ipIntf);
				cmodeInterface = ipIntf;
			}
			cmodeInterface.setProtocols(protocols);
			
			setCommonInterfaceFields(intf, cmodeInterface);
			
			LOGGER.debug("Found an interface: "+cmodeInterface+"");
		}
		// Both collections are replaced as a whole, not merged with earlier data.
		controller.setIpInterfaces(ipInterfaces);
		controller.setFcInterfaces(fcInterfaces);
		
		// Now need to run another query to learn the port details of the FCP interfaces
		// NOTE: only bother if we found FCP data interfaces
		if(fcInterfaces.size()>0) populateRealFcpInterfaces(controller, fcInterfaces);
		LOGGER.debug("populateInterfaces: end");
		return true;
	}

	/**
	 * Shared by both passes. isUp is true only for an operational-status of exactly "up".
	 * Boolean.parseBoolean turns a missing is-home, or any value other than "true" ignoring case,
	 * into false. lastLoad is stamped with the current time.
	 */
	private void setCommonInterfaceFields(NaElement intf, CModeInterfaceImpl cmodeInterface) {
		// Interface common details
		cmodeInterface.setName(intf.getChildContent("interface-name"));
		cmodeInterface.setCurrentPort(intf.getChildContent("current-port"));
		cmodeInterface.setRole(intf.getChildContent("role"));
		cmodeInterface.setOwningVserver(intf.getChildContent("vserver"));
		cmodeInterface.setIsUp("up".equals(intf.getChildContent("operational-status")));
		cmodeInterface.setIsHome(Boolean.parseBoolean(intf.getChildContent("is-home")));
		cmodeInterface.setCurrentNode(intf.getChildContent("current-node"));
		cmodeInterface.setHomeNode(intf.getChildContent("home-node"));
		cmodeInterface.setHomePort(intf.getChildContent("home-port"));
		cmodeInterface.setLastLoad(new Date());
		cmodeInterface.setUuid(intf.getChildContent("lif-uuid"));
	}
	
	/**
	 * Builds a new list from the port query only, so first-pass FC interfaces that have no
	 * matching port record drop out of the controller.
	 */
	private void populateRealFcpInterfaces(AbstractOntapController<? extends OntapController> controller, List<FcInterface> previousFcInterfaces) {	
		CdotIterativeLoader<NaElement> intfLoader = new CdotIterativeLoader<NaElement>(controller, new NaElement("fcp-interface-get-iter"), new CumulativeDataParser(), prefs.getIteratorSize(), 1260000L);
		Map<String, CModeIpInterface> ipInterfaces = new SafeConcurrentHashMap<String, CModeIpInterface>();
		List<FcInterface> fcInterfaces = new ArrayList<FcInterface>();		
		NaElement results = new NaElement("results");
		
		try {
			intfLoader.load(results);
		} catch (ApiFailedException e) {
			throw new DataLoaderException(controller +" failed to load fcp interfaces", e);
		}
		for(NaElement element : results.getChildren()) {
			FcInterfaceImpl fcIntf = new FcInterfaceImpl(controller);
			// Common fields have to be set before the match below, because it compares name and
			// vserver.
			setCommonInterfaceFields(element, fcIntf);
			// Reuse the interface object from the first load when name and vserver match
			for(FcInterface curr : previousFcInterfaces) {
				if(curr.getName()!=null && curr.getName().equals(fcIntf.getName()) &&
						curr.getOwningVserver()!=null && curr.getOwningVserver().equals(fcIntf.getOwningVserver())){
					// On a match the fresh object is discarded and the first-pass object is
					// reused, so its common fields keep their first-pass values and only the
					// fields set below change.
					fcIntf = ((FcInterfaceImpl)curr);
				}
			}
			// Now parse in data
			fcIntf.setProtocols(Utils.toList("fcp"));
			fcIntf.setNodeName(element.getChildContent("node-name"));
			fcIntf.setPortAddress(element.getChildContent("port-address"));
			// The WWPN comes from port-name here and replaces the wwpn value from the first pass.
			fcIntf.setWwpn(element.getChildContent("port-name"));
			
			// Don't add duplicates
			boolean add = true;
			// Duplicates are judged by name and vserver. If two records reuse the same first-pass
			// object, the second record's values are already written into it even though it is not
			// added again.
			for(FcInterface curr : fcInterfaces) {
				if(curr.getName().equals(fcIntf.getName()) && 
						curr.getOwningVserver().equals(fcIntf.getOwningVserver()) ) {
					add= false;
				}
			}
			if(add) fcInterfaces.add(fcIntf);		
		}	
		controller.setFcInterfaces(fcInterfaces);
	}
}
