/*
 * Sends ZAPI requests to storage controllers, answering from a shared cache when it can and
 * otherwise holding each call until its controller or cluster is below a concurrency limit.
 * invokeFilerBasedZapi drives the whole flow. It looks up the cache, picks a priority from
 * configured requestor lists, then waits in FlightDetailsForController until a slot frees. It
 * invokes through invokeZapi, retries recoverable failures through retryIfApplicable, and caches
 * the result or API error. Static maps and counters are shared by all instances, so throttling and
 * in-flight reporting span every invoker in the process. Failures are logged, recorded on the
 * controller and rethrown as NaAPIFailedException.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.support.ZAPIStatsCounter;
import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;
import com.soltevo.offtap.utils.WhatsHappeningMonitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaElementFactory;
import netapp.manage.NaException;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class ZAPIInvoker {
	private static Logger zapiLogger= Logger.getLogger("ZAPI_LOGGER");
	private static Logger zapiErrorLogger= Logger.getLogger("ZAPI_ERROR_LOGGER");

	private static Logger logger = Logger.getLogger(ZAPIInvoker.class);
	
	
	/**
	 * Per-controller throttle counters, keyed by controller id or, under the cluster-level
	 * throttle, by the admin vserver id; entries are created on first use and never removed here.
	 */
	private static ConcurrentHashMap<String, FlightDetailsForController> inFlightCounts = new ConcurrentHashMap<String, FlightDetailsForController>();
	/**
	 * Registry of calls in progress and their display names, used for reporting; the constructor
	 * caps it at 10000 entries.
	 */
	private static WhatsHappeningMonitor inFlightDetails = WhatsHappeningMonitor.getMonitor("zapi-in-flight");
	/**
	 * Interns trace-file lock keys so that equal keys resolve to one String object that can be
	 * synchronized on.
	 */
	private static ConcurrentHashMap<String, String> traceOutputLockKeys = new ConcurrentHashMap<String, String>();

/**
 * A failure whose message contains any of these fragments is retried once by retryIfApplicable.
 */
