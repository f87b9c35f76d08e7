package com.soltevo.offtap.utils;

import com.soltevo.offtap.support.ZAPIStatsCounter;
import com.soltevo.offtap.support.ZapiCache;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Responsible for collecting counter statistics and writing them out.
 * 
 * Selected counters are also forwarded to ZAPIStatsCounter, and long-term
 * trending data is delegated to a {@link LongTermTrender}.
 * 
 */
public class StatsCollector {
    
    /**
     * Recorded values and their timestamps per counter, at most 300 of each.
     */
    protected static ConcurrentHashMap<String, List<Long>> stats = new ConcurrentHashMap<String, List<Long>>();
    /**
     * Index-aligned with stats: the i-th date is when the i-th value was recorded. Both lists are
     * capped at 300 together.
     */
    protected static ConcurrentHashMap<String, List<Date>> statsDates = new ConcurrentHashMap<String, List<Date>>();

    /**
     * Tracks the sum and count of counters, so we can dump averages
     * occasionally, even if stats start rolling over (above threshold)
     */
    protected Map<String, AtomicLong> statsToDurationSum = new ConcurrentHashMap<String, AtomicLong>();
    protected Map<String, AtomicLong> statsToDurationCount = new ConcurrentHashMap<String, AtomicLong>();
    
    private LongTermTrender trender = new LongTermTrender();
    
    public void reset() {
        stats.clear();
        statsDates.clear();
        statsToDurationSum.clear();
        statsToDurationCount.clear();
    }

    private static Pattern timeoutMessage = Pattern
            .compile("running (\\d+) milliseconds");

    private static StatsCollector instance;
    /**
     * Only affects lists created after it is changed; existing lists keep their type.
     */
    private boolean goSingleThreaded = false;

    /**
     * Every construction replaces the shared instance, so getInstance returns the most recently
     * constructed collector.
     */
    public StatsCollector() {
        instance = this;
    }

    public static synchronized StatsCollector getInstance() {
        if (instance == null) {
            instance = new StatsCollector();
        }
        return instance;
    }

    /**
     * Increments the counter by one.
     * @param counter
     */
    public void addCounter(String counter) {
        addCounter(counter, 1L);
    }

    /** Values added here (until they are removed via {@link #removeValueForNextLongTermTrend(String)}) WILL be added to all future long-term trending data.
     * 
     * @param key
     * @param value
     */
    public void addValueForNextLongTermTrend(String key, Object value) {
        trender.addValueForNextLongTermTrend(key, value);
    }

    public Object getValueForNextLongTermTrend(String key) {
    	return trender.getValueForNextLongTermTrend(key);
    }

    public void removeValueForNextLongTermTrend(String key) {
    	trender.removeValueForNextLongTermTrend(key);
    }

    public Set<String> getValuesForNextLongTermTrend() {
    	return trender.getValuesForNextLongTermTrend();
    }
    
    public void addCounter(String counter, long amount) {
    	
    	/*
    	 * Truncate long counter names, keeping the head and the tail.
    	 */
    	if (counter != null && counter.length() > 300) {
    		// Example: a 350-character name becomes the first 270 characters, "..." and the last
    		// 30, which is 303 characters.
    		counter = counter.substring(0,270) + "..." + counter.substring(counter.length() - 30, counter.length());
    	}
        // A timeout counter that says "running <digits> milliseconds" has that duration rounded
        // down to its leading digit so similar timeouts share a counter; others are kept as given.
        Matcher makeMatch = timeoutMessage.matcher(counter);
        if (counter.contains("Operation timed out") && makeMatch.find()) {

            String beenGoingDuration = makeMatch.group(1);
            int numberOfZeroes = beenGoingDuration.length() - 1;
            long numberToRoundOff = Long.parseLong(beenGoingDuration);
            // Keeps only the leading digit. Example: 4567 has 3 trailing digits, and 4567 - 4567 %
            // 1000 = 4000.
            numberToRoundOff = (long) (numberToRoundOff - (numberToRoundOff % Math
                    .pow(10, numberOfZeroes)));

            counter = counter.replaceFirst(beenGoingDuration,
                    Long.toString(numberToRoundOff));
        }

        if (counter.contains("Task of ")) {
            // Example: "Task of 42 failed" becomes "Task failed", so all tasks share one counter.
            counter = counter.replaceAll("Task of \\d+", "Task");
        }

        if (counter.contains("Vvol uuid of ")) {
            // Matches only when a space follows the uuid.
            counter = counter.replaceAll("Vvol uuid of \\S+ ", "Vvol uuid ");
        }
		
        /*
         * Forward persistence counters (except depth counters and the
         * any-operation counter), lock counters and vsc- counters to
         * ZAPIStatsCounter.
         */
        if ((!counter.contains("depth") && counter.startsWith("persistence") && !counter.equals("persistence-manager-any-operation")) || counter.startsWith("lock") || counter.startsWith("vsc-")) {
        	ZAPIStatsCounter.getInstance().addZAPICall(counter,  amount);
        }
        
        // Every 50,000 additions across all counters, the value and date lists are cleared except
        // the rollover ones. Sums and counts are kept.
        synchronized (rolloverCounterLock) {
        	rolloverCounter++;
        	
        	if (rolloverCounter > MAX_SIZE_UNTIL_ROLLOVER) {
        		rolloverCounter = 0;
        		/**
        		 * Add has to come before the following call
        		 */
        		addCounter("rollover-stats");
        		
            	ConcurrentHashMap<String, List<Long>> statsToKeep = new ConcurrentHashMap<String, List<Long>>();
            	ConcurrentHashMap<String, List<Date>> statsDatesToKeep = new ConcurrentHashMap<String, List<Date>>();
            	
            	for (String key : stats.keySet()) {
            		if (key.startsWith("rollover")) {
            			statsToKeep.put(key, stats.get(key));
            			statsDatesToKeep.put(key, statsDates.get(key));
            		}
            	}

            	// Written before clearing, so this report includes every counter up to the
            	// rollover.
            	writeReportToFinalOutput("Intermediate StatsCollector report before rolling over to save memory as of " + new Date());
            	
            	stats.clear();
            	statsDates.clear();
            	
            	stats.putAll(statsToKeep);
            	statsDates.putAll(statsDatesToKeep);
            }
        }
        
        // The concurrent maps create a new counter's lists once, also when two threads add it.
        List<Long> values = stats.computeIfAbsent(counter, k -> makeList());
        List<Date> dates = statsDates.computeIfAbsent(counter, k -> makeList());

		// Past 300 entries, values are dropped from the lists but still added to the sum and count
		// below.
		if (values.size() < 300 && dates.size() < 300) {
			values.add(amount);
			dates.add(new Date());
		}

        statsToDurationSum.computeIfAbsent(counter, k -> new AtomicLong()).getAndAdd(amount);
        statsToDurationCount.computeIfAbsent(counter, k -> new AtomicLong()).incrementAndGet();
    }

