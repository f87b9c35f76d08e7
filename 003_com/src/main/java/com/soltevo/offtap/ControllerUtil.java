/*
 * Discovers storage controllers over ZAPI and builds the in-memory model of them. It opens
 * NaServer connections directly, tunnelled through a physical filer or cluster admin, or routed
 * via a DFM server, then classifies each endpoint as a standalone filer or as a clustered admin,
 * data or node vserver. populateController drives the flow: getNaServer, then getController, then
 * initializeFiler or initializeVServer, then type-specific population through helper utilities,
 * and finally an insert into the shared controller map keyed by id. Most ZAPI calls pass through
 * invokeZAPI, which either wraps the request in a DFM api-proxy call or hands it to the
 * ZAPIInvoker with an optional cache. Child vfilers and data vservers are discovered on fixed-size
 * thread pools that all write into the same ConcurrentHashMap.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVFiler;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.support.ZAPIStatsCounter;
import com.soltevo.offtap.support.ZapiCache;
import com.soltevo.offtap.utils.OntapVersionGuesser;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Package-private hub that owns the connection settings, thread limits, regex patterns and helper
 * utilities; the helpers are reached through the package-private fields below.
 */
class ControllerUtil {

    /**
     * DFM connection settings, overwritten by setDfmNaServer and read by both getNaServer
     * overloads whenever a controller or connection info carries a DFM id. Until setDfmNaServer
     * runs, these defaults are used, and the null address is passed to NaServerInfo as it is.
     */
    private String dfmIp = null;
    private boolean dfmUseSsl = false;
    private String dfmUserName = "Administrator";
    private String dfmPassword = "";
    private int dfmPort = 8080;

    /**
     * Passed into every NaServerInfo built here and from there onto each NaServer through
     * setTimeout.
     */
    private final int zapiTimeout;
    /**
     * Size of each fixed thread pool that discovers child data vservers in initializeVServer and
     * sibling vfilers in initializeFiler.
     */
    private final int maxRunningControllerThreads;
    private final int maxRunningVolumeThreads;
    private final int maxRunningExportTaskThreads;
    /**
     * Page size sent as max-records on vserver-get-iter; zero or less leaves max-records out of
     * the request. Not final, so setIteratorSize can change it between discoveries.
     */
    long iteratorSize;

    /**
     * Captures a release string followed by a colon, trying the longer three-part forms first. For
     * "Release 8.1.2P3:" the first alternative matches, so group 1 is "8.1.2P3" and group 2 is
     * "8.1.2"; a two-part form such as "Release 8.1:" fills group 4 instead.
     */
    static final Pattern versionPat = Pattern.compile("Release ?R?((\\d\\.\\d\\.\\d).{0,3}|(\\d\\.\\d\\.\\d).{0,7}|(\\d\\.\\d).{0,3}|(\\d\\.\\d).{0,7}|(\\d\\.\\dRC\\d).{0,7}):");

    /**
     * Captures the first path segment after /vol/, so "/vol/vol0/etc" gives "vol0";
     * initializeFiler uses it to find the etc volume of a vfiler.
     */
    static final Pattern volNamePat = Pattern.compile("^/vol/([^/]+)");
    /**
     * Both groups are greedy on the last slash, so "/vol/a/b/c" gives group 1 "a/b" and group 2
     * "c", while "/vol/a/b" gives "a" and "b".
     */
    static final Pattern volOnly = Pattern.compile("^/vol/(.*)/(.*)");
    /**
     * Three groups split on the last two slashes: "/vol/a/b/c" gives "a", "b", "c", but
     * "/vol/a/b/c/d" puts "a/b" in group 1 because the first group is greedy.
     */
    static final Pattern volAndQtreePat = Pattern.compile("^/vol/(.*)/(.*)/(.*)");
    static final Pattern prefixPattern = Pattern.compile("Prefix Size:[^(]+\\(([0-9]+)\\)");
    /**
     * Matches an ifconfig device header such as "e0a: flags=0x..." and captures the device name
     * "e0a", which becomes the current device for the address lines that follow.
     */
    static final Pattern interfacePat = Pattern.compile("^(.*): flags=");
    static final Pattern inetPat = Pattern.compile("inet\\s([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\snetmask\\s0x(\\S{2})(\\S{2})(\\S{2})(\\S{2})\\sbroadcast\\s(\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)", Pattern.MULTILINE);
    /**
     * Same nine-group shape as inetPat but with the literal keyword "netmask-or-prefix", tried
     * only when inetPat does not match the line.
     */
    static final Pattern inetPat2 = Pattern.compile("inet\\s([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)\\snetmask-or-prefix\\s0x(\\S{2})(\\S{2})(\\S{2})(\\S{2})\\sbroadcast\\s(\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?)", Pattern.MULTILINE);
    /**
     * Two groups, the address and the prefix length: "inet6 fe80::1 prefixlen 64" gives "fe80::1"
     * and "64". The group count of two is how initializeFiler tells an IPv6 match from the IPv4
     * patterns.
     */
    static final Pattern inet6Pat = Pattern.compile("inet6\\s(.+)\\sprefixlen\\s(\\d+).?", Pattern.MULTILINE);

    /**
     * Base name plus a zero-padded three-digit counter, e.g. ("vol", 7) formats as "vol_007" and
     * ("vol", 1234) as "vol_1234".
     */
    public static final String CLONE_NAME_FORMAT = "%s_%03d";

    private static Logger logger = Logger.getLogger(ControllerUtil.class);
    /**
     * Builds the admin, data and node vserver and filer model objects used when classifying
     * controllers and DFM hosts.
     */
    private ControllerFactory controllerFactory;
    /**
     * Read at runtime for the raw HTTP, cluster status, cluster peer and concurrent-collection
     * preferences, and handed to the factory and to every helper that takes preferences.
     */
    OfftapPreferences prefs;

    /**
     * Null until setZapiCache is called; each use in this class checks for null first, so without
     * a cache the probe always runs and no statistics are recorded.
     */
    private ZapiCache zapiCache;
    /**
     * Performs the filer-based calls for invokeZAPI and the connection probe in
     * getNaServer(NaServerInfo, ...).
     */
    private ZAPIInvoker zapiInvoker;

    /**
     * Helper utilities created once in the constructor; initializeFiler, initializeVServer and
     * populateController delegate most population work to them.
     */
    SnapshotUtil snapshotUtil;
    CifsUtil cifsUtil;
    ExportUtil exportUtil;
    ConsistencyGroupUtil cgUtil;
    VolumeUtil volumeUtil;
    SnapVaultUtil snapVaultUtil;
    PortSetUtil portSetUtil;
    PerformanceUtil performanceUtil;
    ScsiUtil scsiUtil;
    ClusterUtil clusterUtil;
    LunUtil lunUtil;
    DfmUtil dfmUtil;
    NetworkUtil networkUtil;
    VServerUtil vserverUtil;
    QosUtil qosUtil;
    SnapMirrorUtil snapmirrorUtil;
    FileUtil fileUtil;
    CloneUtil cloneUtil;
    NdmpUtil ndmpUtil;
    SnmpUtil snmpUtil;
    AggregateUtil aggrUtil;
    VolumeMaximumsUtil volumeMaximumsUtil;
    OntapVersionGuesser versionGuesser = new OntapVersionGuesser();
    /**
     * Not assigned anywhere in this class; it is passed to MCCManager.getInstance and used for the
     * MCC failover check at the end of populateController.
     */
    ControllerManager controllerManager = null;

    /**
     * Stores the limits and preferences and creates every helper up front. The LUN thread limit
     * goes only to LunUtil, while the volume and export limits stay in fields. Each helper
     * receives this instance before the constructor has finished, so fields assigned after it,
     * such as zapiInvoker, are still null at the moment that helper is built.
     */
    ControllerUtil(int zapiTimeout, int maxRunningControllerThreads, int maxRunningVolumeThreads, int maxRunningExportTaskThreads, int maxRunningLunTaskThreads, long iteratorSize, OfftapPreferences prefs) {
        this.zapiTimeout = zapiTimeout;
        this.maxRunningControllerThreads = maxRunningControllerThreads;
        this.maxRunningVolumeThreads = maxRunningVolumeThreads;
        this.maxRunningExportTaskThreads = maxRunningExportTaskThreads;
        this.iteratorSize = iteratorSize;
        this.prefs = prefs;

        controllerFactory = new ControllerFactory(prefs);
        lunUtil = new LunUtil(this, maxRunningLunTaskThreads, prefs);
        scsiUtil = new ScsiUtil(this, prefs);

        qosUtil = new QosUtil(this, prefs);
        dfmUtil = new DfmUtil(this, prefs);
        clusterUtil = new ClusterUtil(this, prefs);
        volumeUtil = new VolumeUtil(this, prefs);
        networkUtil = new NetworkUtil(this, prefs);
        exportUtil = new ExportUtil(this, prefs);
        vserverUtil = new VServerUtil(this, prefs);
        snapmirrorUtil = new SnapMirrorUtil(this, prefs);
        snapVaultUtil = new SnapVaultUtil(this, prefs);
        portSetUtil = new PortSetUtil(this, prefs);
        performanceUtil = new PerformanceUtil(this, prefs);
        fileUtil = new FileUtil(this, prefs);
        cloneUtil = new CloneUtil(this, prefs);
        ndmpUtil = new NdmpUtil(this, prefs);
        cifsUtil = new CifsUtil(this, prefs);
        snapshotUtil = new SnapshotUtil(this, prefs);
        snmpUtil = new SnmpUtil(this, prefs);
        cgUtil = new ConsistencyGroupUtil(this, prefs);
        aggrUtil = new AggregateUtil(this, prefs);
        zapiInvoker = new ZAPIInvoker(this, prefs);
        volumeMaximumsUtil = new VolumeMaximumsUtil(this);
    }

