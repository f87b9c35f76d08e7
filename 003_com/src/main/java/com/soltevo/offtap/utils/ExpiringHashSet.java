package com.soltevo.offtap.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Set to hold items that should only last a set period of time.
 * Expired items are pruned every 150 insertions.
 * <strong>Re-inserting the same element will cause the expiry time to start from zero with the new insertion</strong>
 * Be wary of large data sets. This is a simple implementation and does not have many tricks to optimize memory internals.
 * This set does allow a null element and repeated insertion will extend the life of the stored object. (The assumption is that the object hasn't gotten stale if its identifier of picked up and presented again.)
 * @param <E> The set element.
 */
public class ExpiringHashSet<E> extends HashSet<E>{
    /**
     * Holds a time per element; only add, remove and clear keep it in step with the set.
     */
    private Map<E,Long> insertionTimes = new HashMap<E,Long>();
    private AtomicInteger insertionCount = new AtomicInteger(0);
    private long keepDuration = 0;

    /**
     * Creates a set that retains a value until at least the specified duration of time.
     * @param durationToKeep The minimum amount of time, in milliseconds, to retain a value.
     */
    public ExpiringHashSet (long durationToKeep){
        super();
        this.keepDuration = durationToKeep;
    }

    @Override
	public synchronized boolean add(E arg0) {
        // A null element is added to the set but never timed, so it never expires.
        if (arg0!= null) {
            insertionTimes.put(arg0, System.currentTimeMillis());
            insertionCount.incrementAndGet();
            // Prunes on every 150th non-null add (150, 300, ...). Between prunes, expired elements
            // are still reported by inherited methods such as contains.
            if(insertionCount.get()%150==0){
                long whackEverythingBeforeDate = System.currentTimeMillis() - keepDuration;
                int whackCount = 0;
                for (E key: new ArrayList<E>(insertionTimes.keySet())) {
                    Long insertionTime = insertionTimes.get(key);
                    if((insertionTime!=null)&&(insertionTime < whackEverythingBeforeDate)){
                        whackCount++;
                        // Uses the overriding remove, so both the set entry and its time go.
                        remove(key);
                    }
                }
                // Reports the count even when it is zero.
                StatsCollector.getInstance().addCounter("expiring-hash-set-removal", whackCount);
            }
        }
        // The element just added was timed before pruning, so it survives the prune.
        return super.add(arg0);
	}
    @Override
    public synchronized boolean remove(Object o) {
        insertionTimes.remove(o);
        return super.remove(o);
    }

    @Override
    public synchronized void clear() {
        insertionTimes.clear();
        super.clear();
    }

}
