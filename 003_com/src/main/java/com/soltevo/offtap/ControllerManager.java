package com.soltevo.offtap;
import com.soltevo.offtap.ndmpcopy.util.NdmpFatalException;
import com.soltevo.offtap.data.NtapAccessPermissions;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapClusterPeer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapDataVServerPeer;
import com.soltevo.offtap.data.NtapDataset;
import com.soltevo.offtap.data.NtapExportPolicy;
import com.soltevo.offtap.data.NtapExportRule;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapHoleList;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapISCSISession;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapLunBindInfo;
import com.soltevo.offtap.data.NtapLunMapInfo;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapProvisioningPolicy;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapSFODInfo;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.soltevo.offtap.data.NtapStorageService;
import com.soltevo.offtap.data.NtapUnixGroup;
import com.soltevo.offtap.data.NtapUnixUser;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVirtualDisk;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.data.NtapVolumeMaximums;
import com.soltevo.offtap.support.ZapiCache;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;
import com.soltevo.offtap.utils.volmaximums.VolumeMaximumsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.concurrent.LinkedBlockingQueue;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Manages the registry of known controllers and the operations performed on them.
 */
public class ControllerManager
{
	/**
	 * Size of the thread pool built on each updateControllers call; it must be at least 1.
	 */
	private final int maxRunningControllerThreads;

	private DfmUtil dfmUtil;
	private NetworkUtil networkUtil;
	private NdmpUtil ndmpUtil;
	private SnmpUtil snmpUtil;
	private AggregateUtil aggrUtil;
	private VolumeMaximumsUtil volumeMaximumsUtil;
	private ZapiCache zapiCache;

	private List<ControllerObserver> observers;

	/**
	 * The map is thread-safe but not concurrency-safe: {@link #updateControllers()} and
	 * {@link #updateController(String)} are synchronized so that only one thread at a time
	 * runs them.
	 */
	private final ConcurrentHashMap<String, NtapController> controllers = new ConcurrentHashMap<String, NtapController>();

	private final ConnectionInfoPersistor persistor;

	final ControllerConnectivityChecker connChecker;

	/**
	 * <p>Constructor for ControllerManager.</p>
	 *
	 * @param maxRunningThreads a int.
	 * @param util a {@link com.soltevo.offtap.ControllerUtil} object.
	 * @param infoPersistor a {@link com.soltevo.offtap.ConnectionInfoPersistor} object.
	 * @param diskUtil a {@link com.soltevo.offtap.VirtualDiskUtil} object.
	 */
	ControllerManager(int maxRunningThreads, ControllerUtil util, ConnectionInfoPersistor infoPersistor, VirtualDiskUtil diskUtil, OfftapPreferences prefs)
	{
		maxRunningControllerThreads = maxRunningThreads;
		controllerUtil = util;
		snapshotUtil = util.snapshotUtil;
		cifsUtil = util.cifsUtil;
		exportUtil = util.exportUtil;
		cgUtil = util.cgUtil;
		volumeUtil = util.volumeUtil;
		snapVaultUtil = util.snapVaultUtil;
		portSetUtil = util.portSetUtil;
		performanceUtil = util.performanceUtil;
		scsiUtil = util.scsiUtil;
		clusterUtil = util.clusterUtil;
		lunUtil = util.lunUtil;
		qosUtil = util.qosUtil;
		dfmUtil = util.dfmUtil;
		networkUtil = util.networkUtil;
		snapmirrorUtil = util.snapmirrorUtil;
		vserverUtil = util.vserverUtil;
		fileUtil = util.fileUtil;
		cloneUtil = util.cloneUtil;
		ndmpUtil = util.ndmpUtil;
		snmpUtil = util.snmpUtil;
		aggrUtil = util.aggrUtil;
		volumeMaximumsUtil = util.volumeMaximumsUtil;
		// The back-reference is set before connChecker is built, so util is already linked to this
		// manager when the checker is constructed from it.
		util.controllerManager = this;
		persistor = infoPersistor;
		connChecker = new ControllerConnectivityChecker(util);
		if (ZapiCache.getEnableCaching())
			controllerUtil.setZapiCache(getZapiCache());
		virtualDiskUtil = diskUtil;
	}

	/**
	 * <p>getController.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 */
	public NtapController getController(String controllerId)
	{
		// ConcurrentHashMap.get throws NullPointerException on a null key, so a null id returns
		// null instead.
		if (controllerId == null)
			return null;
		return controllers.get(controllerId);
	}

	/**
	 * <p>getControllerByDfmId.</p>
	 *
	 * @param dfmControllerId a {@link java.lang.String} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 */
	public NtapController getControllerByDfmId(String dfmControllerId)
	{
		if (dfmControllerId == null)
			return null;

		for (NtapController controller : controllers.values())
		{
			// Controllers without a DFM id are skipped. ConcurrentHashMap iteration order is
			// unspecified, so if several controllers share a DFM id, any one of them may be
			// returned.
			if (controller.getDfmId() != null && controller.getDfmId().equals(dfmControllerId))
			{
				return controller;
			}
		}

		return null;
	}

	/**
	 * <p>getControllerbyIp.</p>
	 *
	 * @param ipAddress a {@link java.lang.String} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 */
	public NtapController getControllerbyIp(String ipAddress)
	{
		if (ipAddress == null)
			return null;

		for (NtapController controller : controllers.values())
		{
			// As with the DFM id lookup, the first match in unspecified order wins if several
			// controllers share an address.
			if (ipAddress.equals(controller.getConnectIpAddress()))
			{
				return controller;
			}
		}

		return null;
	}

	/**
	 * <p>getControllerbyName.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 */
	public NtapController getControllerbyName(String name)
	{
		if (name == null)
			return null;

		for (NtapController controller : controllers.values())
		{
			// The first match in unspecified order wins if several controllers share a name.
			if (name.equals(controller.getName()))
			{
				return controller;
			}
		}

		return null;
	}

	/**
	 * <p>getChildControllerbyName.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param id a {@link java.lang.String} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 */
	public NtapController getChildControllerbyName(String name, String id)
	{
		if (name == null)
			return null;

		if (id == null)
			return null;

		// id is the parent's controller id. An admin vserver looks the child up by name. A filer
		// is matched by scanning for an NtapFiler with that name whose physical filer has that id.
		// Any other parent type, or an unknown id, gives null.
		NtapController controller = getController(id);

		if (controller instanceof NtapAdminVServer)
		{
			NtapAdminVServer adminVServer = (NtapAdminVServer) controller;
			return adminVServer.getvServer(name);
		}

		if (controller instanceof NtapFiler)
		{
			for (NtapController filer : getControllers())
			{
				if (filer instanceof NtapFiler)
				{
					NtapFiler ntapfiler = ((NtapFiler) filer);
					if (ntapfiler.getName().equals(name))
					{
						if (ntapfiler.getPhysicalFiler() != null && ntapfiler.getPhysicalFiler().getId().equals(id))
							return ntapfiler;
					}
				}
			}
		}
		return null;
	}

	/**
	 * <p>Getter for the field <code>controllers</code>.</p>
	 *
	 * @return a {@link java.util.Collection} object.
	 */
	public Collection<NtapController> getControllers()
	{
		// Read-only view of the known controllers.
		return Collections.unmodifiableCollection(controllers.values());
	}

	/**
	 * <p>checkConnectivity.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public NtapController checkConnectivity(NtapConnectionInfo connInfo)
			throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException
	{
		return connChecker.verifyConnectivity(connInfo);
	}

	/**
	 * <p>Reloads connection information (but not actual server information) from a file.</p>
	 *
	 * @throws ClassNotFoundException if an object class could not be found
	 * @throws IOException if the information could not be read
	 */
	public void reload() throws ClassNotFoundException, IOException
	{
		persistor.loadFile();
	}

	/**
	 * <p>Discards the persisted connection information.</p>
	 */
	public void reset()
	{
		persistor.destroy();
	}

	/**
	 * <p>addConnection.</p>
	 *
	 * @param connectionInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public NtapController addConnection(NtapConnectionInfo connectionInfo) throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException
	{
		return addConnection(connectionInfo, null);
	}

	/**
	 * <p>addConnection.</p>
	 *
	 * @param connectionInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @param progressListener a {@link com.soltevo.offtap.DiscoveryProgressListener} object.
	 * @return a {@link com.soltevo.offtap.data.NtapController} object.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public NtapController addConnection(NtapConnectionInfo connectionInfo, DiscoveryProgressListener progressListener) throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException
	{
		// First make sure we CAN connect
		NtapController returnMe = connChecker.verifyConnectivity(connectionInfo);
		// Admin vservers are counted before population and again after it. Only a net increase
		// reruns all MCC slappers: for example, 2 before and 3 after. Replacing an admin vserver
		// without a net gain does not trigger the rerun.
		int numberOfAdminVServers = countAdminVServers();

		// Now persist the connection info
		persistor.addConnectionInfo(connectionInfo);

		// Now fetch the host information:
		// check for DFM server and handle this differently
		if (4 == connectionInfo.getServerType())
		{
			// On this path returnMe stays the object returned by verifyConnectivity. Only the
			// other branch replaces it with the populated controller.
			NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
			controllerUtil.populateControllers(naServer, controllers, progressListener);
		}
		else
		{
			returnMe = controllerUtil.populateController(returnMe, controllers, progressListener);
		}

		// Only returnMe is reported here. Controllers that populateControllers adds to the map on
		// the type 4 path are not passed to observers.
		notifyObservers(Arrays.asList(returnMe));

		// Every data vserver of an admin vserver is checked before the admin vserver itself. A
		// data vserver added directly is checked on its own.
		if (returnMe instanceof NtapAdminVServer)
		{
			NtapAdminVServer adminVs = (NtapAdminVServer) returnMe;
			for (NtapDataVServer datavs : adminVs.getvServers())
			{
				startMccSlapperIfNecessaryForDataVServer(datavs);
			}

			startMccSlapperIfNecessaryForDataVServer(adminVs);
		}
		if (returnMe instanceof NtapDataVServer)
		{
			startMccSlapperIfNecessaryForDataVServer((NtapDataVServer) returnMe);
		}

		int newNumberOfAdminVServers = countAdminVServers();

		if (newNumberOfAdminVServers > numberOfAdminVServers)
		{
			MCCManager.getInstance(this).runAllMccSlappers();
		}

		return returnMe;
	}

	private int countAdminVServers()
	{
		int retVal = 0;

		for (NtapController controller : controllers.values())
		{
			if (controller instanceof NtapAdminVServer)
			{
				retVal++;
			}
		}

		return retVal;
	}

	private void startMccSlapperIfNecessaryForDataVServer(NtapVServer dataVs) throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException
	{
		if (dataVs.isMCC())
		{
			MCCManager mccManager = MCCManager.getInstance(this);
			NaServer server = controllerUtil.getNaServer(dataVs);
			// The lock on the shared MCCManager keeps setting the target filer id and looking up
			// the slapper together, so concurrent callers do not interleave those two steps.
			synchronized (mccManager)
			{
				// Servers of any other type are skipped, so no slapper lookup happens for them.
				if (server instanceof HelpfulNaServer)
				{
					HelpfulNaServer helpfulServer = (HelpfulNaServer) server;
					// An existing real target id is kept; only a missing one is filled with this
					// vserver's id.
					if (!StringUtils.isReal(helpfulServer.getFilerIdOfTarget()))
						helpfulServer.setFilerIdOfTarget(dataVs.getId());
					mccManager.getMCCSlapperThreadCanBeNull(helpfulServer);
				}
			}
		}
	}

	/**
	 * <p>updatePersistedConnection.</p>
	 *
	 * @param connectionInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a boolean.
	 */
	public boolean updatePersistedConnection(NtapConnectionInfo connectionInfo)
	{
		// The update is a remove followed by an add, both keyed by the connect IP of the new info.
		// If no entry with that IP is persisted, nothing is added and false is returned, so this
		// cannot change a connection's IP address.
		if (persistor.removeConnectionInfo(connectionInfo.getConnectIpAddress()))
		{
			persistor.addConnectionInfo(connectionInfo);
			return true;
		}
		return false;
	}

	/**
	 * Populates the AutoSupport information of the controller.
	 *
	 * @param controller a {@link com.soltevo.offtap.data.NtapController} object.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void getAsupInfo(NtapController controller) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException
	{
		clusterUtil.populateAsupInfo(controller);
	}

	/**
	 * <p>getZapiAccessPermissions.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a {@link com.soltevo.offtap.data.NtapAccessPermissions} object.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public NtapAccessPermissions getZapiAccessPermissions(NtapConnectionInfo connInfo) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException
	{
		ZapiAccessDiscoverer accessDiscoverer = new ZapiAccessDiscoverer(
				controllerUtil);
		return accessDiscoverer.getZapiAccessInformation(connInfo);
	}

	/**
	 * <p>isCModeController.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a boolean.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public boolean isCModeController(NtapConnectionInfo connInfo) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException
	{
		// The one-argument checks open their own NaServer and close it in finally, even when the
		// check throws. The two-argument forms leave the caller's server open.
		NaServer naServer = null;
		try
		{
			naServer = controllerUtil.getNaServer(connInfo);
			return isCModeController(connInfo, naServer);
		} finally
		{
			if (naServer != null)
				naServer.close();
		}
	}

	/**
	 * <p>isCModeController.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @param naServer a {@link netapp.manage.NaServer} object.
	 * @return a boolean.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public boolean isCModeController(NtapConnectionInfo connInfo, NaServer naServer) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException
	{
		NtapController controllerObject = controllerUtil.getController(connInfo, naServer);
		// C-Mode is decided solely by whether the controller built for this connection is an
		// NtapVServer.
		return controllerObject instanceof NtapVServer;
	}

	/**
	 * <p>isStraightVServer.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a boolean.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public boolean isStraightVServer(NtapConnectionInfo connInfo) throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException
	{
		NaServer naServer = null;
		try
		{
			naServer = controllerUtil.getNaServer(connInfo);
			return isStraightVServer(connInfo, naServer);
		} finally
		{
			if (naServer != null)
				naServer.close();
		}
	}

	/**
	 * <p>isStraightVServer.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @param naServer a {@link netapp.manage.NaServer} object.
	 * @return a boolean.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public boolean isStraightVServer(NtapConnectionInfo connInfo, NaServer naServer) throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException
	{
		// This check and the one in isStraightVFiler have opposite preconditions. Each throws
		// NaAPIFailedException for the other controller family instead of returning false.
		if (!isCModeController(connInfo, naServer))
			throw new NaAPIFailedException(13128, connInfo.toString() + " is not a C-Mode controller.");
		NtapAdminVServer vserver = new NtapAdminVServer(connInfo);
		return vserverUtil.isStraightVServer(vserver, naServer);
	}

	/**
	 * <p>isStraightVFiler.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @return a boolean.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public boolean isStraightVFiler(NtapConnectionInfo connInfo) throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException
	{
		NaServer naServer = null;
		try
		{
			naServer = controllerUtil.getNaServer(connInfo);
			return isStraightVFiler(connInfo, naServer);
		} finally
		{
			if (naServer != null)
				naServer.close();
		}
	}

	/**
	 * <p>isStraightVFiler.</p>
	 *
	 * @param connInfo a {@link com.soltevo.offtap.data.NtapConnectionInfo} object.
	 * @param naServer a {@link netapp.manage.NaServer} object.
	 * @return a boolean.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws java.io.IOException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 */
	public boolean isStraightVFiler(NtapConnectionInfo connInfo, NaServer naServer) throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException
	{
		if (isCModeController(connInfo, naServer))
			throw new NaAPIFailedException(13129, connInfo.toString() + " is a C-Mode controller.");
		NtapFiler filer = new NtapFiler(connInfo);
		return clusterUtil.isStraightVFiler(filer, naServer);
	}

	/**
	 * <p>getPersistedConnectionInfo.</p>
	 *
	 * @return a {@link java.util.Collection} object.
	 */
	public Collection<NtapConnectionInfo> getPersistedConnectionInfo()
	{
		return persistor.getConnectionInfo();
	}

	/**
	 * <p>removeController.</p>
	 *
	 * @param controller a {@link com.soltevo.offtap.data.NtapController} object.
	 * @return a boolean.
	 */
	public boolean removeController(NtapController controller)
	{
		// All three checks run before any state changes, so a rejected controller leaves both the
		// persisted list and the map intact.
		if (controller == null)
			throw new NullPointerException("removeController: controller should not be null.");
		if (controller.getConnectIpAddress() == null)
			throw new NullPointerException("removeController: controller.getConnectIpAddress() should not be null.");
		if (controller.getId() == null)
			throw new NullPointerException("removeController: controller.getId() should not be null.");

		// The return value reports only whether persisted info was removed by connect IP. The map
		// removals below happen either way.
		boolean removed = persistor.removeConnectionInfo(controller.getConnectIpAddress());
		// Removing entries while iterating is allowed because ConcurrentHashMap iterators are
		// weakly consistent and never throw ConcurrentModificationException. Every NtapFiler whose
		// physical filer equals the removed controller is dropped with it.
		for (NtapController matchMe : controllers.values())
		{
			if (matchMe instanceof NtapFiler)
			{
				NtapFiler filer = (NtapFiler) matchMe;
				if (controller.equals(filer.getPhysicalFiler()))
				{
					controllers.remove(matchMe.getId());
				}

				if (controller.getId() == null)
				{
					if (matchMe.equals(controller))
					{
						controller.setId(matchMe.getId());
					}
				}
			}
		}

		if (controller instanceof NtapAdminVServer)
		{
			List<NtapDataVServer> dataVServers = ((NtapAdminVServer) controller).getvServers();

			for (NtapDataVServer dataVServer : dataVServers)
			{
				// Only data vservers without their own connect IP are removed along with the admin
				// vserver; those that have one stay in the map.
				if (dataVServer.getConnectIpAddress() == null)
				{
					controllers.remove(dataVServer.getId());
				}
			}
		}

		// The controller itself is removed last, after its dependents.
		controllers.remove(controller.getId());

		return removed;
	}

	/**
	 * <p>clearAllControllers.</p>
	 */
	public void clearAllControllers()
	{
		controllers.clear();
		persistor.clearAllConnectionInfo();
	}

	/**
	 * <p>updateControllers.</p>
	 */
	synchronized void updateControllers()
	{
		logger.debug("updateControllers: begin");
		// A new pool is created on every call, sized by maxRunningControllerThreads. That value
		// must be at least 1 or newFixedThreadPool throws IllegalArgumentException.
		ExecutorService pool = Executors.newFixedThreadPool(maxRunningControllerThreads);
		CompletionService<NtapController> completionService = new ExecutorCompletionService<NtapController>(pool);
		int dfmServer = 0;

		Collection<NtapConnectionInfo> persistedConnectionInfo = persistor.getConnectionInfo();

		for (NtapConnectionInfo connectionInfo : persistedConnectionInfo)
		{
			// check for DFM server and handle this differently
			if (4 == connectionInfo.getServerType())
			{
				// Type 4 entries are counted here so the wait loop below skips them. They are
				// populated on the calling thread, one after another, before any worker result is
				// collected. Only NaAPIFailedException is caught, so such a failure is logged and
				// the remaining entries are still processed.
				dfmServer++;
				NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
				try
				{
					controllerUtil.populateControllers(naServer, controllers);
				} catch (NaAPIFailedException e)
				{
					logger.error("updateControllers: Error ", e);
				}
			} else
			{
				// Each worker gets a new NtapConnectionInfo instance built from the persisted one,
				// not the persisted object itself. All workers write into the shared concurrent
				// map.
				completionService.submit(new ControllerThread(new NtapConnectionInfo(connectionInfo), controllers, controllerUtil));
			}
		}

		// Only wait for the number of persisted connection info objects (minus DFM servers)
		for (int t = 0; t < persistedConnectionInfo.size() + (dfmServer * -1); t++)
		{
			// Each pass takes exactly one finished task, so the loop bound must equal the number
			// of tasks submitted above. That is the persisted count minus the type 4 entries,
			// which ran inline. With 5 persisted entries of which 2 are type 4, 3 workers are
			// submitted and 3 results are taken. A larger bound would block forever in take(); a
			// smaller one would return before all workers finish. The bound rereads
			// persistedConnectionInfo.size(), so it relies on that collection keeping the size it
			// had during submission. When get() throws, controller stays null and only the error
			// is logged, so one failed worker does not stop the wait for the rest.
			Future<NtapController> f = null;
			NtapController controller = null;
			try
			{
				f = completionService.take();
				controller = f.get();
			} catch (InterruptedException e)
			{
				logger.error("updateControllers: Unexpected interrupt while waiting for vfiler to finish.");
				Thread.currentThread().interrupt();
				pool.shutdownNow();
				return;
			} catch (ExecutionException e)
			{
				logger.error("updateControllers: Execution exception occurred in thread while processing vfiler.");
			}

			if (controller != null)
			{
				logger.debug("updateControllers: finished updating " + controller);
			}
		}

		pool.shutdown();

		// Observers are told about every controller in the map, not only the ones a worker
		// refreshed. This runs after all worker results have been taken.
		notifyObservers(controllers.values());
		logger.debug("updateControllers: end");
	}

