/*
 * Collects timing statistics for storage-management API calls and similar operations, and renders
 * them as text reports. It is used as a process-wide singleton. Each addZAPICall stores the
 * duration in four places: a capped sample list, a matching list of timestamps, a running sum and
 * a running count. It can also tag the call with the calling thread's recorded keys, and
 * optionally build a per-key cost breakdown. Reports, value maps and averages are read back from
 * that shared state. Every 50000 recorded calls or counters, the sample lists and extra counters
 * are cleared, while sums, counts and recorded keys survive.
 */
package com.soltevo.offtap.support;

import com.soltevo.offtap.utils.Pair;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import netapp.manage.NaElement;

import org.apache.log4j.Logger;

public class ZAPIStatsCounter {

    /**
     * Construction time of the counter; the report shows uptime measured from it.
     */
    private long loadTime = System.currentTimeMillis();
    /**
     * -1 means no call has been recorded yet; it is set on the first addZAPICall or the first
     * report.
     */
    private long firstCallTime = -1;

    private static final String TOTAL_CALLS_KEY = "Total";
    /**
     * Sample durations per call name, capped at 3000 entries each and cleared on rollover; the
     * report lines, totals and getAllValues are built from these.
     */
    private Map<String, List<Long>> zapiCallsToDurations = new ConcurrentHashMap<String, List<Long>>();
    /**
     * Timestamps kept in step with zapiCallsToDurations, because both lists are appended together
     * under the same cap.
     */
    private Map<String, List<Date>> zapiCallsToDates = new ConcurrentHashMap<String, List<Date>>();
    /**
     * Running sum and count per call name. Unlike the sample lists, a partial reset leaves them
     * alone, so getDurationsAndAverages covers the whole period since the last full reset.
     */
    private Map<String, AtomicLong> zapiCallToDurationSum = new ConcurrentHashMap<String, AtomicLong>();
    private Map<String, AtomicLong> zapiCallToDurationCount = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Free-form counters summed by addCounter; they are cleared by every reset, including a
     * rollover.
     */
    private Map<String, Long> extraCounters = new ConcurrentHashMap<String, Long>();

    private static ZAPIStatsCounter instance = null;

    /**
     * Per-thread list of operation keys. Each call made on this thread is attributed to every key
     * in the list.
     */
    private ThreadLocal<List<String>> recordedKey = new ThreadLocal<List<String>>();
    /**
     * Per-thread start time, only stored and returned here.
     */
    private ThreadLocal<Long> operationStartTime = new ThreadLocal<Long>();

    // Maps each recorded key to the set of calls that happened as part of that operation
    private Map<String, Set<String>> recordedCalls = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Chooses between copy-on-write and plain collections for lists and sets created from now on.
     */
    private boolean isSynchronized = true;
    private boolean demandRecordedKey = false;

    /**
     * Counts addZAPICall and addCounter invocations since the last rollover.
     */
    private int rolloverCounter = 0;
    private static final int MAX_SIZE_UNTIL_ROLLOVER = 50000;

    /**
     * Recorded key -> call name -> pair of (invocation count, total duration), filled only while
     * costBreakdownMode is on.
     */
    private Map<String, Map<String, Pair<AtomicLong, AtomicLong>>> costBreakdowns =
            new ConcurrentHashMap<String, Map<String, Pair<AtomicLong, AtomicLong>>>();

    private boolean costBreakdownMode = false;

    /**
     * Creates the instance lazily. The method is synchronized, so concurrent first callers cannot
     * create two instances.
     */
    public static synchronized ZAPIStatsCounter getInstance() {
        if (instance == null) {
            instance = new ZAPIStatsCounter();
        }
        return instance;
    }

    /**
     * Builds "<name>-total" and "<name>-average" entries from the running sums and counts. Names
     * that do not already start with zapi, lock, persistence or vsc get a "zapi-" prefix. The
     * average uses integer division, so a sum of 10 over 3 calls gives 3.
     */
    public synchronized Map<String, Long> getDurationsAndAverages() {
        Map<String, Long> retVal = new HashMap<String, Long>();

        for (String key : zapiCallToDurationSum.keySet()) {
            Long duration = zapiCallToDurationSum.get(key).longValue();
            Long count = zapiCallToDurationCount.get(key).longValue();
            String zapiKey = key;
            if (!key.startsWith("zapi") && !key.startsWith("lock") && !key.startsWith("persistence") && !key.startsWith("vsc")) {
                zapiKey = "zapi-" + key;
            }
            retVal.put(zapiKey + "-total", duration);
            retVal.put(zapiKey + "-average", new Long(duration / count));
        }

        return retVal;
    }