private static final List<String> RECOVERABLE_ZAPI_FAILURE_MESSAGES =
		Utils.toList(new String[] {"Authorization failed", //These are RECOVERABLE_ZAPI_FAILURE_MESSAGES
			"errno=51", "memory allocation failed",
			"Specified Vserver not found",
			"errno=15698", "errno=35",
			"internal network error",
			"errno=14450"
		});
	/**
	 * An error containing one of these fragments is turned into an empty passed result, but only
	 * when the request text also contains a fragment from SILENT_DISCARD_ZAPI_FRAGMENTS.
	 */
	private static final List<String> SILENT_DISCARD_ERROR_MESSAGES = Utils.toList(new String[] {"15661"});
	private static final Set<String> SILENT_DISCARD_ZAPI_FRAGMENTS = Utils.toSet(new String[] {"snapmirror"});
			
	/**
	 * Calls currently executing across all controllers, counted after each one leaves its wait
	 * loop.
	 */
	private static AtomicInteger inFlightAllControllersCount = new AtomicInteger();
	private static AtomicInteger myZapiCounterStatic = new AtomicInteger();//helpful counter to understand how many zapi calls in total have been made
	/**
	 * Reset when the global in-flight count rises from zero to one and again when it falls back to
	 * zero.
	 */
	private static long zapiInFlightStartTime = -1;
	/**
	 * Set once the trace directory exists, so it is cleared only on the first trace write in the
	 * process.
	 */
	private static boolean checkedTraceDirectory = false;
	private ControllerUtil controllerUtil;
	OfftapPreferences prefs;
	
	public static enum Priority { LOW,MEDIUM,HIGH }
	private Priority defaultPriority;
	
	private RawHttpZAPIInvoker rawZapiInvoker = new RawHttpZAPIInvoker();
	/**
	 * Returns the most recently constructed invoker, or null before any is built.
	 */
	public static ZAPIInvoker getLastInstance() {
		return lastInstance;
	}

	private static ZAPIInvoker lastInstance = null;
	
	ZAPIInvoker(ControllerUtil controllerUtil, OfftapPreferences prefs)
	{		
		// A priority name that Priority.valueOf rejects, or a null one, throws, and the catch
		// below leaves the default at MEDIUM.
		inFlightDetails.setMaxAllowableSize(10000);
		this.controllerUtil=controllerUtil;		
		this.prefs=prefs;
		Priority tempP = null;
		try { tempP = Priority.valueOf(prefs.getDefaultZapiPriority()); }
		catch (Throwable t) { }
		if (tempP == null) tempP = Priority.MEDIUM;
		defaultPriority = tempP;
		
		lastInstance=this;
	}
	
	// With several comma-separated callers, the highest priority found among them wins
	private Priority getPriority(String caller, String zapi) {
		// Each comma-separated piece is looked up on its own. For example, "[a, b]" where a is
		// listed low and b high returns HIGH. A caller without a comma gets a single lookup.
		Priority retVal =defaultPriority;
		if (caller == null) caller="";
		if (zapi == null) zapi="";
		
		if (caller.contains(",")){
			boolean foundHigh=false,foundMedium=false,foundLow=false;
			for (String delimitedCaller : StringUtils.splitIntoList(caller, ",")) {
				Priority curr = getPriorityForCallerAndZapi(delimitedCaller,zapi,retVal);
				if (Priority.HIGH.equals(curr)) foundHigh = true;
				if (Priority.MEDIUM.equals(curr)) foundMedium = true;
				if (Priority.LOW.equals(curr)) foundLow = true;
			}
			if (foundHigh) return Priority.HIGH;
			else if (foundMedium) return Priority.MEDIUM;
			else if (foundLow) return Priority.LOW;
			else return defaultPriority;
		} else {
			return getPriorityForCallerAndZapi(caller,zapi,retVal);
		}
		
	}

	/**
	 * Brackets are stripped so that pieces of a bracketed list string can match plain names. The
	 * high list is checked first, then low, then medium, so a name present in several lists takes
	 * the first match. A match on either the caller or the zapi key is enough. When nothing
	 * matches, the supplied fallback is returned.
	 */
	Priority getPriorityForCallerAndZapi(String caller, String zapi, Priority retVal) {
		caller = caller.replaceAll("\\[","");
		caller = caller.replaceAll("\\]","");
		
		if ((StringUtils.isReal(caller) && prefs.getHighPriorityZapiRequestors()
                .contains(caller))
				|| (StringUtils.isReal(zapi) && prefs.getHighPriorityZapiRequestors()
						.contains(zapi))) {
			return Priority.HIGH;
		}

		if ((StringUtils.isReal(caller) && prefs.getLowPriorityZapiRequestors()
                .contains(caller))
				|| (StringUtils.isReal(zapi) && prefs.getLowPriorityZapiRequestors()
						.contains(zapi))) {
			return Priority.LOW;
		}

		if ((StringUtils.isReal(caller) && prefs.getMediumPriorityZapiRequestors()
                .contains(caller))
				|| (StringUtils.isReal(zapi) && prefs.getMediumPriorityZapiRequestors()
						.contains(zapi))) {
			return Priority.MEDIUM;
		}
		return retVal;
	}


	/**
	 * Holds the in-flight and waiting counts for one throttling key. Callers hold this object's
	 * monitor while reading inFlightCount and while calling launchAtPriority and finishAtPriority.
	 * Each waiting counter also serves as the monitor its waiters sleep on.
	 */
	private class FlightDetailsForController {
		AtomicInteger inFlightCount = new AtomicInteger( 0);
		AtomicInteger inFlightCountLowPriority = new AtomicInteger( 0);
		AtomicInteger inFlightCountMediumPriority = new AtomicInteger( 0);
		AtomicInteger inFlightCountHighPriority = new AtomicInteger( 0);
		
		AtomicInteger waitingLowPriority = new AtomicInteger( 0);
		AtomicInteger waitingMediumPriority = new AtomicInteger( 0);
		AtomicInteger waitingHighPriority = new AtomicInteger( 0);
		AtomicInteger callCount = new AtomicInteger(0);	

		/**
		 * Blocks for at most one second, or less if finishAtPriority notifies this priority's
		 * monitor. It returns without checking the depth, so the caller's loop must recheck. The
		 * waiting count is raised before sleeping so that finishing calls can see someone is
		 * queued.
		 */
		void waitAtPriority(Priority p) {
			AtomicInteger toUse=null;
			if (p==Priority.HIGH) toUse = waitingHighPriority;
			else if (p==Priority.MEDIUM) toUse = waitingMediumPriority;
			else if (p==Priority.LOW) toUse = waitingLowPriority;
			toUse.incrementAndGet();
			synchronized(toUse) {
				try { 
					toUse.wait(1000);
				} catch(Throwable e)  { }
			}
			toUse.decrementAndGet();
		}
		
		/**
		 * Must be paired with finishAtPriority at the same priority, so that the total and
		 * per-priority counts return to their earlier values.
		 */
		void launchAtPriority(Priority p) {
			inFlightCount.incrementAndGet();
			AtomicInteger toUse=null;
			if (p==Priority.HIGH) toUse = inFlightCountHighPriority;
			else if (p==Priority.MEDIUM) toUse = inFlightCountMediumPriority;
			else if (p==Priority.LOW) toUse = inFlightCountLowPriority;
			toUse.incrementAndGet();
		}
		/**
		 * After releasing the slot, wakes one whole priority class of waiters. Ordinarily high
		 * waiters are woken first, then medium, then low. The call count modulo 20 reserves slots
		 * against starvation. For example, the 39th finished call gives 39 % 20 = 19 and wakes low
		 * waiters if any are queued; counters 16 to 18 prefer medium. When the preferred class is
		 * empty, the normal order applies.
		 */
		void finishAtPriority(Priority p) {
			inFlightCount.decrementAndGet();
			AtomicInteger toUse=null;
			if (p==Priority.HIGH) toUse = inFlightCountHighPriority;
			else if (p==Priority.MEDIUM) toUse = inFlightCountMediumPriority;
			else if (p==Priority.LOW) toUse = inFlightCountLowPriority;
			toUse.decrementAndGet();
			
			
			// Out of every 20 finished calls, one wakes low and three wake medium waiters first
			int ourCounter = callCount.incrementAndGet()%20;
			boolean found=false;
			if (ourCounter==19) {
				if (waitingLowPriority.get()>0) { synchronized(waitingLowPriority) { waitingLowPriority.notifyAll(); found=true; } }
			}
			if ((ourCounter==16) || (ourCounter==17) || (ourCounter==18)) {
				if (!found) {
					if (waitingMediumPriority.get()>0) {
						synchronized(waitingMediumPriority) {
							waitingMediumPriority.notifyAll();
							found=true;
						}
					}
				}
			}
			
			if (!found) {				
				if (waitingHighPriority.get()>0) { synchronized(waitingHighPriority) { waitingHighPriority.notifyAll(); found=true; } }
				if (!found) {
					if (waitingMediumPriority.get()>0) { synchronized(waitingMediumPriority) { waitingMediumPriority.notifyAll(); found=true; } }
				}
				if (!found) {
					if (waitingLowPriority.get()>0) { synchronized(waitingLowPriority) { waitingLowPriority.notifyAll(); found=true; } }
				}
			}
		}
	}

	/**
	 * Returns the response for filerBasedZapi, from the cache or from the controller, or throws
	 * NaAPIFailedException. Authentication, protocol, connection and other IO failures become
	 * errno 51, and other exceptions become 111. startTime is supplied by the caller and is used
	 * only for the duration statistics in the outer finally. A cache hit returns before any
	 * throttling, so myDepth stays -1 and the depth counters are skipped.
	 */
	NaElement invokeFilerBasedZapi(NtapController controller, NaServer server, NaElement filerBasedZapi,long cacheDuration, long startTime, NaElement results) throws NaAPIFailedException {
		long actualInFlightDuration = 0;		
		int myZapiCounter = myZapiCounterStatic.incrementAndGet();
		int myDepth = -1;
		int allControllersTotalDepth = 0;
		long throttleDuration = 0;
		Priority myPriority = null;
		String myInFlightKey = null;
		boolean succeeded=false;
		// The validator's result is ignored, so validation cannot stop the call.
		if (prefs.getWantsZapiValidation()) {
			prefs.getZapiValidator().isValid(filerBasedZapi);
		}

		try {

			zapiLogger.debug("Sending-" + myZapiCounter + ": " + filerBasedZapi);

			// answer from the cache when possible
			if (controllerUtil.getZapiCache() != null) {
                // The cache may hold either a response element or a Pair of errno and message from
                // an earlier failure, which is rethrown as the same API error.
                Object fromCache = controllerUtil.getZapiCache()
                        .getValueFromCache(controller, server, filerBasedZapi,
                                cacheDuration);
                if (fromCache != null) {
                    // Checked here as well, so an operation past its time limit fails even when
                    // every answer comes from the cache.
                    checkForTimeout();
                    if (fromCache instanceof NaElement) {
                        zapiLogger.debug("Received-" + myZapiCounter + " (Cache): " + fromCache);
                        if (prefs.getZapiSleepTime() > 0) {
                            Utils.sleep(prefs.getZapiSleepTime());
                        }
                        return (NaElement) fromCache;
                    } else if (fromCache instanceof Pair) {
                        zapiLogger.debug("Received-" + myZapiCounter + " (Cached-Error): " + fromCache);
                        @SuppressWarnings("unchecked") Pair<Integer, String> asPair = (Pair<Integer, String>) fromCache;
                        throw new NaAPIFailedException(asPair.getA(), asPair.getB());
                    }
                }
            }
			// This key serves twice. It is matched against the priority lists as the zapi name,
			// and it is shown as the call's name in the in-flight registry.
			myInFlightKey = ZAPIStatsCounter.getZapiPerformanceKey(filerBasedZapi + "");
			String myThreadLocalVal = null;
			// The recorded keys are stringified into one caller string. getPriority splits it on
			// commas when several are present.
			if (!ZAPIStatsCounter.getInstance().getRecordedKey().isEmpty()) {
				myThreadLocalVal = "" + ZAPIStatsCounter.getInstance().getRecordedKey();
			}

			myPriority = getPriority(myThreadLocalVal, myInFlightKey);


			String inFlightKey = ControllerManager.getIPAddress(controller);
			if (StringUtils.isReal(controller.getName())) {
				inFlightKey += " (" + controller.getName() + ")";
			}
			if (StringUtils.isReal(myThreadLocalVal)) {
				myInFlightKey += " ("+myThreadLocalVal+":"+myPriority+")";
			}
			inFlightDetails.registerStartCall(inFlightKey, myInFlightKey);
			// A controller without an id shares the counters stored under the empty-string key
			// with every other such controller.
			String inFlightCountsKey = controller.getId();
			if (inFlightCountsKey == null) {
				inFlightCountsKey = "";
			}

			// This object is always replaced below by the shared instance from inFlightCounts.
			FlightDetailsForController flightDetailsForThisController = new FlightDetailsForController();

			boolean found = false;
			// with the cluster-level throttle, all vservers of a cluster share the admin vserver's counters
			if (prefs.getNewCmodeZapiThrottle()) {

				// A node or data vserver without an admin vserver uses the empty id, so all such
				// vservers share one entry. A null admin id falls through to the per-controller
				// key.
				if (controller instanceof NtapVServer) {

					String adminVserverId = "";
					if (controller instanceof NtapNodeVServer) {
						if (((NtapNodeVServer) controller).getAdminVServer() != null) {
							adminVserverId = ((NtapNodeVServer) controller).getAdminVServer().getId();
						}
					} else if (controller instanceof NtapDataVServer) {
						if (((NtapDataVServer) controller).getAdminVServer() != null) {
							adminVserverId = ((NtapDataVServer) controller).getAdminVServer().getId();
						}
					} else {
						adminVserverId = controller.getId();
					}
					if (adminVserverId != null) {
						found = true;
						flightDetailsForThisController = inFlightCounts.get(adminVserverId);
						if (flightDetailsForThisController == null) {
							// putIfAbsent followed by get ensures that concurrent first callers
							// all end up with the same instance.
							inFlightCounts.putIfAbsent(adminVserverId, new FlightDetailsForController());
							flightDetailsForThisController = inFlightCounts.get(adminVserverId);
						}
					}
				}
			}
			if (!found) {
				flightDetailsForThisController = inFlightCounts.get(inFlightCountsKey);
				if (flightDetailsForThisController == null) {
					inFlightCounts.putIfAbsent(inFlightCountsKey, new FlightDetailsForController());
					flightDetailsForThisController = inFlightCounts.get(inFlightCountsKey);
				}
			}
			boolean decrementAllControllersCount = false;
			boolean launched = false;

			NaAPIFailedException toCacheError = null;
			try {
				long throttleEnterTime = System.currentTimeMillis();
				// wait loop, if necessary
				while (true) {
					// The depth check and the launch happen under one lock, so two threads cannot
					// both see a free slot and exceed the limit.
					String originalInFlightKey = myInFlightKey;
					boolean launch = true;
					synchronized (flightDetailsForThisController) {
						myDepth = flightDetailsForThisController.inFlightCount.get();

						if (prefs.getNewCmodeZapiThrottle() && controller instanceof NtapVServer) {

							launch = !shouldNewCmodeThrottle((NtapVServer) controller, myDepth);
						} else if (myDepth >= prefs.getZapiThrottleSize()) {
							launch = false;
						}
						// Called inside the loop so that a call queued beyond the operation time
						// limit gives up instead of waiting forever.
						checkForTimeout();
						if (launch) {
							if (originalInFlightKey != null) {
								inFlightDetails.updateName(originalInFlightKey);
							}
							flightDetailsForThisController.launchAtPriority(myPriority);
							launched = true;
							break;
						}
					}
					if (!launch) {
						if (originalInFlightKey != null) {
							inFlightDetails.updateName(originalInFlightKey + " (WAITING TO LAUNCH)");
						}
						// Waiting happens outside the synchronized block, so finishing calls can
						// take the lock and notify.
						flightDetailsForThisController.waitAtPriority(myPriority);
					}
				}
				// up the global counter so we can know the total count
				allControllersTotalDepth = inFlightAllControllersCount.incrementAndGet();
				decrementAllControllersCount = true;
				if (allControllersTotalDepth == 1) {
					zapiInFlightStartTime = System.currentTimeMillis();
				}
				// This covers the time spent in the wait loop only, and is reported per priority
				// in the outer finally.
				throttleDuration = System.currentTimeMillis() - throttleEnterTime;
				long startTime2;
				try {
					startTime2 = System.currentTimeMillis();
					results = invokeZapi(server, filerBasedZapi);
					succeeded = true;

					actualInFlightDuration = System.currentTimeMillis() - startTime2;

					// The logged response is cut to its first 10000 characters.
					String toPrint = results.toString();
					if (toPrint.length() > 10000) {
						toPrint = toPrint.substring(0, 10000);
					}
					zapiLogger.debug("Received-" + myZapiCounter + ": " + toPrint);
					if (prefs.getZapiSleepTime() > 0) {
						Utils.sleep(prefs.getZapiSleepTime());
					}
				} catch (netapp.manage.NaException nae) {
					String identifyingString = ControllerManager.getIPAddress(controller);;
					if (controller instanceof NtapDataVServer) {
						NtapDataVServer dataVServer = (NtapDataVServer) controller;
						identifyingString = identifyingString + " (" + dataVServer.getName() + ") ";	
					}

					// Only API failures are cached, and only when a positive cache duration was
					// requested. Transport errors are never cached.
					if (controllerUtil.getZapiCache() != null) {
						if (nae instanceof NaAPIFailedException) {
							if (cacheDuration > 0) {
								toCacheError = (NaAPIFailedException) nae;
							}
						}
					}

					for (String curr : SILENT_DISCARD_ERROR_MESSAGES) {
						if (nae.toString().contains(curr)) {
							for (String currZapi : SILENT_DISCARD_ZAPI_FRAGMENTS) {
								if (filerBasedZapi.toString().contains(currZapi)) {
									zapiLogger.error("Returning empty XML for silent discard of " + nae);
									results = NaElementFactory.fromString("<results status=\"passed\"/>");
								}
							}
						}
					}
					// Reached only when silent discard did not supply a result. If
					// retryIfApplicable returns null, for example because retries are disabled in
					// prefs, the original exception is rethrown.
					if (results == null) {
						zapiLogger.error("Sent " + myZapiCounter + " (and received error) to " + identifyingString + filerBasedZapi);
						zapiLogger.error("NaException " + nae);
						zapiErrorLogger.error("Sent " + myZapiCounter + " (and received error) to " + identifyingString + filerBasedZapi);
						zapiErrorLogger.error("NaException " + nae);
						results = retryIfApplicable(server, filerBasedZapi, results, nae);
					}
					if (results == null) {
						throw nae;
					}
				}
			} finally {
				// Released in finally so that a failure or timeout never leaks a slot. The flags
				// ensure only counters that were actually raised are lowered.
				if (launched) {
					synchronized (flightDetailsForThisController) {
						flightDetailsForThisController.finishAtPriority(myPriority);
					}
				}
				if (decrementAllControllersCount) {
					int currentValue = inFlightAllControllersCount.decrementAndGet();
					if (currentValue == 0) {
						zapiInFlightStartTime = System.currentTimeMillis();
					}
				}
				inFlightDetails.registerEndCall();
				// The error is cached even though the exception may be propagating from this
				// block.
				if (toCacheError != null) {
					controllerUtil.getZapiCache()
							.addZapiToCache(controller, server, filerBasedZapi,
									new Pair<Integer, String>(toCacheError.getErrno(), toCacheError.getMessage()));
				}
			}

			// Reached after a successful call, a silent discard or a successful retry, so any of
			// these results is cached.
			if (controllerUtil.getZapiCache() != null) {
				controllerUtil.getZapiCache().addZapiToCache(controller, server, filerBasedZapi, results);
			}

			return results; // this is the success case

		} catch (NaAuthenticationException e) {
			// The original exception is recorded on the controller before it is converted to errno
			// 51.
			logger.warn("invokeZAPI(" + myDepth + "): Zapi-" + myZapiCounter + " failed " + controller + " FAILED authentication. " + ControllerUtil.getCaller(e));
			recordErrorDetails(controller, e.getMessage(), filerBasedZapi, e);
			String message = e.getMessage();
			throw new NaAPIFailedException(51, message);
		} catch (NaProtocolException e) {
			try {
				// HTTP 500 and 502 messages are retried with errno 51, which retryIfApplicable
				// treats as recoverable. Any failure of the retry is swallowed, and the original
				// protocol error is reported.
				if ((e.getMessage() != null) && (e.getMessage().contains("500") || e.getMessage().contains("502"))) {
					results = retryIfApplicable(server, filerBasedZapi, results, new NaAPIFailedException(51, e.getMessage()));
					if (results != null) {
						return results;
					}
				}
			}catch (Exception e2) { }

			logger.warn("invokeZAPI(" + myDepth + "): Zapi-" + myZapiCounter + " failed " + controller + " protocol exception : " + e.getMessage() + " " + ControllerUtil.getCaller(e));
			recordErrorDetails(controller, e.getMessage(), filerBasedZapi, e); 
			throw new NaAPIFailedException(51, e.getMessage());
		} catch (java.net.ConnectException e) {
			// ConnectException is caught before IOException, its superclass. This branch logs the
			// transport type and does not retry.
			String errorMessage = e.getMessage();
			logger.warn("invokeZAPI(" + myDepth + "): Zapi-" + myZapiCounter + " failed " + controller + " using " + server.getTransportType() + ": " + errorMessage+ " " + ControllerUtil.getCaller(e));
			recordErrorDetails(controller, e.getMessage(), filerBasedZapi, e);
			throw new NaAPIFailedException(51, e.getMessage());//using 51 as networking issue
		} catch (IOException e) {
			try {
				if (e != null){
					// Other IO failures get one retry attempt as errno 51. If the retry fails, the
					// original exception is logged and converted.
					results = retryIfApplicable(server, filerBasedZapi, results, new NaAPIFailedException(51, e.getMessage()));
					if (results != null) {
						return results;
					}
				}
			}catch (Exception e2) { }
			logger.warn("invokeZAPI(" + myDepth + "): Zapi-" + myZapiCounter + " failed " + controller + " (IOException): " + e.getMessage() + " "+ ControllerUtil.getCaller(e));
			recordErrorDetails(controller, e.getMessage(), filerBasedZapi, e);
			throw new NaAPIFailedException(51, e.getMessage());// using 51 as networking issue
		} catch (NaAPIFailedException e) {
			logger.warn("invokeZAPI(" + myDepth + "): Zapi-" + myZapiCounter + " failed " + controller + " API failed. " + e.getMessage() + " "+ ControllerUtil.getCaller(e));
			recordErrorDetails(controller, e.getMessage(), filerBasedZapi, e);
			throw e;
		} catch (Exception e) {
			// Only exceptions whose text contains "Interrupted" get a retry. Everything else is
			// logged with its full stack trace at debug level.
			if (String.valueOf(e).contains("Interrupted")) {
				try {
					results = retryIfApplicable(server, filerBasedZapi, results, new NaAPIFailedException(51, "Interrupted"));
					if (results != null) {
						return results;
					}
				}catch (Exception e2) { }				
			}
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			logger.debug("Stack trace for Zapi-"+ myZapiCounter + " " + errors.toString());
			logger.warn("invokeZAPI(" + myDepth + "): Zapi-" + myZapiCounter + " failed " + controller + " General Exception "  + e.getMessage() + " "+ ControllerUtil.getCaller(e));
			recordErrorDetails(controller, e.getMessage(), filerBasedZapi, e);
			throw new NaAPIFailedException(111, e.getMessage()); // 111 == ECONNREFUSED - Connection refused
		} finally {
			if (controllerUtil.getZapiCache() != null) {
				// Overhead is the total duration minus the time spent inside invokeZapi. For
				// example, 1200 ms total with 900 ms on the wire records 300 ms. Statistics are
				// gathered only when a cache is configured.
				long duration = System.currentTimeMillis() - startTime;
				ZAPIStatsCounter.getInstance().addZAPICall(filerBasedZapi, duration);
				if (actualInFlightDuration > 0) {
					StatsCollector.getInstance().addCounter("zapi-overhead", (duration - actualInFlightDuration));
				}
				if (duration > 10000) {
					zapiLogger.debug("slow-zapi-" + myZapiCounter + ": " + duration + " ms");
				}
				if (myDepth > -1) {
					StatsCollector.getInstance().addCounter("depth-" + myDepth);

					String throttleKey = "zapi-throttle-wait-" + myPriority;
					StatsCollector.getInstance().addCounter(throttleKey, throttleDuration);
					
					// The all-controllers depth is recorded separately only when it differs from
					// this controller's depth.
					if (myDepth != allControllersTotalDepth) {
						StatsCollector.getInstance().addCounter("all-controllers-depth-" + allControllersTotalDepth);

					}
				}
			}
			// Trace output is written only for calls that reached the controller successfully, not
			// for cache hits or failures.
			if (succeeded)
				writeTraceOutputIfDesired(server, filerBasedZapi,myInFlightKey);
		}
	}



	/**
	 * Returns true when the call must wait. The limit is the node count times the throttle size
	 * times the throttle factor. For example, 4 nodes, size 5 and factor 0.5 give 10, so a depth
	 * of 10 throttles. With no admin vserver, no admin id or no node list, the node count is taken
	 * as 1.
	 */
	private boolean shouldNewCmodeThrottle(NtapVServer controller, int myDepth) {

		boolean toReturn = false;
		// the allowed depth scales with the number of nodes in the cluster
		NtapAdminVServer admin = null;
		if (controller instanceof NtapDataVServer) {
			admin = ((NtapDataVServer) controller).getAdminVServer();
		} else if (controller instanceof NtapNodeVServer) {
			admin = ((NtapNodeVServer) controller).getAdminVServer();
		} else {
			admin = (NtapAdminVServer) controller;
		}
		int totalDepthForCluster = myDepth;
		int totalNodes = 0;

		if (admin != null) {
			if (admin.getId() != null) {
				if (admin.getNodeVServers() != null) {
					totalNodes += admin.getNodeVServers().size();
				}
			}
		}
		if (totalNodes == 0) {
			totalNodes = 1;
		}

		if (totalDepthForCluster >= ((double) totalNodes * prefs.getZapiThrottleSize() * prefs.getZapiThrottleFactor())) {
			logger.debug("shouldUseNewCmodeThrottle: Throttling Zapi. Details: " + "totalDepthForCluster=" + totalDepthForCluster + " Total Nodes=" + totalNodes + " Zapi throttle Size=" + prefs.getZapiThrottleSize() + " Zapi throttle factor=" + prefs.getZapiThrottleFactor());
			toReturn = true;
			StatsCollector.getInstance().addCounter("cluster-level-zapi-throttle-invoked");
		}
		return toReturn;
	}
	
	/**
	 * Returns the passed results unchanged when retries are disabled in prefs, which the caller
	 * treats as a failure. Otherwise it rethrows nae when the server forbids retries or the
	 * failure is not recoverable. A failure counts as recoverable if its message or its cause
	 * matches a listed fragment, or if its errno is 51. A recoverable call is retried exactly once
	 * after one second, and any failure of that retry rethrows the original nae.
	 */
	private NaElement retryIfApplicable(NaServer server, NaElement filerBasedZapi, NaElement results, netapp.manage.NaException nae) throws InterruptedException, netapp.manage.NaException {
		if (prefs.getWantsRetryOnRecoverableZapiFailure()) {
			if (server instanceof HelpfulNaServer) {
				HelpfulNaServer helpfulServer =  (HelpfulNaServer) server;
				if (!helpfulServer.isAllowRetry()) {
					throw nae;
				}
			}
			// For this error, the vserver name is rechecked synchronously before the retry, so the
			// retry can reach the revised target.
			if (String.valueOf(nae).contains("15698")) {
				if (server instanceof HelpfulNaServer) {
					HelpfulNaServer helpfulServer =  (HelpfulNaServer) server;
					MCCManager.getInstance(controllerUtil.controllerManager).synchronouslyCheckForChangedVServerName(helpfulServer);
				}
			}
			String message = nae.toString();
			if (nae.getCause() != null) {
				if (nae.getCause().getMessage() != null) {
					message += nae.getCause() + "\n" + nae.getMessage();
				}
			}
			logger.debug("retryIfApplicable: message="+message+" nae="+nae.toString());

			boolean isRecoverable = false;
			for (String currRecoverableFragment : RECOVERABLE_ZAPI_FAILURE_MESSAGES) {
				if (message.contains(currRecoverableFragment)) {
					isRecoverable = true;
				}
			}
			if (nae instanceof NaAPIFailedException) {
				if (((NaAPIFailedException)nae).getErrno() == 51) {
					isRecoverable = true;
				}
			}
			if (!isRecoverable) {
				throw nae;  // not worth a retry
			}
			else {
				Thread.sleep(1000);  //just wait a little before a retry

				try {	
					logger.debug("retryIfApplicable: Going to retry Zapi: "+filerBasedZapi.toString());
					StatsCollector.getInstance().addCounter("recoverable-zapi-error-attempt");
					results = invokeZapi(server, filerBasedZapi); // the retry
					StatsCollector.getInstance().addCounter("recoverable-zapi-error-success");
				} catch (Throwable t) {
					StatsCollector.getInstance().addCounter("recoverable-zapi-error-failure");
					throw nae; // not recoverable					
				} //try catch		
			} //is recoverable
		} //wantsRetryOnRecoverableZapiFailure
		return results;
	}

	void recordErrorDetails(NtapController controller,String errorMessage,NaElement lastZapi,Exception thrownException) {
		// the zapi is recorded as a string so the element itself is not kept
		controller.addError(errorMessage,lastZapi.toString(),thrownException);
	}
	
	/**
	 * HelpfulNaServer requests go through the raw HTTP invoker, using the server's credentials,
	 * port and tunneling vfiler. Any other server uses invokeElem. When retries are allowed, the
	 * server may first be swapped by the MCC manager under that manager's lock.
	 */
	NaElement invokeZapi(NaServer server, NaElement filerBasedZapi) throws IOException, NaAuthenticationException, NaAPIFailedException, NaProtocolException {
		NaElement results = null;
		if (server instanceof HelpfulNaServer) {
			HelpfulNaServer helpfulServer = (HelpfulNaServer) server;
			boolean shouldLand=false;
			boolean succeeded = false;
			MCCManager mccManager  = MCCManager.getInstance(controllerUtil.controllerManager);
			try {
				MCCSlapperThread thread = null;
				synchronized(mccManager) {
					if (((HelpfulNaServer)server).isAllowRetry()) {					
						helpfulServer = mccManager.possiblyReviseHelpfulServerForMCC((HelpfulNaServer) server);
						thread = mccManager.getMCCSlapperThreadCanBeNull(helpfulServer);
					}
				}
				if (thread != null) thread.noteLaunch();
				shouldLand=true;
				results = rawZapiInvoker.invokeZapi(helpfulServer.getLogin(),helpfulServer.getPassword(),helpfulServer.getHostname(),""+helpfulServer.getPort(),helpfulServer.getvFilerForTunneling(),filerBasedZapi,getConnectionTimeout(prefs,helpfulServer),getTimeout(prefs,helpfulServer),2 == helpfulServer.getTransportType());
				succeeded=true;
			}finally {
				// The thread is looked up again for the possibly revised server. A landing is
				// noted only if the invoke was reached. An error is noted for any failure,
				// including one that happened before launch.
				MCCSlapperThread thread = mccManager.getMCCSlapperThreadCanBeNull(helpfulServer);
				if (shouldLand) {
					if (thread != null) thread.noteLanding();
				}
				if (!succeeded) {
					if (thread != null) thread.noteError();
				}
			}

		}else {
			results = server.invokeElem(filerBasedZapi);
		}
		return results;
	}
	/**
	 * A positive per-server timeout overrides the preference. Zero or a negative value falls back
	 * to prefs. getTimeout below follows the same rule.
	 */
	private int getConnectionTimeout(OfftapPreferences prefs, HelpfulNaServer helpfulServer) {
		if (helpfulServer.getZapiConnectionTimeout() > 0) {
			return helpfulServer.getZapiConnectionTimeout();
		}
		return prefs.getZapiConnectionTimeout();
	}
	private int getTimeout(OfftapPreferences prefs, HelpfulNaServer helpfulServer) {
		if (helpfulServer.getZapiTimeout() > 0) {
			return helpfulServer.getZapiTimeout();
		}
		return prefs.getZapiTimeout();
	}

	/**
	 * Appends the request and the last raw trace output to a per-key file under ./traceoutput.
	 * Only HelpfulNaServer calls produce trace output here.
	 */
	private void writeTraceOutputIfDesired(NaServer server, NaElement sent,String myInFlightKey) throws NaAPIFailedException {
		try {
			if (!prefs.getWantsTraceOutput())
			 return;
			NaElement lastTraceOutput = null;
			if (server instanceof HelpfulNaServer) {
				lastTraceOutput = RawHttpZAPIInvoker.getLastTraceOutput();
			}
			String traceOutput = null;
			if (lastTraceOutput != null) traceOutput = lastTraceOutput.getContent();
			
			if (lastTraceOutput != null) {
				// For example, "volume-get-iter (job:HIGH)" becomes "volume-get-iterjobHIGH",
				// which is both the lock key and the file name.
				String lockKey = myInFlightKey;
				lockKey = lockKey.replaceAll(":","");
				lockKey = lockKey.replaceAll("\\(","");
				lockKey = lockKey.replaceAll("\\)","");
				lockKey = lockKey.replaceAll(" ","");
				String traceDirectory = Utils.addFS(".")+"traceoutput";
				synchronized(ZAPIInvoker.class) {
					// On the first write, an existing directory is emptied and recreated. The flag
					// is set only if the directory then exists, so a failed creation is attempted
					// again on the next write.
					if (!checkedTraceDirectory) {
						if (!new File(traceDirectory).exists()) {
							new File(traceDirectory).mkdirs();
						} else {
						   Utils.deleteFilesRecursive(traceDirectory);
						   new File(traceDirectory).mkdirs();						   
						}
						if (new File(traceDirectory).exists()) {
							checkedTraceDirectory = true;
						}
					}
					traceOutputLockKeys.putIfAbsent(lockKey, lockKey);
					lockKey=traceOutputLockKeys.get(lockKey);
				}
				// Synchronizing on the interned key serializes writers to the same file, while
				// writes to different files proceed in parallel.
				synchronized(lockKey) {
					String filename = Utils.addFS(traceDirectory)+lockKey + ".txt";
					try {
						Utils.writeFile(filename,"Sent " + sent + "\nReceived\n " + traceOutput,true);
					}catch (Throwable t) {
						//if its just a disk full, we don't want to destabilize the application. Nor show a useless error
					}
				}
			}
		}catch (LinkageError t) {
			// trace output is optional
		}
	}
	
	/**
	 * Throws errno 0 once the current operation has run longer than the configured period. For
	 * example, with a period of 600000 ms, 600001 ms elapsed throws. A period of zero or less, or
	 * no recorded start time, disables the check. Any recorded key containing an exemption
	 * substring from the comma-separated list lets the call continue.
	 */
	public void checkForTimeout() throws NaAPIFailedException {
		Long operationStartTime = ZAPIStatsCounter.getInstance().getOperationStartTime();
		if (operationStartTime != null) {
			long beenGoingDuration = System.currentTimeMillis() - operationStartTime;
			long operationalTimeoutPeriod = prefs.getOperationTimeoutPeriod();
			if (operationalTimeoutPeriod > 0) {
				if (beenGoingDuration > operationalTimeoutPeriod) {
					String immortalRequestors = prefs.getOperationTimeoutPeriodExemptions();
					if (StringUtils.isReal(immortalRequestors)) {
						List<String> exemptions = StringUtils.splitIntoList(immortalRequestors,",");
						for (String exemption : exemptions) {
							if (ZAPIStatsCounter.getInstance().getRecordedKey() != null && !ZAPIStatsCounter.getInstance().getRecordedKey().isEmpty()) {
								for (String myRecordedKey : ZAPIStatsCounter.getInstance().getRecordedKey()) {
									if (myRecordedKey.contains(exemption)) return;
								}
							}
						}
					}
					// under Hudson, dump all thread stacks
					if (System.getenv("HUDSON_URL") != null) {
						// Only when the HUDSON_URL environment variable is set, every thread's
						// stack is written to standard error and to the log before the exception
						// is thrown.
						String allStacks = Utils.dumpStackTraceForAllThreads();
						System.err.println(allStacks);
						logger.error(allStacks);
					}
					throw new NaAPIFailedException(0,"Operation timed out - been running " + beenGoingDuration + " milliseconds, with allowable maximum of " + prefs.getOperationTimeoutPeriod());
				}
			}
		}
	}

	public RawHttpZAPIInvoker getRawZapiInvoker() {
		return rawZapiInvoker;
	}

	/**
	 * Replaces the transport used by invokeZapi for all later HelpfulNaServer calls on this
	 * instance.
	 */
	public void setRawZapiInvoker(RawHttpZAPIInvoker rawZapiInvoker) {
		this.rawZapiInvoker = rawZapiInvoker;
	}


}
