/*
 * Tracks, for each controller ID, where that controller has failed over to (target controller ID
 * and vserver name), and uses that map to redirect outgoing requests, resolve vserver names and
 * tell registered listeners when a top-level controller moves. One slapper thread per MCC
 * controller key is created lazily by getMCCSlapperThreadCanBeNull and reports locations from
 * ControllerManager through addMCCFailover. addMCCFailover always records the pair but fires an
 * MCCSwitchEvent only when the location changed for an admin vserver or a direct data vserver.
 * possiblyReviseHelpfulServerForMCC reads the same map to swap a request's server for one aimed at
 * the failover target. A static per-thread URLConnection registry lets a slapper disconnect
 * in-flight calls.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaProtocolException;

import org.apache.log4j.Logger;

public class MCCManager {

	private static Logger logger = Logger.getLogger(MCCManager.class);

	private ConcurrentHashMap<String, MCCSlapperThread> mccSlapperThreads = new ConcurrentHashMap<String, MCCSlapperThread>();
	/**
	 * Keyed by the controller ID whose requests are redirected; A is the target controller ID and
	 * B the vserver name there. A pair whose A equals its own key means no move, which
	 * isFailedOverSomewhere reports as false.
	 */
	private Map<String,Pair<String,String>> mccFailovers = new ConcurrentHashMap<String,Pair<String,String>>();
	private static MCCManager instance = null;
	private ControllerManager controllerManager;

	/**
	 * Filled by addConnectionForThread on the calling thread; MCCSlapperThread.resetThreads looks
	 * a thread up here to disconnect its connection instead of interrupting it. An entry stays
	 * until that same thread calls removeConnectionForThread.
	 */
	private static ConcurrentHashMap<Thread, URLConnection> connectionsByThread = new ConcurrentHashMap<Thread, URLConnection>();
	/**
	 * possiblyReviseHelpfulServerForMCC polls this list and waits while its key is present.
	 */
	private static CopyOnWriteArrayList<String> inFlightMccFailovers = new CopyOnWriteArrayList<String>();

	private List<MCCSwitchEventListener> mccSwitchEventListeners = new LinkedList<MCCSwitchEventListener>();

	private MCCManager(ControllerManager controllerManager) {
		this.controllerManager = controllerManager;
	}

	/**
	 * The ControllerManager from the first call is kept; arguments passed on later calls are
	 * ignored.
	 */
	public static MCCManager getInstance(ControllerManager controllerManager) {
		if (instance == null) {
			instance = new MCCManager(controllerManager);
		}
		return instance;
	}

	/**
	 * Builds up to three HTML sections: the failover table only when failovers exist, the slapper
	 * table only when slappers exist, and the failure-count table always, even if it has no rows.
	 * The first two are sorted by key through Utils.getSortedList, while failure counts follow map
	 * iteration order. The HTML comments such as failover_<key> tag each cell with its key.
	 */
	public String getSupportabilityInformation() {
		StringBuffer retVal = new StringBuffer();

		retVal.append("<h3>MCC Information</h3>");

		if (mccFailovers.size() > 0) {
			retVal.append("<TABLE border=1><TR><TH>Controller key</TH><TH>Failover value</TH><TH>Mcc State</TH><TH>Mcc State as of</TH></TR>\n");
			for (String key : Utils.getSortedList(mccFailovers.keySet())) {
				retVal.append("<TR><TD>");

				NtapController c = controllerManager.getController(key);
				if (c != null) {
					retVal.append(c.getId() + " [" + c.getName() + "]");
				} else {
					retVal.append("unable to resolve controller of " + key);
				}

				retVal.append("</TD><TD><!-- failover_" + key + " -->");
				Pair<String, String> p = mccFailovers.get(key);
				// Concatenating with "" turns a null target into the text "null" instead of
				// failing.
				String failoverTarget = "" + p.getA();
				NtapController targetController = controllerManager.getController(failoverTarget);
				if (targetController != null) {
					failoverTarget += "[" + targetController.getName() + "]";
				}

				retVal.append(failoverTarget + ":" + p.getB());

				// MCC state and its timestamp are read only for admin vservers; any other row gets
				// placeholder text in both columns.
				if (c instanceof NtapAdminVServer) {
					retVal.append("</TD><TD><!-- site_" + key + " -->" + controllerManager.getMccState(c.getId()));
					
					Long mccAsOfDate = controllerManager.getMccStateDate(c.getId());
					String mccAsOfDateToWrite = "unknown";
					if (mccAsOfDate != null) {
						// The stored value is treated as epoch milliseconds and printed with
						// Date's default local-time format.
						mccAsOfDateToWrite = "" + new Date(mccAsOfDate);
					}
					
					retVal.append("</TD><TD>" + mccAsOfDateToWrite);
				} else {
					retVal.append("</TD><TD>only populated on admin");
					retVal.append("</TD><TD>unknown");
				}
			}

			retVal.append("</TABLE><BR>\n");
		}

		if (mccSlapperThreads.size() > 0) {
			retVal.append("<TABLE border=1><TR><TH>Controller key</TH><TH>Slapper information</TH></TR>\n");
			for (String key : Utils.getSortedList(mccSlapperThreads.keySet())) {
				MCCSlapperThread slapper = mccSlapperThreads.get(key);
				retVal.append("<TR><TD>");

				NtapController c = controllerManager.getController(key);
				if (c != null) {
					retVal.append(c.getId() + " [" + c.getName() + "]");
				} else {
					retVal.append("unable to resolve controller of " + key);
				}

				retVal.append("</TD><TD>");
				retVal.append(slapper.getSupportabilityInformation());
				retVal.append("</TD></TR>\n");
			}

			retVal.append("</TABLE><BR>\n");
		}

		retVal.append("<br><br>");
		retVal.append("<TABLE border=1><TR><TH>Controller key</TH><TH>Failure count</TH></TR>\n");

		// Counts come from ControllerManager, so keys here need not match those in mccFailovers.
		ConcurrentHashMap<String, Long> failureCounts = controllerManager.getMccFailoverCounts();
		for (String key : failureCounts.keySet()) {
			retVal.append("<TR><TD>" + key + " </TD><TD><!-- failurecount_" + key + " -->" + failureCounts.get(key) + "</TD></TR>");
		}

		retVal.append("</TABLE>");

		retVal.append("<br><br>");
		return retVal.toString();
	}

	public void runAllMccSlappers() {
		MCCSlapperThread.runAllMccSlappers();
	}

	/**
	 * Returns null when the server has no target ID, or when that controller is not a data or
	 * admin vserver with isMCC true. Otherwise it reuses the slapper stored for the key or creates
	 * and starts one. Locking on this keeps two callers from starting two threads for the same
	 * key.
	 */
	public MCCSlapperThread getMCCSlapperThreadCanBeNull(HelpfulNaServer naServer) {
		synchronized (this) {
			String mccKey = naServer.getFilerIdOfTarget();
			if (mccKey != null) {
				NtapController controller = controllerManager.controllerUtil.controllerManager.getController(mccKey);
				if (controller instanceof NtapDataVServer) {
					if (!((NtapDataVServer) controller).isMCC()) {
						return null;
					}
				} else if (controller instanceof NtapAdminVServer) {
					NtapAdminVServer adminVs = (NtapAdminVServer) controller;
					if (!adminVs.isMCC()) {
						return null;
					}
				} else {
					return null;
				}

				MCCSlapperThread retVal = mccSlapperThreads.get(mccKey);
				if (retVal == null) {
					// The constructor adds the thread to the static slapper list, and start runs
					// its first check right away.
					retVal = new MCCSlapperThread(mccKey, controllerManager.controllerUtil.controllerManager,
							controllerManager.controllerUtil.prefs);
					retVal.start();
					mccSlapperThreads.put(mccKey, retVal);
				}
				return retVal;

			} else {
				return null;
			}
		}
	}

	public static void addConnectionForThread(URLConnection incoming) {
		connectionsByThread.put(Thread.currentThread(), incoming);
	}

	public static URLConnection getConnectionForThread(Thread incoming) {
		return connectionsByThread.get(incoming);
	}

	public static void removeConnectionForThread() {
		connectionsByThread.remove(Thread.currentThread());
	}

	public void clearMCCFailover() {
		mccFailovers.clear();
	}
	
	/**
	 * For example, "a" mapped to ("a","vs1") gives false, while "a" mapped to ("b","vs1") gives
	 * true.
	 */
	public boolean isFailedOverSomewhere(String controllerId) {
		Pair<String, String> p = mccFailovers.get(controllerId);
		if (p != null && p.getA() != null && !p.getA().equals(controllerId)) {
			return true;
		}
		return false;
	}

	/**
	 * The returned ID may equal controllerId itself; it is null only when nothing is recorded or
	 * the recorded target is null.
	 */
	public String getFailedOverControllerKey(String controllerId) {
		Pair<String, String> p = mccFailovers.get(controllerId);
		if (p != null) {
			return p.getA();
		}
		return null;
	}

	/**
	 * When a pair is already stored, the result is true if either the target ID or the name
	 * changed, and the old values come from that pair. On the first report, a new name that
	 * differs from the data vserver's current name counts as a change; for non-data controllers
	 * the old name is null, so any non-null name counts. A new ID different from controllerId also
	 * counts, unless it is the data vserver's own admin vserver, which resets the result to false
	 * even when the name differed.
	 */
	public boolean addMCCFailover(String controllerId, String newControllerId, String newvserverName) {
		boolean isDifferent = false;
		Pair<String, String> knownValue = mccFailovers.get(controllerId);

		String oldName = null;
		String oldControllerId = controllerId;
		if (knownValue != null) {
			isDifferent = !Utils.areEqual(knownValue.getA(), newControllerId) || !Utils.areEqual(knownValue.getB(), newvserverName);
			oldName = knownValue.getB();
			oldControllerId = knownValue.getA();
		} else {
			NtapController controller = controllerManager.getController(controllerId);
			if (controller instanceof NtapDataVServer) {
				NtapDataVServer dataVs = (NtapDataVServer) controller;
				oldName = dataVs.getName();
			}

			if (!Utils.areEqual(oldName, newvserverName)) {
				isDifferent = true;
			}

			if (!Utils.areEqual(controllerId, newControllerId)) {
				isDifferent = true;

				NtapController oldController = controllerManager.getController(controllerId);
				if (oldController instanceof NtapDataVServer) {
					NtapDataVServer oldControllerDataVs = (NtapDataVServer) oldController;
					if (oldControllerDataVs.getAdminVServer() != null && oldControllerDataVs.getAdminVServer().getId().equals(newControllerId)) {
						isDifferent = false;
					}
				}
			}
		}

		logger.debug("MCCManager.addMCCFailover - for " + controllerId + " redirecting to " + newControllerId + ":" + newvserverName + " was had isDifferent="
				+ isDifferent);

		// Stored whether or not anything changed, so the map always holds the latest report; the
		// return value only decides events and thread interruption.
		mccFailovers.put(controllerId, new Pair<String, String>(newControllerId, newvserverName));

		if (isDifferent) {
			// Events fire only for admin vservers or data vservers reached directly; tunneled data
			// vservers update the map silently.
			boolean topLevel = false;
			NtapController controller = controllerManager.getController(controllerId);
			if (controller instanceof NtapAdminVServer) {
				topLevel = true;
			}

			if (controller instanceof NtapDataVServer) {
				NtapDataVServer dataVs = (NtapDataVServer) controller;
				if (dataVs.isDirectVServer()) {
					topLevel = true;
				}
			}

			logger.debug("MCCManager.addMCCFailover - for " + controllerId + " topLevel was " + topLevel);
			if (topLevel) {
				MCCSwitchEvent event = new MCCSwitchEvent();
				event.setNewControllerId(newControllerId);
				event.setNewControllerName(newvserverName);
				// This is the previous target when one was known and controllerId otherwise;
				// oldName may be null.
				event.setOldControllerId(oldControllerId);
				event.setOldControllerName(oldName);
				logger.debug("MCCManager.addMCCFailover - kicking off MCCSwitchEvent: " + event);
				notifyListeners(event);
			}
		}

		return isDifferent;
	}

	private void notifyListeners(MCCSwitchEvent event) {
		notifyListeners(event, 0);
	}

	/**
	 * Each listener sleeps 5000 ms before notifySwitch is called.
	 */
	public void notifyListenersInABit(MCCSwitchEvent switchEvent) {
		notifyListeners(switchEvent, 5000);
	}

	/**
	 * Wraps each listener in its own callback, which sleeps systemStabilizationTime ms (0 or 5000
	 * from the callers here) before notifying, and hands them all to the parallel executor.
	 */
	private void notifyListeners(final MCCSwitchEvent event, final long systemStabilizationTime) {
		List<Utils.Callback> callbacks = new ArrayList<Utils.Callback>();
		for (final MCCSwitchEventListener listener : getMccSwitchEventListeners()) {
			final MCCSwitchEventListener myListener = listener;
			Utils.Callback callback = new Utils.Callback() {
				@Override
				public Object call() {
					StatsCollector.sleep(systemStabilizationTime, "mcc-switch-event-notify-listeners");
					myListener.notifySwitch(event);
					return null;
				}
			};
			callbacks.add(callback);
		}

		Utils.executeCallbacksInParallelWithTimeoutEatExceptions(callbacks, 1);
	}

	/**
	 * Order of preference: the failed-over name, then the controller's current name, then the
	 * vserver object's own name. A recorded pair with a null name returns null, which
	 * getVServerNameFromObjectOrFallback then replaces with its fallback.
	 */
	public String getVServerNameByUuid(NtapVServer vserver) {
		String controllerId = vserver.getId();

		if (controllerId != null) {
			Pair<?, ?> p = mccFailovers.get(controllerId);
			if (p != null) {
				return (String) p.getB();
			}
		}

		NtapController controller = controllerManager.getController(controllerId);
		if (controller != null) {
			return controller.getName();
		}

		return vserver.getName();
	}

	/**
	 * The lookup runs only when the object has a real ID; any null result yields possibleName.
	 */
	public String getVServerNameFromObjectOrFallback(NtapVServer mightBeNull, String possibleName) {
		String retVal = null;
		if (mightBeNull != null && StringUtils.isReal(mightBeNull.getId())) {
			retVal = getVServerNameByUuid(mightBeNull);
		}

		return retVal != null ? retVal : possibleName;
	}

	/**
	 * Names are compared after every "-mc" is removed, and on a match the stripped name is
	 * returned. For example, proposed "vs1" with recorded "vs1-mc" returns "vs1", and proposed
	 * "vs1-mc" with recorded "vs1" also returns "vs1". Otherwise proposedName comes back
	 * unchanged; proposedName must be non-null whenever a name is recorded.
	 */
	public String getVserverNameMightBeFailedOver(String controllerId, String proposedName) {
		Pair p = mccFailovers.get(controllerId);
		String foundName = null;
		if (p != null) {
			foundName = (String) p.getB();

			if (foundName != null) {
				String proposedNameWithoutMc = proposedName.replaceAll("-mc", "");
				String foundNameWithoutMc = foundName.replaceAll("-mc", "");
				if (proposedNameWithoutMc.equals(foundNameWithoutMc)) {
					return foundNameWithoutMc;
				}
			}
		}
		return proposedName;
	}

	public HelpfulNaServer possiblyReviseHelpfulServerForMCC(HelpfulNaServer incoming) throws IOException, NaAuthenticationException, NaAPIFailedException,
			NaProtocolException {
		String mccFailoverKey = incoming.getFilerIdOfTarget();

		if (mccFailoverKey != null) {
			// Sleeps 1 s per pass and breaks once the counter exceeds 30, so it waits at most 32
			// seconds and then proceeds even if the key is still listed.
			int deadlockStopper = 0;
			while (inFlightMccFailovers.contains(mccFailoverKey)) {
				StatsCollector.sleep(1000, "in-flight-mcc-failovers");
				if (deadlockStopper > 30) {
					break;
				}
				deadlockStopper++;
			}

			NtapController c = controllerManager.getController(mccFailoverKey);
			if (c != null) {
				// Requests aimed at an admin vserver are never redirected, even when a failover is
				// recorded for it.
				if (c instanceof NtapAdminVServer) {
					return incoming;
				}
			}

			Pair<String, String> p = mccFailovers.get(mccFailoverKey);
			if (p != null) {
				String controllerIdOfTarget = p.getA();
				String vserverNameOfTarget = p.getB();

				NtapController theController = controllerManager.getController(controllerIdOfTarget);

				// Builds a server for the target controller; if none can be obtained, the original
				// request is used unchanged.
				HelpfulNaServer helpfulServer = (HelpfulNaServer) controllerManager.controllerUtil.getNaServer(theController);

				if (helpfulServer == null) {
					logger.debug(String.format("HelpfulNaServer for %s was not found.", controllerIdOfTarget));

					return incoming;
				}

				helpfulServer.setApiVersion(1, 7);

				// Carries the original key onto the redirected server when it already has a target
				// ID, so getFilerIdOfTarget still returns the controller the request was meant
				// for.
				if (StringUtils.isReal(helpfulServer.getFilerIdOfTarget())) {
					helpfulServer.setFilerIdOfTarget(incoming.getFilerIdOfTarget());
				}

				// A data vserver that isn't directly reachable is tunneled to
				// by the failed-over vserver name.
				if (theController instanceof NtapDataVServer) {
					NtapDataVServer dataVs = (NtapDataVServer) theController;
					if (!dataVs.isDirectVServer()) {
						helpfulServer.setVfilerTunneling(vserverNameOfTarget);
					}
				}

				// An admin vserver target tunnels only when a real vserver name was recorded.
				if (theController instanceof NtapAdminVServer) {
					if (StringUtils.isReal(vserverNameOfTarget)) {
						helpfulServer.setVfilerTunneling(vserverNameOfTarget);
					}
				}

				StatsCollector.getInstance().addCounter("mcc-failover-zapi-redirection");
				logger.debug("MCCManager.possiblyReviseHelpfulServerForMCC - Looking for " + mccFailoverKey + " and found " + controllerIdOfTarget + ":"
						+ vserverNameOfTarget);
				return helpfulServer;
			} else {
				return incoming;
			}
		} else {
			return incoming;
		}
	}

	/**
	 * Passes false so a changed location updates the map without interrupting in-flight calls;
	 * nothing happens for targets that are not MCC vservers.
	 */
	public void synchronouslyCheckForChangedVServerName(HelpfulNaServer naServer) {
		MCCSlapperThread slapper = getMCCSlapperThreadCanBeNull(naServer);
		if (slapper != null) {
			slapper.synchronouslyExecuteCheck(false);
		}
	}

	/**
	 * Returns the live list, so changes made through it affect later notifications.
	 */
	public List<MCCSwitchEventListener> getMccSwitchEventListeners() {
		return mccSwitchEventListeners;
	}

	public void addMccSwitchEventListener(MCCSwitchEventListener mccSwitchEventListener) {
		this.mccSwitchEventListeners.add(mccSwitchEventListener);
	}

	public void removeMccSwitchEventListener(MCCSwitchEventListener mccSwitchEventListener) {
		this.mccSwitchEventListeners.remove(mccSwitchEventListener);
	}

	public void clearMccSwitchEventListeners() {
		this.mccSwitchEventListeners.clear();
	}
}