    /**
     * Runs while the caller holds the monitor. The counter is incremented before the check, so the
     * partial reset happens on the 50001st invocation and the counter then starts again from 0.
     */
    private void rolloverIfNecessary() {
        rolloverCounter++;
        if (rolloverCounter > MAX_SIZE_UNTIL_ROLLOVER) {
            rolloverCounter = 0;
            StatsCollector.getInstance().addCounter("rollover-zapis");
            reset(false);
        }
    }

    public synchronized void reset() {
        reset(true);
    }

    /**
     * A partial reset clears only the sample lists, dates and extra counters. A full reset also
     * clears the recorded keys, running sums and counts, and cost breakdowns.
     */
    public synchronized void reset(boolean full) {
        zapiCallsToDurations.clear();
        zapiCallsToDates.clear();
        extraCounters.clear();

        if (full) {
            recordedCalls.clear();
            zapiCallToDurationSum.clear();
            zapiCallToDurationCount.clear();
            costBreakdowns.clear();
        }
    }

    /**
     * Derives the call name from the element's text through getZapiPerformanceKey. For example,
     * "<volume-list-info>..." becomes "zapi-volume-list-info". Null elements are ignored.
     */
    public synchronized void addZAPICall(NaElement zapiCall, long duration) {
        if (zapiCall != null) {
            String callName = getZapiPerformanceKey(zapiCall.toString());
            if (!callName.startsWith("zapi")) {
                callName = "zapi-" + callName;
            }

            this.addZAPICall(callName, duration);
        }
    }

    /**
     * Raw types let the same helper serve both the Long and Date lists.
     */
    private List getNewList() {
        if (isSynchronized) {
            return new CopyOnWriteArrayList();
        } else {
            return new ArrayList();
        }
    }

    private Set getNewSet() {
        if (isSynchronized) {
            return new CopyOnWriteArraySet();
        } else {
            return new HashSet();
        }
    }

    /**
     * The lock is taken in separate blocks: once for the rollover, once on the thread's key list,
     * and once for the per-call maps. The recorded-key work therefore does not hold the counter's
     * monitor.
     */
    public void addZAPICall(String callName, long duration) {
        long startTime = System.currentTimeMillis();
        synchronized (this) {
            rolloverIfNecessary();
        }

        // With an empty list, which getRecordedKey creates by default, no keys are attributed and
        // demandRecordedKey does not throw; the exception is raised only for a null element in the
        // list.
        List<String> rkList = getRecordedKey();

        synchronized (rkList) {
            for (String myRecordedKey : rkList) {
                if (myRecordedKey != null) {
                    Set<String> recordedForThisValue = recordedCalls.get(myRecordedKey);
                    if (recordedForThisValue == null) {
                        recordedForThisValue = getNewSet();
                        recordedCalls.put(myRecordedKey, recordedForThisValue);
                    }
                    // The value is a set, so repeated calls of one name under a key are stored
                    // once.
                    recordedForThisValue.add(callName);

                    if (costBreakdownMode) {
                        Map<String, Pair<AtomicLong, AtomicLong>> costBreakdownsForThisZapi = costBreakdowns.get(myRecordedKey);
                        if (costBreakdownsForThisZapi == null) {
                            costBreakdownsForThisZapi = new ConcurrentHashMap<String, Pair<AtomicLong, AtomicLong>>();
                            costBreakdowns.put(myRecordedKey, costBreakdownsForThisZapi);
                        }

                        Pair<AtomicLong, AtomicLong> durationsForThisCallOnThisBreakdown = costBreakdownsForThisZapi.get(callName);
                        if (durationsForThisCallOnThisBreakdown == null) {
                            // Pair A is the invocation count, starting at 1 for this first call,
                            // and pair B is the accumulated duration added just below.
                            durationsForThisCallOnThisBreakdown = new Pair<AtomicLong, AtomicLong>(new AtomicLong(1), new AtomicLong(0));
                            costBreakdownsForThisZapi.put(callName, durationsForThisCallOnThisBreakdown);
                        } else {
                            durationsForThisCallOnThisBreakdown.getA().incrementAndGet();
                        }

                        durationsForThisCallOnThisBreakdown.getB().addAndGet(duration);
                    }
                } else {
                    if (demandRecordedKey) {
                        throw new IllegalArgumentException("Demand Recorded Key set when we received zapi of " + callName
                                + " but no recorded key present - are we running in a thread that didn't transfer over the ThreadLocal information?");
                    }
                }
            }
        }

        // Checked outside the lock, so it only marks roughly when the first call arrived.
        if (firstCallTime == -1) {
            firstCallTime = System.currentTimeMillis();
        }
        synchronized (this) {
            List<Long> durationsForCall = zapiCallsToDurations.get(callName);
            if (durationsForCall == null) {
                durationsForCall = getNewList();
                zapiCallsToDurations.put(callName, durationsForCall);
            }

            List<Date> datesForCall = zapiCallsToDates.get(callName);
            if (datesForCall == null) {
                datesForCall = getNewList();
                zapiCallsToDates.put(callName, datesForCall);
            }

            // Samples stop at 3000 per name until the next rollover, but the sum and count below
            // keep growing; report lines can therefore cover fewer calls than the averages do.
            if (durationsForCall.size() < 3000 && datesForCall.size() < 3000) {
                durationsForCall.add(duration);
                datesForCall.add(new Date());
            }

            AtomicLong currentSum = zapiCallToDurationSum.get(callName);
            if (currentSum == null) {
                currentSum = new AtomicLong();
                zapiCallToDurationSum.put(callName, currentSum);
            }
            currentSum.getAndAdd(duration);

            AtomicLong currentCount = zapiCallToDurationCount.get(callName);
            if (currentCount == null) {
                currentCount = new AtomicLong();
                zapiCallToDurationCount.put(callName, currentCount);
            }
            currentCount.incrementAndGet();
        }

        // The time spent on this bookkeeping is itself reported to StatsCollector.
        long accountingDuration = (System.currentTimeMillis() - startTime);
        StatsCollector.getInstance().addCounter("zsc-accounting-duration", accountingDuration);
    }

