/*
 * Runs as a daemon thread for each controller key, periodically asking
 * ControllerManager.checkForMccFailover where that controller now lives and feeding the answer to
 * MCCManager.addMCCFailover. Callers bracket their ZAPI calls with noteLaunch and noteLanding and
 * report failures with noteError. After each sleep, the loop checks when a call has been in flight
 * too long, an error was noted, or the last check is old. When a check finds a changed location,
 * resetThreads disconnects each tracked thread's registered connection or interrupts the thread. A
 * static list of every slapper lets runAllMccSlappers force checks on all of them in parallel.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;
import com.soltevo.offtap.utils.WhatsHappeningMonitor;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import netapp.manage.NaAPIFailedException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Look for the presence of potential MCC changes every X seconds.
 * 
 * Slapper threads are identified by controller ID.
 */
public class MCCSlapperThread extends Thread {

	private static Logger logger = Logger.getLogger(MCCSlapperThread.class);

	private String controllerKey;
	private ControllerManager controllerManager;
	/**
	 * Maps each calling thread to the start of its current call; noteLaunch adds an entry and
	 * noteLanding on the same thread removes it, so a missing noteLanding leaves the entry in
	 * place.
	 */
	private ConcurrentHashMap<Thread, Date> launchTimes = new ConcurrentHashMap<Thread, Date>();
	/**
	 * Set by noteError and cleared by the run loop when it uses it to trigger a check.
	 */
	private boolean sawError = false;
	private OfftapPreferences prefs;
	/**
	 * Stays -1 until the first sleep starts; only used to show the remaining sleep time.
	 */
	private long nextWakeTime = -1;

	private String state;
	/**
	 * Starts at construction time and is refreshed after every check, successful or not.
	 */
	long lastMccSwitchCheck = System.currentTimeMillis();

	/**
	 * Every constructed slapper is added here and none are removed.
	 */
	private static List<MCCSlapperThread> allSlapperThreads = new CopyOnWriteArrayList<MCCSlapperThread>();

	/**
	 * Marked as a daemon so it does not keep the JVM running, and registered in the static list
	 * before it is started.
	 */
	public MCCSlapperThread(String controllerId, ControllerManager controllerManager, OfftapPreferences prefs) {
		super.setDaemon(true);
		this.controllerKey = controllerId;
		this.controllerManager = controllerManager;
		this.prefs = prefs;
		super.setName("MCC-Slapper-" + controllerId);
		logger.debug("MCCSlapperThread - starting on " + controllerId);

		allSlapperThreads.add(this);
	}

	/**
	 * Keyed by the calling thread, so a second launch on the same thread overwrites the earlier
	 * time.
	 */
	public synchronized void noteLaunch() throws NaAPIFailedException {
		launchTimes.put(Thread.currentThread(), new Date());
	}

	public synchronized void noteLanding() {
		launchTimes.remove(Thread.currentThread());
	}

	public synchronized void noteError() {
		sawError = true;
	}

