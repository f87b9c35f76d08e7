package com.soltevo.offtap.support;

import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import netapp.manage.NaElement;
import netapp.manage.NaElementFactory;

import org.apache.log4j.Logger;

/** A class used to cache ZAPIResponses so we don't have to always poll the device. Assumes filers return same for same zapi and filer. */
public class ZapiCache {
    /** Constant for no caching allowed. */
    public static final long NO_CACHE = 0;
    /** Constant for ten minutes. */
    public static final long SHORT_CACHE = 600000;
    /** Constant for 21 minutes. */
    public static final long LONG_CACHE = 1260000;

    /** A concurrect map of zapis to messages. */
    private Map zapiMessagesCacheValueMap = Collections.synchronizedMap(new HashMap());
    /** A concurrect map of zapis to times. */
    private Map zapiMessagesCacheTimeMap = Collections.synchronizedMap(new HashMap());

    /** Are we enabling caching (static all instances). */
    private static boolean enableCaching = false;
    /** Should we write a final report. */
    private static boolean writeReport = false;
    /** Should we write the final report to the PERFORMANCE logger. */
    private static boolean writeReportToLogger = false;

    /** We do this as a singleton. */
    private static ZapiCache instance = null;
    /** Some info we gather for a final report. */
    private int cacheHit = 0;
    /** The other side of above. */
    private int cacheMiss = 0;

    /** Sometimes a request should be dumb. */
    private boolean dumb = false;
    /** Should we write to a csv instead, if so where. */
    private static String performanceCsvFile = null;

    /** Are we already trying to do this. */
    private static boolean haveAddedShutdownHook = false;

    /** Gets the instance and creates it, if necessary. Synchronized so only one instance is created.
     * @return The instance. */
    public static synchronized ZapiCache getInstance() {
        // Created lazily on first call; the lock ensures every caller shares one instance and so
        // one pair of maps and counters.
        if (instance == null) {
            instance = new ZapiCache();
        }
        return instance;
    }

    /**
     * While dumb, getValueFromCache always returns null and addZapiToCache stores nothing; neither
     * counts a hit or a miss.
     */
    public void goDumb() {
        dumb = true;
    }

    public void goSmart() {
        dumb = false;
    }

    /** Utility method. Blast all values associated to this string in our map. */
    public void blastCacheValues(String keyString) {
        synchronized (this.zapiMessagesCacheValueMap) {
            // Iterates a copy of the keys so entries can be removed mid-scan. Matching is by
            // substring, so blasting "filer1" also drops keys beginning "filer10:".
            for (String key : new ArrayList<String>(this.zapiMessagesCacheValueMap.keySet())) {
                if (key.contains(keyString)) {
                    this.zapiMessagesCacheValueMap.remove(key);
                    this.zapiMessagesCacheTimeMap.remove(key);
                }
            }
        }
    }

    /** Gets a key to use in the map.
     * @param filer The filer to use in the key.
     * @param server The server to use in the key.
     * @param zapi The zapi to use in the key.
     * @return The key to look up, or, if something went wrong (well, blew up), null. */
    public String getZapiCacheKey(Object filer, Object server, NaElement zapi) {
        String toRet = null;
        try {
            // The key is the text of all three parts, so two zapis with identical XML share an
            // entry. A null part becomes "null". A failure here gives a null key, which callers
            // treat as uncacheable.
            toRet = filer + ":" + server + ":" + zapi;
        } catch (Throwable t) {
            // just don't rly care
        }
        return toRet;
    }