    public void addCounter(String key) {
        addCounter(key, 1);
    }

    /**
     * Accumulates into extraCounters and counts toward the rollover. A key that is new starts from
     * 0.
     */
    public void addCounter(String key, long counter) {
        synchronized (this) {
            rolloverIfNecessary();

            Long existingValue = extraCounters.get(key);
            if (existingValue == null) {
                existingValue = new Long(0);
            }
            existingValue += counter;
            extraCounters.put(key, existingValue);
        }
    }

    /**
     * Captures trending data first and then writes through the singleton, with a timestamped
     * header.
     */
    public void writePeriodicReport() {
        StatsCollector.getInstance().captureLongTermTrendingData();
        getInstance().writeReportToFinalOutput("Intermediate report at " + new Date() + StringUtils.getNewLine(), true);
    }

    /**
     * The report is built separately for each enabled destination. With both flags on,
     * writeReport, and the StatsCollector work it triggers, runs twice.
     */
    public void writeReportToFinalOutput(String header, boolean includeStatsCollector) {
        if (ZapiCache.isWriteReport()) {
            System.out.println(writeReport(header, includeStatsCollector));
        }

        if (ZapiCache.isWriteReportToLogger()) {
            Logger logger = Logger.getLogger("PERFORMANCE");
            logger.info(writeReport(header, includeStatsCollector));
        }
    }

    public synchronized String writeReport() {
        return writeReport("Aeonflux Performance information as of " + new Date() + ".\n", true);
    }

    /**
     * Returns the live inner map, or null when nothing was recorded for the key or breakdown mode
     * was off.
     */
    public Map<String, Pair<AtomicLong, AtomicLong>> getCostBreakdownForKey(String key) {
        return costBreakdowns.get(key);
    }

