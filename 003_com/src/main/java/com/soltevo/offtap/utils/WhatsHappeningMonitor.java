/*
 * Tracks which threads are currently inside a monitored call for each named monitor, with each
 * thread's label, caller and start time, and reports busy wall-clock time to StatsCollector.
 * getMonitor hands out one shared instance per name. Callers must call registerStartCall before
 * the work and registerEndCall after it, on the same thread, because every per-call map is keyed
 * by the current thread. Peak concurrency and a cap on in-flight calls are kept alongside.
 */
package com.soltevo.offtap.utils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WhatsHappeningMonitor {

    /**
     * Keyed by thread, so a second start on the same thread without an end overwrites the entry;
     * sizes count threads, not calls.
     */
    private Map<Thread, String> currentlyInFlightThreads = new ConcurrentHashMap<Thread, String>();
    private Map<Thread, Date> launchTime = new ConcurrentHashMap<Thread, Date>();
    private Map<Thread, String> requestors = new ConcurrentHashMap<Thread, String>();
    private String name;
    private int maxSize = 0;
    private Date lastLaunchDate;

    // start of the current period during which at least one call has been in flight
    protected long somethingStartedRunningTime = 0;

    private int maxAllowableSize = 100;

    private static Map<String, WhatsHappeningMonitor> whoAreWeWatching = new ConcurrentHashMap<String, WhatsHappeningMonitor>();

    protected WhatsHappeningMonitor(String name) {
        this.name = name;
    }

    public synchronized void registerStartCall(String requestor, String name) {
        if (name == null) {
            name = "unknown";
        }

        if (requestor == null) {
            requestor = "unknown";
        }

        if (currentlyInFlightThreads.size() == 0) {
            // this means we have transitioned from zero (none) to at least one
            somethingStartedRunningTime = System.currentTimeMillis();
        }

        int currSize = currentlyInFlightThreads.size();
        // The size is checked before this thread is added: with a cap of 100, a 101st thread is
        // admitted when 100 are in flight, and a 102nd is rejected.
        if (currSize > maxAllowableSize) {
            throw new RuntimeException("Request of " + name + " from " + requestor
                    + " exceeeds maximum allowable concurrent run limit of " + maxAllowableSize);
        }
        currentlyInFlightThreads.put(Thread.currentThread(), name);
        Date now = new Date();
        lastLaunchDate = now;

        launchTime.put(Thread.currentThread(), now);
        requestors.put(Thread.currentThread(), requestor);

        currSize = currentlyInFlightThreads.size();
        if (currSize > maxSize) {
            maxSize = currSize;
        }
    }

    /**
     * Replaces only the label returned by getValue for the calling thread; launch time and
     * requestor stay as they are.
     */
    public void updateName(String newName) {
        currentlyInFlightThreads.put(Thread.currentThread(), newName);
    }

    public void registerEndCall() {
        synchronized (this) {
            currentlyInFlightThreads.remove(Thread.currentThread());
            launchTime.remove(Thread.currentThread());
            requestors.remove(Thread.currentThread());
            // The elapsed time is measured before the emptiness check, so both branches below
            // report the same span.
            long howLongWasSomethingRunning = System.currentTimeMillis() - somethingStartedRunningTime;
            // If this was the last call, the whole busy period is reported. Otherwise, long
            // periods are reported in chunks: after 6 minutes of continuous activity, the next end
            // adds 360000 ms and restarts timing from now.
            if (currentlyInFlightThreads.size() == 0) {
                if (howLongWasSomethingRunning > 0 && somethingStartedRunningTime > 0) {
                    StatsCollector.getInstance().addCounter("wall-clock-" + name, howLongWasSomethingRunning);
                }
            } else {
                if (howLongWasSomethingRunning > (5 * 60 * 1000)) {
                    StatsCollector.getInstance().addCounter("wall-clock-" + name, howLongWasSomethingRunning);
                    somethingStartedRunningTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Returns the live key view of the concurrent map, so it reflects later starts and ends.
     */
    public Collection<Thread> getCurrentlyInFlightThreads() {
        return currentlyInFlightThreads.keySet();
    }

    public Date getLaunchTime(Thread client) {
        return launchTime.get(client);
    }

    public String getRequestor(Thread client) {
        return requestors.get(client);
    }

    public String getValue(Thread client) {
        return currentlyInFlightThreads.get(client);
    }

    public Date getLastLaunchDate() {
        return lastLaunchDate;
    }

    public String getName() {
        return name;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Synchronized so that two first requests for the same name cannot create two instances.
     */
    public static synchronized WhatsHappeningMonitor getMonitor(String identifyingName) {
        WhatsHappeningMonitor retVal = whoAreWeWatching.get(identifyingName);
        if (retVal == null) {
            retVal = new WhatsHappeningMonitor(identifyingName);
            whoAreWeWatching.put(identifyingName, retVal);
        }
        return retVal;
    }

    public static Collection<WhatsHappeningMonitor> getAllMonitors() {
        return whoAreWeWatching.values();
    }

    public int getMaxAllowableSize() {
        return maxAllowableSize;
    }

    public void setMaxAllowableSize(int maxAllowableSize) {
        this.maxAllowableSize = maxAllowableSize;
    }
}