	public String getSupportabilityInformation() {
		String stateVal = "";
		if ("Sleeping".equals(state)) {
			long howMuchLonger = nextWakeTime - System.currentTimeMillis();
			// Rounded to whole seconds; for example, 12,400 ms remaining shows as 12.
			long inSeconds = Math.round(howMuchLonger / 1000.0);

			stateVal = "Sleeping " + inSeconds + " more seconds";
		} else {
			stateVal = state;
		}

		long ageOfLastCheck = System.currentTimeMillis() - lastMccSwitchCheck;
		long numberOfSeconds = Math.round(ageOfLastCheck / 1000.0);

		String lastCheckVal = null;
		// Ages of 10,000 seconds or more are reported as unknown.
		if (numberOfSeconds < 10000) {
			lastCheckVal = "Last checked " + numberOfSeconds + " seconds ago";
		} else {
			lastCheckVal = "Last checked unknown";
		}

		StringBuffer toReturn = new StringBuffer(stateVal + ".  " + lastCheckVal);
		if (launchTimes.size() > 0) {
			toReturn.append("<TABLE border=1><TR><TH>Seconds ago launched</TH><TH>Zapi</TH></TR>\n");
			for (Thread t : launchTimes.keySet()) {
				Date launchTime = launchTimes.get(t);
				if (launchTime != null) {
					WhatsHappeningMonitor zapiMonitor = WhatsHappeningMonitor.getMonitor("zapi-in-flight");
					String whatsHappeningValue = zapiMonitor.getValue(t);

					if (!StringUtils.isReal(whatsHappeningValue)) {
						whatsHappeningValue = "unknown";
					}

					// Integer division truncates, so 1,999 ms shows as 1 second.
					toReturn.append("<TR><TD>" + ((System.currentTimeMillis() - launchTime.getTime()) / 1000) + " seconds</TD><TD>" + whatsHappeningValue
							+ "</TD></TR>\n");
				}
			}
			toReturn.append("</TABLE>\n");
		}

		return toReturn.toString();
	}

	public void run() {
		MDC.put("name", "MCCSlapper-" + this.controllerKey);

		// The first check interrupts threads if the location changed, before any sleep.
		this.synchronouslyExecuteCheck(true);
		while (true) {
			try {
				int secondsToSleep = prefs.getMccSleepTimeInSeconds();
				// A non-positive setting ends the thread for good; the preference is reread on
				// each pass, so other changes apply on the next cycle.
				if (secondsToSleep <= 0) {
					state = "Disabled via properties";
					break;
				}

				nextWakeTime = System.currentTimeMillis() + (secondsToSleep * 1000);
				// Sleeps in 1-second steps so the supportability text can count down the remaining
				// time.
				while (System.currentTimeMillis() < nextWakeTime) {
					state = "Sleeping";
					Utils.sleep(1000);
				}
				state = "Thinking";

				// Check for a failover if a ZAPI call has been in flight longer
				// than the old-ZAPI threshold, if an error was seen, or if the
				// last check is older than the check threshold.
				boolean shouldCheck = false;
				synchronized (this) {
					for (Thread curr : launchTimes.keySet()) {
						Date d = launchTimes.get(curr);
						long ageOfZapi = System.currentTimeMillis() - d.getTime();

						// For example, with a 60-second threshold, a call launched 61 seconds ago
						// triggers a check.
						if (ageOfZapi > prefs.getMccOldZapiTimeInSeconds() * 1000) {
							shouldCheck = true;
						}
					}

					if (sawError) {
						sawError = false;
						shouldCheck = true;
					}
				}

				long ageOfLastMccSwitchCheck = System.currentTimeMillis() - lastMccSwitchCheck;
				// sawError was cleared above unless it was set again meanwhile, so this usually
				// depends on the last check being older than the threshold.
				if (shouldCheckForMCCEvents(ageOfLastMccSwitchCheck)) {
					shouldCheck = true;
				}

				if (shouldCheck) {
					state = "Checking";
					this.synchronouslyExecuteCheck(true);
				}
			} catch (Exception t) {
				logger.error("", t);
			} finally {
				// Wakes any thread waiting on this slapper's monitor after every pass, including
				// passes that threw.
				synchronized (this) {
					this.notifyAll();
				}
			}
		}
	}

	/**
	 * Builds one callback per slapper that forces synchronouslyExecuteCheck(true), runs them in
	 * parallel, and logs any exception instead of throwing it.
	 */
	public static void runAllMccSlappers() {
		List<Utils.Callback> callbacks = new ArrayList<Utils.Callback>();

		if (allSlapperThreads.size() > 0) {
			for (MCCSlapperThread slapper : allSlapperThreads) {
				final MCCSlapperThread mySlapper = slapper;
				callbacks.add(new Utils.Callback() {
					public Object call() {
						try {
							mySlapper.state = "Forcing Check";
							logger.debug("MCCSlapper - forcibly executing slapper - see " + mySlapper.synchronouslyExecuteCheck(true));
							mySlapper.state = "Finished forced check";
						} catch (Exception t) {
							logger.error("", t);
						}

						return null;
					}
				});
			}

			try {
				Utils.executeCallbacksInParallel(callbacks);
			} catch (Exception t) {
				logger.error("", t);
			}
		}
	}