    /**
     * The report lists the uptime and the minutes since the first call, then a Total line over all
     * samples. One line per call name follows, ordered by reversing Utils.getKeysSortedByValues on
     * the per-name totals. Then come the recorded keys, the optional cost breakdowns and the extra
     * counters.
     */
    public synchronized String writeReport(String header, boolean includeStatsCollector) {
        if (firstCallTime == -1) {
            firstCallTime = System.currentTimeMillis();
        }

        StringBuffer report = new StringBuffer();

        report.append(header);

        long now = System.currentTimeMillis();

        report.append("System has been up for " + convertMillisToMinutes(now - loadTime)
                + " minutes of uptime and " + convertMillisToMinutes(now - firstCallTime) + " minutes since first call came in.\nSpecific calls:\n");

        Map callsToTotalDurations = calculateTotalDurations();

        Map masterMap = calculateMasterMap();

        report.append(writeLine("Total", masterMap));

        List<String> keysByDuration = Utils.getKeysSortedByValues(callsToTotalDurations);
        Collections.reverse(keysByDuration);

        for (String key : keysByDuration) {
            report.append(writeLine(key, zapiCallsToDurations));
        }

        Map recordedValues = getRecordedZapisSorted();

        if (recordedValues.size() > 0) {
            report.append("Recorded Values:\n");
            for (Iterator iterator = Utils.getSortedList(recordedValues.keySet()).iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                String printableKey = key;
                // Long keys are cut to 80 characters for display only; the lookup still uses the
                // full key.
                if (printableKey.length() > 80) {
                    printableKey = printableKey.substring(0, 80);
                }

                report.append(printableKey + ": " + recordedValues.get(key) + "\n");

                if (costBreakdownMode) {
                    Map<String, Pair<AtomicLong, AtomicLong>> currentCostBreakdown = costBreakdowns.get(key);
                    // The distinct total durations are sorted and reversed, and every call whose
                    // total equals each value is printed. The set ensures that calls sharing a
                    // total are printed once for that total and not repeated. The average is total
                    // divided by count, truncated; for example, 250 ms over 3 invocations prints
                    // 83.
                    Set<Long> totals = new HashSet<Long>();
                    if (currentCostBreakdown != null) {
                        for (String innerKey : currentCostBreakdown.keySet()) {
                            totals.add(currentCostBreakdown.get(innerKey).getB().get());
                        }
                        List<Long> values = Utils.getSortedList(totals);
                        Collections.reverse(values);
                        for (Long curr : values) {
                            for (String innerKey : currentCostBreakdown.keySet()) {
                                if (currentCostBreakdown.get(innerKey).getB().get() == curr) {
                                    report.append("    Caused-by " + innerKey + " invoked " + currentCostBreakdown.get(innerKey).getA() + " times at average cost "
                                            + currentCostBreakdown.get(innerKey).getB().get() / currentCostBreakdown.get(innerKey).getA().get()
                                            + " for total of " + currentCostBreakdown.get(innerKey).getB().get() + "\n");
                                }
                            }
                        }
                    }
                }
            }
        }

        if (extraCounters.size() > 0) {
            report.append("Extra Counters:\n");
            for (String key : Utils.getSortedList(extraCounters.keySet())) {
                String printableKey = key;
                if (printableKey.length() > 80) {
                    printableKey = printableKey.substring(0, 80);
                }

                report.append(printableKey + ": " + extraCounters.get(key) + "\n");
            }
        }

        // Appends the StatsCollector report and may also write its CSV output.
        if (includeStatsCollector) {
            report.append(StatsCollector.getInstance().writeReport());
            StatsCollector.getInstance().writePerformanceCsvIfApplicable();
        }

        return report.toString();
    }

    /**
     * Combines the Total sample list with each per-call list. The per-call entries are the same
     * list objects held by this counter, not copies.
     */
    public Map getAllValues() {
        Map<String, List<Long>> total = new HashMap<String, List<Long>>(calculateMasterMap());

        for (String key : zapiCallsToDurations.keySet()) {
            total.put(key, zapiCallsToDurations.get(key));
        }

        return total;
    }

    /**
     * Concatenates all timestamps under "Total", alongside the per-call timestamp lists.
     */
    public Map getAllDates() {
        Map<String, List<Date>> total = new HashMap<String, List<Date>>();

        List<Date> wholeThing = getNewList();
        for (List<Date> date : zapiCallsToDates.values()) {
            wholeThing.addAll(date);
        }
        total.put(TOTAL_CALLS_KEY, wholeThing);

        for (String key : zapiCallsToDates.keySet()) {
            total.put(key, zapiCallsToDates.get(key));
        }

        return total;
    }

    /**
     * Merges every per-call sample list into one list, so the Total line reflects all retained
     * samples.
     */
    private Map calculateMasterMap() {
        List<Long> wholeThing = getNewList();
        for (List<Long> values : zapiCallsToDurations.values()) {
            wholeThing.addAll(values);
        }
        return Utils.toMap(TOTAL_CALLS_KEY, wholeThing);
    }