	private void notifyObservers(Collection<NtapController> controllers)
	{
		// Without registered observers, notification does nothing.
		if (observers == null)
			return;

		for (ControllerObserver observer : observers)
		{
			for (NtapController controller : controllers)
			{
				observer.updated(controller);
			}
		}
	}

	/**
	 * <p>updateController.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 */
	public synchronized void updateController(String controllerId) throws NaAPIFailedException
	{
		logger.debug("updateController: begin");
		// An unknown id is reported as NaAPIFailedException rather than ignored.
		if (controllers.containsKey(controllerId))
		{
			logger.debug("beginning update of " + controllers.get(controllerId));
			boolean worked = false;
			// worked stays false if populateController throws. The finally block logs the outcome
			// and the exception still propagates.
			try
			{
				controllerUtil.populateController(controllers.get(controllerId), controllers);
				worked = true;
			} finally
			{
				logger.debug("finished update of " + controllers.get(controllerId) + " with worked=" + worked);
			}
			logger.debug("updateControllers: end");
		} else
		{
			throw new NaAPIFailedException(999, "Controller Id " + controllerId + " not found.");
		}
	}

	/**
	 * <p>updateLuns.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void updateLuns(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("updateLuns: begin");
		NtapController controller = demandDataController(controllerId);

		// A controller that is neither an NtapFiler nor an NtapDataVServer gets no LUN population
		// and this method raises no error.
		if (controller instanceof NtapFiler)
			lunUtil.populateLuns((NtapFiler) controller, controllerUtil.getNaServer(controller));

		else if (controller instanceof NtapDataVServer)
			lunUtil.populateLuns((NtapDataVServer) controller, controllerUtil.getNaServer(controller));
	}

	/**
	 * <p>updateLun.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @param lunPath a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void updateLun(String controllerId, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("updateLun " + lunPath);
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler)
			lunUtil.populateLun((NtapFiler) controller, controllerUtil.getNaServer(controller), lunPath);

		else if (controller instanceof NtapDataVServer)
			lunUtil.populateLun((NtapDataVServer) controller, controllerUtil.getNaServer(controller), lunPath);
		logger.debug("updateLuns: finish");
	}

	/**
	 * <p>updateSystemInfo.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void updateSystemInfo(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("updateSystemInfo (start)");

		NtapController controller = demandDataController(controllerId);
		NaServer naServer = controllerUtil.getNaServer(controller);

		if (controller instanceof NtapFiler)
		{
			clusterUtil.populateSystemInfo((NtapFiler) controller, naServer);
		} else if (controller instanceof NtapDataVServer)
		{
			NtapDataVServer dataVServer = (NtapDataVServer) controller;
			clusterUtil.populateSystemInfo(dataVServer, naServer);

			// The system model is loaded through the admin vserver's own NaServer, not the data
			// vserver's. This step is skipped when there is no admin vserver.
			NtapAdminVServer adminVServer = dataVServer.getAdminVServer();
			if (adminVServer != null)
			{
				naServer = controllerUtil.getNaServer(adminVServer);
				clusterUtil.attemptToLoadSystemModel(adminVServer, naServer);
			}
		}

		logger.debug("updateSystemInfo (end)");
	}

	/**
	 * <p>updateLicenses.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void updateLicenses(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("updateLicenses (start)");
		NtapController controller = demandController(controllerId);
		controller.setLicenses(getLicenses(controllerId));
		logger.debug("updateLicenses (end)");
	}

	/**
	 * <p>updateServices.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void updateServices(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("updateServices (start)");
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler)
			clusterUtil.populateServices((NtapFiler) controller, controllerUtil.getNaServer(controller));

		else if (controller instanceof NtapDataVServer)
			clusterUtil.populateServices((NtapDataVServer) controller, controllerUtil.getNaServer(controller));

		logger.debug("updateServices (end)");
	}

	/**
	 * <p>updateISCSIConnections.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if any.
	 * @throws java.io.IOException if any.
	 */
	public void updateISCSIConnections(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("updateISCSIConnections: begin");
		NtapController controller = demand7ModeController(controllerId);

		// The cast throws ClassCastException unless demand7ModeController returned an NtapFiler.
		scsiUtil.populateISCSIConnections((NtapFiler) controller, controllerUtil.getNaServer(controller));
		logger.debug("updateISCSIConnections: finish");
	}

	/**
	 * <p>getUnixGroups.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @return a {@link java.util.Map} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public Map<String, NtapUnixGroup> getUnixGroups(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("getUnixGroups: begin");
		Map<String, NtapUnixGroup> groups = new HashMap<String, NtapUnixGroup>();

		NtapDataVServer controller = demandCModeDataVS(controllerId);

		groups = exportUtil.getUnixGroups(controller, controllerUtil.getNaServer(controller));
		logger.debug("getUnixGroups: finish");
		return groups;
	}

	/**
	 * <p>getUnixUsers.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @return a {@link java.util.Map} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public Map<String, NtapUnixUser> getUnixUsers(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("getUnixUsers: begin");
		Map<String, NtapUnixUser> users = new HashMap<String, NtapUnixUser>();

		NtapDataVServer controller = demandCModeDataVS(controllerId);

		users = exportUtil.getUnixUsers(controller, controllerUtil.getNaServer(controller));
		logger.debug("getUnixUsers: finish");
		return users;
	}

	/**
	 * <p>createUnixUser.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @param userName a {@link java.lang.String} object.
	 * @param userId a int.
	 * @param groupId a int.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public void createUnixUser(String controllerId, String userName, int userId, int groupId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("createUnixUser: begin");
		NtapDataVServer controller = demandCModeDataVS(controllerId);

		exportUtil.createUnixUser(controller, controllerUtil.getNaServer(controller), userName, userId, groupId);
		logger.debug("createUnixUser: end");
	}

	/**
	 * <p>createUnixGroup.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @param groupName a {@link java.lang.String} object.
	 * @param groupId a int.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public void createUnixGroup(String controllerId, String groupName, int groupId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("createUnixGroup: begin");
		NtapDataVServer controller = demandCModeDataVS(controllerId);

		exportUtil.createUnixGroup(controller, controllerUtil.getNaServer(controller), groupName, groupId);
		logger.debug("createUnixGroup: end");
	}

	/**
	 * <p>addUserToGroup.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @param groupName a {@link java.lang.String} object.
	 * @param userName a {@link java.lang.String} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public void addUserToGroup(String controllerId, String groupName, String userName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		logger.debug("addUserToGroup: begin");
		NtapDataVServer controller = demandCModeDataVS(controllerId);

		exportUtil.addUserToGroup(controller, controllerUtil.getNaServer(controller), groupName, userName);
		logger.debug("addUserToGroup: end");
	}

	/**
	 * <p>getExportPolicies.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @return a {@link java.util.List} object.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public List<NtapExportPolicy> getExportPolicies(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
	{
		NtapVServer controller = demandCModeDataVS(controllerId);

		return exportUtil.getExportPolicies(controller, controllerUtil.getNaServer(controller));
	}

	/**
	 * <p>setExportPolicyRuleIndex.</p>
	 *
	 * @param controllerId a {@link java.lang.String} object.
	 * @param policyName a {@link java.lang.String} object.
	 * @param oldIndex a int.
	 * @param newIndex a int.
	 * @throws netapp.manage.NaAPIFailedException if any.
	 * @throws netapp.manage.NaAuthenticationException if any.
	 * @throws netapp.manage.NaProtocolException if a protocol exception occurs
	 * @throws java.io.IOException if any i/o error occurs
	 */
	public void setExportPolicyRuleIndex(String controllerId, String policyName, int oldIndex, int newIndex) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException
	{
		NtapDataVServer controller = demandCModeDataVS(controllerId);

		exportUtil.setExportPolicyRuleIndex(controller, policyName, oldIndex, newIndex);
	}
	private static Logger logger = Logger.getLogger(ControllerManager.class);
	final ControllerUtil controllerUtil;
	private SnapshotUtil snapshotUtil;
	private CifsUtil cifsUtil;
	private ExportUtil exportUtil;
	private ConsistencyGroupUtil cgUtil;
	private VolumeUtil volumeUtil;
	private SnapVaultUtil snapVaultUtil;
	private PortSetUtil portSetUtil;
	private PerformanceUtil performanceUtil;
	private ScsiUtil scsiUtil;
	private ClusterUtil clusterUtil;
	private CloneUtil cloneUtil;
	private LunUtil lunUtil;
	private QosUtil qosUtil;
	private FileUtil fileUtil;
	private VServerUtil vserverUtil;
	private SnapMirrorUtil snapmirrorUtil;
	private final VirtualDiskUtil virtualDiskUtil;
	private static ConcurrentHashMap<String, Long> mccFailureCounts = new ConcurrentHashMap<String, Long>();


	/**
	 * Retrieves the list of export rules of a cluster mode data vserver.
	 *
	 * @param controllerId ID of filer
	 * @return list of exports rules
	 *
	 * @throws NaAuthenticationException authentication failures
	 * @throws NaAPIFailedException ZAPI request failures
	 * @throws NaProtocolException protocol failures (e.g HTTP failure)
	 * @throws IOException IO errors
	 */
	public List<NtapExportRule> getExportRules(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("getExportRules: begin");
		List<NtapExportRule> exportRules = new ArrayList<NtapExportRule>();
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		// Unlike the QoS calls, export rules use the data vserver's own connection. The list
		// returned is whatever exportUtil returns.
		exportRules = this.exportUtil.getExportRules(controller, controllerUtil.getNaServer(controller));
		logger.debug("getExportRules: end");
		return exportRules;
	}

	/**
	 * Create an export rule within the given parameters on a cluster mode data vserver.
	 *
	 * @param controllerId ID of filer
	 * @param policyName The name of the exports policy to which the rule will be added.
	 * @param clientMatch The host(s) for which the rule applies.
	 * @param roRule The read-only access rule.
	 * @param rwRule The read-write access rule.
	 * @param allowSetUid Whether setuid-related bits are allowed.
	 * @param allowDeviceCreation Whether the creation of special devices in the volume is allowed.
	 * @param protocol The protocols for which the rule applies.
	 * @param anonymousUserId A user ID to be granted permissions.
	 * @param superUserSecurity The security flavors to be granted root access.
	 * @param ruleIndex The index in the exports policy at which the rule will be added.
	 *
	 * @throws NaAuthenticationException authentication failures
	 * @throws NaAPIFailedException ZAPI request failures
	 * @throws NaProtocolException protocol failures (e.g HTTP failure)
	 * @throws IOException IO errors
	 */
	public void createExportPolicyRule(String controllerId, String policyName, String clientMatch,
			String roRule, String rwRule, boolean allowSetUid, boolean allowDeviceCreation, String protocol,
			String anonymousUserId, String superUserSecurity, int ruleIndex)
					throws NaAuthenticationException, NaAPIFailedException,
					NaProtocolException, IOException {
		logger.debug("createExportPolicyRule: begin");
		// The data vserver's own connection is used here, so the rule is created in the context of
		// that vserver.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		this.exportUtil.createExportPolicyRule(controller, controllerUtil.getNaServer(controller), policyName, clientMatch, roRule, rwRule, allowSetUid, allowDeviceCreation, protocol, anonymousUserId, superUserSecurity, ruleIndex);
		logger.debug("createExportPolicyRule: end");
	}