	private boolean shouldCheckForMCCEvents(long ageOfLastMccSwitchCheck) {
		return sawError || (ageOfLastMccSwitchCheck > prefs.getMccCheckThresholdInSeconds() * 1000);
	}

	/**
	 * A null location, from no answer or a caught exception, returns false without touching the
	 * failover map. Threads are reset only when the location changed and interruptRunningThreads
	 * is true.
	 */
	public boolean synchronouslyExecuteCheck(boolean interruptRunningThreads) {
		Pair<String, String> newLocation = checkForMccFailover();

		lastMccSwitchCheck = System.currentTimeMillis();

		logger.debug("MCCSlapperThread - on " + controllerKey + " see newLocation of " + newLocation);

		if (newLocation != null) {
			// We saw something - did it change the world?
			boolean isDifferent = updateZapiInvokerStructures(newLocation);
			logger.debug("MCCSlapperThread - on " + controllerKey + " see newLocation of " + newLocation + " isDifferent is " + isDifferent);

			if (isDifferent && interruptRunningThreads) {
				// blast em
				resetThreads();
			}

			return isDifferent;
		} else {
			return false;
		}
	}

	/**
	 * For each tracked thread, logs its stack and then disconnects its registered connection if it
	 * is an HttpURLConnection, falling back to interrupt otherwise. An HttpsURLConnection is also
	 * an HttpURLConnection, so both branches run for it.
	 */
	public void resetThreads() {
		logger.debug("MCCSlapperThread - Going to blast " + launchTimes.size() + " threads");
		synchronized (this) {
			for (Thread t : launchTimes.keySet()) {
				try {
					StatsCollector.getInstance().addCounter("mcc-thread-interrupt");
					logger.debug("Interrupting thread - dumping stack first");
					StackTraceElement[] ste = t.getStackTrace();
					if (ste != null) {
						for (StackTraceElement aSte : ste) {
							logger.debug("\t" + aSte);
						}
					}

					boolean connectionInterrupted = false;
					URLConnection connection = MCCManager.getConnectionForThread(t);
					if (connection != null) {
						try {
							if (connection instanceof HttpURLConnection) {
								logger.debug("Disconnecting connection");
								connectionInterrupted = true;
								((HttpURLConnection) connection).disconnect();
							}

							if (connection instanceof HttpsURLConnection) {
								logger.debug("Disconnecting connection");
								connectionInterrupted = true;
								((HttpsURLConnection) connection).disconnect();
							}
						} catch (Exception t2) {
							logger.error("", t2);
						}
					}

					if (!connectionInterrupted) {
						logger.debug("Actually firing interrupt");
						t.interrupt();
					}
				} catch (Exception t2) {
					logger.debug("Unable to interrupt thread with " + t);
					logger.error("", t2);
				}
			}
		}
	}

	/**
	 * Exceptions are printed and turned into null, which synchronouslyExecuteCheck treats as no
	 * new location.
	 */
	private Pair<String, String> checkForMccFailover() {
		try {
			StatsCollector.getInstance().addCounter("mcc-check-for-failover");
			return this.controllerManager.checkForMccFailover(this.controllerKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Goes through the MCCManager singleton, so the ControllerManager passed here matters only if
	 * no instance exists yet.
	 */
	private boolean updateZapiInvokerStructures(Pair<String, String> newValues) {
		return MCCManager.getInstance(controllerManager).addMCCFailover(this.controllerKey, newValues.getA(), newValues.getB());
	}
}
