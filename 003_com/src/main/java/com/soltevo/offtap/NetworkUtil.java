/*
 * Reads network interface records for a vserver through paged net-interface-get-iter ZAPI calls
 * and writes them into that vserver's interfaces map, and separately asks the controller for the
 * preferred access address of one file path. Both methods send their request through the inherited
 * invokeZAPI with the timeout argument 600000. populateInterfaces only adds or replaces map
 * entries and never removes any, so an interface the controller no longer reports stays in the
 * map. The map is shared state owned by the NtapVServer, and a failed call leaves behind whatever
 * pages were already stored.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class NetworkUtil extends BaseControllerUtil {

    NetworkUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
        super(controllerUtil, prefs);
    }

    /**
     * Populates the interfaces map of the given vserver.
     *
     * The ZAPI net-interface-get-iter call takes into consideration the
     * specificIpAddress parameter if the parameter is real. That limits
     * the information retrieved during population of the interfaces map of the NtapVServer to the one interface
     * whose address is equal to specificIpAddress.
     * Otherwise that information accounts for all interfaces assigned to the VServer.
     *
     * @param dataVServer a vServer to populate interfaces
     * @param naServer the NaServer connection
     * @param specificIpAddress optional address to filter the interfaces by
     */
    void populateInterfaces(NtapVServer dataVServer, NaServer naServer, String specificIpAddress) throws NaAPIFailedException {
        logger.debug("populateInterfaces: start");
        // This runs before the map is fetched, so the reference taken on the next line is the
        // vserver's collection after any change this call makes.
        if (prefs.getWantsConcurrentSafeControllers()) Utils.concurrentifyAllCollections(dataVServer);
        Map<String, NtapInterface> interfaces = dataVServer.getInterfaces();
        // keep looping until we reach the end of the interfaces
        String nextTag = null;  // begins at null
        // A do-while sends the first request with no tag. The loop stops when a response lacks
        // either an attributes-list or a next-tag.
        do {
            NaElement xi = new NaElement("net-interface-get-iter");
            // The max-records element is added only for a positive iteratorSize. With zero or a
            // negative value it is left out and the controller picks the page size.
            if (controllerUtil.iteratorSize > 0) xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
            // The tag from the previous response tells the controller where the last page stopped.
            if (nextTag != null) xi.addNewChild("tag", nextTag);

            // Filter the results to get only the interface with specific IP address
            if (StringUtils.isReal(specificIpAddress)) {
                NaElement query = new NaElement("query");
                NaElement lifInfo = new NaElement("net-interface-info");
                NaElement lifNameElem = new NaElement("address", specificIpAddress);
                lifInfo.addChildElem(lifNameElem);
                query.addChildElem(lifInfo);
                xi.addChildElem(query);
            }

            // A NaAPIFailedException from this call leaves the loop and the method, but entries
            // from earlier pages stay in the map.
            NaElement xo = invokeZAPI(dataVServer, naServer, xi, 600000);
            // no attributes-list means there are no (more) interfaces
            NaElement attributesList = xo.getChildByName("attributes-list");
            if (attributesList == null)
            {
                break;
            }
            // This looks up attributes-list again and gets the same element already held in
            // attributesList.
            List<NaElement> interfaceList = getChildren(xo.getChildByName("attributes-list").getChildren());
            for (NaElement intf : interfaceList) {
                // Each interface gets its own new list object, so no two stored interfaces share a
                // protocols list.
                List<String> protocols = new ArrayList<String>();
                // An interface without a data-protocols element ends up with an empty list and so
                // takes the address-keyed branch below.
                if (intf.getChildByName("data-protocols") != null) {
                    List<NaElement> dataProtocols = getChildren(intf.getChildByName("data-protocols").getChildren());
                    for (NaElement naDataProtocol : dataProtocols) {
                        protocols.add(naDataProtocol.getContent());
                    }
                }

                // common info
                String owningVserver = intf.getChildContent("vserver");
                String currentPort = intf.getChildContent("current-port");
                String currentNode = intf.getChildContent("current-node");
                String homeNode = intf.getChildContent("home-node");
                String operationalStatus = intf.getChildContent("operational-status");
                // Only the exact text "up" counts as up, so a missing status or any other value
                // gives false.
                boolean isUp = "up".equals(operationalStatus);
                String interfaceName = intf.getChildContent("interface-name");
                // Boolean.parseBoolean gives true only for "true" in any letter case. A missing or
                // other value gives false.
                boolean isHome = Boolean.parseBoolean(intf.getChildContent("is-home"));
                String role = intf.getChildContent("role");
                String firewallPolicy = intf.getChildContent("firewall-policy");
                String addressFamily = intf.getChildContent("address-family");

                // Interfaces whose protocols include "fcp" are keyed by interface name, not by
                // address. They store the WWPN but get no address, netmask or network.
                if (protocols.contains("fcp")) {
                    NtapInterface ntapInterface = new NtapInterface();

                    ntapInterface.setInterfaceName(interfaceName);
                    ntapInterface.setCurrentPort(currentPort);
                    ntapInterface.setProtocols(protocols);
                    ntapInterface.setRole(role);
                    ntapInterface.setOwningVserver(owningVserver);
                    ntapInterface.setFirewallPolicy(firewallPolicy);
                    ntapInterface.setIsUp(isUp);
                    ntapInterface.setIsHome(isHome);
                    ntapInterface.setCurrentNodeName(currentNode);
                    ntapInterface.setHomeNodeName(homeNode);
                    ntapInterface.setLastUpdate(new Date());
                    ntapInterface.setUuid(intf.getChildContent("lif-uuid"));
                    ntapInterface.setFcpWWPN(intf.getChildContent("wwpn"));
                    ntapInterface.setAddressFamily(addressFamily);

                    // add the interface to the vserver's list of interfaces
                    interfaces.put(interfaceName, ntapInterface);
                }
                else {

                    // Other interfaces are keyed by this address. Two entries sharing one address
                    // leave only the later one in the map, and an interface with a null address is
                    // not stored at all.
                    String ipAddress = intf.getChildContent("address");

                    if (ipAddress != null) {

                        String netmask = intf.getChildContent("netmask");
                        String network = IPAddressUtil.getNetwork(ipAddress, netmask);

                        NtapInterface ntapInterface = new NtapInterface(ipAddress);
                        ntapInterface.setNetmask(netmask);
                        ntapInterface.setNetwork(network);

                        ntapInterface.setInterfaceName(interfaceName);
                        ntapInterface.setCurrentPort(currentPort);
                        ntapInterface.setProtocols(protocols);
                        ntapInterface.setRole(role);
                        ntapInterface.setOwningVserver(owningVserver);
                        ntapInterface.setFirewallPolicy(firewallPolicy);
                        ntapInterface.setIsUp(isUp);
                        ntapInterface.setIsHome(isHome);
                        ntapInterface.setCurrentNodeName(currentNode);
                        ntapInterface.setHomeNodeName(homeNode);
                        ntapInterface.setLastUpdate(new Date());
                        ntapInterface.setUuid(intf.getChildContent("lif-uuid"));
                        ntapInterface.setAddressFamily(addressFamily);

                        // add the interface to the vserver's list of interfaces
                        interfaces.put(ipAddress, ntapInterface);
                    }
                }
            }
            // A null next-tag means this was the last page.
            nextTag = xo.getChildContent("next-tag");
        // while we have not reached the end
        } while (nextTag != null);
        logger.debug("populateInterfaces: end");
    }

    /**
     * Sends the file path and returns the ip-address content of the reply. On failure it throws a
     * new exception whose message names the file and repeats the controller's message, with the
     * original exception passed along to the builder method.
     */
    String getOptimalInterfaceForFile(NtapDataVServer controller, NaServer naServer, String filename) throws NaAPIFailedException {
        String service = "file-get-optimal-access-address";
        NaElement xi = new NaElement(service);
        xi.addNewChild("path", filename);
        try {
            NaElement xo = invokeZAPI(controller, naServer, xi, 600000);
            return xo.getChildContent("ip-address");
        }
        catch (NaAPIFailedException e) {
            throw makeNaAPIFailedException("file-get-optimal-access-address of " + filename + " failed:" + e.getMessage(), e);
        }
    }

}
