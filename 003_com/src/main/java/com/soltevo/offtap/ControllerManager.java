package com.soltevo.offtap;
import com.soltevo.offtap.data.NtapAccessPermissions;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapExportPolicy;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapUnixGroup;
import com.soltevo.offtap.data.NtapUnixUser;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.support.ZapiCache;
import com.soltevo.offtap.utils.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

}
