package com.soltevo.offtap3.internal.ontap.support;

import com.soltevo.offtap3.internal.ontap.utils.StatsCollector;
import com.soltevo.offtap3.internal.ontap.zapi.NaElementFactory;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.utils.Pair;
import com.soltevo.offtap3.utils.Utils;
import com.soltevo.offtap3.utils.WhatsHappeningMonitor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Process-wide cache of ZAPI responses keyed by filer, server and request text, with a parallel
 * map of insertion times in milliseconds. An entry is returned only while it is younger than the
 * age the caller allows.
 */
public class ZapiCache {
	private static final Logger LOGGER = Logger.getLogger(ZapiCache.class);
	/**
	 * With an allowed age of 0 the check howFarBack < 0 fails for any entry stored at or before
	 * now, so every lookup misses.
	 */
	public final static long NO_CACHE = 0;
	public final static long SHORT_CACHE = 1000 * 60 * 10L; // 10 minutes
	public final static long LONG_CACHE = 1000 * 60 * 21L; // 21 minutes

	/**
	 * Both maps are guarded together by the value map's monitor wherever an entry is read, removed
	 * or cleared as a pair.
	 */
	private Map zapiMessagesCacheValueMap = Collections.synchronizedMap(new HashMap());
	private Map zapiMessagesCacheTimeMap = Collections.synchronizedMap(new HashMap());

	private static boolean enableCaching = false;
	private static boolean writeReport = false;
	private static boolean writeReportToLogger = false;

	// singleton
	private static ZapiCache instance = null;
	private int cacheHit = 0;
	private int cacheMiss = 0;
	private boolean dumb = false;
	private static String performanceCsvFile = null;
	private static boolean haveAddedShutdownHook = false;
	private static Set<String> pendingBlasts = new CopyOnWriteArraySet<String>();
	private static final AtomicInteger pendingBlastCount = new AtomicInteger();

	/**
	 * Synchronized lazy creation. The class still has its default public constructor, so other
	 * instances can exist.
	 */
	public static synchronized ZapiCache getInstance() {
		if (instance == null) {
			instance = new ZapiCache();
		}

		return instance;
	}

	/**
	 * The ZapiCache will operate in a non-caching state, ie. it treat all values
	 * in the cache as expired.
	 */
	public void goDumb() {
		this.dumb = true;
	}

	/**
	 * The ZapiCache will enter its previous state--either caching or not
	 */
	public void goSmart() {
		this.dumb = false;
	}

	/**
	 * Whenever you do anything where you feel like the result of the command
	 * that was previously run should be regarded as obsolete, you should call
	 * this method. All cache entries containing any of the passed in strings
	 * will be removed.
	 * 
	 * @param keyStrings The array of subcstrings that may be contained in cache
	 *            entries that will be removed
	 */
	public void blastCacheValues(String... keyStrings)

	{
		for (String keyString : keyStrings) {
			blastCacheValues(keyString);
		}
	}