    public Map<String, Long> getDurationsAndAverages() {
    	return getDurationsAndAverages("");
    }

    public Map<String, Long> getDurationsAndAverages(String keyBase) {
        Map<String, Long> retVal = new HashMap<String, Long>();
        for (String key : statsToDurationSum.keySet()) {
        	// An empty keyBase matches every key.
        	if (key.contains(keyBase)) {
            Long duration = statsToDurationSum.get(key).longValue();
            Long count = statsToDurationCount.get(key).longValue();
            retVal.put(key + "-total", duration);
            // Integer division; for example, a total of 10 over 3 calls gives an average of 3.
            retVal.put(key + "-average", new Long(duration / count));
        	}
        }
        return retVal;
    }

    /**
     * Sums the totals of all counters whose name contains the given substring.
     */
    public long getTotalValueForCounterSubstring(String counter) {
    	long accumulator = 0;
    	for (String key : getKeys()) {
    		if (key.contains(counter)) {
    			accumulator += getTotalValueForCounter(key);
    		}
    	}
    	return accumulator;
    }
    
    /**
     * Returns the summed value of the counter, or 0 if it is unknown.
     */
    public long getTotalValueForCounter(String counter) {
        AtomicLong val = statsToDurationSum.get(counter);
        if (val != null) {
            return val.longValue();
        } else
            return 0;
    }

    /**
     * Mathematically average (mean) the recorded values of this counter.
     */
    public long getAverageValueForCounter(String counter) {
        // Averages only the retained values (at most 300, and only since the last rollover),
        // unlike the -average built from the sums.
        return Utils.average(getValuesForCounter(counter));
    }

    public List<Long> getValuesForCounter(String counter) {
        List<Long> retVal = stats.get(counter);
        if (retVal == null) {
            // The empty list is not stored, so adding to it records nothing.
            retVal = makeList();
        }
        return retVal;
    }

    public List<Date> getDatesForCounter(String counter) {
        List<Date> retVal = statsDates.get(counter);
        if (retVal == null) {
            retVal = makeList();
        }
        return retVal;
    }

    @SuppressWarnings("unchecked")
	private List makeList() {
        if (goSingleThreaded) {
            return new Vector();
        } else {
            return new CopyOnWriteArrayList();
        }
    }

    public Collection<String> getKeys() {
        return Utils.getSortedList(statsToDurationSum.keySet());
    }

    private int rolloverCounter = 0;
    private Object rolloverCounterLock = new Object();
    private static final int MAX_SIZE_UNTIL_ROLLOVER = 50000;

	/**
	 * Sample all the existing counters and spool them, writing the performance CSV if enabled.
	 */
	public void captureLongTermTrendingData() {
		
		trender.captureLongTermTrendingData();
	}
	
	public void writePerformanceCsvIfApplicable() {

		trender.writePerformanceCsvIfApplicable();
	}

    /**
     * Writes the report to stdout and/or the PERFORMANCE logger, as configured.
     */
    public void writeReportToFinalOutput(String header) {
        if (ZapiCache.isWriteReport()) {
            System.out.println(header);
            System.out.println(writeReport());
        }
        if (ZapiCache.isWriteReportToLogger()) {
            Logger logger = Logger.getLogger("PERFORMANCE");
            
            logger.info(header);
            logger.info(writeReport());
        }
    }

    public String writeReport() {
        StringBuffer retVal = new StringBuffer();

        retVal.append("Aeonflux statistics:\n");
        // Iterates over a copy of the keys so counters added concurrently do not disturb the loop.
        for (String counter : Utils.getSortedList(new CopyOnWriteArrayList<String>(stats
                .keySet()))) {
            long total = 0;
            try {
                for (Long value : stats.get(counter)) {
                    total += value;
                }
            } catch (Throwable t) {
                // better to have inaccurate than none at all
            }
            retVal.append(counter + "=" + total + "("
                    + getValuesForCounter(counter).size() + ")\n");
        }

        return retVal.toString();
    }

    /**
     * Sleeps for the given time and records it under the "lock-" counter of the given name.
     * 
     * @param amount milliseconds to sleep
     * @param lockName name of the lock counter
     */
    public static void sleep(long amount, String lockName) {
        Utils.sleep(amount);

        // Records the requested duration after sleeping, not the measured one.
        getInstance().addCounter("lock-" + lockName, amount);
    }

    public boolean isGoSingleThreaded() {
        return goSingleThreaded;
    }

    public void setGoSingleThreaded(boolean goSingleThreaded) {
        this.goSingleThreaded = goSingleThreaded;
    }
}