    /**
     * Builds a connection for the controller without running the test call.
     */
    NaServer getNaServer(NtapController controller) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        return getNaServer(controller, false);
    }

    /**
     * Picks the address, credentials and tunnelling target for a controller and returns a
     * configured NaServer, or null for a null controller. The cases are tried in order: a DFM id
     * routes through the stored DFM settings; a filer with a physical filer tunnels through that
     * filer; a data or node vserver uses its admin's address when it has one; anything else
     * connects directly. The cMode flag passed on is just whether the controller is an
     * NtapVServer.
     */
    NaServer getNaServer(NtapController controller, boolean testConnection) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        if (controller == null) {
            return null;
        }

        NaServerInfo nsi = null;
        if (controller.getDfmId() != null) {
            // Server type 4 is the DFM type; the same value makes the connection builder choose
            // DFM default ports and the dfm-about probe.
            nsi = new NaServerInfo(dfmIp, dfmUseSsl, dfmUserName, dfmPassword, dfmPort, 4, zapiTimeout);
            nsi.setTimeout(zapiTimeout);
            nsi = getNaServer(nsi, testConnection, controller instanceof NtapVServer);
        } else if (controller instanceof NtapFiler && ((NtapFiler) controller).getPhysicalFiler() != null) {
            // The vfiler's own connection fields are not used: the physical filer's address, SSL
            // flag, user, password and port are taken, and the vfiler name becomes the tunnelling
            // context.
            NtapFiler vfiler = (NtapFiler) controller;
            nsi = new NaServerInfo(vfiler.getPhysicalFiler().getConnectIpAddress(),
                    vfiler.getPhysicalFiler().isConnectSSL(),
                    vfiler.getPhysicalFiler().getConnectUserName(),
                    vfiler.getPhysicalFiler().getConnectPassword(),
                    vfiler.getPhysicalFiler().getConnectPort(),
                    1,
                    zapiTimeout);
            nsi.setVfiler(controller.getName());
            nsi = getNaServer(nsi, testConnection, controller instanceof NtapVServer);
        } else if (controller instanceof NtapDataVServer) {
            // Data vservers come in two shapes: linked to an admin, where the admin supplies
            // address and credentials, or standalone with their own connection details.
            NtapDataVServer cluster = (NtapDataVServer) controller;
            // Through an admin, the data vserver uses the admin's address and credentials, its own
            // port or else the admin's, and tunnels by the name MCCManager maps from its uuid.
            if (cluster.getAdminVServer() != null) {
                nsi = new NaServerInfo(cluster.getAdminVServer().getConnectIpAddress(),
                        cluster.getAdminVServer().isConnectSSL(),
                        cluster.getAdminVServer().getConnectUserName(),
                        cluster.getAdminVServer().getConnectPassword(),
                        cluster.getConnectPort() > 0 ? cluster.getConnectPort() : cluster.getAdminVServer().getConnectPort(),
                        1,
                        zapiTimeout);
                nsi.setVfiler(MCCManager.getInstance(controllerManager).getVServerNameByUuid(cluster));
            } else {
                // Without an admin the data vserver connects with its own stored details and no
                // tunnelling context.
                nsi = new NaServerInfo(cluster.getConnectIpAddress(),
                        cluster.isConnectSSL(),
                        cluster.getConnectUserName(),
                        cluster.getConnectPassword(),
                        cluster.getConnectPort(),
                        1,
                        zapiTimeout);
            }

            nsi = getNaServer(nsi, testConnection, controller instanceof NtapVServer);
        } else if (controller instanceof NtapNodeVServer) {
            // Node vservers follow the same two shapes as data vservers, with one difference in
            // where the port comes from.
            NtapNodeVServer node = (NtapNodeVServer) controller;
            // Unlike the data vserver case, the port always comes from the node itself even when
            // the admin supplies address and credentials; the node name is the tunnelling context.
            if (node.getAdminVServer() != null) {
                nsi = new NaServerInfo(node.getAdminVServer().getConnectIpAddress(),
                        node.getAdminVServer().isConnectSSL(),
                        node.getAdminVServer().getConnectUserName(),
                        node.getAdminVServer().getConnectPassword(),
                        node.getConnectPort(),
                        1,
                        zapiTimeout);
                nsi.setVfiler(node.getName());
            } else {
                nsi = new NaServerInfo(node.getConnectIpAddress(),
                        node.isConnectSSL(),
                        node.getConnectUserName(),
                        node.getConnectPassword(),
                        node.getConnectPort(),
                        1,
                        zapiTimeout);
            }
            // This branch passes false rather than testConnection, so a node vserver connection is
            // never probed.
            nsi = getNaServer(nsi, false, controller instanceof NtapVServer);
        } else {
            // Any other controller, including a physical filer without a DFM id, connects with its
            // own details and no tunnelling.
            nsi = new NaServerInfo(controller.getConnectIpAddress(),
                    controller.isConnectSSL(),
                    controller.getConnectUserName(),
                    controller.getConnectPassword(),
                    controller.getConnectPort(),
                    1,
                    zapiTimeout);
            nsi = getNaServer(nsi, testConnection, controller instanceof NtapVServer);
        }
        nsi.setControllerId(controller.getId());
        return nsi.getNaServer();
    }

    /**
     * Builds a connection from raw connection info without running the test call.
     */
    NaServer getNaServer(NtapConnectionInfo info) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        return getNaServer(info, false);
    }

    /**
     * Builds a connection from raw connection info, used before any controller object exists; a
     * null info returns null. cMode is always false on this path, so the HelpfulNaServer subclass
     * is never chosen here whatever the raw HTTP preference says.
     */
    NaServer getNaServer(NtapConnectionInfo info, boolean testConnection) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        if (info == null) {
            return null;
        }

        NaServerInfo nsi = null;
        if (info.getDfmId() != null) {
            nsi = new NaServerInfo(dfmIp, dfmUseSsl, dfmUserName, dfmPassword, dfmPort, 4, zapiTimeout);
            nsi.setTimeout(zapiTimeout);
            nsi = getNaServer(nsi, testConnection, false);
        } else {
            String ip = info.getConnectIpAddress();
            // For example "[fe80::1]" becomes "fe80::1" before the address is resolved by
            // IPAddressUtil.
            ip = ip.replaceAll("\\[", "").replaceAll("\\]", ""); //replace out [ and ] if applicable.
            logger.debug("IP address being passed is " + ip);
            nsi = new NaServerInfo(ip,
                    info.isConnectSSL(),
                    info.getConnectUserName(),
                    info.getConnectPassword(),
                    info.getConnectPort(),
                    1,
                    zapiTimeout);
            nsi = getNaServer(nsi, testConnection, false);
        }
        return nsi.getNaServer();
    }

    /**
     * Creates and configures the NaServer for prepared connection info, stores it on that info and
     * returns the info. A null info is logged and answered with a new empty NaServerInfo instead
     * of an exception. An unresolvable host is logged and rethrown; when testConnection is set,
     * API failures from the probe are swallowed while authentication failures propagate to the
     * caller.
     */
    public NaServerInfo getNaServer(NaServerInfo nsi, boolean testConnection, boolean cMode) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        if (nsi != null) {
            NaServer naServer = null;
            try {
                // The HelpfulNaServer subclass is built only when the raw HTTP preference is on
                // and cMode is true; it is told which controller id it targets.
                if (prefs.getWantsRawHttpCommunication() && cMode) {
                    naServer = new HelpfulNaServer(IPAddressUtil.getInetAddress(nsi.getIp()));
                    ((HelpfulNaServer) naServer).setFilerIdOfTarget(nsi.getControllerId());
                } else {
                    naServer = new NaServer(IPAddressUtil.getInetAddress(nsi.getIp()));
                }
            } catch (UnknownHostException e) {
                logger.error("getNaServer: Can not connect to host " + nsi.getIp() + ".");
                throw e;
            }

            // Default ports apply only when the info carries UNKNOWN_PORT: SSL uses transport type
            // 2 with 8488 for server type 4 and 443 otherwise, plain uses transport type 1 with
            // 8088 or 80. For example, a non-DFM SSL info with an unknown port ends up on 443,
            // while an explicit port always wins.
            naServer.setServerType(nsi.getServerType());
            naServer.setStyle(1);
            if (nsi.isSsl()) {
                naServer.setTransportType(2);
                if (nsi.getServerType() == 4) {
                    naServer.setPort(nsi.getPort() == NaServerInfo.UNKNOWN_PORT ? 8488 : nsi.getPort());
                } else {
                    naServer.setPort(nsi.getPort() == NaServerInfo.UNKNOWN_PORT ? 443 : nsi.getPort());
                }
            } else {
                naServer.setTransportType(1);
                if (nsi.getServerType() == 4) {
                    naServer.setPort(nsi.getPort() == NaServerInfo.UNKNOWN_PORT ? 8088 : nsi.getPort());
                } else {
                    naServer.setPort(nsi.getPort() == NaServerInfo.UNKNOWN_PORT ? 80 : nsi.getPort());
                }
            }
            // A tunnelling context sets API version 1.7 together with vfiler tunnelling; without a
            // context neither is set here.
            if (nsi.getVfilerContext() != null) {
                naServer.setApiVersion(1, 7);
                naServer.setVfilerTunneling(nsi.getVfilerContext());
            }
            naServer.setAdminUser(nsi.getUsername(), nsi.getPassword());
            naServer.setKeepAliveEnabled(true);
            naServer.setTimeout(nsi.getTimeout());
            // The probe request is dfm-about for server type 4 and system-get-version for every
            // other type.
            if (testConnection) {
                logger.trace("getNaServer: testing " + nsi);
                NaElement xi = null;
                if (nsi.getServerType() == 4) {
                    xi = new NaElement("dfm-about");
                } else {
                    xi = new NaElement("system-get-version");
                }
                boolean doTest = true;
                try {
                    long startTime = System.currentTimeMillis();
                    // A cached NaElement for the same request, looked up with the info as both key
                    // parts, lets the probe skip the live call.
                    if (zapiCache != null) {
                        Object fromCache = zapiCache.getValueFromCache(nsi, nsi, xi, 1260000);
                        if (fromCache != null && fromCache instanceof NaElement) {
                            doTest = false;
                        }
                    }
                    NaElement results = null;
                    if (doTest) {
                        zapiInvoker.invokeZapi(naServer, xi);
                    }
                    // Call statistics are recorded only when a cache has been installed.
                    if (zapiCache != null) {
                        ZAPIStatsCounter.getInstance().addZAPICall(xi, System.currentTimeMillis() - startTime);
                        if (results != null) {
                            zapiCache.addZapiToCache(nsi, nsi, xi, results);
                        }
                    }
                } catch (NaAPIFailedException ex) {
                    if (ex.getErrno() == 15698) //vserver cannot be accessed
                    {
                        logger.warn("Controller reported that the vserver could not be found.", ex);
                    }
                } catch (NaAuthenticationException ex) {
                    logger.warn("Random error on some zapi invokations.", ex);
                    throw ex;
                }
            }
            logger.trace("getNaServer: connected to ip: " + nsi.getIp() + " user:" + nsi.getUsername());
            nsi.setNaServer(naServer);
            return nsi;
        } else {
            logger.error("getNaServer: with null");
        }
        nsi = new NaServerInfo();
        return nsi;
    }

    /**
     * Records the DFM settings in this object's fields for later DFM-routed connections and
     * returns a type 4 server for the DFM itself. Unlike getNaServer, the port is set only when
     * positive, the address is passed as a string, and neither a timeout nor a test call is
     * applied.
     */
    NaServer setDfmNaServer(NtapConnectionInfo info) {
        logger.trace("getDfmNaServer: " + info);
        dfmIp = info.getConnectIpAddress();
        dfmUserName = info.getConnectUserName();
        dfmPassword = info.getConnectPassword();
        dfmUseSsl = info.isConnectSSL();
        dfmPort = info.getConnectPort();

        NaServer naServer = null;
        try {
            naServer = new NaServer(info.getConnectIpAddress());
        } catch (UnknownHostException e) {
            logger.error("getDfmNaServer: Can not connect to host " + info.getConnectIpAddress() + ".", e);
        }
        naServer.setServerType(4);
        naServer.setStyle(1);
        if (info.isConnectSSL()) {
            naServer.setTransportType(2);
        } else {
            naServer.setTransportType(1);
        }
        if (info.getConnectPort() > 0) {
            naServer.setPort(info.getConnectPort());
        }
        naServer.setAdminUser(info.getConnectUserName(), info.getConnectPassword());
        return naServer;
    }

    void closeNaServer(NaServer server) {
        logger.trace("Enter closeZAPIConnection: ");
        if (server != null) {
            server.close();
        }
    }

    /**
     * Checks that a connection works and reports what it found: server type 1 yields a classified
     * filer or admin vserver, while server type 4 walks the DFM host list and returns null. The
     * connection is closed before returning.
     */
    NtapController verifyConnectivity(NtapConnectionInfo info) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        logger.debug("verifyControllerConnectivity: " + info);
        NtapController returnMe = null;
        NaServer naServer = null;
        if (1 == info.getServerType()) {
            naServer = getNaServer(info);
            returnMe = getController(info, naServer);
        } else if (4 == info.getServerType()) {
            naServer = setDfmNaServer(info);
            verifyDFM(naServer);
        }
        naServer.close();
        return returnMe;
    }

    /**
     * Turns a controller into its concrete model type. An NtapFiler, NtapAdminVServer or
     * NtapDataVServer is returned unchanged with no ZAPI call; any other controller is probed with
     * system-get-version and wrapped as a new NtapFiler or, when is-clustered is true, as a new
     * admin vserver whose version comes from that reply. If neither object is produced an
     * NaAPIFailedException is thrown.
     */
    NtapController getController(NtapController controller, NaServer naServer) throws NaAPIFailedException {
        logger.debug("getController: start " + controller);
        NtapVServer vServer = null;
        NtapFiler filer = null;
        if (controller instanceof NtapFiler) {
            filer = (NtapFiler) controller;
            logger.debug("getController: working with " + filer);
        } else if (controller instanceof NtapAdminVServer) {
            vServer = (NtapAdminVServer) controller;
            logger.debug("getController: working with " + vServer);
        } else if (controller instanceof NtapDataVServer) {
            vServer = (NtapDataVServer) controller;
            logger.debug("getController: working with " + vServer);
        } else {
            logger.debug("getController: working with " + controller);
            NaElement xi = new NaElement("system-get-version");
            NaElement xo = invokeZAPI(controller, naServer, xi, 1260000);
            // A missing is-clustered element parses as false, so such a controller is treated as a
            // standalone filer.
            boolean isClustered = Boolean.parseBoolean(xo.getChildContent("is-clustered"));
            if (!isClustered) {
                filer = new NtapFiler(controller);
            } else {
                vServer = controllerFactory.newNtapAdminVServer(controller);
                clusterUtil.populateVersion(vServer, xo);
            }
        }
        if (filer != null) {
            return filer;
        } else if (vServer != null) {
            return vServer;
        } else {
            throw makeNaAPIFailedException("getController: Unable to build " + controller);
        }
    }

    /**
     * Always probes with system-get-version and builds a fresh model object from the connection
     * info, filling in the version either way; the filer variant also passes the connection to
     * populateVersion. A reply without is-clustered yields an NtapFiler.
     */
    NtapController getController(NtapConnectionInfo info, NaServer naServer) throws NaAPIFailedException {
        logger.debug("getController: start " + info);
        NtapController controller = null;
        NaElement xi = new NaElement("system-get-version");
        NaElement xo = invokeZAPI(naServer, xi, 1260000);
        Boolean isClustered = Boolean.parseBoolean(xo.getChildContent("is-clustered"));
        if (isClustered != null && isClustered) {
            controller = controllerFactory.newNtapAdminVServer(info);
            clusterUtil.populateVersion((NtapVServer) controller, xo);
        } else {
            controller = new NtapFiler(info);
            clusterUtil.populateVersion((NtapFiler) controller, naServer, xo);
        }
        return controller;
    }

    /**
     * Passes a null controller map, so populateControllers only pages through the DFM host list
     * without populating any host; it throws IllegalStateException when the server is not type 4.
     */
    void verifyDFM(NaServer naServer) throws NaAPIFailedException {
        populateControllers(naServer, null);
    }

    /**
     * Discovers the vservers visible through a connection and returns the one the connection
     * represents, with version, licences and, for an admin when loadChildInstances is set, its
     * node and data vservers. An admin record always becomes the result; otherwise the first data
     * or node vserver processed does. With particularVServerName set the iterator query is limited
     * to that name and the passed vserver object is reused for the match.
     */
    NtapVServer initializeVServer(NtapVServer vserver, NaServer naServer, boolean loadChildInstances, ConcurrentHashMap<String, NtapController> fullControllerMap, String particularVServerName) throws NaAPIFailedException {
        if (vserver instanceof NtapDataVServer && ((NtapDataVServer) vserver).getAdminVServer() != null && particularVServerName == null) {
            //we already know this information.  copy over what we have.
            NtapAdminVServer admin = ((NtapDataVServer) vserver).getAdminVServer();
            vserver.setVersionGeneration(admin.getVersionGeneration());
            vserver.setVersionMajor(admin.getVersionMajor());
            vserver.setVersionMinor(admin.getVersionMinor());
            return vserver;
        }
        logger.debug("initializeVServer: start " + vserver);
        NtapVServer returnMe = null;
        NaElement xi = null;
        NaElement xo = null;
        String nextTag = null;
        // Counts processed records across all pages; paging stops once it exceeds 10000 even if a
        // next tag remains. Skipped records, such as system vservers and MCC copies that are not
        // running, are not counted.
        int seen = 0;
        boolean isAdminVServer = false;

        List<NtapDataVServer> vservers = new ArrayList<>();
        List<NtapNodeVServer> nodeVServers = new ArrayList<>();

        // Set by any sync_source or sync_destination record; later marks the admin result as MCC.
        boolean isMCC = false; //used later
        do {
            // A new request is built for each page, carrying the same desired attributes plus the
            // current tag and page size.
            xi = new NaElement("vserver-get-iter");
            NaElement desiredAttributes = new NaElement("desired-attributes");
            NaElement desiredVServerInfo = new NaElement("vserver-info");
            desiredVServerInfo.addChildElem(new NaElement("vserver-type"));
            desiredVServerInfo.addChildElem(new NaElement("root-volume"));
            desiredVServerInfo.addChildElem(new NaElement("root-volume-aggregate"));
            desiredVServerInfo.addChildElem(new NaElement("snapshot-policy"));
            desiredVServerInfo.addChildElem(new NaElement("uuid"));
            desiredVServerInfo.addChildElem(new NaElement("vserver-name"));
            desiredVServerInfo.addChildElem(new NaElement("vserver-aggr-info-list"));
            desiredVServerInfo.addChildElem(new NaElement("allowed-protocols"));
            desiredVServerInfo.addChildElem(new NaElement("vserver-subtype"));
            desiredVServerInfo.addChildElem(new NaElement("is-repository-vserver"));
            desiredVServerInfo.addChildElem(new NaElement("qos-policy-group"));
            desiredAttributes.addChildElem(desiredVServerInfo);

            if (StringUtils.isReal(particularVServerName)) {
                NaElement query = new NaElement("query");
                NaElement vserverInfo = new NaElement("vserver-info");
                NaElement vserverName = new NaElement("vserver-name", MCCManager.getInstance(controllerManager).getVServerNameFromObjectOrFallback(vserver, particularVServerName));
                vserverInfo.addChildElem(vserverName);
                query.addChildElem(vserverInfo);
                xi.addChildElem(query);
            }
            xo = null;
            // With iteratorSize at 500, each page asks for at most 500 records; the tag child is
            // added only from the second page on.
            if (iteratorSize > 0) {
                xi.addNewChild("max-records", "" + iteratorSize);
            }
            if (nextTag != null) {
                xi.addNewChild("tag", nextTag);
            }
            xo = invokeZAPI(vserver, naServer, xi, 1260000);
            NaElement attributesList = xo.getChildByName("attributes-list");
            // An empty reply ends paging; the version call and child processing after the loop
            // still run with whatever earlier pages gathered.
            if (attributesList == null) {
                //there are no vServers!
                break;
            }
            NtapVServer currentVServer = null;
            List<NaElement> vServerInfo = getChildren(attributesList.getChildren());
            
            String connectionId = null;
            
            // A page holding exactly one record counts as a direct connection to a single vserver;
            // only otherwise is the cluster id fetched, for use in MCC failover bookkeeping.
            if(!isDirectConnect(vServerInfo)){
                connectionId = clusterUtil.getClusterId(vserver, naServer);
            }
            
            // Records whose vserver-type is neither cluster nor data are classified by type
            // string: admin and node get their own model objects, vfiler becomes a data vserver
            // typed vfiler, system is skipped, and any other string throws IllegalStateException,
            // aborting the whole discovery.
            for (NaElement currVServerXML : vServerInfo) {
                //first we figure out what type of vserver this thing is.
                if (!"cluster".equals(currVServerXML.getChildContent("vserver-type")) && !"data".equals(currVServerXML.getChildContent("vserver-type"))) {
                    if ("admin".equals(currVServerXML.getChildContent("vserver-type"))) { //this is the admin
                        currentVServer = controllerFactory.newNtapAdminVServer(vserver);
                        currentVServer.setType(NtapVServer.Type.admin);
                    } else if ("node".equals(currVServerXML.getChildContent("vserver-type"))) { //this is the node vserver
                        currentVServer = controllerFactory.newNtapNodeVServer(vserver);
                        currentVServer.setType(NtapVServer.Type.node);
                    } else if ("vfiler".equals(currVServerXML.getChildContent("vserver-type"))) { //this is a data vserver
                        currentVServer = controllerFactory.newNtapDataVServer();
                        currentVServer.setType(NtapVServer.Type.vfiler);
                    } else if ("system".equals(currVServerXML.getChildContent("vserver-type"))) { //this is the system vserver.
                        continue;
                    } else {
                        throw new IllegalStateException("Unknown vServer type. " + currVServerXML.getChildContent("vserver-type"));
                    }
                } else if (vserver == null || !StringUtils.isReal(particularVServerName)) { //this is a cluster vserver -- so long as it is NOT a single vserver discovery
                    // Both the cluster and the data type strings end up as Type.cluster, so the
                    // cluster branch further on handles ordinary data vservers.
                    currentVServer = controllerFactory.newNtapDataVServer();
                    currentVServer.setType(NtapVServer.Type.cluster);
                } else //single vserver discovery: reuse the vserver passed in
                {
                    // In single-vserver discovery the passed object is updated in place and keeps
                    // whatever Type it already had.
                    currentVServer = vserver;
                }

                //populate basic attributes.
                currentVServer.setTypeString(currVServerXML.getChildContent("vserver-type"));
                currentVServer.setRootVolume(currVServerXML.getChildContent("root-volume"));
                currentVServer.setRootVolumeAggregate(currVServerXML.getChildContent("root-volume-aggregate"));
                currentVServer.setSnapShotPolicy(currVServerXML.getChildContent("snapshot-policy"));
                // Only these four state strings change the state; any other or missing value
                // leaves the previous state on the object.
                if ("running".equals(currVServerXML.getChildContent("state"))) {
                    currentVServer.setState(NtapVServer.State.running);
                } else if ("stopped".equals(currVServerXML.getChildContent("state"))) {
                    currentVServer.setState(NtapVServer.State.stopped);
                } else if ("starting".equals(currVServerXML.getChildContent("state"))) {
                    currentVServer.setState(NtapVServer.State.starting);
                } else if ("stopping".equals(currVServerXML.getChildContent("state"))) {
                    currentVServer.setState(NtapVServer.State.stopping);
                }
                currentVServer.setSubType(currVServerXML.getChildContent("vserver-subtype"));
                currentVServer.setId(currVServerXML.getChildContent("uuid"));
                String vServerName = currVServerXML.getChildContent("vserver-name");
                currentVServer.setName(vServerName);
                String operationalState = currVServerXML.getChildContent("operational-state");
                currentVServer.setOperationalState(operationalState);

                //mcc related items.
                if ("sync_source".equals(currentVServer.getSubType())) {
                    // A sync_source record is cast to a data vserver; when it is not running it is
                    // dropped from this discovery, and when running any older copies with the same
                    // id are first cleared from the shared map and the admins' lists.
                    NtapDataVServer asDataVs = (NtapDataVServer) currentVServer;
                    asDataVs.setMCC(true);
                    isMCC = true;
                    if (!"running".equals(operationalState)) {
                        logger.debug("tossing sync_source vserver of " + currVServerXML.getChildContent("vserver-name") + " because it is not running");
                        continue;
                    } else //need to go remove possible source/dest from the model
                    {
                        cleanoutStaleCopiesInDataModel(fullControllerMap, connectionId, asDataVs, vServerName, isDirectConnect(vServerInfo));
                    }
                }

                // A sync_destination record alone on its page is kept and loses a trailing "-mc",
                // so "vs1-mc" becomes "vs1". With more records on the page it is dropped unless
                // running, in which case stale copies are cleared as for sync_source.
                if ("sync_destination".equals(currentVServer.getSubType())) {
                    currentVServer.setMCC(true);
                    isMCC = true;
                    if (vServerInfo.size() == 1) {
                        logger.debug("See direct connect vserver of sync_destination subtype.  This is a switched over MCC vserver and we are gonna keep it");
                        if (currentVServer.getName().endsWith("-mc")) {
                            currentVServer.setName(currentVServer.getName().substring(0, currentVServer.getName().length() - 3));
                        }
                    } else if (!"running".equals(operationalState)) {
                        logger.debug("Skipping sync_destination vserver of " + currVServerXML.getChildContent("vserver-name"));
                        continue;
                    } else {
                        NtapDataVServer asDataVs = (NtapDataVServer) currentVServer;

                        cleanoutStaleCopiesInDataModel(fullControllerMap, connectionId, asDataVs, vServerName, isDirectConnect(vServerInfo));
                    }
                }

                // The QoS policy group is recorded only on data vserver objects; admin and node
                // objects ignore it.
                if (currentVServer instanceof NtapDataVServer) {
                    ((NtapDataVServer) currentVServer).setQosPolicyGroup(currVServerXML.getChildContent("qos-policy-group"));
                }

                //set the version string.
                clusterUtil.populateONTAPIVersion(currentVServer, naServer);

                //populate additional attributes based on the vserver type.
                if (NtapVServer.Type.admin.equals(currentVServer.getType())) {
                    // The admin record always replaces any earlier result, and its id is replaced
                    // by the cluster id. Cluster status and messages (when the preference asks)
                    // and aggregates are fetched in parallel; any failure among them is only
                    // logged, so discovery goes on without that data.
                    NtapAdminVServer adminVServer = (NtapAdminVServer) currentVServer;

                    returnMe = currentVServer;
                    isAdminVServer = true;
                    adminVServer.setId(clusterUtil.getClusterId(adminVServer, naServer));
                    final NaServer myServer = naServer;
                    List<Utils.Callback> callbacks = new ArrayList<>();
                    if (prefs.getWantsClusterStatus()) {
                        callbacks.add(new Utils.Callback() {
                            @Override
                            public Object call() throws Exception {
                                clusterUtil.populateClusterStatus(adminVServer, myServer);
                                return null;
                            }
                        });
                        callbacks.add(new Utils.Callback() {
                            @Override
                            public Object call() throws Exception {
                                clusterUtil.populateClusterStatusMessages(adminVServer, myServer);
                                return null;
                            }
                        });
                    }
                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            aggrUtil.populateAggregates(adminVServer, myServer);
                            return null;
                        }
                    });
                    try {
                        Utils.executeCallbacksInParallel(callbacks);
                    } catch (Exception e) {
                        logger.error("Unknown exception collecting cluster status or aggregates.", e);
                    }

                } else if (NtapVServer.Type.cluster.equals(currentVServer.getType())) {
                    // Aggregates from vserver-aggr-info-list are merged with those the data
                    // vserver already held, so existing objects are kept for names that are still
                    // listed.
                    NtapDataVServer dataVServer = (NtapDataVServer) currentVServer;
                    NaElement aggrInfoList = currVServerXML.getChildByName("vserver-aggr-info-list");
                    if (aggrInfoList != null) {
                        Map<String, NtapAggregate> temporaryAggrs = new HashMap<>();

                        for (NaElement aggrInfo : getChildren(aggrInfoList.getChildren())) {
                            String name = aggrInfo.getChildContent("aggr-name");
                            // A missing aggr-availsize reads as 0 rather than failing.
                            long sizeAvailable = aggrInfo.getChildLongValue("aggr-availsize", 0);
                            NtapAggregate aggr = new NtapAggregate();
                            aggr.setName(name);
                            aggr.setSizeAvailable(sizeAvailable);

                            temporaryAggrs.put(name, aggr);
                        }

                        dataVServer.setAggregates(mergeAggrs(temporaryAggrs, dataVServer.getAggregates()));
                    }

                    NaElement allowedProtocols = currVServerXML.getChildByName("allowed-protocols");
                    if (allowedProtocols != null) {
                        List<String> protocols = new ArrayList<>();

                        // Each child's text content is one allowed protocol name; the list
                        // replaces any earlier one only when the element is present.
                        for (NaElement protocol : getChildren(allowedProtocols.getChildren())) {
                            protocols.add(protocol.getContent());
                        }
                        dataVServer.setAllowedProtocols(protocols);
                    }

                    // A missing is-repository-vserver means not a repository, which keeps LUN and
                    // igroup discovery enabled for it in populateController.
                    String isRepository = currVServerXML.getChildContent("is-repository-vserver");
                    if (isRepository != null) {
                        dataVServer.setRepository(Boolean.parseBoolean(isRepository));
                    } else {
                        dataVServer.setRepository(false);
                    }
                    vservers.add(dataVServer);
                    if (returnMe == null) {
                        returnMe = currentVServer;
                    }
                } else if (NtapVServer.Type.node.equals(currentVServer.getType())) {
                    // Six node details are gathered in parallel on the same connection; failures
                    // are logged and the node is still collected for linking to the admin.
                    NtapNodeVServer nodeVServer = (NtapNodeVServer) currentVServer;
                    final NaServer myNaServer = naServer;
                    List<Utils.Callback> callbacks = new ArrayList<>();
                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            clusterUtil.populateFlashCacheInfo(nodeVServer, myNaServer);
                            return null;
                        }
                    });
                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            clusterUtil.populateAffInfo(nodeVServer, myNaServer);
                            return null;
                        }
                    });

                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            clusterUtil.populateHighAvailabilityMode(nodeVServer, myNaServer);
                            return null;
                        }
                    });
                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            clusterUtil.attemptToLoadSystemModel(nodeVServer, myNaServer);
                            return null;
                        }
                    });
                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            scsiUtil.populateFcAdapters(nodeVServer, myNaServer);
                            return null;
                        }
                    });
                    callbacks.add(new Utils.Callback() {
                        @Override
                        public Object call() throws Exception {
                            clusterUtil.populateClusterInfo(nodeVServer, myNaServer);
                            return null;
                        }
                    });
                    try {
                        Utils.executeCallbacksInParallel(callbacks);
                    } catch (Exception e) {
                        logger.error("Unknown exception processing node vServer.", e);
                    }
                    nodeVServers.add(nodeVServer);
                    if (returnMe == null) {
                        returnMe = currentVServer;
                    }
                }
                seen++;
            }
            // A missing next-tag ends paging; the seen limit is checked in the loop condition
            // after each page.
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null && seen <= 10000);
        //now go get version information.
        xi = new NaElement("system-get-version");
        // The version call goes to the passed vserver's connection and is applied to returnMe,
        // which may be a different object from the one passed in.
        xo = invokeZAPI(vserver, naServer, xi, 1260000);
        String xoVersion = null;
        if (xo != null) {
            logger.trace("initializeVServer: " + vserver + " " + xo);
            xoVersion = xo.getChildContent("version");
            logger.debug("initializeVServer: " + vserver + " version returned from system-get-version: " + xoVersion);
            clusterUtil.populateVersion(returnMe, xo);
            clusterUtil.attemptToLoadSystemModel(returnMe, naServer);

            // Children are loaded only when an admin record was seen and the caller asked for
            // them; nodes are linked back to the admin and stored in its node map by name, so a
            // repeated name replaces the earlier node.
            if (isAdminVServer && loadChildInstances) {
                if (returnMe instanceof NtapAdminVServer) {
                    returnMe.setLicenses(clusterUtil.getLicenses(returnMe, naServer));
                }

                if (!nodeVServers.isEmpty() && returnMe instanceof NtapAdminVServer) {
                    for (NtapNodeVServer nodeVServer : nodeVServers) {
                        nodeVServer.setAdminVServer((NtapAdminVServer) returnMe);
                        ((NtapAdminVServer) returnMe).getNodeVServers().put(nodeVServer.getName(), nodeVServer);
                    }
                }
                if (isMCC) {
                    returnMe.setMCC(true);
                }
                if (!vservers.isEmpty()) //we have childrens - set them up.
                {
                    // Data vservers are populated on a pool of maxRunningControllerThreads
                    // threads, each through a ControllerThread that writes into fullControllerMap.
                    // Before submission each child gets its admin and, when the passed vserver is
                    // licensed for NFS, an NFS status check over a new connection tunnelled by the
                    // child's name.
                    ExecutorService pool = Executors.newFixedThreadPool(maxRunningControllerThreads);
                    CompletionService<NtapController> completionService = new ExecutorCompletionService<>(pool);
                    for (NtapDataVServer v : vservers) {
                        v.setAdminVServer((NtapAdminVServer) returnMe);
                        
                        if (isLicensed(vserver, "nfs")) {
                            try {
                                NtapConnectionInfo connectionInfo = new NtapConnectionInfo();
                                connectionInfo.setConnectIpAddress(vserver.getConnectIpAddress());
                                connectionInfo.setConnectPassword(vserver.getConnectPassword());
                                connectionInfo.setConnectPort(vserver.getConnectPort());
                                connectionInfo.setConnectUserName(vserver.getConnectUserName());
                                // SSL is forced on for this check whatever the stored setting of
                                // the passed vserver.
                                connectionInfo.setConnectSSL(true);
                                NaServer vserverObj = getNaServer(connectionInfo);
                                // API version 1.7 is set only when the passed vserver's major
                                // version is above 1.
                                if (Integer.valueOf(vserver.getVersionMajor()) > 1) {
                                    vserverObj.setApiVersion(1, 7);
                                }
                                vserverObj.setVfilerTunneling(v.getName());
                                xo = vserverObj.invokeElem(new NaElement("nfs-status"));
                                if (Boolean.parseBoolean(xo.getChildContent("is-enabled"))) {
                                    v.setNfsEnabled(true);
                                    logger.info("initializeFiler: " + vserver + " nfs is licensed and enabled.");
                                } else {
                                    logger.warn("initializeFiler: " + vserver + " nfs is licensed BUT NOT enabled.");
                                }
                            } catch (NaAPIFailedException e) {
                                logger.error("initializeFiler: " + vserver + " failed to get nfs service status.", e);
                            } catch (Exception e) {
                                logger.error("initializeFiler: " + vserver + " failed to get nfs service status.", e);
                            }
                        }
                        completionService.submit(new ControllerThread(v, fullControllerMap, this));
                    }
                    // Exactly one take per submitted task; an interrupted or failed task is logged
                    // and its child keeps only the admin link set before submission.
                    int n = vservers.size();
                    for (int t = 0; t < n; ++t) {
                        Future<NtapController> f = null;
                        NtapDataVServer childVServer = null;
                        try {
                            f = completionService.take();
                            childVServer = (NtapDataVServer) f.get();
                        } catch (InterruptedException e) {
                            logger.error("initializeVserver: Unexpected interrupt while waiting for vserver to finish.");
                        } catch (ExecutionException e) {
                            logger.error("initializeVserver: Execution exception occurred in thread while processing vserver: " + e.getLocalizedMessage());
                        }
                        if (childVServer != null) {
                            childVServer.setAdminVServer((NtapAdminVServer) returnMe);
                        }
                    }
                    pool.shutdown();
                    // Every collected child is added to the admin's list, including those whose
                    // discovery thread failed.
                    if (returnMe instanceof NtapAdminVServer) {
                        ((NtapAdminVServer) returnMe).getvServers().addAll(vservers);
                    }
                }
            } else {
                // Without child loading, the result takes the passed vserver's connection details
                // so getNaServer can later connect to it directly; a data vserver result also gets
                // its licences.
                returnMe.setConnectIpAddress(vserver.getConnectIpAddress());
                returnMe.setConnectUserName(vserver.getConnectUserName());
                returnMe.setConnectPassword(vserver.getConnectPassword());
                returnMe.setConnectSSL(vserver.isConnectSSL());
                returnMe.setConnectPort(vserver.getConnectPort());
                if (returnMe instanceof NtapDataVServer) {
                    returnMe.setLicenses(clusterUtil.getLicenses((NtapDataVServer) returnMe, naServer));
                }
            }
            // An admin whose uuid is null or all zeros takes its connect address as id, so it
            // still has a distinct key in the controller map.
            if (isAdminVServer && returnMe != null) {
                String proposedId = returnMe.getId();
                if (proposedId == null
                        || "00000000-0000-0000-0000-000000000000".equals(proposedId)) {
                    proposedId = returnMe.getConnectIpAddress();
                    returnMe.setId(proposedId);
                }
            }
            return returnMe;
        }
        // Reached only when the version call returned null.
        throw makeNaAPIFailedException("initializeVServer: Unable to get version information.");
    }

    /**
     * True exactly when the page held one record, whatever that record's type.
     */
    private boolean isDirectConnect(List<NaElement> vServers) {
        return vServers.size() == 1;
    }

    /**
     * Removes stale copies of the given data vserver from the model and, when not directly
     * connected, records the MCC failover location.
     *
     * @param fullControllerMap
     * @param clusterId
     * @param dataVServer
     * @param knownVServerName
     * @param directConnect
     */
    private void cleanoutStaleCopiesInDataModel(ConcurrentHashMap<String, NtapController> fullControllerMap, String clusterId, NtapDataVServer dataVServer, String knownVServerName, boolean directConnect) {
        // The id is removed from the shared map whether or not the connection is direct, so
        // populateController can store the fresh copy.
        fullControllerMap.remove(dataVServer.getId());
        logger.debug("Preparing to cleanoutStaleCopiesInDataModel - have " + dataVServer + " and " + knownVServerName);
        if (!directConnect) {
            if (clusterId != null)
            {
                MCCManager.getInstance(controllerManager).addMCCFailover(dataVServer.getId(), clusterId, knownVServerName);
            }
            // Within each admin, the first data vserver with the same id but a different subtype
            // is removed and the scan of that admin stops at once, so the for-each loop never
            // advances over the list it has just changed.
            for (NtapController controller : fullControllerMap.values()) {
                if (controller instanceof NtapAdminVServer) {
                    NtapAdminVServer asAdmin = (NtapAdminVServer) controller;
                    for (NtapDataVServer target : asAdmin.getvServers()) {
                        if (target.getId().equals(dataVServer.getId())) {
                                if (!dataVServer.getSubType().equals(target.getSubType())) {
                                logger.debug("blasting vserver of " + knownVServerName + " from " + asAdmin + " since we just found a new copy");
                                asAdmin.getvServers().remove(target);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Instance shortcut for ClusterUtil.isLicensed, used throughout initializeFiler and
     * populateController.
     */
    boolean isLicensed(NtapController controller, String feature) {
        return ClusterUtil.isLicensed(controller, feature);
    }

    /**
     * Merges aggregate maps by name, keeping the names from the new discovery. If only one map is
     * real it is returned as is; otherwise each newly discovered name maps to the existing object
     * when one exists, else to the new one. For example, new {a1, a2} and existing {a1, a3} give
     * a1 from the existing map and a2 from the new one, and a3 is dropped.
     */
    static Map<String, NtapAggregate> mergeAggrs(Map<String, NtapAggregate> newlyDiscoveredAggrs, Map<String, NtapAggregate> existingAggrs) {
        if (Utils.isReal(newlyDiscoveredAggrs) && !Utils.isReal(existingAggrs)) {
            return newlyDiscoveredAggrs;
        } else if (Utils.isReal(existingAggrs) && !Utils.isReal(newlyDiscoveredAggrs)) {
            return existingAggrs;
        } else {
            Map<String, NtapAggregate> retVal = new HashMap<>();
            for (String goodKey : newlyDiscoveredAggrs.keySet()) {
                NtapAggregate toUse = existingAggrs.get(goodKey);
                if (toUse == null) {
                    toUse = newlyDiscoveredAggrs.get(goodKey);
                }
                retVal.put(goodKey, toUse);
            }
            return retVal;
        }
    }

    /**
     * Fills a filer or vfiler from a series of ZAPI calls: identity and model, version, copy
     * offload state, licences, protocol service states, the vfiler layout and, last, the IPv4 and
     * IPv6 interfaces parsed from ifconfig output. Licences are read before any licence check, so
     * those checks see this filer's current licences. Sibling vfilers are discovered in parallel
     * and added to controllerMap only when loadVfilers is set and this is a physical filer without
     * a DFM id.
     */
    void initializeFiler(NtapFiler filer, NaServer naServer, boolean loadVfilers, ConcurrentHashMap<String, NtapController> controllerMap) throws NaAPIFailedException {
        NaElement xi = new NaElement("system-get-info");
        NaElement xo = null;

        xo = invokeZAPI(filer, naServer, xi, 1260000);
        if (xo != null) {
            String id = null;
            logger.trace("initializeFiler: " + xo);
            filer.setName(xo.getChildByName("system-info").getChildContent("system-name"));
            id = xo.getChildByName("system-info").getChildContent("system-id");
            if (id != null) {
                filer.setSystemId(id);
                // The system id plus "0" identifies a physical filer; the vfiler branches later
                // replace the second part with the name or uuid.
                filer.setId(id, "0");
            }
            String model = xo.getChildByName("system-info").getChildContent("system-model");
            if (model != null) {
                filer.setModel(model);
            }
        }

        // The returned version also decides whether the vfiler list is requested when no
        // multistore licence is present.
        NtapVersion ontapVersion = clusterUtil.populateSystemInfo(filer, naServer);

        xi = new NaElement("copyoffload-show");
        try {
            xo = invokeZAPI(filer, naServer, xi, 1260000);
            filer.setVstorageStatus(xo.getChildContent("copyoffload-state"));
            logger.info("initializeFiler: " + filer + " Controller supports the VAAI primitatives");
        } catch (NaAPIFailedException e) {
            // Errno 13005 or 13001 records copy offload as "No" and clears the error message; any
            // other failure records "Unknown" and discovery continues.
            if (e.getErrno() == 13005 || e.getErrno() == 13001) {
                logger.info("initializeFiler: " + filer + " The VAAI primitatives are not supported by controller. (" + e.getReason() + ")");
                filer.setVstorageStatus("No");
                filer.setErrorMessage(null);
            } else {
                filer.setVstorageStatus("Unknown");
            }
        }

        filer.setLicenses(clusterUtil.getLicenses(filer, naServer));

        if (ClusterUtil.isLicensed(filer, "iscsi")) {
            try {
                xi = new NaElement("iscsi-service-status");
                xo = invokeZAPI(filer, naServer, xi, 1260000);
                // is-available false only logs a warning and leaves iSCSI disabled. Errno 13008 is
                // logged as licensed but not enabled, other failures as errors, and discovery
                // continues in both cases.
                if (Boolean.parseBoolean(xo.getChildContent("is-available"))) {
                    filer.setIscsiEnabled(true);
                    logger.info("initializeFiler: " + filer + " iscsi is licensed and enabled.");
                } else {
                    logger.warn("initializeFiler: " + filer + " iscsi is licensed BUT NOT enabled.");
                }
            } catch (NaAPIFailedException ex) {
                if (ex.getErrno() == 13008) {
                    logger.warn("iSCSI service status unknown for " + filer + ".  It appears to be licensed BUT NOT enabled.");
                } else {
                    logger.error("initializeFiler: " + filer + " failed to get the iscsi service status.", ex);
                }
            }
        }
        if (isLicensed(filer, "fcp")) {
            try {
                xi = new NaElement("fcp-service-status");
                xo = invokeZAPI(filer, naServer, xi, 1260000);
                // FCP follows the same pattern as iSCSI, including the special handling of errno
                // 13008.
                if (Boolean.parseBoolean(xo.getChildContent("is-available"))) {
                    filer.setFcpEnabled(true);
                    logger.info("initializeFiler: " + filer + " fcp is licensed and enabled.");
                } else {
                    logger.warn("initializeFiler: " + filer + " fcp is licensed BUT NOT enabled.");
                }
            } catch (NaAPIFailedException e) {
                if (e.getErrno() == 13008) {
                    logger.warn("FCP service status unknown for " + filer + ".  It appears to be licensed BUT NOT enabled.");
                } else {
                    logger.error("initializeFiler: " + filer + " failed to get fcp service status.", e);
                }

            }
        }
        if (isLicensed(filer, "nfs")) {
            try {
                xi = new NaElement("nfs-status");
                xo = invokeZAPI(filer, naServer, xi, 1260000);
                // Any NFS status failure is logged and NFS stays disabled; there is no
                // errno-specific case here.
                if (Boolean.parseBoolean(xo.getChildContent("is-enabled"))) {
                    filer.setNfsEnabled(true);
                    logger.info("initializeFiler: " + filer + " nfs is licensed and enabled.");
                } else {
                    logger.warn("initializeFiler: " + filer + " nfs is licensed BUT NOT enabled.");
                }
            } catch (NaAPIFailedException e) {
                logger.error("initializeFiler: " + filer + " failed to get nfs service status.", e);
            }
        }

        // Portal interface names are collected only when iSCSI is enabled; an empty set means no
        // interface below is tagged iscsi.
        Set<String> iscsiInterfaces = new HashSet<>();
        if (filer.isIscsiEnabled()) {
            iscsiInterfaces = scsiUtil.getPortalInterfaceNames(filer, naServer);
        }

        boolean isPfiler = false;
        // The vfiler layout is requested when multistore is licensed or the version reports
        // atLeastSN.
        if (isLicensed(filer, "multistore") || ontapVersion.atLeastSN()) {
            logger.debug("initializeFiler: " + filer + " multistore license present");
            xi = new NaElement("vfiler-list-info");
            try {
                xo = invokeZAPI(filer, naServer, xi, 1260000);
            } catch (NaAPIFailedException e) {
                // Errno 13005 or 13001 without a physical filer sets the error message and aborts
                // with IllegalStateException; with a physical filer this controller is marked a
                // vfiler identified by system id and name, and its connect address becomes its
                // first interface. Other errnos are ignored and xo keeps the earlier reply.
                if (e.getErrno() == 13005 || e.getErrno() == 13001) {
                    if (filer.getPhysicalFiler() == null) //ensure that this isn't a vfiler.
                    {
                        logger.warn("initializeFiler: " + filer.toStringVerbose() + " has multistore licensed, but is unable to get a list of vfilers and does not have Multistore in the version string.");
                        filer.setErrorMessage("Controller has multistore licensed, but is unable to get a list of vfilers and does not have Multistore in the version string.");
                        throw new IllegalStateException("Unsupported configuration: " + filer + " has multistore licensed, but is unable to get a list of vfilers and does not have Multistore in the version string.");
                    } else //this is a vfiler simply because there is a physical filer.
                    {
                        logger.debug("initializeFiler: " + filer + " is a vFiler.");
                        filer.setVfiler(true);
                        filer.setPfiler(false);
                        filer.setId(filer.getSystemId(), filer.getName());
                        filer.getInterfaces().put(filer.getConnectIpAddress(), new NtapInterface(filer.getConnectIpAddress()));
                    }
                }

            }
            Set<NtapFiler> toDiscover = new HashSet<>();
            if (xo != null && xo.getChildByName("vfilers") != null) {
                List<NaElement> vFilers = getChildren(xo.getChildByName("vfilers").getChildren());
                filer.setVfilers(vFilers.size());
                logger.debug("initializeFiler: " + filer + " has " + vFilers.size() + " vFilers");
                for (NaElement vfiler : vFilers) {
                    // The vfiler0 entry marks this controller as the physical filer, with id
                    // system id plus "0", which enables sibling discovery further on.
                    if ("vfiler0".equals(vfiler.getChildContent("name"))) {
                        filer.setId(filer.getSystemId(), "0");
                        filer.setPfiler(true);
                        logger.debug("initializeFiler: " + filer + " is a physical filer.");
                        isPfiler = true;
                    } else if (filer.getName().equals(vfiler.getChildContent("name"))) {
                        // An entry named like this controller means it is itself a vfiler: it
                        // takes the entry's uuid as second id part and its own vfnet addresses as
                        // interfaces.
                        logger.debug("initializeFiler: " + filer + " is a vFiler.");
                        filer.setVfiler(true);
                        filer.setPfiler(false);
                        filer.setUuid(vfiler.getChildContent("uuid"));
                        filer.setId(filer.getSystemId(), vfiler.getChildContent("uuid"));
                        if (vfiler.getChildByName("vfnets") != null) {
                            List<NaElement> vfnetList = getChildren(vfiler.getChildByName("vfnets").getChildren());
                            for (NaElement vfnetInfo : vfnetList) {
                                String ipAddress = vfnetInfo.getChildContent("ipaddress");
                                String netmask = vfnetInfo.getChildContent("netmask");
                                // An address without a netmask is skipped, since the network is
                                // computed from the mask.
                                if (netmask == null || netmask.equals("")) {
                                    logger.warn("Netmask associated with IP " + ipAddress + " on vfiler " + filer.getName() + " was null or empty... skipping interface.");
                                    continue;
                                }
                                String interfaceName = vfnetInfo.getChildContent("interface");
                                String network = IPAddressUtil.getNetwork(ipAddress, netmask);
                                NtapInterface ntapInterface = new NtapInterface(ipAddress);
                                ntapInterface.setNetmask(netmask);
                                ntapInterface.setNetwork(network);
                                ntapInterface.setInterfaceName(interfaceName);
                                if (iscsiInterfaces.contains(interfaceName)) {
                                    ntapInterface.getProtocols().add("iscsi");
                                }
                                ntapInterface.setLastUpdate(new Date());
                                logger.debug(String.format("Added network device(vfiler): dev (%s), ip (%s), network (%s)", interfaceName, ipAddress, network));
                                filer.getInterfaces().put(ipAddress, ntapInterface);
                            }
                        }
                        // The etc volume is the volume of the first vfstore flagged is-etc; a path
                        // like "/vol/vol0" gives "vol0", paths not under /vol/ are ignored, and
                        // with no flagged store an empty string is stored.
                        String etcVol = "";
                        String volName = null;
                        if (vfiler.getChildByName("vfstores") != null) {
                            for (NaElement vfstoreinfo : getChildren(vfiler.getChildByName("vfstores").getChildren())) {
                                Matcher volMatcher = volNamePat.matcher(vfstoreinfo.getChildContent("path"));
                                if (volMatcher.find()) {
                                    volName = volMatcher.group(1);
                                } else {
                                    continue;
                                }
                                if (Boolean.parseBoolean(vfstoreinfo.getChildContent("is-etc"))) {
                                    etcVol = volName;
                                    break;
                                }
                            }
                            filer.setEtcVol(etcVol);
                        }
                    } else { // this is another vfiler hosted on this filer
                        String vfilerName = vfiler.getChildContent("name");
                        logger.debug("initializeFiler: " + vfilerName + " is a vFiler on " + filer);
                        // Any other entry is a sibling vfiler hosted here: it gets an NtapVFiler
                        // with id system id plus uuid, a link to this filer and a place in its
                        // vfiler set before its own discovery runs.
                        NtapFiler vfilerController = new NtapVFiler();
                        vfilerController.setName(vfilerName);
                        vfilerController.setVfiler(true);
                        vfilerController.setId(filer.getSystemId(), vfiler.getChildContent("uuid"));
                        vfilerController.setPhysicalFiler(filer);
                        filer.getvFilerSet().add(vfilerController);
                        if (vfiler.getChildByName("vfnets") != null) {
                            List<NaElement> vfnetList = getChildren(vfiler.getChildByName("vfnets").getChildren());
                            for (NaElement vfnetInfo : vfnetList) {
                                // The first vfnet address becomes the sibling's connect address
                                // even when that same entry is then skipped for lacking a netmask.
                                if (vfilerController.getConnectIpAddress() == null
                                        || "".equals(vfilerController.getConnectIpAddress())) {
                                    vfilerController.setConnectIpAddress(vfnetInfo.getChildContent("ipaddress"));
                                }
                                String ipAddress = vfnetInfo.getChildContent("ipaddress");
                                String netmask = vfnetInfo.getChildContent("netmask");
                                if (netmask == null || netmask.equals("")) {
                                    logger.warn("Netmask associated with IP " + ipAddress + " on vfiler " + vfilerName + " was null or empty... skipping interface.");
                                    continue;
                                }
                                String interfaceName = vfnetInfo.getChildContent("interface");
                                String network = IPAddressUtil.getNetwork(ipAddress, netmask);
                                NtapInterface ntapInterface = new NtapInterface(ipAddress);
                                ntapInterface.setNetmask(netmask);
                                ntapInterface.setNetwork(network);
                                ntapInterface.setInterfaceName(interfaceName);
                                if (iscsiInterfaces.contains(interfaceName)) {
                                    ntapInterface.getProtocols().add("iscsi");
                                }
                                ntapInterface.setLastUpdate(new Date());
                                logger.debug(String.format("Added network device(vfiler): dev (%s), ip (%s), network (%s)", interfaceName, ipAddress, network));
                                // Sibling addresses go into the vfiler interface map, which the
                                // ifconfig parse later consults so they are not claimed as this
                                // filer's own interfaces.
                                filer.getVfilerInterfaces().put(ipAddress, ntapInterface);
                            }
                        }
                        // Each sibling costs one extra vfiler-get-status call to learn its state.
                        xi = new NaElement("vfiler-get-status");
                        NaElement vfilerTarget = new NaElement("vfiler", vfilerController.getName());
                        xi.addChildElem(vfilerTarget);
                        NaElement vo = invokeZAPI(filer, naServer, xi, 1260000);
                        ((NtapVFiler) vfilerController).setVFilerState(vo.getChildContent("status"));
                        toDiscover.add(vfilerController);

                    }
                }
            }

            if (loadVfilers) {
                if (isPfiler) {

                    // Sibling discovery runs only for a physical filer reached without DFM. Each
                    // finished vfiler contributes its LUN serials, gets its back-link and is
                    // stored in controllerMap under its id; a failed task is logged and leaves
                    // that sibling out of the map.
                    if (filer.getDfmId() == null) {
                        ExecutorService pool = Executors.newFixedThreadPool(maxRunningControllerThreads);
                        CompletionService<NtapController> completionService = new ExecutorCompletionService<>(pool);
                        for (NtapFiler vfilerController : toDiscover) {
                            completionService.submit(new ControllerThread(vfilerController, controllerMap, this));
                        }
                        int n = toDiscover.size();
                        for (int t = 0; t < n; ++t) {
                            Future<NtapController> f = null;
                            NtapFiler vfiler = null;
                            try {
                                f = completionService.take();
                                vfiler = (NtapFiler) f.get();
                            } catch (InterruptedException e) {
                                logger.error("initializeFiler: Unexpected interrupt while waiting for vfiler to finish.");
                            } catch (ExecutionException e) {
                                logger.error("initializeFiler: Execution exception occurred in thread while processing vfiler.");
                            }
                            if (vfiler != null) {
                                for (NtapLun vfilerLUN : vfiler.getLuns().values()) {
                                    filer.getVfilerLunSN().add(vfilerLUN.getSerial());
                                }
                                vfiler.setPhysicalFiler(filer);
                                filer.getvFilerSet().add(vfiler);
                                controllerMap.put(vfiler.getId(), vfiler);
                            }
                        }
                        pool.shutdown();
                    }
                }
            }
        }
        // The condition reduces to: multistore not licensed, or this controller is not a vfiler.
        // Vfilers therefore skip the ifconfig parse and keep the interfaces found from their
        // vfnets.
        if (!isLicensed(filer, "multistore") || (isLicensed(filer, "multistore") && !filer.isVfiler())) {
            xi = new NaElement("system-cli");
            xi.addNewChild("priv", "admin");
            NaElement xa = new NaElement("args");
            xa.addNewChild("arg", "ifconfig");
            xa.addNewChild("arg", "-a");
            xi.addChildElem(xa);
            // A cache duration of 0 is passed for this CLI call.
            xo = invokeZAPI(filer, naServer, xi, 0);
            int rc = xo.getChildIntValue("cli-result-value", 0);
            String output = xo.getChildContent("cli-output");

            // A result code other than 1 is only logged; the output is still parsed.
            if (rc != 1) {
                logger.error("initializeFiler: " + String.format("Get ip hash failed. rc = %s.  output = %s", rc, output));
            }

            int ip[] = new int[4];
            int mask[] = new int[4];
            Integer net[] = new Integer[4];
            String dev = null;
            String ipv4 = null;
            String netmask = null;
            String network = null;
            // Lines are read in order: a "name: flags=" line sets the current device, and each
            // following address line belongs to it. The IPv4 patterns are tried first, then IPv6;
            // a group count of 9 or 2 tells which one matched.
            for (String line : output.split("\\n")) {
                Matcher devLine = interfacePat.matcher(line);
                if (devLine.find()) {
                    dev = devLine.group(1);
                    logger.debug("initializeFiler: Found device - " + dev);
                    continue;
                }
                Matcher m = inetPat.matcher(line);
                boolean found = m.find();
                if (!found) {
                    m = inetPat2.matcher(line);
                    found = m.find();
                }
                if (!found) {
                    m = inet6Pat.matcher(line);
                    found = m.find();
                }
                if (found) {
                    // Addresses on these devices are skipped; "losk" and "c0b" compare
                    // case-sensitively, the other names ignore case.
                    if ("e0m".equalsIgnoreCase(dev) || "lo".equalsIgnoreCase(dev)
                            || "losk".equals(dev) || "e0p".equalsIgnoreCase(dev)
                            || "c0a".equalsIgnoreCase(dev) || "c0b".equals(dev)) {
                        continue;
                    } //skip loopback devices and the management interface
                    if (m.groupCount() == 9) {//ipv4
                        if (m.group(1).equals("127") && m.group(2).equals("0")
                                && m.group(3).equals("0") && m.group(4).equals("1")) {
                            continue;
                        }
                        for (int i = 0; i < 4; i++) {
                            ip[i] = Integer.parseInt(m.group(i + 1));
                            mask[i] = Integer.decode("0x" + m.group(i + 5));
                            net[i] = ip[i] & mask[i];
                        }
                        ipv4 = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
                        netmask = String.format("%d.%d.%d.%d", mask[0], mask[1], mask[2], mask[3]);
                        network = String.format("%d.%d.%d.%d", net[0], net[1], net[2], net[3]);
                    } else if (m.groupCount() == 2) {//ipv6
                        String ipAddress = m.group(1);
                        netmask = m.group(2);
                        network = IPAddressUtil.getNetwork(ipAddress, netmask);
                        // IPv6 addresses already owned by a sibling vfiler are skipped; the prefix
                        // length is stored as the netmask.
                        if (!filer.getVfilerInterfaces().keySet().contains(ipAddress)) {
                            NtapInterface ntapInterface = new NtapInterface(ipAddress);
                            ntapInterface.setNetmask(netmask);
                            ntapInterface.setNetwork(network);
                            ntapInterface.setInterfaceName(dev);
                            if (iscsiInterfaces.contains(dev)) {
                                ntapInterface.getProtocols().add("iscsi");
                            }
                            ntapInterface.setLastUpdate(new Date());
                            filer.getInterfaces().put(ipAddress, ntapInterface);
                            logger.debug("initializeFiler: " + String.format("Added IPv6 address %s on device %s.", ipAddress, dev));
                        } else {
                            logger.debug("initializeFiler: Network device skipped (vfiler interface) - " + ipAddress);
                        }
                        continue;
                    }
                    //also skip ip addresses that are interfaces of vfilers that live on this controller.
                    if (!filer.getVfilerInterfaces().keySet().contains(ipv4)) {
                        // Interfaces are keyed by address, so a later line with the same address
                        // replaces the earlier entry.
                        NtapInterface ntapInterface = new NtapInterface(ipv4);
                        ntapInterface.setNetmask(netmask);
                        ntapInterface.setNetwork(network);
                        ntapInterface.setInterfaceName(dev);
                        if (iscsiInterfaces.contains(dev)) {
                            ntapInterface.getProtocols().add("iscsi");
                        }
                        ntapInterface.setLastUpdate(new Date());
                        filer.getInterfaces().put(ipv4, ntapInterface);
                        logger.debug("initializeFiler: Added ip address on " + dev + " of ip " + ipv4);
                    } else {
                        logger.debug("initializeFiler: Network device skipped (vfiler interface) - " + dev + ", ip " + ipv4);
                    }
                }
            }
        }

    }

    /**
     * Builds a fresh NaAPIFailedException carrying only the message.
     */
    NaAPIFailedException makeNaAPIFailedException(String message) {
        return makeNaAPIFailedException(message, null);
    }

    /**
     * Returns an existing NaAPIFailedException unchanged so its errno survives; anything else,
     * including null, becomes a new exception with errno 911 and only the message.
     */
    NaAPIFailedException makeNaAPIFailedException(String message, Exception e) {
        if (e instanceof NaAPIFailedException) {
            return (NaAPIFailedException) e;
        }
        return new NaAPIFailedException(911, message);
    }

    /**
     * Full discovery of one controller with optional progress reporting, returning the populated
     * model object, which may be a different instance from the one passed in. It connects,
     * classifies through getController, initialises as a filer or vserver, runs the type-specific
     * population, stamps the update time and stores the result in controllerMap under its id.
     * NaAPIFailedException is reported and rethrown; other exceptions are reported, logged and
     * swallowed. Once connected, the listener gets finished() and the connection is closed on
     * every path.
     */
    NtapController populateController(NtapController controller, ConcurrentHashMap<String, NtapController> controllerMap, DiscoveryProgressListener progressListener) throws NaAPIFailedException {
        logger.debug("populateController: start.");

        if (progressListener != null) {
            progressListener.started();
        }

        long startTime = System.currentTimeMillis();
        NaServer naServer = null;
        try {
            // A connection failure throws at once, after started() but before any finished() call.
            naServer = getNaServer(controller);
        } catch (Exception e) {
            logger.error("populateController: Unable to build " + controller, e);
            throw makeNaAPIFailedException("populateController: Unable to build " + controller, e);
        }
        if (naServer != null) {
            try {
                try {
                    controller = getController(controller, naServer);
                } catch (NaAPIFailedException e) {
                    // Errno 21008 on a DFM-routed controller marks the stored credentials as bad;
                    // any classification failure leaves controller as passed in and discovery
                    // carries on with it.
                    if (e.getErrno() == 21008) {
                        if (controller.getDfmId() != null) {
                            logger.error("populateController: Controller credentials stored in DFM are bad.", e);
                            controller.setErrorEncountered(true);
                            controller.setErrorMessage("Controller credentials stored in DFM are incorrect.");
                        }
                    }
                }

                controller.setErrorEncountered(false);
                controller.setErrorMessage(null);
                if (controller instanceof NtapFiler) {
                    NtapFiler filer = (NtapFiler) controller;
                    if (progressListener != null) {
                        progressListener.updateProgress("Discovering controller", 5);
                    }
                    initializeFiler(filer, naServer, true, controllerMap);

                    if (progressListener != null) {
                        progressListener.setDisplayName(filer.getName());
                        progressListener.updateProgress("Discovering volumes", 0);
                    }

                    // Volume discovery runs on a separate worker thread alongside adapters,
                    // aggregates, exports and LUNs; it is joined for at most 30 seconds, after
                    // which population continues even if it has not finished.
                    ControllerWorkerThread workerThread = new ControllerWorkerThread(filer, this);
                    workerThread.start();

                    // A vfiler skips FC adapters, aggregates and cluster info and only advances
                    // progress by 20.
                    if (!filer.isVfiler()) {
                        if (isLicensed(filer, "fcp")) {
                            if (progressListener != null) {
                                progressListener.updateProgress("Discovering FC adapters", 5);
                            }
                            scsiUtil.populateFcAdapters(filer, naServer);
                        }
                        if (progressListener != null) {
                            progressListener.updateProgress("Discovering aggregates", 10);
                        }
                        aggrUtil.populateAggregates(filer, naServer);

                        if (progressListener != null) {
                            progressListener.updateProgress("Discovering cluster info", 5);
                        }
                        clusterUtil.populateClusterInfo(filer, naServer);

                    } else {
                        if (progressListener != null) {
                            progressListener.incrementProgress(20);
                        }
                    }
                    if (isLicensed(filer, "iscsi")) {
                        scsiUtil.populateIscsiAdapters(filer, naServer);
                        scsiUtil.populateISCSIConnections(filer, naServer);
                    }

                    if (progressListener != null) {
                        progressListener.updateProgress("Discovering QTrees", 20);
                    }
                    exportUtil.populateExports(filer, naServer);

                    // LUNs and igroups are read only when FCP or iSCSI is licensed; otherwise
                    // progress simply advances by 25.
                    if (!isLicensed(filer, "fcp") && !isLicensed(filer, "iscsi")) {
                        if (progressListener != null) {
                            progressListener.incrementProgress(25);
                        }
                    } else {
                        if (progressListener != null) {
                            progressListener.updateProgress("Discovering LUN's", 25);
                        }
                        lunUtil.populateLuns(filer, naServer);
                        scsiUtil.populateIGroups(filer, naServer);
                    }

                    if (workerThread.isAlive()) {
                        logger.debug("populateController: workerThread hasn't completed.  Waiting 30000 milliseconds at most before continuing.");
                        workerThread.join(30000);
                        logger.debug("populateController: workerThread has completed, or 30000 milliseconds has elapsed (see log timestamp).");
                    }

                    if (progressListener != null) {
                        progressListener.incrementProgress(25);
                    }

                    if (progressListener != null) {
                        progressListener.updateProgress("Calculating space", 5);
                    }
                    // Space totals are calculated after the bounded worker-thread join.
                    clusterUtil.populateSpaceTotals(filer, naServer);

                    Long elapsedSeconds = 0l;
                    try {
                        elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
                    } catch (Exception e) {
                    }
                    logger.debug("populateController: finished " + filer + " populated in " + elapsedSeconds + " seconds.");

                } else if (controller instanceof NtapVServer) {
                    NtapVServer vserver = (NtapVServer) controller;
                    if (progressListener != null) {
                        progressListener.updateProgress("Discovering controller", 5);
                    }
                    vserver = initializeVServer(vserver, naServer, true, controllerMap, null);

                    if (progressListener != null) {
                        progressListener.setDisplayName(vserver.getName());
                    }

                    //need to reset naserver so we're always talking to the right one.
                    if (vserver != null && vserver.getId() != null && controllerMap.containsKey(vserver.getId()) && !controllerMap.get(vserver.getId()).getName().equals(vserver.getName())) {
                        // Reached when the map already holds this id under another name: the entry
                        // is replaced and a fresh connection is built from the original controller
                        // object.
                        controllerMap.put(vserver.getId(), vserver);
                        try {
                            naServer = getNaServer(controller);
                        } catch (Exception e) {
                            logger.error("populateController: Unable to build " + controller, e);
                            throw makeNaAPIFailedException("populateController: Unable to build " + controller, e);
                        }
                    }

                    controller = vserver;
                    if (vserver instanceof NtapVServer) {
                        // vserver is always an NtapVServer here, so interfaces are populated for
                        // every vserver kind; data vservers populate them again in parallel below.
                        networkUtil.populateInterfaces(vserver, naServer, null);
                    }

                    if (vserver instanceof NtapDataVServer) {
                        final NtapDataVServer dataVServer = (NtapDataVServer) vserver;

                        // Data vserver aggregates are resolved against its admin rather than a
                        // connection.
                        aggrUtil.populateAggregates(dataVServer, dataVServer.getAdminVServer());

                        final NaServer myServer = naServer;
                        // Volumes, exports and space totals run in sequence inside one callback,
                        // while peers, interfaces, services, LUNs and igroups run alongside it.
                        // Exceptions from executeCallbacksInParallel are not caught here and reach
                        // the outer handlers.
                        List<Utils.Callback> callbacks = new ArrayList<>();
                        callbacks.add(new Utils.Callback() {
                            @Override
                            public Object call() throws Exception {
                                if (progressListener != null) {
                                    progressListener.updateProgress("Discovering volumes", 25);
                                }

                                volumeUtil.populateVolumes(dataVServer, myServer);
                                if (progressListener != null) {
                                    progressListener.updateProgress("Discovering QTrees", 20);
                                }
                                exportUtil.populateExports(dataVServer, myServer);

                                if (progressListener != null) {
                                    progressListener.updateProgress("Calculating space", 5);
                                }
                                clusterUtil.populateSpaceTotals(dataVServer, myServer);

                                return null;
                            }
                        });

                        if (prefs.findClusterPeers()) {
                            callbacks.add(new Utils.Callback() {
                                @Override
                                public Object call() throws Exception {
                                    // Peers are read over a new connection to the admin rather
                                    // than the data vserver's own connection.
                                    vserverUtil.populateVServerPeers(dataVServer, getNaServer(dataVServer.getAdminVServer()));
                                    return null;
                                }
                            });
                        }
                        callbacks.add(new Utils.Callback() {
                            @Override
                            public Object call() throws Exception {
                                networkUtil.populateInterfaces(dataVServer, myServer, null);
                                return null;
                            }
                        });
                        callbacks.add(new Utils.Callback() {
                            @Override
                            public Object call() throws Exception {
                                clusterUtil.populateServices(dataVServer, myServer);
                                return null;
                            }
                        });

                        // A repository vserver skips both the LUN and the igroup callbacks.
                        if (!dataVServer.isRepository()) {//don't bother with luns/igroups on a backup repository.
                            callbacks.add(new Utils.Callback() {
                                @Override
                                public Object call() throws Exception {
                                    if (progressListener != null) {
                                        progressListener.updateProgress("Discovering LUN's", 25);
                                    }

                                    lunUtil.populateLuns(dataVServer, myServer);
                                    return null;
                                }
                            });
                            callbacks.add(new Utils.Callback() {
                                @Override
                                public Object call() throws Exception {
                                    scsiUtil.populateIGroups(dataVServer, myServer);
                                    return null;
                                }
                            });
                        }

                        Utils.executeCallbacksInParallel(callbacks);

                        // Version fields the data vserver still lacks are copied from its admin.
                        if (dataVServer.getAdminVServer() != null) {
                            if (dataVServer.getVersionGeneration() == null) {
                                dataVServer.setVersionGeneration(dataVServer.getAdminVServer().getVersionGeneration());
                            }

                            if (dataVServer.getVersionMajor() == null) {
                                dataVServer.setVersionMajor(dataVServer.getAdminVServer().getVersionMajor());
                            }

                            if (dataVServer.getVersionMinor() == null) {
                                dataVServer.setVersionMinor(dataVServer.getAdminVServer().getVersionMinor());
                            }
                        }
                    } else {
                        if (progressListener != null) {
                            progressListener.incrementProgress(90);
                            progressListener.updateProgress("Calculating space", 5);
                        }
                        // Admin and node vservers get no volume work, only space totals, with
                        // progress advanced by 90 first.
                        clusterUtil.populateSpaceTotals(vserver, naServer);
                        if (vserver instanceof NtapAdminVServer) {
                            NtapAdminVServer adminVServer = (NtapAdminVServer) vserver;
                            final NaServer adminNaServer = naServer;
                            // Cluster peers are collected when the preference asks for them or the
                            // admin is MCC.
                            if (prefs.findClusterPeers() || adminVServer.isMCC()) {
                                clusterUtil.populateClusterPeers(adminVServer, adminNaServer);
                            }

                        }
                    }
                } else {
                    logger.warn("populateController: unable to work with " + controller);
                }

                // Every controller handled without an exception, including one of an unrecognised
                // type, is stamped and stored under its id.
                controller.setLastUpdate(new Date());
                controllerMap.put(controller.getId(), controller);
                //mcc vservers may change id at failover.  this makes sure we retain a consistent picture
                if (controller instanceof NtapVServer && ((NtapVServer) controller).isMCC()) {
                    try {
                        // controllerManager may report where the vserver now lives; a non-null
                        // pair is registered with MCCManager, and any failure here is only logged.
                        Pair<String, String> location = controllerManager.checkForMccFailover(controller.getId());
                        if (location != null) {
                            MCCManager.getInstance(controllerManager).addMCCFailover(controller.getId(), location.getA(), location.getB());
                        }
                    } catch (Exception e) {
                        logger.warn("Ran into exception while force updating MCC information on Vserver: " + controller + ".", e);
                    }
                }
            } catch (NaAPIFailedException e) {
                // The listener gets finishedWithError here and then finished from the finally
                // block.
                if (progressListener != null) {
                    progressListener.finishedWithError(controller.getGlobalStatusMessage(), e);
                }
                throw e;
            } catch (Exception e) {
                if (progressListener != null) {
                    progressListener.finishedWithError(controller.getGlobalStatusMessage(), e);
                }

                logger.error("populateController: " + controller + " unknown exception. " + e.getMessage(), e);
            } finally {
                if (progressListener != null) {
                    progressListener.finished();
                }
                closeNaServer(naServer);
            }
        }
        // Collections are converted for concurrent use only when the preference asks for it.
        if (prefs.getWantsConcurrentSafeControllers()) {
            Utils.concurrentifyAllCollections(controller);
        }
        return controller;
    }

    /**
     * Same as the full overload without progress reporting.
     */
    NtapController populateController(NtapController controller, ConcurrentHashMap<String, NtapController> controllerMap) throws NaAPIFailedException {
        return populateController(controller, controllerMap, null);
    }

    /**
     * Lighter discovery from raw connection info, with no progress reporting, DFM credential
     * marking, MCC check or collection conversion. Filers get adapters, aggregates, cluster info,
     * iSCSI data, exports and LUNs, but no igroups or space totals; data vservers get volumes and
     * exports, and every vserver gets interfaces. Returns null when classification fails.
     */
    NtapController populateController(NtapConnectionInfo connectionInfo, ConcurrentHashMap<String, NtapController> controllerMap) throws NaAPIFailedException {
        logger.debug("populateController: start.");

        long startTime = System.currentTimeMillis();
        NtapController controller = null;
        NaServer naServer = null;
        try {
            naServer = getNaServer(connectionInfo);
        } catch (Exception e) {
            logger.error("populateController: Unable to build " + connectionInfo, e);
            throw makeNaAPIFailedException("populateController: Unable to build " + connectionInfo, e);
        }
        if (naServer != null) {
            try {
                try {
                    // If classification fails, controller stays null; the map insert then fails,
                    // is logged and rethrown, and the general catch logs it again, so null is
                    // returned.
                    controller = getController(connectionInfo, naServer);
                } catch (NaAPIFailedException e) {
                    if (e.getErrno() == 21008) {
                        logger.error("populateController: Controller credentials stored in DFM are bad.", e);
                    }
                }
                if (controller instanceof NtapFiler) {
                    NtapFiler filer = (NtapFiler) controller;
                    initializeFiler(filer, naServer, true, controllerMap);

                    ControllerWorkerThread workerThread = new ControllerWorkerThread(filer, this);
                    workerThread.start();

                    if (!filer.isVfiler()) {
                        if (isLicensed(filer, "fcp")) {
                            scsiUtil.populateFcAdapters(filer, naServer);
                        }
                        aggrUtil.populateAggregates(filer, naServer);
                        clusterUtil.populateClusterInfo(filer, naServer);

                    }
                    if (isLicensed(filer, "iscsi")) {
                        scsiUtil.populateIscsiAdapters(filer, naServer);
                        scsiUtil.populateISCSIConnections(filer, naServer);
                    }

                    exportUtil.populateExports(filer, naServer);

                    if (isLicensed(filer, "fcp") || isLicensed(filer, "iscsi")) {
                        lunUtil.populateLuns(filer, naServer);
                    }

                    if (workerThread.isAlive()) {
                        logger.debug("populateController: workerThread hasn't completed.  Waiting 30000 milliseconds at most before continuing.");
                        workerThread.join(30000);
                        logger.debug("populateController: workerThread has completed, or 30000 milliseconds has elapsed (see log timestamp).");
                    }
                    Long elapsedSeconds = 0l;
                    try {
                        elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
                    } catch (Exception e) {
                    }
                    filer.setLastUpdate(new Date());
                    // A filer is stored here and again by the common insert below.
                    controllerMap.put(filer.getId(), filer);
                    logger.debug("populateController: finished " + filer + " populated in " + elapsedSeconds + " seconds.");

                } else if (controller instanceof NtapVServer) {
                    NtapVServer vserver = (NtapVServer) controller;
                    vserver = initializeVServer(vserver, naServer, true, controllerMap, null);

                    if (vserver instanceof NtapDataVServer) {
                        NtapDataVServer dataVServer = (NtapDataVServer) vserver;
                        volumeUtil.populateVolumes(dataVServer, naServer);
                        exportUtil.populateExports(dataVServer, naServer);
                    }
                    // Interfaces are populated on the object getController returned, which can
                    // differ from the one initializeVServer returned; the map insert also uses
                    // that object.
                    networkUtil.populateInterfaces((NtapVServer) controller, naServer, null);
                } else {
                    logger.warn("populateController: unable to work with " + controller);
                }

                try {
                    controllerMap.put(controller.getId(), controller);
                } catch (Exception e) {
                    if (controller == null) {
                        logger.error("controllerMap.put failed with " + e + " and controller was null");
                    } else {
                        logger.error("controllerMap.put failed with " + e + " and controller was " + controller + " with " + controller.getId());
                    }
                    throw e;
                }
            } catch (NaAPIFailedException e) {
                throw e;
            } catch (Exception e) {
                logger.error("populateController: " + controller + " unknown exception. " + e.getMessage(), e);
            } finally {
                closeNaServer(naServer);
            }
        }
        return controller;
    }

    /**
     * Resolves the admin for any vserver kind: itself for an admin, the linked admin for data and
     * node vservers, and null for any other controller or an unlinked vserver.
     */
    NtapAdminVServer getNtapAdminVServer(NtapController vserver) {
        NtapAdminVServer returnMe = null;
        if (vserver instanceof NtapAdminVServer) {
            returnMe = (NtapAdminVServer) vserver;
        } else if (vserver instanceof NtapDataVServer) {
            returnMe = ((NtapDataVServer) vserver).getAdminVServer();
        } else if (vserver instanceof NtapNodeVServer) {
            returnMe = ((NtapNodeVServer) vserver).getAdminVServer();
        }
        return returnMe;
    }

    /**
     * Passes the value to the cache's own invalidation; does nothing when no cache is set.
     */
    void blastCacheValues(String value) {
        if (zapiCache != null) {
            zapiCache.blastCacheValues(value);
        }
    }

    /**
     * Pages through the DFM host list with the iter-start, iter-next and iter-end calls, building
     * a model object per host and, when controllerMap is non-null, populating each one. It throws
     * IllegalStateException when the server is not type 4.
     */
    void populateControllers(NaServer dfmServer, ConcurrentHashMap<String, NtapController> controllerMap, DiscoveryProgressListener progressListener) throws NaAPIFailedException {
        long maxGrab = 10;
        if (dfmServer.getServerType() != 4) {
            throw new IllegalStateException("populateControllers: was called with an NaServer that was not connected to a DFM server.");
        }
        NaElement api = new NaElement("host-list-info-iter-start");
        NaElement types = new NaElement("host-types");

        api.addChildElem(types);
        NaElement xo = invokeZAPI(dfmServer, api);
        Long records = xo.getChildLongValue("records", 0l);
        String tag = xo.getChildContent("tag");
        logger.debug("populateControllers: host-list-info-iter-start " + xo.getAttr("status") + " records = " + records.toString() + " tag=" + tag);
        boolean done = false;
        Long grab = records;
        // Each page asks for at most 10 hosts. For 25 records: 10 are fetched leaving 15, then 10
        // leaving 5, then 5 leaving 0, so there are three iter-next calls.
        while (!done) {
            if (grab > maxGrab) {
                grab = maxGrab;
            }
            api = new NaElement("host-list-info-iter-next");
            api.addNewChild("tag", tag);
            api.addNewChild("maximum", grab.toString());
            xo = invokeZAPI(dfmServer, api, 0);
            logger.trace("populateControllers: host-list-info-iter-next dump " + xo);
            if (xo != null) {
                logger.trace("populateControllers: host-list-info-iter-next " + xo.getAttr("status"));
                if (xo.getChildByName("hosts") != null) {
                    List<NaElement> hosts = getChildren(xo.getChildByName("hosts").getChildren());
                    for (NaElement hostInfo : hosts) {
                        String type = hostInfo.getChildContent("host-type");
                        NtapController controller = null;
                        // Host types map to model types: cluster to an admin vserver, vserver to a
                        // data vserver, and anything else, including a missing type, to a filer.
                        // The DFM id also serves as the controller id until population sets its
                        // own.
                        if ("cluster".equals(type)) {
                            controller = controllerFactory.newNtapAdminVServer();
                        } else if ("vserver".equals(type)) {
                            controller = controllerFactory.newNtapDataVServer();
                        } else {
                            controller = controllerFactory.newNtapFiler();
                        }
                        controller.setName(hostInfo.getChildContent("name"));
                        controller.setDfmId(hostInfo.getChildContent("id"));
                        controller.setConnectIpAddress(hostInfo.getChildContent("host-address"));
                        controller.setModel(hostInfo.getChildContent("host-model"));
                        controller.setRawVersionString(hostInfo.getChildContent("host-version"));
                        controller.setId(hostInfo.getChildContent("id"));
                        // With a null map, as from verifyDFM, hosts are built and discarded;
                        // otherwise each is populated, and a failure on one host is logged without
                        // stopping the rest.
                        if (controllerMap != null) {
                            try {
                                populateController(controller, controllerMap, progressListener);
                            } catch (Exception ex) {
                                logger.warn("Failed to build controller with name " + controller.getName() + " and host-address " + controller.getConnectIpAddress());
                            }
                        }
                    }
                } else {
                    logger.warn("populateControllers: no hosts found.");
                }
            } else {
                logger.warn("populateControllers: host-list-info-iter-next was null.");
            }
            records -= grab;
            if (records < 1) {
                done = true;
            } else {
                grab = records;
            }
        }
        // The iterator is closed with the same tag once all records are consumed.
        api = new NaElement("host-list-info-iter-end");
        api.addNewChild("tag", tag);
        xo = invokeZAPI(dfmServer, api, 0);
        logger.trace("populateControllers: host-list-info-iter-end " + xo.getAttr("status"));
    }

    void populateControllers(NaServer dfmServer, ConcurrentHashMap<String, NtapController> controllerMap) throws NaAPIFailedException {
        populateControllers(dfmServer, controllerMap, null);
    }

    /**
     * DFM-native call: a throwaway NtapFiler stands in for the controller and no proxy wrapping is
     * done, so the request goes straight through the invoker.
     */
    NaElement invokeZAPI(NaServer server, NaElement dfmBasedZapi) throws NaAPIFailedException {
        return invokeZAPI(new NtapFiler(), server, dfmBasedZapi, false, 0);
    }

    /**
     * Same as the two-argument DFM call but with a cache duration.
     */
    NaElement invokeZAPI(NaServer server, NaElement dfmBasedZapi, long cacheDuration) throws NaAPIFailedException {
        return invokeZAPI(new NtapFiler(), server, dfmBasedZapi, false, cacheDuration);
    }

    /**
     * needsProxy is true only for server type 1 while wrapping requires type 4, so this overload
     * never builds an api-proxy request; the info argument is not used.
     */
    NaElement invokeZAPI(NtapConnectionInfo info, NaServer server, NaElement dfmBasedZapi) throws NaAPIFailedException {
        return invokeZAPI(new NtapFiler(), server, dfmBasedZapi, (1 == server.getServerType()), 0);
    }

    /**
     * Controller-targeted calls default to proxy wrapping when the server is a DFM connection,
     * with no caching.
     */
    NaElement invokeZAPI(NtapController controller, NaServer server, NaElement filerBasedZapi) throws NaAPIFailedException {
        return invokeZAPI(controller, server, filerBasedZapi, 0);
    }

    NaElement invokeZAPI(NtapController controller, NaServer server, NaElement filerBasedZapi, long cacheDuration) throws NaAPIFailedException {
        return invokeZAPI(controller, server, filerBasedZapi, true, cacheDuration);
    }

    NaElement invokeZAPI(NtapController controller, NaServer server, NaElement filerBasedZapi, boolean needsProxy) throws NaAPIFailedException {
        return invokeZAPI(controller, server, filerBasedZapi, needsProxy, 0);
    }

    /**
     * Central call path. Null arguments raise NaAPIFailedException 111 after logging the caller's
     * location. On a type 4 server with needsProxy, the request is wrapped as api-proxy for the
     * controller's name and the results are unwrapped from the reply. Otherwise the
     * HelpfulNaServer target id is adjusted and ZAPIInvoker makes the call with the given cache
     * duration. Returns null when a proxy reply is null.
     */
    NaElement invokeZAPI(NtapController controller, NaServer server, NaElement filerBasedZapi, boolean needsProxy, long cacheDuration) throws NaAPIFailedException {
        if ((server == null) || controller == null || filerBasedZapi == null) {
            try {
                // The exception is thrown and caught locally so its stack trace lets getCaller
                // name the calling method.
                throw new NullPointerException();
            } catch (Exception e) {
                logger.error("invokeZAPI: called with null!  controller=" + controller + " naServer=" + server + " zapi=" + filerBasedZapi + " " + getCaller(e));
                throw new NaAPIFailedException(111, e.getMessage());
            }
        } else {
            long startTime = System.currentTimeMillis();
            NaElement results = null;
            if (server.getServerType() == 4 && needsProxy) {
                NaElement proxyAnswer = null;
                //wrap the filer based zapi in a DFM api-proxy request
                NaElement target = new NaElement("target", controller.getName());
                NaElement name = new NaElement("name", filerBasedZapi.getName());
                NaElement args = null;
                // The request's children become the args of the proxied request; with no children
                // the args element is left out.
                if (filerBasedZapi.hasChildren()) {
                    args = new NaElement("args");
                    for (NaElement kid : getChildren(filerBasedZapi.getChildren())) {
                        args.addChildElem(kid);
                    }
                }
                NaElement request = new NaElement("request");
                request.addChildElem(name);
                if (target != null && name != null) {
                    if (args != null) {
                        request.addChildElem(args);
                    }
                    NaElement api = new NaElement("api-proxy");
                    api.addChildElem(target);
                    api.addChildElem(request);
                    // The recursive call passes needsProxy false, so the api-proxy request itself
                    // is sent directly instead of being wrapped again.
                    proxyAnswer = invokeZAPI(controller, server, api, false);
                    if (proxyAnswer != null) {
                        logger.trace("invokeZAPI: api-proxy " + proxyAnswer.getAttr("status"));
                        NaElement response = proxyAnswer.getChildByName("response");
                        // A status other than passed becomes an NaAPIFailedException carrying the
                        // proxied errno, 0 when absent, and the reason.
                        if (!response.getChildContent("status").equals("passed")) {
                            int errorno = response.getChildIntValue("errno", 0);
                            String reason = response.getChildContent("reason");
                            throw new NaAPIFailedException(errorno, reason);
                        }
                        results = response.getChildByName("results");
                    }
                }
            } else {
                if (server instanceof HelpfulNaServer) {
                    modifyFilerIdOfTarget(controller, (HelpfulNaServer) server);
                }
                // startTime and the still-null results are handed to the invoker, which does the
                // timing and caching.
                results = zapiInvoker.invokeFilerBasedZapi(controller, server, filerBasedZapi, cacheDuration, startTime, results);
            }
            return results;
        }
    }

    /**
     * Chooses which controller id the raw HTTP server reports for a call. An admin with a
     * tunnelling name uses the id of its data vserver of that name, leaving the target unchanged
     * when none is found; an admin without one uses its own id. A data vserver without tunnelling
     * but with an admin uses the admin's id; every other case uses the controller's own id.
     */
    HelpfulNaServer modifyFilerIdOfTarget(NtapController controller, HelpfulNaServer helpfulServer) {
        if (controller instanceof NtapAdminVServer) {
            if (helpfulServer.getvFilerForTunneling() != null) //only set it if we have data to use
            {
                NtapDataVServer dataVServer = ((NtapAdminVServer) controller).getvServer(helpfulServer.getvFilerForTunneling());
                if (dataVServer != null) {
                    helpfulServer.setFilerIdOfTarget(dataVServer.getId());
                }
            } else {
                helpfulServer.setFilerIdOfTarget(controller.getId());
            }
        } else if (controller instanceof NtapDataVServer) {
            NtapDataVServer dataVServer = (NtapDataVServer) controller;
            if (helpfulServer.getvFilerForTunneling() == null && dataVServer.getAdminVServer() != null) {
                helpfulServer.setFilerIdOfTarget(dataVServer.getAdminVServer().getId());
            } else {
                helpfulServer.setFilerIdOfTarget(controller.getId());
            }
        } else {
            helpfulServer.setFilerIdOfTarget(controller.getId());
        }

        return helpfulServer;
    }

    /**
     * Names the first stack frame after any invokeZAPI frame, so a trace of invokeZAPI,
     * invokeZAPI, populateController gives populateController with its class and line. Returns
     * null when the trace has two frames or fewer, no invokeZAPI frame is found or any error
     * occurs.
     */
    static String getCaller(Throwable t) {
        String returnMe = null;
        try {
            if (t != null && t.getStackTrace() != null && t.getStackTrace().length > 2) {
                StackTraceElement caller = null;
                boolean grabNext = false;
                for (StackTraceElement ste : t.getStackTrace()) {
                    if ("invokeZAPI".equals(ste.getMethodName())) {
                        grabNext = true;
                    } else if (grabNext) {
                        caller = ste;
                        break;
                    }
                }
                if (caller != null) {
                    returnMe = "(called from " + caller.getClassName() + "." + caller.getMethodName() + "(...) on line " + caller.getLineNumber() + ")";
                }
            }
        } catch (Exception e) {
        }
        return returnMe;
    }

    /**
     * Null-safe wrapper for raw child lists: null becomes an empty list, otherwise the same list
     * is returned, cast unchecked to NaElement.
     */
    static List<NaElement> getChildren(List children) {
        if (children == null) {
            return new ArrayList<>(); //return an empty list we can iterate on.
        } else {
            return children;
        }
    }

    /**
     * Changes the page size used by later vserver-get-iter calls.
     */
    void setIteratorSize(long incoming) {
        iteratorSize = incoming;
    }

    /**
     * Installing a cache enables the cached probe and call statistics in getNaServer; passing null
     * turns them off again.
     */
    synchronized void setZapiCache(ZapiCache zapiCache) {
        this.zapiCache = zapiCache;
    }

    ZapiCache getZapiCache() {
        return zapiCache;
    }

    ZAPIInvoker getZapiInvoker() {
        return zapiInvoker;
    }

    /**
     * True only when num-records is present and above zero; a null reply or a missing count gives
     * false.
     */
    boolean hasRecords(NaElement xo) {
        return xo != null && xo.getChildIntValue("num-records", 0) > 0;
    }

}