    /**
     * Works on a sorted copy, so the stored sample order is untouched. Low and High are its first
     * and last entries. When Utils.isReal rejects the list, only a "no values" message is
     * returned.
     */
    private String writeLine(String zapiCallName, Map<String, List<Long>> zapiCallsToDurations) {
        StringBuffer retVal = new StringBuffer();
        List<Long> durations = new ArrayList<Long>(zapiCallsToDurations.get(zapiCallName));

        if (!Utils.isReal(durations)) {
            return "no values for " + zapiCallName;
        }

        Collections.sort(durations);
        long total = 0;
        for (Long l : durations) {
            long curr = l;
            total += curr;
        }

        long average = total / durations.size();

        retVal.append(zapiCallName + " " + durations.size()
                + " calls @ " + average + "ms for total of "
                + total + " ms.  Low="
                + durations.get(0) + " ms, High="
                + durations.get(durations.size() - 1) + " ms.  Specific values were ");
        retVal.append(writeDurationsCompressed(durations));
        retVal.append(" ms.\n");

        return retVal.toString();
    }

    // If list is too big / not compressable enough - will re-compress to make it smaller
    public static String writeDurationsCompressed(List<? extends Number> durations) {
        return writeDurationsCompressed(durations, true);
    }

    public static String writeDurationsCompressed(List<? extends Number> durations, boolean allowSuperCompress) {
        Collections.sort((List) durations);
        StringBuffer retVal = new StringBuffer();

        long prevLong = -1;
        int prevValCount = 0;
        int distinctCounts = 0;
        retVal.append("[");
        for (Number currLongNum : durations) {
            long currLong = new Long("" + currLongNum);
            if (currLong == prevLong) {
                prevValCount++;
            } else {
                distinctCounts++;
                // prevLong is -1 only before the first value, so nothing is flushed on the first
                // distinct value.
                if (prevLong != -1) {
                    if (prevValCount > 1) {
                        retVal.append(prevLong + "(" + prevValCount + ")");
                    } else {
                        retVal.append(prevLong);
                    }
                    retVal.append(",");
                }
                prevLong = currLong;
                prevValCount = 1;
            }
        }

        if (prevValCount > 0) {
            if (prevValCount > 1) {
                retVal.append(prevLong + "(" + prevValCount + ")");
            } else {
                retVal.append(prevLong);
            }
        }
        retVal.append("]");

        // With more than 15 distinct values, the durations are rounded coarser to shorten the
        // output.
        if (distinctCounts > 15 && allowSuperCompress) {
            return writeDurationsSuperCompressed(durations, distinctCounts);
        }

        return retVal.toString();

    }

    /**
     * Picks a rounding divisor: 10 by default, 100 if values divided by 10 still give more than 20
     * distinct results, and 1000 if values divided by 100 do. Values are truncated down to that
     * multiple; for example, 1234 with divisor 100 becomes 1200. They are then encoded once more
     * with further compression disabled.
     */
    public static String writeDurationsSuperCompressed(List durations, int distinctCounts) {
        Set<Long> oneNumberRemoved = new HashSet<Long>();
        Set<Long> twoNumberRemoved = new HashSet<Long>();
        Set<Long> threeNumberRemoved = new HashSet<Long>();

        for (Object currLongNum : durations) {
            long currLong = new Long("" + currLongNum);
            oneNumberRemoved.add(new Long(currLong / 10));
            twoNumberRemoved.add(new Long(currLong / 100));
            threeNumberRemoved.add(new Long(currLong / 1000));
        }

        int divisor = 10;
        if (oneNumberRemoved.size() > 20) {
            divisor = 100;
        }
        if (twoNumberRemoved.size() > 20) {
            divisor = 1000;
        }

        List<Number> numbers = new ArrayList<Number>();
        for (Object currLongNum : durations) {
            long currLong = new Long("" + currLongNum);
            currLong /= divisor;
            currLong *= divisor;
            numbers.add(currLong);
        }

        // NOTE: No recursion!
        return writeDurationsCompressed(numbers, false);
    }

    /**
     * Iterates a snapshot of the key set, so concurrent additions of new call names do not disturb
     * the loop.
     */
    private Map<String, Long> calculateTotalDurations() {
        Map<String, Long> retVal = new HashMap<String, Long>();
        for (String key : new CopyOnWriteArrayList<String>(zapiCallsToDurations.keySet())) {
            List<Long> calls = zapiCallsToDurations.get(key);
            long total = 0;
            for (Long currDuration : calls) {
                total += currDuration;
            }
            retVal.put(key, total);
        }

        return retVal;
    }