	/**
	 * Destroy an export rule from an exports policy of a cluster mode data vserver.
	 *
	 * @param controllerId ID of filer
	 * @param policyName The name of the exports policy from which the rule will be removed.
	 * @param ruleIndex The index of the rule.
	 *
	 * @throws NaAuthenticationException authentication failures
	 * @throws NaAPIFailedException ZAPI request failures
	 * @throws NaProtocolException protocol failures (e.g HTTP failure)
	 * @throws IOException IO errors
	 */
	public void destroyExportPolicyRule(String controllerId, String policyName, int ruleIndex)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("destroyExportPolicyRule: begin");
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		this.exportUtil.destroyExportPolicyRule(controller, controllerUtil.getNaServer(controller), policyName, ruleIndex);
		logger.debug("destroyExportPolicyRule: end");
	}

	public void createQosPolicyWithMaxAndMinThroughput(String controllerId, String policyName, NtapQosThroughput maxThroughput, NtapQosThroughput minThroughput)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		// QoS calls go through the admin vserver's connection, not the data vserver's own.
		// checkQosSupport has already ensured the admin vserver is not null.
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		// Every QoS entry point sanitizes the name the same way, so create, assign and delete all
		// refer to the same policy for the same input name.
		policyName = sanitizePolicyName(policyName);

		// Passes max before min, matching this method's own parameter order, even though the
		// called method's name lists min first. Swapping these would silently exchange the limits.
		this.qosUtil.createQosPolicyWithMinAndMaxThroughput(vserver, naServer, policyName, maxThroughput.toONTAPResolution(), minThroughput.toONTAPResolution());
	}

	public void createQosPolicyWithMaxThroughput(String controllerId, String policyName, NtapQosThroughput maxThroughput)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.createQosPolicyWithMaxThroughput(vserver, naServer, policyName, maxThroughput.toONTAPResolution());
	}

	public void createQosPolicyWithMinThroughput(String controllerId, String policyName, NtapQosThroughput minThroughput)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException{
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.createQosPolicyWithMinThroughput(vserver, naServer, policyName, minThroughput.toONTAPResolution());
	}

	public void assignQosPolicyToFile(String controllerId, String policyName, String volumeName, String path)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.assignQosPolicyToFile(vserver, naServer, policyName, volumeName, path);
	}

	public void removeQosPolicyFromFile(String controllerId, String volumeName, String path)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		// Removal assigns the policy name "none". That name still goes through
		// assignQosPolicyToFile, so it is sanitized and QoS support is checked like any other
		// name.
		assignQosPolicyToFile(controllerId, "none", volumeName, path);
	}

	public void deleteQosPolicy(String controllerId, String policyName)
			throws IOException, NaAuthenticationException, NaProtocolException, NaAPIFailedException {
		NtapDataVServer vserver = checkQosSupport(controllerId);
		NaServer naServer = controllerUtil.getNaServer(vserver.getAdminVServer());

		policyName = sanitizePolicyName(policyName);

		this.qosUtil.deleteQosPolicy(vserver, naServer, policyName);
	}

	/**
	 * Returns the data vserver only when QoS can be used: the controller exists, it is an
	 * NtapDataVServer, it has an admin vserver, and that admin vserver's version passes
	 * atLeastSN(). Every failure is an unchecked UnsupportedOperationException rather than one of
	 * the declared Na exceptions. Any registered controller that is not an NtapDataVServer reaches
	 * the last branch.
	 */
	private NtapDataVServer checkQosSupport(String controllerId) {
		// ConcurrentHashMap rejects null keys, so a null controllerId throws NullPointerException
		// here rather than the "not found" error.
		NtapController controller = controllers.get(controllerId);
		if (controller instanceof NtapDataVServer) {
			NtapDataVServer vserver = (NtapDataVServer) controller;
			NtapAdminVServer adminVServer = vserver.getAdminVServer();

			if (adminVServer == null) {
				throw new UnsupportedOperationException("Controller (" + controllerId +
						") is a direct connect vserver.  Cluster admin vserver access is required " +
						"to create QoS policies.");
			}

			// The version comes from the admin vserver, which is why the null check above must run
			// first.
			NtapVersion version = NtapVersion.create(adminVServer);
			if (!version.atLeastSN()) {
				throw new UnsupportedOperationException("Controller (" + controllerId +
						") had a version of '" + version + "' and QoS Policies only exist on 8.2 cDOT or higher");
			}

			return vserver;
		} else if (controller == null) {
			throw new UnsupportedOperationException("Controller (" + controllerId + ") not found");
		} else {
			throw new UnsupportedOperationException("Controller (" + controllerId +
					") was 7-mode, and QoS Policies only exist on 8.2 cDOT or higher");
		}
	}

	/**
	 * Replaces every non-alphanumeric character with an underscore, puts "N" in front of a leading
	 * underscore, then cuts the name to 127 characters. For example, "gold tier!" becomes
	 * "gold_tier_", and "-fast" becomes "_fast" and then "N_fast". The prefix is added before the
	 * length cut, so the result never exceeds 127 characters. A 127-character input that starts
	 * with a non-alphanumeric character loses its last character to make room for the "N".
	 */
	public String sanitizePolicyName(String policyName) {
		// convert anything non-alphanumeric to an underscore
		policyName = StringUtils.replaceNonAlphanumerics(policyName, "_");

		// avoid a leading underscore by prefixing "N"
		if (policyName.startsWith("_")) {
			policyName = "N" + policyName;
		}

		// no more than 127 chars
		if (policyName.length() > 127) {
			policyName = policyName.substring(0, 127);
		}

		return policyName;
	}

	public void updateAggregates(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateAggregates: begin");
		NtapController controller = demandController(controllerId);

		// Controllers that are neither NtapFiler nor NtapVServer fall through both checks, so
		// nothing is refreshed and no error is raised.
		if (controller instanceof NtapFiler) {
			this.aggrUtil.populateAggregates((NtapFiler)controller, controllerUtil.getNaServer(controller));
		}
		else if (controller instanceof NtapVServer) {
			this.aggrUtil.populateAggregates((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateAggregates: finish");
	}

	public void updateAggregate(String controllerId, String aggrName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		updateAggregate(controllerId, aggrName, Collections.<String>emptySet());
	}

	/**
	 * elementsToRetrieve is only used for vservers; the filer path ignores it. The two-argument
	 * overload passes an empty set.
	 */
	public void updateAggregate(String controllerId, String aggrName, Set<String> elementsToRetrieve)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateAggregate " + aggrName);
		NtapController controller = demandController(controllerId);
		if (controller instanceof NtapFiler)
			this.aggrUtil.populateAggregate((NtapFiler)controller, controllerUtil.getNaServer(controller), aggrName);
		else if (controller instanceof NtapVServer)
			this.aggrUtil.populateAggregate((NtapVServer) controller, controllerUtil.getNaServer(controller), aggrName, elementsToRetrieve);
		logger.debug("updateAggregate: finish");
	}

	public void updateIGroups(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateIGroups: begin");
		NtapController controller = demandDataController(controllerId);

		// If the controller matches neither type, this method does nothing.
		if (controller instanceof NtapFiler) {
			this.scsiUtil.populateIGroups((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else if (controller instanceof NtapDataVServer) {
			this.scsiUtil.populateIGroups((NtapDataVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateIGroups: finish");
	}

	public void updateVServerAttributes(String controllerId, String vserverName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateVServerAttributes: begin");
		NtapVServer controller = demandCModeController(controllerId);

		// The registry map is passed in together with the vserver name, so initializeVServer can
		// read or change the shared set of controllers.
		this.controllerUtil.initializeVServer(controller, controllerUtil.getNaServer(controller), false, controllers, vserverName);
		logger.debug("updateVServerAttributes: finish");
	}

	public void updateIGroup(String controllerId, String iGroupName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateIGroup: " + iGroupName);
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler) {
			this.scsiUtil.populateIGroup((NtapFiler)controller, controllerUtil.getNaServer(controller), iGroupName);
		} else if (controller instanceof NtapDataVServer) {
			this.scsiUtil.populateIGroup((NtapDataVServer)controller, controllerUtil.getNaServer(controller), iGroupName);
		}
		logger.debug("updateIGroup: finish");
	}

	public void updateVolumes(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateVolumes: begin");
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler) {
			this.volumeUtil.populateVolumes((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else if (controller instanceof NtapDataVServer) {
			this.volumeUtil.populateVolumes((NtapDataVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateVolumes: finish");
	}

	public void updateInterfaces(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		// A null IP address is passed through unchanged to populateInterfaces.
		updateInterfaces(controllerId, null);
	}

	public void updateInterfaces(String controllerId, String ipAddress)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateInterfaces: begin");
		NtapVServer controller = demandCModeController(controllerId);
		this.networkUtil.populateInterfaces(controller, controllerUtil.getNaServer(controller), ipAddress);

		logger.debug("updateInterfaces: finish");
	}

	/**
	 * Moves a volume to another aggregate.
	 *
	 * @param controllerId Id of the controller on which the volumes lie.
	 * @param volumeName Name of the volume to be moved.
	 * @param destinationAggr Name of the aggregate to which the volume is meant to be moved to.
	 * @param spinUntilComplete Whether to wait until the move operation is complete.
	 */
	public void moveVolume(String controllerId, String volumeName, String destinationAggr,
			boolean spinUntilComplete)
					throws NaAuthenticationException, NaAPIFailedException,
					NaProtocolException, IOException {
		logger.debug("moveVolume: begin");
		// The move runs through the admin vserver's connection. The data vserver's name is passed
		// along so the volume is looked up within that vserver.
		NtapController controller = demandCModeDataVS(controllerId);

		String vserverName = ((NtapDataVServer)controller).getName();
		NtapAdminVServer adminVS = controllerUtil.getNtapAdminVServer(controller);
		NaServer naServer = controllerUtil.getNaServer(adminVS);

		this.volumeUtil.moveVolume(adminVS, naServer, vserverName, volumeName, destinationAggr, spinUntilComplete);

		logger.debug("moveVolume: finish");
	}

	public boolean isVolumeMoving(String controllerId, String volumeName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("isVolumeMoving: begin");
		NtapController controller = demandCModeDataVS(controllerId);

		// Like moveVolume, this goes through the admin vserver's connection. Only the volume name
		// is passed, not the vserver name.
		NtapAdminVServer adminVS = controllerUtil.getNtapAdminVServer(controller);
		NaServer naServer = controllerUtil.getNaServer(adminVS);
		return this.volumeUtil.isVolumeMoving(adminVS, naServer, volumeName);
	}

	public void updateSnapshots(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		// Volumes are refreshed first, so the snapshot pass runs after the volume list has been
		// updated. A failure there stops the method before any snapshots are read.
		updateVolumes(controllerId);

		NtapController controller = demandController(controllerId);

		if (controller instanceof NtapFiler) {
			snapshotUtil.populateSnapshots((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			snapshotUtil.populateSnapshots((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
	}

	public void updateVolume(String controllerId, String volumeName)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		updateVolume(controllerId, volumeName, Collections.<String>emptySet());
	}

	/**
	 * elementsToRetrieve only reaches the NtapDataVServer path; the NtapFiler call does not take
	 * it.
	 */
	public void updateVolume(String controllerId, String volumeName, Set<String> elementsToRetrieve)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateVolume " + volumeName);
		NtapController controller = demandDataController(controllerId);
		if (controller instanceof NtapFiler)
			this.volumeUtil.populateVolume((NtapFiler)controller, controllerUtil.getNaServer(controller), volumeName);
		else if (controller instanceof NtapDataVServer)
			this.volumeUtil.populateVolume((NtapDataVServer) controller, controllerUtil.getNaServer(controller), volumeName, elementsToRetrieve);
		logger.debug("updateVolume: finish");
	}

	public void updateExports(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateExports: begin");
		NtapController controller = demandDataController(controllerId);

		if (controller instanceof NtapFiler) {
			this.exportUtil.populateExports((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else if (controller instanceof NtapDataVServer) {
			this.exportUtil.populateExports((NtapDataVServer)controller, controllerUtil.getNaServer(controller));
		}
		logger.debug("updateExports: finish");
	}

	public void updateAdapters(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		logger.debug("updateAdapters: begin");

		// Adapters are only read from 7-mode controllers.
		NtapFiler controller = demand7ModeController(controllerId);

		// Both adapter kinds use the same connection. If the FC call throws, the iSCSI adapters
		// are not refreshed.
		this.scsiUtil.populateFcAdapters(controller, controllerUtil.getNaServer(controller));
		this.scsiUtil.populateIscsiAdapters(controller, controllerUtil.getNaServer(controller));
		logger.debug("updateAdapters: finish");
	}

	/**
	 * Update and return the cluster peers.
	 */
	public List<NtapClusterPeer> getClusterPeers(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.debug("updating cluster peers (begin)");

		NtapController controller = demandCModeController(controllerId);
		// This connection is only used for an NtapAdminVServer. For a data vserver it is replaced
		// by the admin vserver's connection below.
		NaServer naServer = controllerUtil.getNaServer(controller);

		// A data vserver without an admin vserver does not match here and ends in the exception
		// below.
		if (controller instanceof NtapDataVServer && ((NtapDataVServer)controller).getAdminVServer() != null) {
			// a data vserver's peer list is held by its admin vserver
			naServer = controllerUtil.getNaServer(((NtapDataVServer)controller).getAdminVServer());
			this.clusterUtil.populateClusterPeers(((NtapDataVServer)controller).getAdminVServer(), naServer);
			return ((NtapDataVServer)controller).getAdminVServer().getPeers();
		} else if (controller instanceof NtapAdminVServer) {
			NtapAdminVServer admin = (NtapAdminVServer)controller;
			this.clusterUtil.populateClusterPeers(admin, naServer);
			return admin.getPeers();
		} else {
			// The message embeds the controller's toString(), not its ID.
			throw new UnsupportedOperationException("Controller " + controller +
					" was not an instance of a NtapDataVServer or NtapAdminVServer. Could not find cluster peers.");
		}
	}

	public List<NtapDataVServerPeer> getVServerPeers(String controllerId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		logger.debug("updating vserver peers (begin)");

		// An NtapFiler can get through this lookup, but it still reaches the exception below,
		// because only data vservers have vserver peers.
		NtapController controller = demandDataController(controllerId);
		NaServer naServer = controllerUtil.getNaServer(controller);

		if (controller instanceof NtapDataVServer) {
			this.vserverUtil.populateVServerPeers(((NtapDataVServer)controller), naServer);
			return ((NtapDataVServer)controller).getDataVServerPeers();
		}
		else {
			throw new UnsupportedOperationException("Controller " + controller +
					" was not an instance of a NtapDataVServer. Could not find vserver peers.");
		}
	}

	/**
	 * A new DFM connection is set up from connectionInfo on each call. Nothing from the controller
	 * registry is involved.
	 */
	public Map<String, NtapProvisioningPolicy> getProvisioningPolicies(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getProvisioningPolicies(naServer);
	}

	public Map<String, NtapStorageService> getStorageServices(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getStorageServices(naServer);
	}

	/**
	 * Create a dataset through DFM.
	 *
	 * @return NtapDataset
	 */
	public NtapDataset createDataset(NtapConnectionInfo connectionInfo, String storageServiceNameOrId, String dsName,
			long sizeInMB, String owner, String description, String vFilerName)
					throws NaAuthenticationException, NaAPIFailedException, IOException, NaProtocolException {
		// The short overload passes null for initial and maximum snapshot space, protocol and
		// initiators. The full overload forwards each of those to DFM as given.
		return createDataset(connectionInfo, storageServiceNameOrId, dsName, sizeInMB, owner, description, null, null, null, null, vFilerName);
	}

	public NtapDataset createDataset(NtapConnectionInfo connectionInfo, String storageServiceNameOrId, String dsName,
			long sizeInMB, String owner, String description, Long initialSnapshotSpace, Long maxSnapshotSpace, String protocol, Set<String> initiators, String vFilerName)
					throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.createDataset(naServer, storageServiceNameOrId, dsName, sizeInMB, owner, description,
				initialSnapshotSpace, maxSnapshotSpace, protocol, initiators, vFilerName);
	}

	public void destroyDataset(NtapConnectionInfo connectionInfo, String datasetId, boolean force)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		this.dfmUtil.destroyDataset(naServer, datasetId, force);
	}

	public boolean destroyDatasetMember(NtapConnectionInfo connectionInfo, String datasetId, String memberId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.destroyDatasetMember(naServer, datasetId, memberId);
	}

	public NtapDataset getDataset(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getDataset(naServer, datasetId);
	}

	public void removeQtree(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		this.dfmUtil.removeQtree(naServer, datasetId);
	}

	/**
	 * Get the IGroup name for a dataset.
	 */
	public String getIGroupName(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getIGroupName(naServer, datasetId);
	}

	/**
	 * Get LUNs through DFM.
	 *
	 * @return List<NtapLun>
	 */
	public List<NtapLun> getLuns(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getLuns(naServer, null);
	}

	public NtapLun getLun(NtapConnectionInfo connectionInfo, String volumeId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getLun(naServer, volumeId);
	}

	/**
	 * Get volumes through DFM.
	 *
	 * @return List<NtapVolume>
	 */
	public List<NtapVolume> getVolumes(NtapConnectionInfo connectionInfo)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getVolumes(naServer, null);
	}

	public NtapVolume getVolume(NtapConnectionInfo connectionInfo, String datasetId)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NaServer naServer = controllerUtil.setDfmNaServer(connectionInfo);
		return this.dfmUtil.getVolume(naServer, datasetId);
	}
	
	/**
	 * Creates a new volume.
	 * @param controllerId ID of the controller in which to create the volume
	 * @param volSpec Volume spec of the new volume
	 * @return the name of the created volume
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException 
	 */
	public String createVolume(String controllerId, NtapVolumeSpec volSpec) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// name stays null, and null is returned, when the controller is neither an NtapFiler nor
		// an NtapDataVServer.
		String name = null;
		NtapController controller = demandDataController(controllerId);
		if(controller instanceof NtapFiler){
			// The cast picks the mode-specific createVolume overload, so the controller type
			// decides which creation path runs.
			name = volumeUtil.createVolume((NtapFiler)controller,controllerUtil.getNaServer(controller), volSpec);
        }else if (controller instanceof NtapDataVServer){
        	name = volumeUtil.createVolume((NtapDataVServer)controller,controllerUtil.getNaServer(controller), volSpec);
        }
		return name;
	}
	
	/**
	 * Restricts a volume that was previously created.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName name of the volume
	 * @throws NaAPIFailedException
	 */
	public void restrictVolume(String controllerId, String volumeName) throws NaAPIFailedException{
		// This variant passes only the controller, with no NaServer, and declares only
		// NaAPIFailedException.
		NtapController controller = demandController(controllerId);
        volumeUtil.restrictVolume(controller, volumeName);
	}
	
	
	/**
	 * Sets the SIS (deduplication) status for a volume.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param dedupeEnabled turn deduplication for volume on/off
	 * @param rescan
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeSis(String controllerId, String volumeName, boolean dedupeEnabled, boolean dedupeOn, boolean rescan)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		// dedupeOn and rescan are forwarded unchanged alongside dedupeEnabled.
		volumeUtil.setVolumeSis(controller, controllerUtil.getNaServer(controller), volumeName, dedupeEnabled, dedupeOn, rescan);
	}

	/**
	 * Sets compression for a volume.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param compressionEnabled turn compression for volume on/off
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeCompression(String controllerId, String volumeName, boolean compressionEnabled)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		volumeUtil.setVolumeCompression(controller, controllerUtil.getNaServer(controller), volumeName, compressionEnabled);
	}

	/**
	 * Sets the values of volume options. The options set by this method are those that have no specific methods.
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param options keyValuePairs of the options to set.
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeOptions(String controllerId, String volumeName, String[][] options)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		volumeUtil.setVolumeOptions(controller, controllerUtil.getNaServer(controller), volumeName, options);
	}
	
    /**
     * Updates the snap reserve value for the volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param percent the percent value to set snap reserve bytes
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void setVolumeSnapReserve( String controllerId, String volumeName,
            Integer percent ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandController(controllerId);
        volumeUtil.setVolumeSnapReserve(controller, controllerUtil.getNaServer(controller), volumeName, percent);
    }
    
    /**
    * Updates the autosize properties for volume.
    * @param controllerId ID of the controller in which the volume lives
    * @param volumeName
    * @param incrementInMB
    * @param maxInMB
    * @param enabled
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public void setVolumeAutoSize( String controllerId, String volumeName, Long incrementInMB, 
           Long maxInMB, Boolean enabled ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
       NtapController controller = demandController(controllerId);
       volumeUtil.setVolumeAutoSize(controller, controllerUtil.getNaServer(controller), volumeName, incrementInMB, maxInMB, enabled);
    }
    
    /**
     * Updates the autogrow threshold settings for a volume
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param mode
     * @param incrementInMB
     * @param maxInMB
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void setVolumeAutoGrowThreshold(String controllerId, String volumeName, String mode,
            Long incrementInMB, Long maxInMB) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandController(controllerId);
        volumeUtil.setVolumeAutoGrowThreshold(controller, controllerUtil.getNaServer(controller), volumeName, mode, incrementInMB, maxInMB);
    }
    
    /**
     * This overload takes a mode string instead of an increment and an enabled flag. Its arity of
     * four keeps it distinct from the five-argument setVolumeAutoSize above.
     */
    public void setVolumeAutoSize(String controllerId, String volumeName, Long maxInMB, String mode) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandController(controllerId);
        volumeUtil.setVolumeAutoSize(controller, controllerUtil.getNaServer(controller), volumeName, maxInMB, mode);
    }
    
    public void setQtreeSecurity(String controllerId, String fullPath, SecurityStyle type) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Qtree security is available only on 7-Mode controllers.
        NtapFiler controller = demand7ModeController(controllerId);
        exportUtil.setQtreeSecurity(controller, controllerUtil.getNaServer(controller), fullPath, type);
    }

    /**
     * Sets the unix permissions on the volume in CMode.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param unixPermissions
     * @throws NaAPIFailedException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     * @throws IOException 
     */
	public void setVolumeUnixPermissions(String controllerId, String volumeName, String unixPermissions, int userId, int groupId) 
			throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException{
		// Unix permissions, user ID and group ID apply only to a CMode data vserver.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
        exportUtil.setVolumeUnixSecurity(controller, controllerUtil.getNaServer(controller), volumeName, unixPermissions, userId, groupId);
	}

	/**
	 * Assigns an export policy to a volume
	 * @param controllerId ID of the controller in which the volume lives
	 * @param volumeName
	 * @param policyName
	 * @throws NaAPIFailedException
	 * @throws NaAuthenticationException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setVolumeExportPolicy(String controllerId, String volumeName, String policyName)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Export policies exist only on CMode data vservers. The same restriction applies to the
		// policy create and destroy methods below.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
        exportUtil.setVolumeExportPolicy(controller, controllerUtil.getNaServer(controller), volumeName, policyName);
	}
	
	public void setVolumeSnapDirAccess(String controllerId, String volumeName, boolean snapDirAccess)
			throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException{
		// Snapshot directory access is set only on a CMode data vserver.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
        volumeUtil.setVolumeSnapDirAccess(controller, controllerUtil.getNaServer(controller), volumeName, snapDirAccess);
	}
	
	/**
     * Creates a default export for the volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param hosts
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public void exportVolume(String controllerId, String volumeName, 
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandDataController(controllerId);
        // The default export path depends on the mode. On 7-Mode, volume "db1" is exported at
        // "/vol/db1"; on a data vserver it is exported at "/db1". In both cases writes are enabled
        // and the chain below fills in read/write access, root access and exportPathIsActual as
        // true.
        if(controller instanceof NtapFiler){
            //7Mode
            exportVolume(controllerId, volumeName, "/vol/"+volumeName, true, hosts); 
        }else {
            exportVolume(controllerId, volumeName, "/"+volumeName, true, hosts);
        }
    }
    
    public void deleteVolumeExport(String controllerId, String exportPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    	NtapController controller = demandController(controllerId);
    	exportUtil.deleteVolumeExport(controller, controllerUtil.getNaServer(controller), exportPath);
    	// The export list is refreshed only after the delete call returns. If the delete throws,
    	// updateExports is not reached.
    	updateExports(controllerId);
    }

    /**
     * Creates a default export for the volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param exportPath
     * @param writeEnable
     * @param hosts
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public void exportVolume(String controllerId, String volumeName, 
            String exportPath, boolean writeEnable,
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults readWriteAccess and rootAccess to true.
        exportVolume(controllerId, volumeName, exportPath, writeEnable, true, true,  hosts);
    }
    
    public void exportVolume(String controllerId, String volumeName, 
            String exportPath, boolean writeEnable,
            boolean readWriteAccess, boolean rootAccess,
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults exportPathIsActual to true. This only takes effect on 7-Mode controllers.
        exportVolume(controllerId, volumeName, exportPath, writeEnable, readWriteAccess, rootAccess, true,  hosts);
    }
    
    /**
     * Exports an existing volume
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName
     * @param exportPath
     * @param writeEnable enables write access if true
     * @param readWriteAccess true means read/write, false means read-only
     * @param exportPathIsActual
     * @param rootAccess  enables root access if true
     * @param hosts
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public void exportVolume(String controllerId, String volumeName, 
            String exportPath, boolean writeEnable,
            boolean readWriteAccess, boolean rootAccess,
            boolean exportPathIsActual, 
            Set<String> hosts
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandDataController(controllerId);
        // The 7-Mode branch forwards exportPathIsActual. The data vserver branch has no such
        // argument and ignores it. Any other controller type falls through with no export and no
        // error.
        if(controller instanceof NtapFiler){
            //7Mode
            exportUtil.exportVolume((NtapFiler)controller, controllerUtil.getNaServer(controller), volumeName, exportPath, writeEnable, readWriteAccess, rootAccess, exportPathIsActual, hosts);     
        }else if(controller instanceof NtapDataVServer){
        	NtapDataVServer dataVS = (NtapDataVServer)controller;
            // The export is created first, then the cached volumes and exports of the data vserver
            // are repopulated. The refresh must come after the change so the caches include the
            // new export.
            exportUtil.exportVolume((NtapDataVServer)controller,controllerUtil.getNaServer(controller), volumeName, exportPath, writeEnable, readWriteAccess, rootAccess, hosts);
            volumeUtil.populateVolumes(dataVS, controllerUtil.getNaServer(controller));
            exportUtil.populateExports(dataVS, controllerUtil.getNaServer(controller));
        }
    }
    
    /**
     * Change the size of a volume.
     * @param controllerId ID of the controller in which the volume lives
     * @param volumeName Name of the volume to change in size
     * @param sizeInMB New size of the volume, in MB
     * @throws NaAPIFailedException
     */
    public void resizeVolume(String controllerId, String volumeName, String sizeInMB) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        NtapController controller = demandDataController(controllerId);
        if(controller instanceof NtapFiler){
            // As in createVolume, only NtapFiler and NtapDataVServer are resized; other data
            // controller types return without doing anything.
            volumeUtil.resizeVolume((NtapFiler)controller, controllerUtil.getNaServer(controller), volumeName, sizeInMB);
        }else if(controller instanceof NtapDataVServer){
            volumeUtil.resizeVolume((NtapDataVServer)controller, controllerUtil.getNaServer(controller), volumeName, sizeInMB);
        }
    }
    
    public void offlineVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.offlineVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    

    public void onlineVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.onlineVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    
    public Collection<String> getSnmpHosts(String controllerId, boolean exceptionOnNotEnabled) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	// SNMP operations go to the top-level controller rather than to a data controller. The
    	// same lookup is used by the add and delete listener methods below.
    	NtapController controller = demandTopLevelController(controllerId);
        return snmpUtil.getSnmpHosts(controller, controllerUtil.getNaServer(controller), exceptionOnNotEnabled);
    }
    
    public void addSnmpTrapListener(String controllerId, String listener) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandTopLevelController(controllerId);
        snmpUtil.addSnmpTrapListener(controller, controllerUtil.getNaServer(controller), listener);
    }

    public void deleteSnmpTrapListener(String controllerId, String listener) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandTopLevelController(controllerId);
        snmpUtil.deleteSnmpTrapListener(controller, controllerUtil.getNaServer(controller), listener);
    }
    

    public void unmountVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.unmountVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    
    public void destroyVolume(String controllerId, String volumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.destroyVolume(controller, controllerUtil.getNaServer(controller), volumeName);
    }
    
    /**
     * destroyParentIfLastClone is forwarded to volumeUtil unchanged.
     */
    public void destroyVolume(String controllerId, String volName, boolean destroyParentIfLastClone)throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapController controller = demandDataController(controllerId);
        volumeUtil.destroyVolume(controller, controllerUtil.getNaServer(controller), volName, destroyParentIfLastClone);
    }
    
    public void createExportPolicy(String controllerId, String policyName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	logger.debug("createExportPolicy: begin");
        NtapDataVServer controller = demandCModeDataVS(controllerId);
        exportUtil.createExportPolicy(controller, controllerUtil.getNaServer(controller), policyName);
        logger.debug("createExportPolicy: end");
    }
    
    public void destroyExportPolicy(String controllerId, String exportPolicyName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	exportUtil.destroyExportPolicy(controller, controllerUtil.getNaServer(controller), exportPolicyName);
    }
    
    /**
     * Single-file copy from source path to dest path on the same controller.
     * @param controllerId The Id of the controller on which the source and destination files reside
     * @param sourcePath Full path of the source file
     * @param destPath Full path of the destination file
     * @param createSnapshotFirst whether to create a snapshot before cloning
     * @return Number of blocks copied
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults: no fallback to copy, destination assumed not to exist, fallback threshold 0.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, false, false, 0);
    }
    
    /**
     * Single-file copy from source path to dest path on the same controller.
     * @param controllerId The Id of the controller on which the source and destination files reside
     * @param sourcePath Full path of the source file
     * @param destPath Full path of the destination file
     * @param createSnapshotFirst whether to create a snapshot before cloning
     * @param destExists Indicates if destination exists or not.
     * @return Number of blocks copied
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst, boolean destExists
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Same defaults as the four-argument overload, except that destExists is supplied by the
        // caller.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, false, destExists, 0);
    }
   
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst, boolean fallBackToCopy, boolean destExists, double fallBackThreshold) 
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
        // No status queue, so progress is not reported.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, destExists, fallBackThreshold, null);
    }
    
    public long sisClone(String controllerId, String sourcePath, String destPath,
            boolean createSnapshotFirst, boolean fallBackToCopy, boolean destExists, double fallBackThreshold,
            LinkedBlockingQueue<Integer> statusQueue
            ) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        // Defaults: no existing split token, no token created, no retry interval or count,
        // autodelete off.
        return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, destExists, fallBackThreshold, 
                statusQueue, null, false, null,null, false);
    }
    
	public long sisClone(String controllerId, String sourcePath, String destPath, boolean createSnapshotFirst,
			boolean fallBackToCopy, boolean destExists, double fallBackThreshold, LinkedBlockingQueue<Integer> statusQueue,
			String existingSplitLoadTokenId, boolean createSplitLoadToken, Integer tokenRetryIntervalInSecs, Integer tokenRetryCount, boolean autodelete)
					throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Defaults isLun to false.
		return sisClone(controllerId, sourcePath, destPath, createSnapshotFirst, fallBackToCopy, destExists, 
				fallBackThreshold, statusQueue, existingSplitLoadTokenId, createSplitLoadToken, 
				tokenRetryIntervalInSecs, tokenRetryCount, autodelete, false);
	}

	public long sisClone(String controllerId, String sourcePath, String destPath, boolean createSnapshotFirst,
			boolean fallBackToCopy, boolean destExists, double fallBackThreshold, LinkedBlockingQueue<Integer> statusQueue,
			String existingSplitLoadTokenId, boolean createSplitLoadToken, Integer tokenRetryIntervalInSecs, Integer tokenRetryCount, boolean autodelete, boolean isLun)
					throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Only the NtapFiler branch assigns blocksCopied. For an NtapDataVServer the result of
		// cloneUtil.clone is not captured, so this method returns 0 even when the clone succeeds.
		// Any other controller type also returns 0 and does nothing.
		long blocksCopied = 0;
		NtapController controller = demandDataController(controllerId);
		if (controller instanceof NtapFiler) {
			// The 7-Mode path uses createSnapshotFirst, fallBackToCopy, fallBackThreshold and
			// statusQueue. It ignores destExists, the split-token arguments, autodelete and isLun.
			blocksCopied = cloneUtil.sisClone((NtapFiler) controller, controllerUtil.getNaServer(controller), sourcePath, destPath,
					createSnapshotFirst, fallBackToCopy, fallBackThreshold, statusQueue);
		} else if (controller instanceof NtapDataVServer) {
			// The data vserver path uses destExists, the split-token arguments, autodelete and
			// isLun. It ignores createSnapshotFirst, fallBackToCopy, fallBackThreshold and
			// statusQueue.
			cloneUtil.clone((NtapDataVServer) controller, controllerUtil.getNaServer(controller),
					sourcePath, destPath, destExists, existingSplitLoadTokenId, createSplitLoadToken, 
					tokenRetryIntervalInSecs, tokenRetryCount, autodelete, isLun);
		}
		return blocksCopied;
	}

	
    public String createSisCloneTokenForSplit(String controllerId, String sourcePath, long fileSize,
    		int tokenRetryIntervalInSecs, int tokenRetryCount)
    				throws NaAPIFailedException {
    	NtapVServer controller = demandCModeController(controllerId);
    	NtapVersion version = NtapVersion.create(controller);
    	// Token creation is gated on the controller's version being at least FS. Older versions
    	// get an unchecked UnsupportedOperationException, which is not in the throws clause, so
    	// callers that catch only the declared exceptions will not see it.
    	if(version.atLeastFS()) {
    		// Besides the source path, only the retry interval and retry count are forwarded;
    		// fileSize is not passed on.
    		return cloneUtil.createSisCloneTokenForSplit((NtapDataVServer) controller, sourcePath, tokenRetryIntervalInSecs, tokenRetryCount);
    	}else {
    		throw new UnsupportedOperationException("createSisCloneTokenForSplit isn't supported for "+controller+" type, FS(8.3.0) or above required");
    	}
    }

	/**
	 * Returns the connect address of the controller, falling back to the admin vserver's
	 * address for a data vserver.
	 */
	static String getIPAddress(NtapController src) {
		if (src.getConnectIpAddress() != null)
			return src.getConnectIpAddress();
		if (src instanceof NtapDataVServer) {
			NtapDataVServer curr = (NtapDataVServer) src;
			if (curr.getAdminVServer() != null) {
				return curr.getAdminVServer().getConnectIpAddress();
			}
		}
		return null;
	}
	


	/**
     * Performs (dataonly) ndmpcopy command on the filer.
     * @param controllerId
     * @param sourcePath
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopy(String controllerId, String sourcePath, String destPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        // No status queue.
        return ndmpCopy(controllerId, sourcePath, destPath, null);
    }
    
    /**
     * Performs (dataonly) ndmpcopy command on the filer.
     * @param controllerId
     * @param sourcePath
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopy(String controllerId, String sourcePath, String destPath,
            LinkedBlockingQueue<Integer> statusQueue) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        // No extra ndmpcopy options.
        return ndmpCopy(controllerId, sourcePath, destPath, statusQueue, null);
    }
    
    public long ndmpCopy(String controllerId, String sourcePath, String destPath,
            LinkedBlockingQueue<Integer> statusQueue, String options) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        long fileSize = 0;
        // Only a 7-Mode controller is accepted; the value returned is whatever ndmpUtil reports.
        NtapFiler controller = demand7ModeController(controllerId);
        fileSize =  ndmpUtil.ndmpCopy(controller, controllerUtil.getNaServer(controller), sourcePath, destPath, statusQueue, options);
        return fileSize;
    }
    
    /**
     * Direct host-to-host ndmpcopy command between the admin vservers of the two controllers.
     * 
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopyDirect(String sourceControllerId, String sourcePath, String destControllerId, String destPath) 
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
            IOException{
        // No status queue.
        return ndmpCopyDirect(sourceControllerId, sourcePath, destControllerId, destPath, null);
    }
    
    /**
     * Direct host-to-host ndmpcopy command between the admin vservers of the two controllers.
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @param statusQueue
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     */
    public long ndmpCopyDirect(String sourceControllerId, String sourcePath, String destControllerId, String destPath,
            LinkedBlockingQueue<Integer> statusQueue) 
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
                    IOException{
        // No extra ndmpcopy options.
        return ndmpCopyDirect(sourceControllerId, sourcePath, destControllerId, destPath, statusQueue, null);
    }
    
    public long ndmpCopyDirect(String sourceControllerId, String sourcePath, String destControllerId, String destPath,
            LinkedBlockingQueue<Integer> statusQueue, String options) 
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException,  
                    IOException{
        long fileSize = 0;
        // Both endpoints must be CMode controllers. Each is resolved to its admin vserver, and the
        // NaServer is built for that admin vserver rather than for the controller that was passed
        // in.
        NtapController sourceController = demandCModeController(sourceControllerId);
        NtapAdminVServer sourceAdminVs = controllerUtil.getNtapAdminVServer(sourceController);
        NaServer naSourceServer = controllerUtil.getNaServer(sourceAdminVs);

        NtapController destController = demandCModeController(destControllerId);
        NtapAdminVServer destAdminVs = controllerUtil.getNtapAdminVServer(destController);
        NaServer naDestinationServer = controllerUtil.getNaServer(destAdminVs);
        
        // Unlike ndmpCopyDirectWithNoPolling, this passes each admin vserver's connect user name
        // as-is, with no version check and no "root" default.
        fileSize =  ndmpUtil.ndmpCopyDirect(sourceAdminVs, naSourceServer, sourcePath,  
                sourceAdminVs.getConnectUserName(), destAdminVs, naDestinationServer, destPath, destAdminVs.getConnectUserName(),
                statusQueue, options);
        return fileSize;
    }
    
    /**
     * ndmpcopy between the admin vservers of the two controllers without polling.
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     * @throws NdmpFatalException 
     */
    public long ndmpCopyDirectWithNoPolling(String sourceControllerId, String sourcePath, String destControllerId, String destPath) 
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, NdmpFatalException  {
        // No status queue.
        return ndmpCopyDirectWithNoPolling(sourceControllerId, sourcePath, destControllerId, destPath, null);
    }
    
    /**
     * ndmpcopy between the admin vservers of the two controllers without polling.
     * @param sourceControllerId
     * @param sourcePath
     * @param destControllerId
     * @param destPath
     * @param statusQueue
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException 
     * @throws NdmpFatalException
     */
    public long ndmpCopyDirectWithNoPolling(String sourceControllerId, String sourcePath,String destControllerId, String destPath, LinkedBlockingQueue<Integer> statusQueue)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, NdmpFatalException {
    	// No extra ndmpcopy options.
    	return ndmpCopyDirectWithNoPolling(sourceControllerId, sourcePath, destControllerId, destPath, statusQueue, null);
    }

    public long ndmpCopyDirectWithNoPolling(String sourceControllerId, String sourcePath,String destControllerId, String destPath, 
    		LinkedBlockingQueue<Integer> statusQueue, String options) 
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, NdmpFatalException {
		
		long fileSize = 0;
		NtapController sourceController = demandCModeController(sourceControllerId);
		NtapAdminVServer sourceAdminVS = controllerUtil.getNtapAdminVServer(sourceController);
		NaServer naSourceServer = controllerUtil.getNaServer(sourceAdminVS);

		NtapController destController = demandCModeController(destControllerId);
		NtapAdminVServer destAdminVS = controllerUtil.getNtapAdminVServer(destController);
		NaServer naDestinationServer = controllerUtil.getNaServer(destAdminVS);

		// The connect user name is used only from SN onwards; older versions use root
		String sourceUserName = "root", destinationUserName = "root";
		NtapVersion version = NtapVersion.create(sourceAdminVS);
		if (version.atLeastSN()) {
			sourceUserName = sourceAdminVS.getConnectUserName();
		}
		// Logs the chosen user name and version only, so the version gate can be checked from the
		// debug log.
		logger.debug("ndmpCopyDirectWithNoPolling: Src controller version:" + version + " Username:" + sourceUserName);

		// This reassigns version, so the debug line below reports the destination's version, not
		// the source's.
		version = NtapVersion.create(destController);
		// The destination version comes from destController itself, not from destAdminVS as on the
		// source side. The user name switches only when destController is an NtapVServer and that
		// version is at least SN.
		if (destController instanceof NtapVServer && version.atLeastSN()) {
			destinationUserName = destAdminVS.getConnectUserName();
		}
		logger.debug("ndmpCopyDirectWithNoPolling: Dst controller version:" + version + " Username:" + destinationUserName);

		fileSize = ndmpUtil.ndmpCopy(sourceAdminVS, naSourceServer, sourcePath, sourceUserName, destAdminVS, naDestinationServer,
				destPath, destinationUserName, statusQueue, options);
		return fileSize;
	}

    public Boolean isNDMPConfiguredInVserverAwareMode(String sourceControllerId)
            throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {

        // The version is read from the admin vserver reached through this controller, not from the
        // controller itself. Releases older than SN throw UnsupportedOperationException instead of
        // returning false, so callers must handle both the exception and a Boolean result.
        NtapController sourceController = demandCModeController(sourceControllerId);
        NtapAdminVServer sourceAdminVS = controllerUtil.getNtapAdminVServer(sourceController);
        NaServer naSourceServer = controllerUtil.getNaServer(sourceAdminVS);
        // The connection is obtained before the version check, so an unsupported version still
        // reaches getNaServer before the throw.
        NtapVersion version = NtapVersion.create(sourceAdminVS);
        if (version.atLeastSN()) {
            return vserverUtil.isNDMPConfiguredInVserverAwareMode(sourceAdminVS, naSourceServer);
        } else {
            throw new UnsupportedOperationException(
                    "NDMP Vserver Aware Mode is only available in SN and above" + sourceAdminVS);
        }
    }

    public String createVolumeClone(String controllerId, String volumeName, String snapName, String spaceReserve,
            List<String> existingNames, String cloneName)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Wraps the single requested name in a one-element list and asks for exactly one clone.
        List<String> cloneNames = new ArrayList<String>();
        cloneNames.add(cloneName);
        List<String> returnedClones = createVolumeClones(controllerId, volumeName, snapName, spaceReserve, 1,
                existingNames, cloneNames);
        // Takes the first returned name. If the helper returns an empty list, this throws
        // IndexOutOfBoundsException.
        return returnedClones.get(0);
    }

    public List<String> createVolumeClones(String controllerId, String volumeName, String snapName,
            String spaceReserve, int numClones, List<String> existingNames)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Passes null for cloneNames, so the clone helper receives no requested names for the
        // numClones clones.
        return createVolumeClones(controllerId, volumeName, snapName, spaceReserve, numClones, existingNames, null);
    }

    public List<String> createVolumeClones(String controllerId, String volumeName, String snapName,
            String spaceReserve, int numClones, List<String> existingNames, List<String> cloneNames)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // This empty list is always replaced by the helper's result and is never returned as is.
        List<String> returnedCloneNames = new ArrayList<String>();

        NtapController controller = demandController(controllerId);
        returnedCloneNames = cloneUtil.createVolumeClones(controller, controllerUtil.getNaServer(controller),
                volumeName, snapName, spaceReserve, numClones, existingNames, cloneNames);

        return returnedCloneNames;
    }

    /*
     * Snapshot Functions here
     */

    public void renameSnapshot(String controllerId, String volumeName, String snapshotName, String snapshotNewName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        snapshotUtil.renameSnapshot(controller, controllerUtil.getNaServer(controller), volumeName, snapshotName,
                snapshotNewName);
    }

    public void updatePortSets(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        // demandController accepts any registered type, so every controller that is not an
        // NtapFiler is cast to NtapVServer. A controller that is neither would throw
        // ClassCastException here.
        if (controller instanceof NtapFiler) {
            portSetUtil.updatePortSets((NtapFiler) controller, controllerUtil.getNaServer(controller));
        } else {
            portSetUtil.updatePortSets((NtapVServer) controller, controllerUtil.getNaServer(controller));
        }
    }

    public void igroupBindToPortset(String controllerId, String igroupName, String portsetName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        portSetUtil.igroupBindToPortset(controller, controllerUtil.getNaServer(controller), igroupName, portsetName);
        // Port sets are refreshed after the bind so that the cached state reflects the new
        // binding. This call looks up the controller again and accepts any controller type. Unbind
        // follows the same pattern.
        this.updatePortSets(controllerId);
    }

    public void igroupUnBindFromPortset(String controllerId, String igroupName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        portSetUtil.igroupUnBindFromPortset(controller, controllerUtil.getNaServer(controller), igroupName);
        this.updatePortSets(controllerId);
    }

    /*
     * SnapVault Wrapper Functions
     */

    public void updateSnapVaultsPrimary(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // All SnapVault operations here are 7-mode only. A C-mode controller throws
        // UnsupportedOperationException before any connection is made.
        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.updateSnapvaultFromPrimary(filer, controllerUtil.getNaServer(filer));
    }

    public void updateSnapVaultSchedules(String controllerId, String optionalVolumeName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.updateSnapVaultSchedules(filer, controllerUtil.getNaServer(filer), optionalVolumeName);
    }

    public void updateSnapVaultsSecondary(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.updateSnapvaultFromSecondary(filer, controllerUtil.getNaServer(filer));
    }

    public void deleteSnapvaultPrimarySnapshotSchedule(String controllerId, String volumeName,
            String optionalScheduleName)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.deleteSnapvaultPrimarySnapshotSchedule(filer, controllerUtil.getNaServer(filer), volumeName,
                optionalScheduleName);
    }

    public void snapVaultSecondaryInitiateIncrementalTransfer(String controllerId, String secondaryPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.snapVaultSecondaryInitiateIncrementalTransfer(filer, controllerUtil.getNaServer(filer),
                secondaryPath);
    }

    /*
     * Performance Functions
     */
    public List<String> performanceObjectInstanceList(String controllerId, String objectName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Performance queries accept any registered controller type, including admin vservers.
        NtapController controller = demandController(controllerId);
        return performanceUtil.performanceObjectInstanceList(controller, controllerUtil.getNaServer(controller),
                objectName);
    }

    public Map<String, Long> getPerformanceCounters(String controllerId, String counter, String objectName,
            List<String> objectInstances)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        return performanceUtil.getPerformanceCounters(controller, controllerUtil.getNaServer(controller), counter,
                objectName, objectInstances);
    }

    /*
     * Incremental restore from the SnapVault secondary back to the primary.
     */
    public void snapvaultPrimaryInitiateIncrementalRestoreTransfer(String controllerId, String secondarySystem,
            String secondaryPath, String primaryPath, String optionalSecondarySnapshot)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        // true selects the incremental restore. The non-incremental variant below passes false to
        // the same helper.
        snapVaultUtil.snapvaultPrimaryInitiateRestoreTransfer(filer, controllerUtil.getNaServer(filer), secondarySystem,
                secondaryPath, primaryPath, true, optionalSecondarySnapshot);
    }

    public void snapvaultPrimaryInitiateSnapshot(String controllerId, String volumeName, String scheduleName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.snapvaultPrimaryInitiateSnapshot(filer, controllerUtil.getNaServer(filer), volumeName,
                scheduleName);
    }

    /*
     * Non-incremental restore from the SnapVault secondary back to the primary.
     */
    public void snapvaultPrimaryInitiateRestoreTransfer(String controllerId, String secondarySystem,
            String secondaryPath, String primaryPath, String optionalSecondarySnapshot)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.snapvaultPrimaryInitiateRestoreTransfer(filer, controllerUtil.getNaServer(filer), secondarySystem,
                secondaryPath, primaryPath, false, optionalSecondarySnapshot);
    }

    public void setSnapvaultPrimarySnapshotSchedule(String controllerId, String volumeName, String scheduleName,
            int retentionCount)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapFiler filer = demand7ModeController(controllerId);
        snapVaultUtil.setSnapvaultPrimarySnapshotSchedule(filer, controllerUtil.getNaServer(filer), volumeName,
                scheduleName, retentionCount);
    }

    public boolean checkExportPermissions(String controllerId, String host, String pathname, String permission)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Export permission checks require a data-serving controller. An admin vserver is
        // rejected.
        NtapController controller = demandDataController(controllerId);
        return exportUtil.checkExportPermissions(controller, controllerUtil.getNaServer(controller), host, pathname,
                permission);
    }

    public String getRootVolumeName(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        return volumeUtil.getRootVolumeName(controller, controllerUtil.getNaServer(controller));
    }

    /*
     * Consistency Group Functions
     */
    public String consistencyGroupStart(String controllerId, String snapshotName, List<String> volumeNames,
            String optionalTimeout)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        return cgUtil.consistencyGroupStart(controller, controllerUtil.getNaServer(controller), snapshotName,
                volumeNames, optionalTimeout);
    }

    public void waflSync(String controllerId, List<String> volumeNames)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        cgUtil.waflSync(controller, controllerUtil.getNaServer(controller), volumeNames);
    }

    public void consistencyGroupCommit(String controllerId, String consistencyGroupId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        cgUtil.consistencyGroupCommit(controller, controllerUtil.getNaServer(controller), consistencyGroupId);
    }

    public void consistencyGroupDelete(String controllerId, String snapshotName, List<String> volumeNames)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        // The two kinds of data controller use different delete paths. A filer goes through the
        // consistency group helper, and any other data controller is a data vserver that goes
        // through snapshotMultiDelete. The cast cannot fail because demandDataController admits
        // only these two types.
        if (controller instanceof NtapFiler) {
            cgUtil.consistencyGroupDelete(controller, controllerUtil.getNaServer(controller), snapshotName, volumeNames);
        } else {
            snapshotUtil.snapshotMultiDelete((NtapVServer) controller, controllerUtil.getNaServer(controller),
                    snapshotName, volumeNames);
        }
    }

    /*
     * Syncs the given volumes, then starts and commits a consistency group
     * snapshot across them.
     */
    public void orchestrateConsistencyGroup(String controllerId, String snapshotName, List<String> volumeNames,
            String optionalTimeout)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // This check runs before any controller call, so input it rejects sends nothing to the
        // controller.
        if (!Utils.isReal(volumeNames)) {
            throw new UnsupportedOperationException(
                    "No volumes specified, orchestrateConsistencyGroup requires explicit volumes to be specified");
        }
        // The order is fixed. Volumes are synced first, then the group is started, and commit
        // needs the id that start returns. If the sync or start step throws, commit is never
        // attempted, and nothing here undoes the earlier steps. Each step resolves the controller
        // again by id.
        waflSync(controllerId, volumeNames);
        String cgId = consistencyGroupStart(controllerId, snapshotName, volumeNames, optionalTimeout);
        consistencyGroupCommit(controllerId, cgId);
    }

    public void snapshotMultiDelete(String controllerId, String snapshotName, List<String> volumeNames)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Requires a C-mode controller. consistencyGroupDelete reaches the same helper only for
        // data vservers.
        NtapVServer controller = demandCModeController(controllerId);
        snapshotUtil.snapshotMultiDelete(controller, controllerUtil.getNaServer(controller), snapshotName, volumeNames);
    }

    public void updateLunStats(String controllerId, String optionalPathName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandController(controllerId);
        // Same split as updatePortSets. Non-filer controllers are cast to NtapVServer, so the
        // controller must be one of the two kinds.
        if (controller instanceof NtapFiler) {
            lunUtil.updateLunStats((NtapFiler) controller, controllerUtil.getNaServer(controller), optionalPathName);
        } else {
            lunUtil.updateLunStats((NtapVServer) controller, controllerUtil.getNaServer(controller), optionalPathName);
        }
    }

    public long getLunOccupiedSize(String controllerId, String lunPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        return lunUtil.getLunOccupiedSize(controller, controllerUtil.getNaServer(controller), lunPath);
    }

    public String getVolumePath(String controllerId, String volumeName, boolean nfsStyle)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Volume paths are available only on C-mode data vservers. 7-mode filers and admin
        // vservers throw UnsupportedOperationException.
        NtapVServer controller = demandCModeDataVS(controllerId);
        return volumeUtil.getVolumePath(controller, controllerUtil.getNaServer(controller), volumeName, nfsStyle);
    }

    public void snapshotRestoreFile(String controllerId, String snapshotName, String filename, String restoreFileName,
            String optionalVolumeName)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        snapshotUtil.snapshotRestoreFile(controller, controllerUtil.getNaServer(controller), snapshotName, filename,
                restoreFileName, optionalVolumeName);
    }

    private NtapController demandController(String controllerId) {
        // ConcurrentHashMap rejects null keys, so a null controllerId throws NullPointerException
        // here rather than the UnsupportedOperationException below. An id that is not in the map
        // throws UnsupportedOperationException. Every public operation resolves its controller
        // through this lookup or one of the demand methods built on it.
        if (controllers.containsKey(controllerId)) {
            NtapController controller = controllers.get(controllerId);
            return controller;
        }
        throw new UnsupportedOperationException("Controller of " + controllerId + " missing");
    }

    /**
     * Accepts a 7-mode NtapFiler or an NtapAdminVServer, meaning the top-level object rather than
     * a data vserver. Any other type throws UnsupportedOperationException, and the message names
     * the actual class.
     */
    private NtapController demandTopLevelController(String controllerId) {
        NtapController foundController = demandController(controllerId);
        if (foundController instanceof NtapFiler) {
            return foundController;
        }
        if (foundController instanceof NtapAdminVServer) {
            return foundController;
        }
        throw new UnsupportedOperationException("Controller of " + controllerId + " was a "
                + foundController.getClass().getName() + " which was not a 7-mode filer or admin vserver");
    }

    /**
     * Accepts only a 7-mode NtapFiler or a C-mode NtapDataVServer. Any other registered type, such
     * as an admin vserver, is rejected. Callers depend on this guarantee: their instanceof
     * branches cover exactly these two cases, and their NtapVServer casts cannot fail.
     */
    private NtapController demandDataController(String controllerId) {
        if (controllers.containsKey(controllerId)) {
            NtapController controller = controllers.get(controllerId);

            if (controller instanceof NtapFiler) {
                return controller;
            } else if (controller instanceof NtapDataVServer) {
                return controller;
            }
            throw new UnsupportedOperationException("Controller of " + controllerId + " was a "
                    + controller.getClass().getName() + " which was not a data serving controller");
        }
        throw new UnsupportedOperationException("Controller of " + controllerId + " missing");
    }

    /**
     * The error message is built from the controller object's string form, not from the id.
     */
    private NtapFiler demand7ModeController(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapFiler)) {
            throw new UnsupportedOperationException(
                    "Controller of " + controller + " was not a 7-mode filer - operation only supported on 7-mode");
        }
        return (NtapFiler) controller;
    }

    /**
     * Accepts any NtapVServer, which includes data vservers. 7-mode filers are rejected.
     */
    private NtapVServer demandCModeController(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapVServer)) {
            throw new UnsupportedOperationException(
                    "Controller of " + controller + " was not a C-mode filer - operation only supported on C-mode");
        }
        return (NtapVServer) controller;
    }

    /**
     * Applies two checks in order. The controller must first be a C-mode data vserver, and only
     * then is the version taken from that vserver and required to be at least FS.
     */
    private NtapDataVServer demandCModeDataVSAtLeastFS(String controllerId) {
        NtapDataVServer retVal = demandCModeDataVS(controllerId);
        NtapVersion versionDst = NtapVersion.create(retVal);
        if (!versionDst.atLeastFS()) {
            throw new UnsupportedOperationException(
                    "This operation requires Ontap version 8.3(FS) and above");
        }

        return retVal;
    }

    /**
     * Narrower than demandCModeController because only data vservers pass. An admin vserver or a
     * 7-mode filer throws.
     */
    private NtapDataVServer demandCModeDataVS(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapDataVServer)) {
            throw new UnsupportedOperationException("Controller of " + controller + " was not a C-mode data vserver");
        }
        return (NtapDataVServer) controller;
    }

    /**
     * Only NtapAdminVServer passes. Data vservers and filers throw.
     */
    private NtapAdminVServer demandCModeAdminVS(String controllerId) {
        NtapController controller = demandController(controllerId);
        if (!(controller instanceof NtapAdminVServer)) {
            throw new UnsupportedOperationException("Controller of " + controller + " was not a C-mode admin vserver");
        }
        return (NtapAdminVServer) controller;
    }

    /*
     * createSnapshot returns a String with the name of the snapshot as reported
     * back by the snapshot helper.
     */
    public String createSnapshot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // The returned name comes from the snapshot helper and may differ from the requested
        // snapshotName.
        String newName = null;

        NtapController controller = demandDataController(controllerId);
        newName = snapshotUtil.createSnapshot(controller, controllerUtil.getNaServer(controller), volumeName,
                snapshotName);
        return newName;
    }

    /*
     * Reverts the volume to a specific snapshot. WARNING: Any changes to the volume
     * since the snapshot was taken will be LOST.
     */
    public void restoreFromSnapshot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        snapshotUtil.restoreFromSnapshot(controller, controllerUtil.getNaServer(controller), volumeName, snapshotName);
    }

    /*
     * Deletes a specific snapshot
     */
    public String deleteSnaphot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Delegates directly to deleteSnapshot, so it also always returns null.
        return deleteSnapshot(controllerId, volumeName, snapshotName);
    }

    /*
     * Deletes a snapshot. The returned name is always null.
     */
    public String deleteSnapshot(String controllerId, String volumeName, String snapshotName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        String newName = null;

        NtapController controller = demandDataController(controllerId);
        snapshotUtil.deleteSnapshot(controller, controllerUtil.getNaServer(controller), volumeName, snapshotName);

        return newName;
    }

    /*
     * Adds a volume (wrapper call of vfiler add volume)
     */
    public void addToVFiler(String controllerId, String vfilerName, String volumeName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Only 7-mode filers are accepted, because vfilers exist only there.
        NtapFiler controller = demand7ModeController(controllerId);
        volumeUtil.addToVFiler(controller, controllerUtil.getNaServer(controller), vfilerName, volumeName);
    }

    /*
     * LUN Handling methods
     */
    public String resizeLun(String controllerId, String lunPath, String sizeInBytes)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // sizeInBytes is passed through unchanged as a String, and the returned value is whatever
        // the LUN helper reports.
        String size = null;
        NtapController controller = demandDataController(controllerId);
        size = lunUtil.resizeLun(controller, controllerUtil.getNaServer(controller), lunPath, sizeInBytes);
        return size;
    }

    /*
     * Creates a LUN for us.
     */
    public NtapLun createLun(String controllerId, NtapLunSpec lunSpec)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapLun lun = null;
        NtapController controller = demandDataController(controllerId);
        // demandDataController admits only these two types, so one branch always runs and lun is
        // assigned from the helper. The null initializer is returned only if the helper itself
        // returns null.
        if (controller instanceof NtapFiler) {
            lun = lunUtil.createLun((NtapFiler) controller, controllerUtil.getNaServer(controller), lunSpec);
        } else if (controller instanceof NtapDataVServer) {
            lun = lunUtil.createLun((NtapDataVServer) controller, controllerUtil.getNaServer(controller), lunSpec);
        }
        return lun;
    }

    public void moveLun(String controllerId, String sourcePath, String destPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        lunUtil.moveLun(controller, controllerUtil.getNaServer(controller), sourcePath, destPath);
    }

    /*
     * Onlines a single LUN.
     */
    public void onlineLun(String controllerId, String lunPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        lunUtil.onlineLun(controller, controllerUtil.getNaServer(controller), lunPath);
    }

    /*
     * Offline a single LUN.
     */
    public void offlineLun(String controllerId, String lunPath)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        lunUtil.offlineLun(controller, controllerUtil.getNaServer(controller), lunPath);
    }

    /*
     *
     * SCSI Methods - Interfaces etc
     *
     */
    public void addInterfacesToIscsiInitiators(String controllerId, Set<String> iscsiInitiators,
            List<String> interfaceNames)
                    throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        NtapController controller = demandDataController(controllerId);
        // Both branches call the same helper name with different controller types.
        // demandDataController ensures one of them runs.
        if (controller instanceof NtapFiler) {
            scsiUtil.addInterfacesToIscsiInitiators((NtapFiler) controller, controllerUtil.getNaServer(controller),
                    iscsiInitiators, interfaceNames);
        } else if (controller instanceof NtapDataVServer) {
            scsiUtil.addInterfacesToIscsiInitiators((NtapDataVServer) controller,
                    controllerUtil.getNaServer(controller), iscsiInitiators, interfaceNames);
        }
    }

    /*
     * getIscsiSessions returns a list of Iscsi sessions(connections) on a
     * controller.
     */
    public List<NtapISCSISession> getIscsiSessions(String controllerId)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // This empty list is replaced by the helper's result in either branch, because
        // demandDataController admits only these two types.
        List<NtapISCSISession> iscsiSessions = new ArrayList<NtapISCSISession>();

        NtapController controller = demandDataController(controllerId);
        if (controller instanceof NtapFiler) {
            iscsiSessions = scsiUtil.getIscsiSessions((NtapFiler) controller, controllerUtil.getNaServer(controller));
        } else if (controller instanceof NtapDataVServer) {
            iscsiSessions = scsiUtil.getIscsiSessions((NtapDataVServer) controller,
                    controllerUtil.getNaServer(controller));
        }
        return iscsiSessions;
    }

    /*
     *
     * LUN Mapping Functions
     *
     */
    public int mapLun(String controllerId, String lunPath, String igroup)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

        // Delegates to the four-argument overload with null as the last argument and returns its
        // int result unchanged.
        return mapLun(controllerId, lunPath, igroup, null);
    }


	// *******************Lun methods ****************************
	
	/**
	 * 
	 * Given the path to a LUN, the name of an IGROUP and an optional LUN ID,
	 * issues a LUN-Map request to the filer to make that LUN accessible from
	 * the named IGROUP
	 * 
	 * @param controllerId
	 * @param lunPath
	 * @param igroup
	 * @param id
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public int mapLun(String controllerId, String lunPath, String igroup, Integer id) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		int lunId = -1;
		NtapController controller = demandDataController(controllerId);
		// The optional LUN id is passed through as given, including null. The returned value is
		// whatever lunUtil reports.
		lunId = lunUtil.mapLun(controller, controllerUtil.getNaServer(controller), lunPath, igroup, id);
		return lunId;
	}
	
	/**
	 * 
	 * Given the path to a LUN and the name of an IGROUP, issues a LUN-Unmap
	 * request to the filer so that the named IGROUP can no longer see the
	 * named LUN
	 * 
	 * @param controllerId
	 * @param lunPath
	 * @param igroup
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void unmapLun(String controllerId, String lunPath, String igroup) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		lunUtil.unMapLun(controller, controllerUtil.getNaServer(controller), lunPath, igroup);
	}
	
	
	/**
	 *  
	 * Given a LUN type, whether or not a LUN created should have spaceReserve
	 * disabled at creation, and a comment string, creates a LUN on a filer
	 * using the given LUN type, space reservation, and comment
	 *
	 * @param controllerId
	 * @param lunPath
	 * @param type
	 * @param spaceReserve
	 * @param comment
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public NtapLun createLunFromFile(String controllerId, String lunPath, String type, Boolean spaceReserve, String comment) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapLun lun = null;
		NtapController controller = demandDataController(controllerId);
		return lunUtil.createLunFromFile(controller, controllerUtil.getNaServer(controller), lunPath, type, spaceReserve, comment);
	}
	
	
	/**
	 * 
	 * Given the path to a Lun, destroys the lun on a filer
	 * 
	 * @param controllerId
	 * @param lunPath
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void destroyLun(String controllerId, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		lunUtil.deleteLun(controller, controllerUtil.getNaServer(controller), lunPath);
	}


	/**
	 * 
	 * Creates a new vserver with the given name on the named aggregate
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @param aggrName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void createVServer(String controllerId, String vServerName, String aggrName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.createVServer(controller, controllerUtil.getNaServer(controller), vServerName, aggrName);
		// added this so that we immediately have an accurate snapshot of the controller
		addConnection(new NtapConnectionInfo(controller));

	}

	public ZAPIInvoker getZapiInvoker() {
		return controllerUtil.getZapiInvoker();
	}


	/**
	 * 
	 * Given the name of a vserver and and the controller identifier, destroys a vserver
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void deleteVServer(String controllerId, String vServerName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Tears the vserver down in a fixed order: first every non-root volume, then the root
		// volume, then every iGroup, and only then the vserver itself. The cast below throws
		// ClassCastException unless the resolved controller is an NtapAdminVServer.
		NtapVServer controller = demandCModeController(controllerId);
		NaServer naServer = controllerUtil.getNaServer(controller);
		NtapAdminVServer adminServer = (NtapAdminVServer) controller;
		// Re-reads the admin vserver through addConnection and keeps the returned object, so the
		// volume and iGroup lists used below come from a fresh snapshot rather than from older
		// cached state.
		adminServer = (NtapAdminVServer) addConnection(new NtapConnectionInfo(adminServer));
		NtapDataVServer dataVServer = adminServer.getvServer(vServerName);
		// If the named vserver is not in the refreshed snapshot, nothing is cleaned up and only
		// the vserver delete call is sent.
		if(dataVServer != null){
			for(String volumeName : dataVServer.getVolumes().keySet()){
				// A null root volume name never equals a volume name, so in that case every volume
				// is destroyed in this loop and the root step below is skipped.
				if(!volumeName.equals(dataVServer.getRootVolume())){
					destroyVolume(dataVServer.getId(), volumeName);
				}
			}
			// The root volume is destroyed only after all other volumes, and only if it is named
			// and still present in the snapshot.
			if(dataVServer.getRootVolume() != null && dataVServer.getVolumes() != null && dataVServer.getVolumes().containsKey(dataVServer.getRootVolume())){
				destroyVolume(dataVServer.getId(), dataVServer.getRootVolume());
			}
			for(String key : dataVServer.getIGroups().keySet()){
				destroyIGroup(dataVServer.getId(), key);
			}
		}
		vserverUtil.destroyVServer(controller, naServer, vServerName);
	}


	/**
	 * 
	 * Given the name of a vserver, starts that vserver on the filer
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void startVServer(String controllerId, String vServerName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.startVServer((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), vServerName);
	}


	/**
	 * 
	 * Given the name of a vserver, stops that vserver on the filer
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void stopVServer(String controllerId, String vServerName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.stopVServer((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), vServerName);
	}
	
	
	/**
	 * 
	 * Given a vserver and a new name, renames the vserver on the filer accordingly
	 * 
	 * @param controllerId
	 * @param vServerName
	 * @param newName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameVServer(String controllerId, String vServerName, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		vserverUtil.vserverRename((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), vServerName, newName);
		// added this so that we immediately have an accurate snapshot of the controller
		addConnection(new NtapConnectionInfo(controller));
	}
	

	/**
	 * 
	 * Given an aggregate name and a new name, renames the aggregate on the filer accordingly
	 * 
	 * @param controllerId
	 * @param aggrName
	 * @param newName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameAggr(String controllerId, String aggrName, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapVServer controller = demandCModeAdminVS(controllerId);
		aggrUtil.aggrRename((NtapAdminVServer) controller, controllerUtil.getNaServer(controller), aggrName, newName);
		// If updateAggregates throws after the clear, the cached aggregate list stays empty until
		// the next refresh.
		controller.getAggregates().clear(); // in order to reflect the rename
		updateAggregates(controllerId); // refresh the aggregate data
	}

	
	/**
	 * 
	 * Given an iGroup name and a new name, renames the iGroup on the filer accordingly
	 * 
	 * @param controllerId
	 * @param igroupName
	 * @param newName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameIGroup(String controllerId, String igroupName, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		scsiUtil.igroupRename(controller, controllerUtil.getNaServer(controller),  igroupName, newName);
		// Re-reads the iGroups from the filer so the cached map is keyed by the new name.
		scsiUtil.populateIGroups(controller, controllerUtil.getNaServer(controller));
	}
	
	
	/**
	 * 
	 * Given a volume name and a new name, renames the volume on the filer accordingly
	 * 
	 * @param controllerId
	 * @param volumeName
	 * @param newVolumeName
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void renameVolume(String controllerId, String volumeName, String newVolumeName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		NtapDataVServer dataVServer = controller;
		volumeUtil.volumeRename(dataVServer, controllerUtil.getNaServer(controller), volumeName, newVolumeName);
		// Updates the cached volume map in place instead of re-reading it. The entry is re-keyed
		// under the new name, and a volume missing from the cache leaves the cache untouched. This
		// runs only if the rename call returned normally.
		NtapVolume volume = dataVServer.getVolumes().get(volumeName);
		if (volume != null){
			volume.setName(newVolumeName);
			dataVServer.getVolumes().remove(volumeName);
			dataVServer.getVolumes().put(newVolumeName, volume);	
		}
	}
	
	// *******************Iscsi methods ****************************
	
	
	/**
	 * 
	 * Creates an IGROUP on a given controller with the given name, protocol, OS, and ALUA support
	 * 
 	 * @param controllerId
	 * @param igroupName
	 * @param protocol
	 * @param os
	 * @param wantALUA
	 * @param changeIgroupName
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	
	public NtapIGroup createIGroup (String controllerId, String igroupName, String protocol, String os, boolean wantALUA, boolean changeIgroupName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapIGroup iGroup = null;
		NtapController controller = demandDataController(controllerId);
		iGroup = scsiUtil.createIGroup(controller, controllerUtil.getNaServer(controller), igroupName, protocol, os, wantALUA, changeIgroupName);
		return iGroup;
	}
	

	/**
	 * Same as the overload above, but without the changeIgroupName flag.
	 */
	public NtapIGroup createIGroup (String controllerId, String igroupName, String protocol, String os, boolean wantALUA) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapIGroup iGroup = null;
		NtapController controller = demandDataController(controllerId);
		iGroup = scsiUtil.createIGroup(controller, controllerUtil.getNaServer(controller), igroupName, protocol, os, wantALUA);
		return iGroup;
	}
	
	public NtapIGroup createIGroupWithName(String controllerId, String igroupName, String protocol, String os, boolean wantALUA) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException { 
		NtapIGroup iGroup = null; 
		NtapController controller = demandDataController(controllerId); 
		iGroup = scsiUtil.createIGroupWithName(controller, controllerUtil.getNaServer(controller), igroupName, protocol, os, wantALUA); 
		return iGroup; 
	}
	
	/**
	 * Makes an iGroup hold exactly the given initiators. Returns true only when an existing iGroup
	 * was changed. The create path also returns false, even though it adds initiators.
	 */
	public boolean setIGroupContents(String controllerId, String iGroupName, List<String> initiator, String protocol, String os, boolean wantALUA, boolean changeIgroupName)
	throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandCModeDataVS(controllerId);
		// The instanceof check is also false for a null controller, in which case nothing happens
		// and false is returned.
		if(controller instanceof NtapDataVServer){
			NtapDataVServer vServer = (NtapDataVServer) controller;
	        NtapIGroup current = vServer.getIGroups().get(iGroupName);
	        if(current == null){
	            NtapIGroup temp = createIGroup(controllerId, iGroupName, protocol, os, wantALUA, changeIgroupName);
	            // Adds to the name the returned iGroup carries, not the requested name. A null
	            // return from createIGroup ends in a NullPointerException here.
	            addToIGroup(controllerId, temp.getName(), initiator);
	        } else {
	            //compare against the initiators the existing iGroup already holds
	            Set<String> currentInitiatorIds = current.getInitiatorIds();
	            // Sets collapse duplicates. Example: the iGroup holds {a, b} and the wanted list
	            // is [b, c, c]; toAdd becomes {c} and toRemove becomes {a}. An empty wanted list
	            // removes every current initiator, and a null list throws.
	            Set<String> toAdd = new HashSet<String>();
	            Set<String> toRemove = new HashSet<String>();
	            //add wanted initiators the iGroup does not have yet
	            for(String currWanted : initiator){
	            		if(!currentInitiatorIds.contains(currWanted)){ 
	                    toAdd.add(currWanted);
	                }
	            }
	            //remove initiators the iGroup has that are not wanted
	            for(String currentHave : currentInitiatorIds){
	            	// Membership is tested with List.contains, which means exact string equality
	            	// and one linear scan per current initiator.
	            	if(!initiator.contains(currentHave)){
	            		toRemove.add(currentHave);
	            	}
	            }
	            // Additions go to the filer before removals, and each call is sent only when its
	            // set is non-empty. With no difference, the filer is not contacted.
	            if(toAdd.size() > 0) scsiUtil.addToIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, new ArrayList<String>(toAdd));
	            if(toRemove.size() > 0) scsiUtil.removeFromIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, new ArrayList<String>(toRemove), true);
	            if(toAdd.size() > 0 || toRemove.size() > 0 ) return true;
	        }
		}
        return false;
	}

	/**
	 * 
	 * Given the name of an iGroup, and an initiator, updated the named igroup to contain the given initiator
	 * 
	 * @param controllerId
	 * @param iGroupName
	 * @param initiator
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	
	public void addToIGroup(String controllerId, String iGroupName, List<String> initiator) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.addToIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, initiator);
	}
	
	/**
	 * Single-initiator variant of the list overload above.
	 */
	public void addToIGroup(String controllerId, String iGroupName, String initiator) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.addToIGroup(controller, controllerUtil.getNaServer(controller), iGroupName, initiator);
	}


	/**
	 * 
	 * Given the name of an iGroup, set ALUA enabled or disabled for that iGroup
	 * 
	 * @param controllerId
	 * @param iGroupName
	 * @param enabled
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setAluaEnabled(String controllerId, String iGroupName, boolean enabled) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.setAluaEnabled(controller, controllerUtil.getNaServer(controller), iGroupName, enabled);
	}

	public void destroyIGroup(String controllerId, String igroupName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Destroys without force.
		destroyIGroup(controllerId, igroupName, false);
	}

	/**
	 * 
	 * Removes an iGroup froma filer
	 * 
	 * @param controllerId
	 * @param igroupName
	 * @param force
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void destroyIGroup(String controllerId, String igroupName, boolean force) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		scsiUtil.destroyIGroup(controller, controllerUtil.getNaServer(controller), igroupName, force);
	}

	// *******************File and io methods ****************************

	
	/**
	 * 
	 * Determines if a file at the provided path on the file system of the named controller exists
	 * 
	 * @param controllerId
	 * @param path
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public boolean fileExists(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// Any Throwable, including authentication, protocol and IO failures, is reported as false.
		// A false result therefore does not prove the file is absent, and the declared exceptions
		// never leave this method.
		try{
			if(getFile(controllerId, path) != null)
				return true;
			else
				return false;
		}catch(Throwable t){
			return false;
		}
	}
	
	
	/**
	 * 
	 * Given the path to a file, determines the number of unique bytes for that file
	 * 
	 * @param controllerId
	 * @param filename
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public long getUniqueBytes(String controllerId, String filename) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		return fileUtil.getUniqueBytes(controller, controllerUtil.getNaServer(controller), filename);
	}

	/**
	 * 
	 * Given a path to a file, returns an NtapFile object for that file
	 * 
	 * @param controllerId
	 * @param path
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public NtapFile getFile(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapFile file = null;
		NtapController controller = demandDataController(controllerId);
		file = fileUtil.getFile(controller, controllerUtil.getNaServer(controller), path);
		return file;
	}
	
	
	/**
	 * 
	 * Given a path to a file, obtains an NtapFile object for that file and uses it to
	 * return an NtapVirtualDisk object based on that data
	 * 
	 * @param controllerId
	 * @param path
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public NtapVirtualDisk getVirtualDisk(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// The controller id is stored in the disk so that hasNtfsPartition and reclaimSpace can
		// later look the controller up again.
		return new NtapVirtualDisk(getFile(controllerId, path), controllerId);
	}

	
	/**
	 * 
	 * Indicates if the given NtapVirtualDisk has an NTFS partition
	 * 
	 * @param disk
	 * @return
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public boolean hasNtfsPartition(NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// A disk whose controller id is not in the map yields false without contacting any filer.
		if (controllers.containsKey(disk.getControllerId())){
			return virtualDiskUtil.hasNtfsPartition(this, disk);
		}
		return false;
	}


	/**
	 * 
	 * Reclaims space used by the given NtapVirtualDisk
	 * 
	 * @param disk
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void reclaimSpace(NtapVirtualDisk disk) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		// A disk whose controller id is not in the map is skipped silently.
		if(controllers.containsKey(disk.getControllerId())){
			virtualDiskUtil.reclaimSpace(this, disk);	
		}
	}

	/**
	 * 
	 * Enables or disables space reservaion for the file at the provided path on the named controller
	 * 
	 * @param controllerId
	 * @param path
	 * @param on
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void setFileReservation(String controllerId, String path, boolean on) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
		NtapController controller = demandDataController(controllerId);
		// A controller that is neither an NtapFiler nor an NtapDataVServer is a silent no-op.
		if(controller instanceof NtapFiler){
			fileUtil.setFileReservation((NtapFiler) controller, controllerUtil.getNaServer(controller), path, on);
		}else if(controller instanceof NtapDataVServer){
			fileUtil.setFileReservation((NtapDataVServer) controller, controllerUtil.getNaServer(controller), path, on);
		}

		
	}

	// *******************Vstorage methods ****************************


	/**
    *
    * @param vvolPePath
    * @param lunPath
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public List<String> lunBind(String controllerId, String vvolPePath, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        // The true flag selects bind. lunUnBind passes false to the same call.
        return lunUtil.lunBindUnbind(controller, controllerUtil.getNaServer(controller), vvolPePath, lunPath, true);
    }

    /**
    *
    * @param controllerId
    * @param volumeName
    * @param exportPath
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public void mountVolume(String controllerId, String volumeName, String exportPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	volumeUtil.mountVolume(controller, controllerUtil.getNaServer(controller), volumeName, exportPath);
    	// Re-reads the volumes after mounting so the cached volume data reflects the new mount.
    	volumeUtil.populateVolumes(controller, controllerUtil.getNaServer(controller));
    }

    public boolean enableNFS(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = controller;
    	// Decides from the cached flag alone. When the cache already says NFS is on, the filer is
    	// not contacted and false is returned.
    	if(!dataVServer.isNfsEnabled()){
    		exportUtil.enableNFS(dataVServer, controllerUtil.getNaServer(controller));
    		// The cached flag changes only after the filer call returned without an exception.
    		dataVServer.setNfsEnabled(true);
    		return true;
    	}
    	return false;
    }

    
    public boolean enableISCSI(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = controller;
    	// Same pattern as enableNFS: the cached flag gates the filer call, and true means a
    	// request was actually sent.
    	if(!dataVServer.isIscsiEnabled()){
    		scsiUtil.enableISCSI(dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setIscsiEnabled(true);
    		return true;
    	}
    	return false;
    }
    
    
    public boolean enableFCP(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = controller;
    	// Same pattern as enableNFS, applied to FCP.
    	if(!dataVServer.isFcpEnabled()){
    		scsiUtil.enableFCP(dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setFcpEnabled(true);
    		return true;
    	}
    	return false;
    }
    
    /**
     * 
     * Disables NFS
     * 
     * @param controllerId
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public boolean disableNFS(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = controller;
    	// Only sends the disable request when the cache says NFS is on. Returns whether a request
    	// was sent.
    	if(dataVServer.isNfsEnabled()){
    		exportUtil.disableNFS(dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setNfsEnabled(false);
    		return true;
    	}
    	return false;
    }

    /**
     * 
     *  Sets the node name for iSCSI on the named controller
     *  
     * @param controllerId
     * @param newName
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void setIscsiNodeName(String controllerId, String newName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = controller;
    	// Node name changes are only allowed while iSCSI is enabled. iSCSI is disabled around the
    	// rename and enabled again afterwards. If the rename call throws, iSCSI stays disabled and
    	// the cached flag reads false.
    	if(dataVServer.isIscsiEnabled()){
    		disableISCSI(controllerId);
    		scsiUtil.setIscsiNodeName(dataVServer, controllerUtil.getNaServer(controller), newName);
    		// The cached node name is updated only after the filer accepted the new name.
    		dataVServer.setiScsiNodeName(newName);
    		enableISCSI(controllerId);
    	} else {
    		// A vserver with iSCSI disabled is rejected rather than renamed silently.
    		throw new UnsupportedOperationException("setIscsiNodeName should only be called for iscsi enabled vservers");
    	}
    }
    
    public boolean disableISCSI(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
    	NtapDataVServer dataVServer = controller;
    	// Only sends the disable request when the cache says iSCSI is on. Returns whether a
    	// request was sent.
    	if(dataVServer.isIscsiEnabled()){
    		scsiUtil.disableISCSI(dataVServer, controllerUtil.getNaServer(controller));
    		dataVServer.setIscsiEnabled(false);
    		return true;
    	}
    	return false;
    }

    /**
     * This method sets attributes for lun given the required lun path, attribute name and value.
     *
     *
     * @param lunPath
     * @param attributeName
     * @param attributeValue
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public void lunSetAttribute(String controllerId, String lunPath, String attributeName, String attributeValue)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        lunUtil.lunSetAttribute(controller, controllerUtil.getNaServer(controller), lunPath, attributeName, attributeValue);
    }


    public String lunGetAttribute(String controllerId, String lunPath, String attributeName)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        return lunUtil.lunGetAttribute(controller, controllerUtil.getNaServer(controller), lunPath, attributeName);
    }


    /**
     *
     * @param vvolPePath
     * @param lunPath
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public List<String> lunUnBind(String controllerId, String vvolPePath, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	NtapDataVServer controller =  demandCModeDataVS(controllerId);
        // The false flag selects unbind.
        return lunUtil.lunBindUnbind(controller, controllerUtil.getNaServer(controller), vvolPePath, lunPath, false);
    }


    /**
    *
    * @param filename
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
   public String getOptimalInterfaceForFile(String controllerId, String filename) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
   {
	   NtapDataVServer controller = demandCModeDataVS(controllerId);
		return networkUtil.getOptimalInterfaceForFile(controller, controllerUtil.getNaServer(controller), filename);
   }


    /**
    *
    * @param controllerId
    * @param sourcePath
    * @param destinationPath
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public String crossVolumeCopyReturnImmediately(String controllerId, String sourcePath, String destinationPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	// Returns the copy job's id right away. Pass it to crossVolumeCopyCheckJobStatus to learn
    	// when the copy is done.
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	return cloneUtil.crossVolumeCopy(controller, controllerUtil.getNaServer(controller), sourcePath, destinationPath);
    }


    /**
    *
    * @param controllerId
    * @param sourcePath
    * @param destinationPath
    * @return
    * @throws NaAuthenticationException
    * @throws NaAPIFailedException
    * @throws NaProtocolException
    * @throws IOException
    */
    public String crossVolumeCopyWaitUntilFinished(String controllerId, String sourcePath, String destinationPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	String jobUuid = null;
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	// The returned value is the copy job's id. It is polled below and also returned to the
    	// caller.
    	jobUuid = cloneUtil.crossVolumeCopy(controller, controllerUtil.getNaServer(controller), sourcePath, destinationPath);

    	//check if it is completed
    	while(true){
    		// Sleeps before every check, so even a job that finishes at once costs one delay.
    		Utils.sleep(250);
    		if(crossVolumeCopyCheckJobStatus(controllerId, jobUuid) == true) break;
    	}
    	return jobUuid;
    }

    public boolean crossVolumeCopyCheckJobStatus(String controllerId, String jobUuid) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {

    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	return cloneUtil.crossVolumeCopyCheckJobStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
    }

    public String fileReadFile(String controllerId, NtapFile file, long length, long offset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    	// Reads without a stream name, since null is passed for streamName.
    	return fileReadFile(controllerId, file, length, offset, null);
    }
    
    public String fileReadFile(String controllerId, NtapFile file, long length, long offset, String streamName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException
    {
    	
    		NtapController controller = demandDataController(controllerId);
    		String data = null;
    		// For a controller of any other type, no read is sent and null is returned.
    		if(controller instanceof NtapFiler){
    			data = fileUtil.fileReadFile((NtapFiler) controller, controllerUtil.getNaServer(controller), file, length, offset, streamName);
    		}else if(controller instanceof NtapDataVServer){
    			data = fileUtil.fileReadFile((NtapDataVServer) controller, controllerUtil.getNaServer(controller), file, length, offset, streamName);
    		}
    		return data;
    	
    }	
    
    /**
     * This function reads Lun raw data.
     *
     * @param controllerId
     * @param file
     * @param length
     * @param offset
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */

    public String lunReadRaw(String controllerId, String file, long length, long offset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapDataVServer controller = demandCModeDataVS(controllerId);
    	// The raw LUN path is wrapped in an NtapFile only to satisfy lunRawRead's signature.
    	return lunUtil.lunRawRead(controller, controllerUtil.getNaServer(controller), new NtapFile(file), length, offset);
    }
    
    

    /**
     * Read a specific range of a binary file. 
     * 
     * @param controllerId
     * @param file
     * @param length
     * @param offset
     * @return
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    public String fileReadFileBin(String controllerId, NtapFile file, long length, long offset) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    		NtapController controller = demandDataController(controllerId);
    		return fileUtil.fileReadFileBin(controller, controllerUtil.getNaServer(controller), file, length, offset);
    }


    /**
     *
     * @param controllerId
     * @param filePath
     * @param fileData
     * @throws NaAuthenticationException
     * @throws NaAPIFailedException
     * @throws NaProtocolException
     * @throws IOException
     */
    
    public void lunWriteRaw(String controllerId, String filePath, String fileData) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException{
    	NtapVServer controller = demandCModeDataVS(controllerId);
    	// The offset is fixed at 0, so the data is always written starting at the beginning of the
    	// LUN.
    	lunUtil.lunWriteRaw(controller, controllerUtil.getNaServer(controller), filePath, fileData, (long) 0);
    }

	public long getFileSize(String controllerId, String filePath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		long fileSize = 0;
		NtapController controller = demandDataController(controllerId);
		NtapFile fileToCheck = null;
		try {
			// Only NaAPIFailedException is caught, so a failed lookup returns 0 and cannot be told
			// apart from an empty file. Authentication, protocol and IO failures still propagate,
			// as does any failure from demandDataController above.
			fileToCheck = fileUtil.getFile(controller, controllerUtil.getNaServer(controller), filePath, 0L);
		} catch(NaAPIFailedException e) {
			return fileSize;
		}
		// A null result is also reported as size 0.
		if(fileToCheck != null) {
			fileSize = fileToCheck.getFileSize();
		}
		return fileSize;
	}
	public long getLunSize(String controllerId, String lunPath) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		long lunSize = 0;
		// Only data vservers of a cDOT system are accepted here. Filers cannot be queried through
		// this method.
		NtapDataVServer controller = demandCModeDataVS(controllerId);
		NtapLun lunToCheck = null;
		try {
			// As in getFileSize, an API failure or a null LUN both give 0. Other exception types
			// propagate.
			lunToCheck = lunUtil.getLun(controller, controllerUtil.getNaServer(controller), lunPath, 0L);
		} catch(NaAPIFailedException e) {
			return lunSize;
		}
		if(lunToCheck != null) {
			lunSize = lunToCheck.getTotalSize();
		}
		return lunSize;
	}

	/**
	 * Writes the data to the file at offset 0, with overwrite off and update on.
	 * @param controllerId
	 * @param filePath
	 * @param fileData
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void fileWriteFile(String controllerId, final String filePath, final String fileData) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// The defaults are offset 0, overwriteIfExists false and createTargetIfRequired true.
		fileWriteFile(controllerId, filePath, fileData, 0L, false, true);
	}
	
	public void fileWriteFile(String controllerId, final String filePath, final String fileData, final long offset, final boolean overwriteIfExists, boolean createTargetIfRequired) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// A null stream name is passed, which the seven-argument overload forwards unchanged.
		fileWriteFile(controllerId, filePath, fileData, offset, overwriteIfExists, createTargetIfRequired, null);
	}
	
	public void fileWriteFile(String controllerId, final String filePath, final String fileData, final long offset, final boolean overwriteIfExists, boolean createTargetIfRequired, final String streamName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// Both branches make the same call. A controller that is neither a filer nor a data
		// vserver gets no write and no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.fileWriteFile(controller, controllerUtil.getNaServer(controller), filePath, fileData, offset, overwriteIfExists, createTargetIfRequired, streamName);
		} else if(controller instanceof NtapDataVServer) {
			fileUtil.fileWriteFile(controller, controllerUtil.getNaServer(controller), filePath, fileData, offset, overwriteIfExists, createTargetIfRequired, streamName);
		}
	}

	/** Deletes a file on a data controller.
	 * 
	 * @param controllerId
	 * @param path
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void fileDeleteFile(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// The clone flag defaults to false.
		fileDeleteFile(controllerId, path, false);
	}

	/** Deletes a file on a data controller. The clone flag is only passed on for data vservers.
	 * 
	 * @param controllerId
	 * @param path
	 * @param isCloneFile
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void fileDeleteFile(String controllerId, String path, boolean isCloneFile) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// The filer overload takes no clone flag, so isCloneFile is ignored for filers. Any
		// controller of another type gets no delete and no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.fileDeleteFile(controller, controllerUtil.getNaServer(controller), path);
		} else if(controller instanceof NtapDataVServer) {
			fileUtil.fileDeleteFile(controller, controllerUtil.getNaServer(controller), path, isCloneFile);
		}
	}

	public void fileTruncateFile(final String controllerId, final String filePath, final long sizeInBytes) throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// No type check is made here. Every data controller goes to the same truncate call.
		fileUtil.fileTruncateFile(controller, controllerUtil.getNaServer(controller), filePath, sizeInBytes);
	}

	public void filePunchHoles(final String controllerId, final String path, final NtapHoleList holes) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		final NtapController controller = demandDataController(controllerId);
		// The casts select the typed filePunchHoles overload for each controller kind. Any other
		// kind gets no call and no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.filePunchHoles((NtapFiler) controller, controllerUtil.getNaServer(controller), path, holes);
		} else if(controller instanceof NtapDataVServer) {
			fileUtil.filePunchHoles((NtapDataVServer) controller, controllerUtil.getNaServer(controller), path, holes);
		}
	}

	public void rmdir(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// By default only the directory itself is removed. Its contents are left in place.
		rmdir(controllerId, path, false);
	}

	public void rmdir(String controllerId, String path, boolean includeContents) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// Contents are removed before the directory itself, so rmdir is only attempted after every
		// listed entry has been deleted.
		if(includeContents) {
			// This resolves the controller again by id rather than reusing the one above.
			removeDirectoryContents(controllerId, path);
		}
		fileUtil.rmdir(controller, controllerUtil.getNaServer(controller), path);
	}
	
	public void removeDirectoryContents(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		List<String> files = fileUtil.listFiles(controller, controllerUtil.getNaServer(controller), path);
		// Every listed entry is passed straight to fileDeleteFile, never to rmdir. The first
		// failure ends the loop and leaves the earlier entries deleted. An empty listing deletes
		// nothing.
		for(String file : files) {
			fileUtil.fileDeleteFile(controller, controllerUtil.getNaServer(controller), file);
		}
	}

	public List<String> getDirectoryContents(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		return fileUtil.listFiles(controller, controllerUtil.getNaServer(controller), path);
	}

	/**
	 * Makes directory on a data controller specified by controllerId, with 0755 for permissions.
	 * @param controllerId
	 * @param path
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void mkdir(String controllerId, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Permissions are passed as the string "755", with no leading zero, and the three-argument
		// mkdir forwards them unchanged.
		mkdir(controllerId, path, "755");
	}

	/**
	 * Makes directory on a data controller specified by controllerId, with permissions.
	 * @param controllerId
	 * @param path
	 * @param permissions
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void mkdir(String controllerId, String path, String permissions) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		fileUtil.mkdir(controller, controllerUtil.getNaServer(controller), path, permissions);
	}
	
	/**
	 * Moves a file on a data controller.
	 * @param controllerId
	 * @param source
	 * @param destination
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void moveFile(String controllerId, String source, String destination) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandDataController(controllerId);
		// The casts pick the typed moveFile overload. A controller of another kind leaves the file
		// in place and raises no exception.
		if(controller instanceof NtapFiler) {
			fileUtil.moveFile((NtapFiler)controller, controllerUtil.getNaServer(controller), source, destination);
		} else if (controller instanceof NtapDataVServer) {
			fileUtil.moveFile((NtapDataVServer)controller, controllerUtil.getNaServer(controller), source, destination);
		}
	}
	
	
	/** Initializes a SnapMirror relationship on the controller, without a relationship type.
	 * 
	 * @param controllerId
	 * @param destinationLocation
	 * @param sourceLocation
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void initializeSnapMirror(String controllerId, String destinationLocation, String sourceLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Unlike the typed overloads, this accepts any controller kind and passes a null
		// relationship type.
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.initializeSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation, null);
	}

	/**
	 * Initializes a SnapMirror relationship on a cDOT controller.
	 * @param controllerId
	 * @param destinationLocation
	 * @param sourceLocation
	 * @param relationshipType
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void initializeSnapMirror(String controllerId, String destinationLocation, String sourceLocation, SnapMirrorRelationshipType relationshipType) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// This overload and the one below require a cDOT controller, because a relationship type
		// is passed.
		NtapVServer controller = demandCModeController(controllerId);
		snapmirrorUtil.initializeSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation, relationshipType);
	}


	/**
	 * Initializes a SnapMirror relationship between two volumes on a cDOT controller.
	 * @param controllerId  id of the vserver
	 * @param destinationVServer vserver on destination containing destination volume
	 * @param destinationVolume volume name on destination receiving the update
	 * @param sourceVServer vserver on source containing source volume
	 * @param sourceVolume
	 * @param relationshipType
	 */
	public void initializeSnapMirror(
			String controllerId,
			String destinationVServer,
			String destinationVolume,
			String sourceVServer,
			String sourceVolume,
			SnapMirrorRelationshipType relationshipType) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapVServer controller = demandCModeController(controllerId);
		snapmirrorUtil.initializeSnapMirror(controller, controllerUtil.getNaServer(controller), destinationVServer, destinationVolume, sourceVServer, sourceVolume, relationshipType);
	}

	/** Sets a snapmirror schedule on the target controller. A data vserver is handled through its admin vserver.
	 * 
	 * @param controllerId
	 * @param destinationLocation
	 * @param sourceLocation
	 * @param schedule to set
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void setSnapMirrorSchedule(String controllerId, String destinationLocation, String sourceLocation, NtapSnapMirrorSchedule schedule) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		if(controller instanceof  NtapFiler) {
			snapmirrorUtil.setSnapMirrorSchedule((NtapFiler)controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation, schedule);
		} else {
			// A data vserver is replaced by its admin vserver, and the call uses the admin
			// vserver's NaServer rather than the data vserver's.
			NtapAdminVServer vserver = null;
			if (controller instanceof NtapDataVServer) {
				if(((NtapDataVServer)controller).getAdminVServer() == null) {
					throw new UnsupportedOperationException("NtapDataVServers cannot be passed to this method unless their NtapAdminVServer is accessible.");
				}
				vserver = ((NtapDataVServer)controller).getAdminVServer();
			} else {
				// Any controller that is neither a filer nor a data vserver is assumed to be an
				// admin vserver. Another type would fail this cast with ClassCastException.
				vserver = (NtapAdminVServer)controller;
			}
			snapmirrorUtil.setSnapMirrorSchedule(vserver, controllerUtil.getNaServer(vserver), destinationLocation, sourceLocation, schedule);
		}
	}
	
	public void deleteSnapMirrorSchedule(final String controllerId, final String destinationLocationOrScheduleName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		// The parameter is passed unchanged to either overload. What it names depends on which
		// overload handles it.
		if(controller instanceof NtapFiler) {
			snapmirrorUtil.deleteSnapMirrorSchedule((NtapFiler)controller, controllerUtil.getNaServer(controller), destinationLocationOrScheduleName);
		} else {
			// Every controller that is not a filer is cast to NtapVServer, and a different type
			// would fail here with ClassCastException. The same cast is used in the CIFS and
			// status methods below.
			snapmirrorUtil.deleteSnapMirrorSchedule((NtapVServer)controller, controllerUtil.getNaServer(controller), destinationLocationOrScheduleName);
		}
	}

	/**
	 * Requests a SnapMirror update on a cDOT controller, with optional relationship parameters.
	 * @param controllerId
	 * @param optionalSourceSnapshot
	 * @param optionalDestinationLocation
	 * @param optionalRelationshipType
	 * @param optionalVserver
	 * @param optionalMaxTransferRate
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void updateSnapMirrorIter(String controllerId, String optionalSourceSnapshot, String optionalDestinationLocation, String optionalRelationshipType, String optionalVserver, String optionalMaxTransferRate) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// The optional arguments are passed through unchanged. Any defaulting for null values is
		// left to updateSnapMirrorIter.
		NtapVServer controller = demandCModeController(controllerId);
		snapmirrorUtil.updateSnapMirrorIter(controller, controllerUtil.getNaServer(controller), optionalSourceSnapshot, optionalDestinationLocation, optionalRelationshipType, optionalVserver, optionalMaxTransferRate);
	}
	
	public void updateSnapMirror(String controllerId, String destinationLocation, String sourceLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.updateSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation);
	}
	
	/**
	 * Starts a SnapMirror restore to the destination on a cDOT controller
	 * @param controllerId ID of vserver
	 * @param destinationLocation
	 * @param sourceLocation
	 * @param optionalSourceSnapshot Snapshot on source to restore from
	 * @throws NaAuthenticationException
	 * @throws NaAPIFailedException
	 * @throws NaProtocolException
	 * @throws IOException
	 */
	public void snapMirrorRestore(String controllerId, String destinationLocation, String sourceLocation, String optionalSourceSnapshot) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		final NtapVServer vserver = demandCModeController(controllerId);
		// The NaServer comes from the same vserver that was demanded, so the restore runs on that
		// vserver.
		snapmirrorUtil.snapMirrorRestore(vserver, controllerUtil.getNaServer(vserver), destinationLocation, sourceLocation, optionalSourceSnapshot);
	}
	
	/** Refreshes the CIFS shares of the controller
	 * 
	 * @param controllerId ID of the controller
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 */
	public void updateCifsShares(String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			cifsUtil.updateCifsShares((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			cifsUtil.updateCifsShares((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
	}
	
	/** Adds a cifs share to a controller.
	 * 
	 * @param controllerId
	 * @param shareName New share name
	 * @param path Server path for share
	 * @throws NaAuthenticationException 
	 * @throws NaAPIFailedException 
	 * @throws NaProtocolException 
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void addCifsShare(String controllerId, String shareName, String path) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		NtapController controller = demandController(controllerId);
		// Filers add the share with cifsShareAdd, while vservers use cifsShareCreate. Both take
		// the same share name and path.
		if(controller instanceof NtapFiler) {
			cifsUtil.cifsShareAdd((NtapFiler)controller, controllerUtil.getNaServer(controller), shareName, path);
		} else {
			cifsUtil.cifsShareCreate((NtapVServer)controller, controllerUtil.getNaServer(controller), shareName, path);
		}
	}
	
	public void deleteCifsShare(final String controllerId, final String shareName) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		final NtapController controller = demandController(controllerId);
		// No branch on controller kind is made here. One cifsShareDelete overload receives every
		// kind of controller.
		cifsUtil.cifsShareDelete(controller, controllerUtil.getNaServer(controller), shareName);
	}
	
	public void lunSetSpaceReservation(final String controllerId, final String lunPath, final boolean enabled) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		final NtapController controller = demandDataController(controllerId);
		lunUtil.setLunSpaceReservation(controller, controllerUtil.getNaServer(controller), lunPath, enabled);
		// The LUN is refreshed only after the reservation change succeeds. If
		// setLunSpaceReservation throws, updateLun is not called.
		updateLun(controllerId, lunPath);
	}
	
	public void lunCreateCloneFromSnapshot(final String controllerId, final String originalLunPath, final String targetLunPath, final String snapshotName, boolean spaceReserved) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		final NtapFiler filer = demand7ModeController(controllerId);
		lunUtil.lunCreateCloneFromSnapshot(filer, controllerUtil.getNaServer(filer), originalLunPath, targetLunPath, snapshotName, spaceReserved);
		// The refresh uses the filer's own id rather than the id passed in, and it targets the
		// clone rather than the original LUN.
		updateLun(filer.getId(), targetLunPath);
	}
	
	
	
	public void breakSnapMirrorRelation(String controllerId, String destinationLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		// 0 seconds is passed as the retry window, so this overload makes no timed retries.
		breakSnapMirrorRelation(controllerId, destinationLocation, 0);
	}
	public void breakSnapMirrorRelation(String controllerId, String destinationLocation, int secondsToRetry) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException, InterruptedException {
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.breakSnapMirrorRelation(controller, controllerUtil.getNaServer(controller), destinationLocation, secondsToRetry);
	}
	
	public void releaseSnapMirror(String controllerId, String sourceLocation, String destinationLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandController(controllerId);
		snapmirrorUtil.releaseSnapMirror(controller, controllerUtil.getNaServer(controller), sourceLocation, destinationLocation);
	}
	
	public void destroySnapMirror(String controllerId, String sourceLocation, String destinationLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		NtapController controller = demandCModeController(controllerId);
		// demandCModeController already returns a vserver, so this cast cannot fail.
		snapmirrorUtil.destroySnapMirror((NtapVServer)controller, controllerUtil.getNaServer(controller), sourceLocation, destinationLocation);
	}
	
	public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(final String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		Set<NtapSnapMirrorInfo> snapMirrorInfoSet = new HashSet<NtapSnapMirrorInfo>();
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			// The empty set above is replaced by whatever the utility returns, so the result is
			// exactly that set.
			snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
		return snapMirrorInfoSet;
	}

	public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(final String controllerId, String location) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		Set<NtapSnapMirrorInfo> snapMirrorInfoSet = new HashSet<NtapSnapMirrorInfo>();
		// The location-filtered status query is only offered for 7-Mode filers. The three-argument
		// overload below is cDOT only.
		final NtapController controller = demand7ModeController(controllerId);
		snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapFiler)controller, controllerUtil.getNaServer(controller), location);
		return snapMirrorInfoSet;
	}
	
	public Set<NtapSnapMirrorInfo> getSnapMirrorStatus(final String controllerId, String destinationLocation, String sourceLocation) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		Set<NtapSnapMirrorInfo> snapMirrorInfoSet = new HashSet<NtapSnapMirrorInfo>();
		final NtapController controller = demandCModeController(controllerId);
		snapMirrorInfoSet = snapmirrorUtil.getSnapMirrorStatus((NtapVServer)controller, controllerUtil.getNaServer(controller), destinationLocation, sourceLocation);
		return snapMirrorInfoSet;
	}
	
	public boolean isSnapMirrorTerminated(final String controllerId, final String volume) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean isTerminated = false;
		// Any registered controller is accepted here; the branches below decide how it is queried.
		final NtapController controller = demandController(controllerId);
		// A vserver on SN or later takes this branch whether it is an admin or a data vserver. A
		// data vserver before SN matches neither branch and reaches the exception, and any other
		// controller uses the generic overload.
		if(controller instanceof NtapVServer && ((NtapVServer)controller).isSNOrLater()) {
			isTerminated = snapmirrorUtil.isSnapMirrorTerminated((NtapVServer)controller, controllerUtil.getNaServer(controller), volume);
		} else if (!(controller instanceof NtapDataVServer)) {
			isTerminated = snapmirrorUtil.isSnapMirrorTerminated(controller, controllerUtil.getNaServer(controller), volume);
		} else {
			// Data vservers before SN have to be queried through their admin vserver instead.
			throw new UnsupportedOperationException("isSnapMirrorTerminated must be invoked on the admin vserver on cDOT.");
		}
		return isTerminated;
	}
	
	public boolean isSnapMirrorDestination(final String controllerId, final String volume) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean isDestination = false;
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			isDestination = snapmirrorUtil.isSnapMirrorDestination((NtapFiler)controller, controllerUtil.getNaServer(controller), volume);
		} else {
			isDestination = snapmirrorUtil.isSnapMirrorDestination((NtapVServer)controller, controllerUtil.getNaServer(controller), volume);
		}
		return isDestination;
	}
	
	public boolean isSnapMirrorAvailable(final String controllerId) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean available = false;
		NtapController controller = demandController(controllerId);
		if(controller instanceof NtapFiler) {
			available = snapmirrorUtil.isSnapMirrorAvailable((NtapFiler)controller, controllerUtil.getNaServer(controller));
		} else {
			available = snapmirrorUtil.isSnapMirrorAvailable((NtapVServer)controller, controllerUtil.getNaServer(controller));
		}
		return available;
	}
	
	public boolean isSnapMirrorSource(final String controllerId, final String volume) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		boolean isSource = false;
		NtapController controller = demandDataController(controllerId);
		if(controller instanceof NtapFiler) {
			isSource = snapmirrorUtil.isSnapMirrorSource((NtapFiler)controller, controllerUtil.getNaServer(controller), volume);
		} else if (controller instanceof NtapDataVServer) {
			final NtapDataVServer vserver = (NtapDataVServer) controller;
			// The data vserver overload takes no NaServer, unlike the filer branch.
			isSource = snapmirrorUtil.isSnapMirrorSource(vserver, volume);
		} else if (controller instanceof NtapAdminVServer) {
			throw new UnsupportedOperationException("Admin vServer can't have volumes");
		}
		return isSource;
	}
  
  /**
   * Returns the cluster or vserver id where the data of controllerID is being served, plus the
   * vserver name found there, or null when no failover target is found. A data vserver with an
   * admin vserver is looked up as "<name>-mc" on each peer cluster first, then on its own cluster.
   * A data vserver without an admin vserver answers with itself. An admin vserver asks each known
   * peer for this cluster's MCC target.
   */
  public Pair<String, String> checkForMccFailover(String controllerID) throws NaAuthenticationException,
  NaAPIFailedException, NaProtocolException, IOException {

    //for an mcc data vserver, find the cluster where its -mc vserver is running
    //for an admin vserver, ask its peers for the mcc target of this cluster
    //null means no failover was found
    NtapVServer controller = demandCModeController(controllerID);
    if (controller instanceof NtapDataVServer) {
      //check if mcc vserver
      NtapDataVServer other = (NtapDataVServer)controller;
      if(!other.isMCC()) {
        logger.debug("MCCManager.checkForMccFailover for " + controllerID + " not mcc vserver");
        return null;
      } else if(other.getAdminVServer() != null) {
        NtapAdminVServer parent = other.getAdminVServer();
        //check whether a peer cluster is running the -mc vserver
        for(NtapClusterPeer peer : parent.getPeers()) {
          String farSide = peer.getUuid();
          NtapAdminVServer farSideAdminVs = (NtapAdminVServer) this.getController(farSide);
          NaServer naServer = controllerUtil.getNaServer(farSideAdminVs);
          logger.debug("MCCManager.checkForMccFailover for " + controllerID + " farSideAdminVs was " + farSideAdminVs);
          if(farSideAdminVs != null) {
            // The failed-over copy of an MCC data vserver is looked up under the data vserver's
            // name with "-mc" appended.
            String expectedVServerName = other.getName() + "-mc";
            try {
              // Each peer gets a short-timeout lookup. A null answer, a state other than running,
              // or an exception all move on to the next peer.
              Pair<String, String> nameAndState = vserverUtil.getVServerNameAndStateWithMinimalTimeout(farSideAdminVs, naServer, expectedVServerName);
              if(nameAndState == null) {
                logger.debug("MCCManager.checkForMccFailover for " + controllerID + " saw null nameAndState");
                continue;
              }
              String name = nameAndState.getA();
              String state = nameAndState.getB();
              logger.debug("MCCManager.checkForMccFailover for " + controllerID + " for farSideAdminVs of " + farSideAdminVs + " asking for " + expectedVServerName + " see " + name + " and " + state);
              // The state is compared without regard to case. Only a running vserver counts, and
              // the first running match wins in the order of getPeers().
              if("running".equalsIgnoreCase(state)) {
                return new Pair<String, String>(farSide, name);
              }
            } catch (Exception e) {
              // The exception is logged and not rethrown, so one unreachable peer cannot stop the
              // search of the remaining peers or of the own cluster.
              logger.error("Ran into an exception when running vserverUtil.getVServerNameAndStateWithMinimalTimeout(...)", e);
            }
          }
        }
        //no peer runs it, so check self
        try {
          //check self
          NaServer naServer = controllerUtil.getNaServer(parent);
          String expectedVServerName = other.getName() + "-mc";
          // The own cluster is checked only after no peer reports a running "-mc" vserver. The
          // peer answer therefore takes precedence when both run one.
          Pair<String, String> nameAndState = vserverUtil.getVServerNameAndStateWithMinimalTimeout(parent, naServer, expectedVServerName);
          if(nameAndState == null) {
            return null;
          }
          logger.debug("MCCManager.checkForMccFailover for " + controllerID + " looked at self and saw " + nameAndState.getA() + " and " + nameAndState.getB());
          if (!"running".equalsIgnoreCase(nameAndState.getB())) {
            return null;
          } else {
            // The own cluster is reported by the admin vserver's id, not by the data vserver's id.
            return new Pair<String, String>(parent.getId(), nameAndState.getA());
          }
        } catch (Exception e) {
          logger.error("Ran into an exception when running vserverUtil.getVServerNameAndStateWithMinimalTimeout(...)", e);
        }
        // Reached only when the self-check threw. The exception was logged, and the caller sees
        // the same null as "no failover".
        return null;
      } else { 
        // A data vserver without an admin vserver cannot be looked up on peers. It is reported as
        // its own target, with the name it returns for its own name.
        return new Pair<String, String>(controller.getId(), vserverUtil.getVServerNameWithMinimalTimeout(controller, controllerUtil.getNaServer(controller), controller.getName()));
      }
    } else if(controller instanceof NtapAdminVServer) {
      //look at all peers, and ask each peer for the answer
      NtapAdminVServer other = (NtapAdminVServer)controller;
      for(NtapClusterPeer peer : other.getPeers()) {
        String farSide = peer.getUuid();
        NtapAdminVServer farSideAdminVs = (NtapAdminVServer) this.getController(farSide);
        // The first peer that is not in the instance list ends the loop at once. It returns this
        // cluster's own id with a null vserver name, and peers later in the list are never asked.
        if(farSideAdminVs != null) {
          logger.debug("MCCManager.checkForMccFailover for admin of " + other + " looked at " + farSideAdminVs + " checking");
          NaServer naServer = controllerUtil.getNaServer(farSideAdminVs);
          try { 
            // Any exception from a peer is caught, so the loop moves on to the next peer. When
            // every known peer fails, the method falls through to return null.
            Pair<String, String> p = clusterUtil.getMCCTargetForClusterMinimalTimeout(other, farSideAdminVs, naServer);
            logger.debug("MCCManager.checkForMccFailover for admin of " + other + " returning " + p.getA() + " and " + p.getB());
            // A successful answer from a peer clears that peer's failure count. The next failure
            // therefore starts again from 0 and will not reset threads right away.
            mccFailureCounts.put(farSideAdminVs.getId(), new Long(0));
            return p;
          } catch (Exception e) {
            // Note this is only when it fails and it will then try again on the next
            // loop if you need more than once then that needs to be implimented below (out of this catch block)
            Long failureCount = mccFailureCounts.get(farSideAdminVs.getId());
            // A missing entry counts as zero failures, so the map needs no seeding per peer.
            if(failureCount == null) {
              failureCount = new Long(0);
            }
            // A failure count above zero means the previous lookup against this peer also failed.
            // Threads are only reset from the second failure in a row onward. For example, the
            // first failure reads null, treats it as 0, skips the reset and stores 1. The second
            // failure reads 1, resets the slapper threads and stores 2.
            if(failureCount > 0 && naServer instanceof HelpfulNaServer) {
              HelpfulNaServer helpfulNaServer = (HelpfulNaServer)naServer;
              logger.debug("MCCManager.checkForMccFailover - failover count on " + other + " was " + failureCount);
              //now check if we should reset the slapper threads
              MCCSlapperThread slapper = MCCManager.getInstance(this).getMCCSlapperThreadCanBeNull(helpfulNaServer);
              if(slapper != null) { //can be null for units tests
                slapper.resetThreads();
              }
            }
            //save the failure count
            mccFailureCounts.put(farSideAdminVs.getId(), new Long(failureCount + 1));
          }
        } else {
          //peer is not known, answer with this cluster and no vserver name
          return new Pair<String, String>(other.getId(), null);
        }
      }
    }
    
    return null;
  }
  
  /**
   * Returns true if this vserver is ready to fail over.  This is determined by
   * looking to see if all the peers of its admin vserver are currently in our instance list.
   * If they are then they are presumably alive.  A vserver without an admin vserver
   * is always reported as prepared.
   * 
   * @param controllerID
   * @return
   */
  public boolean isPreparedForMCCFailover(String controllerID) {
    // Only a C-Mode data vserver id is accepted here.
    NtapDataVServer dataVS = this.demandCModeDataVS(controllerID);
    boolean foundAny = false;
    boolean missedAny = false;
    NtapAdminVServer adminVs = dataVS.getAdminVServer();
    if (adminVs != null) { 
      for(NtapClusterPeer currPeer : adminVs.getPeers()) {
        NtapController partner = this.getController(currPeer.getUuid());
        if(partner != null) {
          foundAny = true;
        } else {
          missedAny = true;
        }
      }
      //if any of the peers is missing then this is not prepared for MCC failover
      if(missedAny) {
        return false;
      } else {
        // An admin vserver with no peers at all gives false. Every peer present gives true, and
        // any single missing peer gives false.
        return foundAny;
      }
    } else {
      //so far for what we are doing this is just to make sure we can call the MCC code with a proper ID
      return true;
    }
  }
  
  public String getMccState(String controllerId) {
    return this.clusterUtil.getMccState(controllerId);
  }
  
  public Long getMccStateDate(String controllerId) {
    return this.clusterUtil.getMccStateDate(controllerId);
  }
  
  /**
   * This returns the shared static map itself, not a copy. It holds counts for all
   * ControllerManager instances, and a caller's writes change the counts checkForMccFailover uses.
   */
  public ConcurrentHashMap<String, Long> getMccFailoverCounts() {
    return mccFailureCounts;
  }

  /**
   * Enable snapmirror on the controller
   * @param controllerId
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   */
  public void turnOnSnapMirror(String controllerId) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapController controller = demandController(controllerId);
    // Every controller that is not a filer is cast to NtapVServer. Any other controller type
    // raises ClassCastException here.
    if (controller instanceof NtapFiler) {
    	snapmirrorUtil.turnOnSnapMirror((NtapFiler)controller, controllerUtil.getNaServer(controller));
    }
    else {
    	snapmirrorUtil.turnOnSnapMirror((NtapVServer)controller, controllerUtil.getNaServer(controller));
    }
  }
  
  /**
   * Disable snapmirror on the controller
   * @param controllerId
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   */
  public void turnOffSnapMirror(String controllerId) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapController controller = demandController(controllerId);
    // Same dispatch as turnOnSnapMirror: controllers other than filers must be vservers.
    if (controller instanceof NtapFiler) {
      	snapmirrorUtil.turnOffSnapMirror((NtapFiler)controller, controllerUtil.getNaServer(controller));
    }
    else {
      	snapmirrorUtil.turnOffSnapMirror((NtapVServer)controller, controllerUtil.getNaServer(controller));
    }
  }
  
  /**
   * Resyncs the snapmirror at the given destination location for the given controller
   * @param controllerId
   * @param destinationLocation
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   */
  public void resyncSnapMirror(String controllerId, String destinationLocation) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapController controller = demandController(controllerId);
    snapmirrorUtil.resyncSnapMirror(controller, controllerUtil.getNaServer(controller), destinationLocation);
  }
 
  /**
   * Get a list of object containing details about all initiator-lun connections on a controller
   * @param controllerId
   * @return
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapLunMapInfo> getLunInitListMap(String controllerId) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    List<NtapLunMapInfo> lunMapInfo = new ArrayList<NtapLunMapInfo>();
    // Accepts only data-serving controllers, and the returned list replaces the empty one created
    // above.
    NtapController controller = demandDataController(controllerId);
    lunMapInfo = lunUtil.getLunInitListMap(controller, controllerUtil.getNaServer(controller));
    return lunMapInfo;
  }
  
  /**
   * Gets the lun-lif bindings to inform if a LUN is accessible through a lif
   * @param controllerId
   * @return
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapLunBindInfo> getLunBindInfo(String controllerId)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    List<NtapLunBindInfo> lunBindInfo = new ArrayList<NtapLunBindInfo>();
    NtapDataVServer controller = demandCModeDataVS(controllerId);
    lunBindInfo = lunUtil.getLunBindInfo(controller, controllerUtil.getNaServer(controller));
    return lunBindInfo;
  }
  
  /**
   * Asynchronously moves a file or directory from one location to another.
   * Currently only supports CMode to Cmode.
   * @param srcControllerId
   * @param dstControllerId
   * @param paths Map of source paths to destination paths to move
   * @param refPath empty or existing file to move
   * @return job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String fileMoveSFOD(String srcControllerId, String dstControllerId, Map<String, String> paths, String refPath) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String fileMoveJobUuid = null;
    NtapController srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapController dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // The move is sent over the source vserver's own connection, unlike the copy methods, which
    // use the admin vserver when there is one.
    NaServer naServer = controllerUtil.getNaServer(srcController);
    fileMoveJobUuid = cloneUtil.fileMoveSFOD((NtapDataVServer)srcController, (NtapDataVServer)dstController, naServer, paths, refPath);
    return fileMoveJobUuid;
  }
  
  /**
   * Get's status of a file move job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getFileMoveSFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId);
    return cloneUtil.getFileMoveSFODStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
  }
  
  /**
   * Asynchronously copies a file or directory from one location to another.
   * Currently only supports CMode to Cmode.
   * @param srcControllerId
   * @param dstControllerId
   * @param paths Map of source paths to destination paths to copy
   * @param refPath empty or existing file to copy
   * @return job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String fileCopySFOD(String srcControllerId, String dstControllerId, Map<String, String> paths, String refPath) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String fileCopyJobUuid = null;
    NtapDataVServer srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapDataVServer dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // directly connected vservers have no admin vserver
    NaServer naServer = null;
    // The copy job is submitted through the cluster admin connection when one exists. Only
    // direct-connect vservers use their own connection.
    if (srcController.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(srcController.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(srcController);
    }
    
    fileCopyJobUuid = cloneUtil.fileCopySFOD(srcController, dstController, naServer, paths, refPath);
    return fileCopyJobUuid;
  }
  
  /**
   * Get's status of a LUN move job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getLunMoveSFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId);
    return lunUtil.getLunMoveSFODStatus(controller, controllerUtil.getNaServer(controller), jobUuid);
  }
  
  /**
   * Asynchronously copies a LUN from one location to another.  This 
   * currently only supports CMode.
   * @param srcControllerId - UUID of source vserver, must be app aware cmode
   * @param dstControllerId - UUID of destination vserver, must be app aware cmode
   * @param paths Map of source LUN files to destination LUN files to copy
   * @return job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String lunCopySFOD(String srcControllerId, String dstControllerId, Map<String, String> paths) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String lunCopyJobUuid = null;
    NtapDataVServer srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapDataVServer dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // directly connected vservers have no admin vserver
    NaServer naServer = null;
    if (srcController.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(srcController.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(srcController);
    }
    lunCopyJobUuid = lunUtil.lunCopySFOD(srcController, dstController, naServer, paths);
    return lunCopyJobUuid;
  }
  
  /**
   * Asynchronously moves a LUN from one location to another.  This
   * currently only supports CMode.
   * @param srcControllerId - UUID of source vserver, must be app aware cmode
   * @param dstControllerId - UUID of destination vserver, must be app aware cmode
   * @param paths Map of source LUN files to destination LUN files to move
   * @return relocate job uuid, use to check the progress
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public String lunMoveSFOD(String srcControllerId, String dstControllerId, Map<String, String> paths)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    String lunRelocateJobUuid = null;
    NtapController srcController = demandCModeDataVSAtLeastFS(srcControllerId);
    NtapController dstController = demandCModeDataVSAtLeastFS(dstControllerId);
    // As in fileMoveSFOD, the source vserver's own connection is used even when it has an admin
    // vserver.
    NaServer naServer = controllerUtil.getNaServer(srcController);
    lunRelocateJobUuid = lunUtil.lunMoveSFOD((NtapDataVServer)srcController, (NtapDataVServer)dstController, naServer, paths);
    return lunRelocateJobUuid;
  }
  
  /**
   * Get's status of a file copy job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getFileCopySFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId);
    NaServer naServer = null;
    // The status is read over the same connection choice as fileCopySFOD used to start the job.
    if (controller.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(controller.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(controller);
    }
    return cloneUtil.getFileCopySFODStatus(controller, naServer, jobUuid);
  }
  
  /**
   * Get's status of a LUN copy job.
   * @param controllerId
   * @param jobUuid
   * @return List of job status objects.  Can be an array of 1.
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public List<NtapSFODInfo> getLunCopySFODStatus(String controllerId, String jobUuid) 
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    NtapDataVServer controller = demandCModeDataVSAtLeastFS(controllerId); 
    NaServer naServer = null;
    if (controller.getAdminVServer() != null){
    	naServer = controllerUtil.getNaServer(controller.getAdminVServer());
    }
    else {
    	naServer = controllerUtil.getNaServer(controller);
    }
    return lunUtil.getLunCopySFODStatus(controller, naServer, jobUuid);
  }
  
  /**
   * Get list of installed licenses on a controller
   * @param controllerId
   * @return
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public Set<String> getLicenses(String controllerId)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    // Starts as an empty set, so a direct-connect data vserver, or a type not listed below, yields
    // an empty set instead of null.
    Set<String> licenses = new HashSet<String>();
    NtapController controller = demandController(controllerId);
    if (controller instanceof NtapFiler) {
      licenses = clusterUtil.getLicenses((NtapFiler) controller, controllerUtil.getNaServer(controller));
    } else if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      // Licenses live on the cluster, so a data vserver is answered through its admin vserver.
      if (dataVServer.getAdminVServer() != null) { // not supported via direct connect VServers
        NaServer naServer = controllerUtil.getNaServer(dataVServer.getAdminVServer());
        licenses = clusterUtil.getLicenses(dataVServer.getAdminVServer(), naServer);
      }
    } else if (controller instanceof NtapAdminVServer) {
      licenses = clusterUtil.getLicenses((NtapAdminVServer) controller, controllerUtil.getNaServer(controller));
    }
    return licenses;
  }
  
  /**
   * Adds feature lic codes passed in the list and adds to the controller, if valid.
   * @param controllerId
   * @param licenses
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public void addLicenses(String controllerId, List<String> licenses)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    // A direct-connect data vserver and any vserver type other than data or admin are passed over
    // silently. No license is added and no error is raised.
    NtapVServer controller = demandCModeController(controllerId);
    if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      if (dataVServer.getAdminVServer() != null) { // not supported via direct connect VServers
        NaServer naServer = controllerUtil.getNaServer(dataVServer.getAdminVServer());
        clusterUtil.addLicenses(dataVServer.getAdminVServer(), naServer, licenses);
      }
    } else if (controller instanceof NtapAdminVServer) {
      clusterUtil.addLicenses(controller, controllerUtil.getNaServer(controller), licenses);
    }
  }
  
  /**
   * Delete a feature lic code, if valid and installed.
   * @param controllerId
   * @param licensedPackage
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public void deleteLicense(String controllerId, String licensedPackage)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    // Same dispatch as addLicenses: nothing happens for direct-connect data vservers or other
    // vserver types.
    NtapVServer controller = demandCModeController(controllerId);
    if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      if (dataVServer.getAdminVServer() != null) { // not supported via direct connect VServers
        NaServer naServer = controllerUtil.getNaServer(dataVServer.getAdminVServer());
        clusterUtil.deleteLicense(dataVServer.getAdminVServer(), naServer, licensedPackage);
      }
    } else if (controller instanceof NtapAdminVServer) {
      clusterUtil.deleteLicense(controller, controllerUtil.getNaServer(controller), licensedPackage);
    }
  }
  
  public Set<NtapLun> getLunsMappedToInitiator(String controllerId, String initiator) {
    logger.debug("getLunsMappedToInitiator: begin");
    Set<NtapLun> mappedLuns = new HashSet<NtapLun>();
    logger.debug("getLunsMappedToInitiator: " + controllerId + "," + initiator);
    NtapFiler controller = demand7ModeController(controllerId);
    // Only 7-Mode filers are handled. The set keeps each LUN once even when several of its igroups
    // hold the initiator.
    for (NtapLun lun : controller.getLuns().values()) {
      // LUNs with no igroup list are skipped instead of failing.
      if (lun.getIgroups() != null) {
        for (NtapIGroup igroup : lun.getIgroups()) {
          if (igroup.getInitiatorIds().contains(initiator)) {
            mappedLuns.add(lun);
          }
        }
      }
    }
    logger.debug("getLunsMappedToInitiator: finish");
    return mappedLuns;
  }
  
  public NtapVolumeMaximums getVolumeMaximums(NtapController controller) throws VolumeMaximumsException {
    // The maximums are read once before the lock is taken. Only a null value leads to population
    // under the controller's monitor.
    NtapVolumeMaximums volumeMaximums = controller.getVolumeMaximums();
    // Populate the volume maximums under the controller lock if they are not known yet
    synchronized (controller) {
      if (volumeMaximums == null) {
        // The values are filled in on the controller object and read back from it. If population
        // leaves them unset, null is returned.
        volumeMaximumsUtil.populateVolumeMaximums(controller);
        volumeMaximums = controller.getVolumeMaximums();
      }
    }
    return volumeMaximums;
  }
  
  public void emsLogger(String controllerId, String message, EmsLogLevel emsll, String app, String version) 
	      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException { 
	  // The enum overload sends the level's emsLogValue. All shorter overloads default sendAlert
	  // to false, and the node, computer, event and category values to null.
	  emsLogger(controllerId, message, emsll.emsLogValue, app, version, false);
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version) 
      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException {	  
	  emsLogger(controllerId, message, level, app, version, false);  
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version, Boolean sendAlert) 
	      throws NaAuthenticationException, NaAPIFailedException,
	      NaProtocolException, IOException {   
	  emsLogger(controllerId, message, level, app, version, sendAlert, null);  
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version, Boolean sendAlert, String nodeName) 
      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException {
	  emsLogger(controllerId, message, level, app, version, sendAlert, nodeName, null, null, null);  
  }
  
  public void emsLogger(String controllerId, String message, int level, String app, String version, Boolean sendAlert, String nodeName, String computerName, String eventId, String category) 
      throws NaAuthenticationException, NaAPIFailedException,
      NaProtocolException, IOException {
    // Only filers and data vservers write anything. Any other controller type returned here is
    // passed over without logging.
    NtapController controller = demandDataController(controllerId);
    if (controller instanceof NtapFiler) {
      clusterUtil.emsLogger(controller, controllerUtil.getNaServer(controller), message, String.valueOf(level), app, version, sendAlert, computerName, eventId, category);
    } else if (controller instanceof NtapDataVServer) {
      NtapDataVServer dataVServer = (NtapDataVServer) controller;
      if (dataVServer.getAdminVServer() != null) {
        NtapAdminVServer adminVServer = dataVServer.getAdminVServer();
        // When a node name is given but no node vserver has that name, nothing is written and
        // nothing is logged.
        if (nodeName != null) {
          NtapNodeVServer nodeVServer = adminVServer.getNodeVServers().get(nodeName);
          if (nodeVServer != null) {
            NaServer naServer = controllerUtil.getNaServer(nodeVServer);
            clusterUtil.emsLogger(nodeVServer, naServer, message, String.valueOf(level), app, version, sendAlert, computerName, eventId, category);
          }
        } else {
          // A cluster with no node vservers writes nothing, and this branch logs no message
          // either.
          if (!adminVServer.getNodeVServers().isEmpty()) {
            // We don't know which node that we should be querying to write to the autosupport log.
            // Get one node at a time and check if it is up. We will only query the first node
            // vserver that is up.
            boolean emsLogged = false;
            Iterator<NtapNodeVServer> iter = adminVServer.getNodeVServers().values().iterator();
            // Exactly one EMS entry is written, to the first node that reports up in the map's
            // iteration order. Nodes after it are not checked.
            while (!emsLogged && iter.hasNext()) {
              NtapNodeVServer nodeVServer = iter.next();
              if (clusterUtil.isNodeUp(nodeVServer)) {
                // We have found a node that is up, so send it an EMS log request
                NaServer naServer = controllerUtil.getNaServer(nodeVServer);
                clusterUtil.emsLogger(nodeVServer, naServer, message, String.valueOf(level), app, version, sendAlert, computerName, eventId, category);
                emsLogged = true;
              } else {
                // Node was not up, try the next one
                logger.debug("Node VServer (" + nodeVServer + ") was not up, trying next one");
              }
            }
            // All nodes being down is logged at info level only. The caller gets no exception.
            if (!emsLogged) {
              logger.info("Failed to write autosupport message. All Node vServers reported as down");
            }
          }
        }
      } else {
        logger.debug("You cannot write to autosupport via direct connect vservers");
      }
    }
  }
  
  /**
   * Set the list of controller observers.
   * 
   * @param observers
   */
  public void setObservers(List<ControllerObserver> observers) {
    this.observers = observers;
  }

  public void setIterationSize(long size) {
    controllerUtil.setIteratorSize(size);
  }

  /**
   * Lazy-loads and caches the instance of the ZapiCache object to use.
   */
  synchronized public ZapiCache getZapiCache() {
    // Synchronized together with setZapiCache, so the lazy default is fetched at most once and
    // cannot overwrite a cache set concurrently.
    if (this.zapiCache == null) {
      this.zapiCache = ZapiCache.getInstance();
    }
    return this.zapiCache;
  }

  /**
   * Set the instance of the ZapiCache object to use.  If you do not call this setter,
   * then calling getZapiCache() will lazily create and cache a reference to the default
   * instance of ZapiCache.
   */
  synchronized public void setZapiCache(ZapiCache zapiCache) {
    this.zapiCache = zapiCache;
    // Only this setter hands the cache to controllerUtil. The default that getZapiCache creates
    // lazily is not passed on.
    this.controllerUtil.setZapiCache(zapiCache);
  }

  /**
   * Method to check NAE status for given controller
   * 
   * @param controllerId
   * @param aggrName
   *         name of the aggregate to check
   * @return true if NAE enabled or false
   * @throws NaAuthenticationException
   * @throws NaAPIFailedException
   * @throws NaProtocolException
   * @throws IOException
   */
  public boolean checkAggrNaeStatus(String controllerId, String aggrName)
      throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
    logger.debug("checkAggrNaeStatus from ControllerManager: begin");
    boolean aggrNaeStatus = false;
    NtapController controller = demandController(controllerId);
    // Filers are never queried and always give false. Only vservers ask the aggregate utility.
    if (controller instanceof NtapVServer) {
      aggrNaeStatus = aggrUtil.checkAggrNaeStatus((NtapVServer) controller,
          controllerUtil.getNaServer(controller), aggrName, null);
    }
    logger.debug("checkAggrNaeStatus from ControllerManager: end");
    return aggrNaeStatus;
  }
}