    /** Gets the valuefrom the cache, or, if we don't have a valid one, returns null.
     * @param filer The filer to get results from.
     * @param server The server execting a request to that filer.
     * @param zapi The specific zapi being asked for.
     * @param howLongToCacheFor The maximum age allowed.
     * @return The cached value, or, if we don't have such a value, null. */
    public Object getValueFromCache(Object filer, Object server, NaElement zapi,
            long howLongToCacheFor) {
        if (this.dumb)
            return null; // sometimes dumb is good!
        Object cachedValue = null;
        Object cachedTime = null;
        boolean useZapiCache = false;
        String zapiCacheKey = getZapiCacheKey(filer, server, zapi);
        // Returns before the miss counter, so unkeyable lookups are not counted.
        if (zapiCacheKey == null)
            return null; // no key could be built for this zapi
        // Both reads happen under the value map's lock, the same lock blastCacheValues and
        // enableCaching take.
        synchronized (this.zapiMessagesCacheValueMap) {
            cachedValue = this.zapiMessagesCacheValueMap.get(zapiCacheKey);
            cachedTime = this.zapiMessagesCacheTimeMap.get(zapiCacheKey);
        }
        if (cachedTime != null) {
            // Fresh only while strictly younger than the limit. With SHORT_CACHE (600000), an
            // entry 599999 ms old is served and one 600000 ms old is not. NO_CACHE (0) never
            // serves anything.
            long howFarBack = System.currentTimeMillis() - (Long) cachedTime;
            if (howFarBack < howLongToCacheFor) {
                useZapiCache = true;
            }
        }
        // Entries are stored and aged even while caching is disabled; only serving depends on the
        // flag.
        if ((useZapiCache) && (ZapiCache.enableCaching)) {
            // Strings are reparsed on every hit. If parsing fails, the lookup falls through and
            // counts as a miss, as does any stored type other than String or Pair.
            if (cachedValue instanceof String) {
                try {
                    cachedValue = NaElementFactory.fromString((String) cachedValue);
                    synchronized (this) { this.cacheHit += 1; }
                    return (NaElement) cachedValue;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (cachedValue instanceof Pair) {
                try {
                    synchronized (this) { this.cacheHit += 1; }
                    return (Pair) cachedValue;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        synchronized (this) { this.cacheMiss += 1; }
        return null; // don't have it or it's too old
    }

    /** Adds a ZAPI response to the cache, unless dumb.
     * @param filer The filer to cache.
     * @param server The server who asked for the information.
     * @param zapi The zapi queried.
     * @param results The result of the query. May be an xml string, a NaElement, or a Pair */
    public void addZapiToCache(Object filer, Object server, NaElement zapi, Object results) {
        String zapiCacheKey = getZapiCacheKey(filer, server, zapi);
        if (zapiCacheKey == null)
            return;
        if (this.dumb)
            return; // quick out
        synchronized (this.zapiMessagesCacheValueMap) {
            // The map may reach 2501 entries; the next add then empties both maps entirely rather
            // than evicting old entries.
            if (this.zapiMessagesCacheValueMap.size() > 2500) {
                this.zapiMessagesCacheValueMap.clear();
                this.zapiMessagesCacheTimeMap.clear();
            }
        }
        // NaElements are stored as their XML text, which keeps the value map writable by the
        // shutdown hook.
        if (results instanceof NaElement) {
            this.zapiMessagesCacheValueMap.put(zapiCacheKey, "" + results);
        } else {
            this.zapiMessagesCacheValueMap.put(zapiCacheKey, results);
        }
        // Re-adding a key restarts its age from now.
        this.zapiMessagesCacheTimeMap.put(zapiCacheKey, System.currentTimeMillis());
    }

    /** Engages the cache, loading any caches saved to disk and, once, registering a shutdown hook
     * that saves them again and writes the configured reports. */
    public static void enableCaching() {
        // Static, so this turns serving on for every caller of the singleton.
        ZapiCache.enableCaching = true;
        String messageCacheFilename = "zapi_message_cache.ser";
        String timeCacheFilename = "zapi_time_cache.ser";
        try {
            // Relative names, so the files are read from the working directory. Any failure, such
            // as a missing or wrong-typed file, is swallowed and leaves the cache empty or partly
            // loaded.
            Object existingMessagesCache = Utils.readObjectFromFile(messageCacheFilename);
            Object existingTimingsCache = Utils.readObjectFromFile(timeCacheFilename);
            synchronized (ZapiCache.getInstance().zapiMessagesCacheValueMap) {
                if (existingMessagesCache instanceof Map) {
                    Map existingMessageCacheMap = (Map) existingMessagesCache;
                    for (Object message : existingMessageCacheMap.keySet()) {
                        // Restored entries keep their saved times, so one is served only if it is
                        // still younger than the caller's limit. A value with no matching time is
                        // never served.
                        ZapiCache.getInstance().zapiMessagesCacheValueMap.put(message,
                                ((Map) existingMessagesCache).get(message));
                        ZapiCache.getInstance().zapiMessagesCacheTimeMap.put(message,
                                ((Map) existingTimingsCache).get(message));
                    }
                }
            }
        } catch (Throwable e) {
            // nothing to do
        }
        // Repeated calls register only one hook.
        if (!ZapiCache.haveAddedShutdownHook) {
            // two task: write report if configured and write caches
            ZapiCache.haveAddedShutdownHook = true;
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    try {
                        // The caches are saved only if caching is still enabled at shutdown. The
                        // hit/miss reports and the ZAPIStatsCounter report do not depend on this
                        // flag.
                        if (ZapiCache.enableCaching) {
                            Utils.writeObjectToFile("zapi_message_cache.ser",
                                    (Serializable) ZapiCache.getInstance().zapiMessagesCacheValueMap);
                            Utils.writeObjectToFile("zapi_time_cache.ser",
                                    (Serializable) ZapiCache.getInstance().zapiMessagesCacheTimeMap);
                        }
                        if (ZapiCache.writeReport) {
                            System.out.println(ZapiCache.getInstance().cacheHit
                                    + " cache hits and " + ZapiCache.getInstance().cacheMiss
                                    + " cache misses");
                        }
                        if (ZapiCache.writeReportToLogger) {
                            Logger logger = Logger.getLogger("PERFORMANCE");
                            logger.info(ZapiCache.getInstance().cacheHit + " cache hits and "
                                    + ZapiCache.getInstance().cacheMiss + " cache misses");
                        }
                        ZAPIStatsCounter
                                .getInstance()
                                .writeReportToFinalOutput(
                                        "Aeonflux Performance information as of " + new Date()
                                                + ".\n", true);
                    } catch (Throwable t) {
                        // ignore...
                    }
                }
            }));
        }
    }

    /** Disables caching. */
    public void disableCaching() {
        // Instance method, but it clears the static flag for all callers.
        ZapiCache.enableCaching = false;
    }

    /** Determines if caching is enabled.
     * @return True if caching is enabled, false otherwise. */
    public static boolean getEnableCaching() {
        return enableCaching;
    }

    /** Sets whether to write a summary report on cache hits and misses at shutdown. */
    public static synchronized void setWriteReport(boolean writeReport) {
        ZapiCache.writeReport = writeReport;
    }

    /** Sets whether to write a summary report on cache hits and misses at shutdown, using the
     * logger! */
    public static synchronized void setWriteReportToLogger(boolean writeReport) {
        ZapiCache.writeReportToLogger = writeReport;
    }

    /** @return the writeReport */
    public static boolean isWriteReport() {
        return writeReport;
    }

    /** @return the writeReportToLogger */
    public static boolean isWriteReportToLogger() {
        return ZapiCache.writeReportToLogger;
    }

    /**
     * @return the performanceCsvFile
     */
    public static String getPerformanceCsvFile() {
        return performanceCsvFile;
    }

    /**
     * @param arg
     *            the performanceCsvFile to set
     */
    public static void setPerformanceCsvFile(String arg) {
        performanceCsvFile = arg;
    }

    /**
     * @return the number of cached values
     */
    public long getZapiCacheSize() {
        return this.zapiMessagesCacheValueMap.size();
    }
}