    /**
     * Integer division truncates; 119999 ms reports as 1 minute.
     */
    private long convertMillisToMinutes(long duration) {
        return (((duration / 1000) / 60));
    }

    /**
     * Returns the text between the first "<" and the earlier of the first ">" or "/>". For
     * example, "<foo/>" gives "foo" and "<bar attr>" gives "bar attr". Text with no "<", or with
     * no closing bracket, comes back whole, and null comes back as "null".
     */
    public static String getZapiPerformanceKey(String filerBasedZapi) {
        if (filerBasedZapi == null || filerBasedZapi.indexOf("<") == -1) {
            return "" + filerBasedZapi;
        } else {
            int beginIndex = filerBasedZapi.indexOf("<");
            int candidateEndOne = filerBasedZapi.indexOf(">");
            int candidateEndTwo = filerBasedZapi.indexOf("/>");

            int endIndex = -1;
            if (candidateEndOne == -1) {
                endIndex = candidateEndTwo;
            }

            if (candidateEndTwo == -1) {
                endIndex = candidateEndOne;
            }

            if (candidateEndOne != -1 && candidateEndTwo != -1) {
                endIndex = Math.min(candidateEndOne, candidateEndTwo);
            }

            if (endIndex == -1) {
                return "" + filerBasedZapi;
            } else {
                return filerBasedZapi.substring(beginIndex + 1, endIndex);
            }
        }
    }

    /**
     * Matches by substring, and counts only the retained samples, which are capped at 3000 per
     * name and cleared by rollover.
     */
    public int getCountMatchingKey(String key) {
        int retVal = 0;

        Map<String, Collection<Long>> recordedZapis = new HashMap<String, Collection<Long>>(zapiCallsToDurations);

        for (String foundKey : recordedZapis.keySet()) {
            if (foundKey.contains(key)) {
                retVal += recordedZapis.get(foundKey).size();
            }
        }

        return retVal;
    }

    /**
     * In synchronized mode, a list that is not already copy-on-write is copied into one before
     * being stored for this thread. Null is stored as is, and getRecordedKey then replaces it with
     * an empty list.
     */
    public void setRecordedKey(List<String> recordedKeyParam) {
        if (recordedKeyParam != null && isSynchronized && !(recordedKeyParam instanceof CopyOnWriteArrayList)) {
            List temp = getNewList();
            temp.addAll(recordedKeyParam);
            recordedKeyParam = temp;
        }
        this.recordedKey.set(recordedKeyParam);
    }

    /**
     * Each thread lazily gets its own empty list, so addZAPICall can always lock and iterate it.
     */
    public List<String> getRecordedKey() {
        if (recordedKey.get() == null) {
            recordedKey.set(getNewList());
        }

        return recordedKey.get();
    }

    public void setOperationStartTime(Long operationStartTime) {
        this.operationStartTime.set(operationStartTime);
    }

    public Long getOperationStartTime() {
        return operationStartTime.get();
    }

    /**
     * Returns a shallow copy of the map; the sets inside are still the live ones.
     */
    public Map<String, Set<String>> getRecordedCalls() {
        return new HashMap<String, Set<String>>(recordedCalls);
    }

    /**
     * Replaces the shared map, which addZAPICall and the reports then use directly.
     */
    public void setRecordedCalls(Map<String, Set<String>> recordedCalls) {
        this.recordedCalls = recordedCalls;
    }

    /**
     * Returns a copy in which each key's call set is replaced by a sorted list; the stored sets
     * are left unchanged.
     */
    public synchronized Map getRecordedZapisSorted() {
        Map recordedZapis = new HashMap<String, Set<String>>(recordedCalls);
        for (String key : (Set<String>) recordedZapis.keySet()) {
            recordedZapis.put(key, Utils.getSortedList((Collection) recordedZapis.get(key)));
        }

        return recordedZapis;
    }

    public boolean isDemandRecordedKey() {
        return demandRecordedKey;
    }

    // If demandRecordedKey is true then a zapi call will fail if it can't be guaranteed that it's coming from a thread who has the a recordedKey
    public void setDemandRecordedKey(boolean demandRecordedKey) {
        this.demandRecordedKey = demandRecordedKey;
    }

    /**
     * Affects only lists and sets created after the change; existing collections keep their type.
     */
    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    /**
     * Only calls recorded while this is on are added to the breakdowns, which are also shown in
     * the report only while it is on.
     */
    public void setCostBreakdownMode(boolean val) {
        this.costBreakdownMode = val;
    }
}