	/**
	 * Checks to see if any thread is in the process of executing keyString
	 */
	private boolean anyRelevantInFlight(String keyString) {
		WhatsHappeningMonitor zapiInFlightDetails = WhatsHappeningMonitor.getMonitor("zapi-in-flight");
		for (Thread inFlight : zapiInFlightDetails.getCurrentlyInFlightThreads()) {
			String requestor = zapiInFlightDetails.getRequestor(inFlight);
			String value = zapiInFlightDetails.getValue(inFlight);
			if (requestor == null) {
				requestor = "";
			}
			if (value == null) {
				value = "";
			}
			if (requestor.contains(keyString) || value.contains(keyString)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whenever you do anything where you feel like the result of the command
	 * that was previously run should be regarded as obsolete, you should call
	 * this method. All cache entries containing the passed in string will be
	 * removed.
	 * 
	 * @param keyString The substring that may be contained in cache entries that
	 *            will be removed
	 */
	public void blastCacheValues(String keyString) {
		// While dumb, blasts are skipped entirely, so stale entries stay and become readable again
		// after goSmart.
		if (this.dumb) {
			return;
		}

		int sleepCount = 0;
		// Registered before waiting, so every lookup for any key misses until this sweep ends. The
		// finally block removes it even if the sweep throws.
		pendingBlastCount.incrementAndGet();
		pendingBlasts.add(keyString);
		// Polls in 20 ms steps until no in-flight request's requestor or value contains keyString.
		// A debug line is logged at sleeps 99, 199 and so on.
		while (anyRelevantInFlight(keyString)) {
			StatsCollector.sleep(20, "zapi-cache-blast");
			sleepCount++;
			if (sleepCount % 100 == 99) {
				LOGGER.debug("Waiting to clear zapi cache for " + sleepCount);
			}
		}
		if (sleepCount > 0) {
			// Counts up to 10 are kept exact. Larger counts are rounded down, so 37 sleeps are
			// counted as 30.
			if (sleepCount > 10) {
				sleepCount /= 10;
				sleepCount *= 10; // round down to nearest multiple of 10
			}
			StatsCollector.getInstance().addCounter("zapi-cache-blast-sleep-" + sleepCount);
		}
		try {
			synchronized (zapiMessagesCacheValueMap) {
				// Iterates over a copy of the keys so that removing entries does not break the
				// iteration.
				for (String key : new ArrayList<String>(zapiMessagesCacheValueMap.keySet())) {
					if (key.contains(keyString)) {
						zapiMessagesCacheValueMap.remove(key);
						zapiMessagesCacheTimeMap.remove(key);
					}
				}
			}
		} finally {
			pendingBlasts.remove(keyString);
			pendingBlastCount.decrementAndGet();
		}
	}

	/**
	 * The key is built from each argument's toString, so a null argument appears as "null". A
	 * RuntimeException from toString yields null, which callers treat as uncacheable.
	 */
	public String getZapiCacheKey(Object filer, Object server, NaElement zapi) {
		try {
			return filer + ":" + server + ":" + zapi;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Method for obtaining a previous ZAPI that was cached without generating
	 * network traffic to the Filer/Filer. Returns null if no such cache value
	 * exists.<BR>
	 * <BR>
	 * Please note that <B>all</B> parameters are used in the <I>case sensitive</I>
	 * lookup of the Filer response.
	 * 
	 * @param filer - the address of the filer to be searched for a result
	 * @param server - the address of the ZAPIClient trying to communicate with
	 *            your Filer
	 * @param zapi - the ZAPI that will be executed on the Filer
	 * @param howLongToCacheFor represents the amount of time that the user wishes
	 *            to use a non-expired cached value. If you wish to disable
	 *            caching, simply set <code>howLongToCacheFor</code> to
	 *            <code>NO_CACHE</code>. If you want a <i>short</i> cache, set to
	 *            <code>SHORT_CACHE</code>; if you want a <i>long</i> cache, set
	 *            to <code>LONG_CACHE</code>.
	 * @return Returns the cached version of zapi on the Filer specified by filer
	 *         and server, or null if no such similar ZAPI has been called
	 *         previously.
	 */
	public Object getValueFromCache(Object filer, Object server, NaElement zapi, long howLongToCacheFor) {
		if (this.dumb) {
			return null;
		}
		// A pending blast for any substring suppresses reads of every key, not only matching ones.
		if (pendingBlastCount.get() > 0) //must be a new cache blast request in effect , we should not read from it - its very inaccurate
		{
			return null;
		}

		Object cachedValue = null;
		Object cachedTime = null;
		boolean useZapiCache = false;
		String zapiCacheKey = getZapiCacheKey(filer, server, zapi);
		if (zapiCacheKey == null) {
			return null;
		}
		synchronized (zapiMessagesCacheValueMap) {
			cachedValue = (zapiMessagesCacheValueMap.get(zapiCacheKey));

			cachedTime = (zapiMessagesCacheTimeMap.get(zapiCacheKey));
		}
		long howFarBack = 0; // setting default value to 0 ms

		// An entry without a stored time never hits.
		if (cachedTime != null) {
			howFarBack = System.currentTimeMillis() - ((Long) cachedTime);
			if (howFarBack < (howLongToCacheFor))
			{
				useZapiCache = true;
			}
		}

		// The age test runs before the enableCaching check, so with caching disabled every lookup
		// is still counted as a miss. Entries are stored regardless of this flag.
		if (useZapiCache && (enableCaching)) {
			// String values are parsed into a new NaElement on every hit. A parse failure falls
			// through to a miss, and values that are neither String nor Pair always miss.
			if (cachedValue instanceof String) {
				try {
					NaElement cachedElement = NaElementFactory.fromString((String) cachedValue);
					StatsCollector.getInstance().addCounter("zsc-cache-hit");
					synchronized (this) {
						cacheHit++;
					}
					return cachedElement;
				} catch (IOException e) {
					LOGGER.warn("Could not build element from cached value " + cachedValue, e);
				} catch (SAXException e) {
					LOGGER.warn("Could not build element from cached value " + cachedValue, e);
				}
			}
			if (cachedValue instanceof Pair) {
				StatsCollector.getInstance().addCounter("zsc-cache-hit");
				synchronized (this) {
					cacheHit++;
				}
				return cachedValue;
			}
		}
		StatsCollector.getInstance().addCounter("zsc-cache-miss");
		synchronized (this) {
			cacheMiss++;
		}
		return null;
	}

	/**
	 * Method for adding the results of a ZAPI call to an internal cache. Cached
	 * ZAPIs can be retrieved with the <code>getValueFromCache</code> method.
	 * NaElement results are stored as their string form.<BR>
	 * <BR>
	 * Please note that <B>all</B> parameters are used in the <I>case sensitive</I>
	 * lookup of the Filer response, except result, which is not directly used as
	 * the lookup key.
	 * 
	 * @param filer - the address of the filer to be searched for a result
	 * @param server - the address of the ZAPIClient trying to communicate with
	 *            your Filer
	 * @param zapi - the ZAPI to add to the cache
	 * @param results - the cached Filer response to zapi
	 */
	public void addZapiToCache(Object filer, Object server, NaElement zapi, Object results) {
		String zapiCacheKey = getZapiCacheKey(filer, server, zapi);
		// Going dumb also stops new entries from being stored.
		if (zapiCacheKey == null || this.dumb) {
			return;
		}
		synchronized (zapiMessagesCacheValueMap) {
			// Once the cache passes 5000 entries it is emptied completely rather than evicting the
			// oldest entries.
			if (zapiMessagesCacheValueMap.size() > 5000) {
				zapiMessagesCacheValueMap.clear();
				zapiMessagesCacheTimeMap.clear();
			}

		}
		// NaElement results are stored as their string form and rebuilt by getValueFromCache.
		if (results instanceof NaElement) {
			zapiMessagesCacheValueMap.put(zapiCacheKey, ("" + results));
		} else {
			zapiMessagesCacheValueMap.put(zapiCacheKey, results);
		}
		zapiMessagesCacheTimeMap.put(zapiCacheKey, System.currentTimeMillis());
	}

	/**
	 * enables caching of Zapis. Zaps are written to a file zapi_message_cache.ser
	 */
	public static void enableCaching() {
		getInstance().enableCachingInternal();
	}

	public void enableCachingInternal() {
		enableCaching = true;
		String messageCacheFilename = "zapi_message_cache.ser";
		String timeCacheFilename = "zapi_time_cache.ser";
		try {
			Object existingMessagesCache = Utils.readObjectFromFile(messageCacheFilename);
			Object existingTimingsCache = Utils.readObjectFromFile(timeCacheFilename);
			// Operates on the singleton, which need not be this.
			synchronized (getInstance().zapiMessagesCacheValueMap) {
				if (existingMessagesCache instanceof Map) {
					boolean load = true;
					// Files are loaded only into an empty cache, so entries already in memory are
					// never overwritten. Any exception while reading or casting leaves the cache
					// as it was.
					if ((getInstance().zapiMessagesCacheTimeMap != null) && (getInstance().zapiMessagesCacheTimeMap.size() > 0)) {
						load = false;
					}
					if (load) {
						Map existingMessageCacheMap = (Map) existingMessagesCache;
						for (Object message : existingMessageCacheMap.keySet()) {
							getInstance().zapiMessagesCacheValueMap.put(message, ((Map) existingMessagesCache).get(message));
							getInstance().zapiMessagesCacheTimeMap.put(message, ((Map) existingTimingsCache).get(message));
						}
					}
				}
			}

		} catch (Exception e) {
			// Do nothing - no cache file
		}
		// The hook is added at most once per process. It writes the maps only if caching is still
		// enabled at exit.
		if (!haveAddedShutdownHook) {
			haveAddedShutdownHook = true;
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (enableCaching) {
							// The synchronized wrapper from Collections is itself Serializable,
							// which this cast relies on.
							Utils.writeObjectToFile("zapi_message_cache.ser", (Serializable) getInstance().zapiMessagesCacheValueMap);
							Utils.writeObjectToFile("zapi_time_cache.ser", (Serializable) getInstance().zapiMessagesCacheTimeMap);
						}

						if (writeReport)
							System.out.println(getInstance().cacheHit + " cache hits and " + getInstance().cacheMiss + " cache misses");
						if (writeReportToLogger) {
							Logger logger = Logger.getLogger("PERFORMANCE");
							logger.info(getInstance().cacheHit + " cache hits and " + getInstance().cacheMiss + " cache misses");
						}

						ZAPIStatsCounter.getInstance().writeReportToFinalOutput("Aeonflux Performance information as of " + new Date() + ".\n", true);
					} catch (Exception e) {
					}
				}
			}));
		}
	}

	/**
	 * disables caching, but does not clear the cache.
	 */
	public static void disableCaching() {
		enableCaching = false;
	}

	/**
	 * Gets the flag for determining whether we are caching or not
	 */
	public static boolean getEnableCaching() {
		return enableCaching;
	}

	public static synchronized void setWriteReport(boolean writeReport) {
		ZapiCache.writeReport = writeReport;
	}

	public static synchronized void setWriteReportToLogger(boolean writeReport) {
		ZapiCache.writeReportToLogger = writeReport;
	}

	public static boolean isWriteReport() {
		return writeReport;
	}

	public static boolean isWriteReportToLogger() {
		return writeReportToLogger;
	}

	/**
	 * @return the performanceCsvFile
	 */
	public static String getPerformanceCsvFile() {
		return performanceCsvFile;
	}

	/**
	 * @param arg the performanceCsvFile to set
	 */
	public static void setPerformanceCsvFile(String arg) {
		performanceCsvFile = arg;
	}

	public long getZapiCacheSize() {
		return zapiMessagesCacheValueMap.size();
	}

}
