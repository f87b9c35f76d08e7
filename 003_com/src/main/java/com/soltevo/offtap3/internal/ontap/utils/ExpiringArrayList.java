/*
 * An ArrayList that drops elements older than a fixed age, checking lazily. Each non-null add
 * records the element's insertion time in a side map, and every 150th such add removes all entries
 * older than the keep duration from both the list and the map. Removal and clear keep the map in
 * step with the list, and nulls get no timestamp, so they are never swept.
 */
package com.soltevo.offtap3.internal.ontap.utils;

import com.soltevo.offtap.utils.StatsCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpiringArrayList<E>
        extends ArrayList<E> {
    /**
     * Keyed by element, so adding an equal element again refreshes its time instead of storing a
     * second one.
     */
    private Map<E, Long> insertionTimes = new HashMap<>();
    private AtomicInteger insertionCount = new AtomicInteger(0);
    private long keepDuration = 0;

    public ExpiringArrayList(long durationToKeep) {
        this.keepDuration = durationToKeep;
    }

    @Override
    public synchronized boolean add(E arg0) {
        if (arg0 != null) {
            insertionTimes.put(arg0, System.currentTimeMillis());
            insertionCount.incrementAndGet();
            if (insertionCount.get() % 150 == 0) {
                //we've added enough things to this list. Time to get rid of stuff
                long whackEverythingBeforeDate = System.currentTimeMillis() - keepDuration;
                int whackCount = 0;
                for (Iterator<Map.Entry<E, Long>> entryIter = insertionTimes.entrySet().iterator(); entryIter.hasNext(); ) {
                    Map.Entry<E, Long> entry = entryIter.next();
                    if (entry.getValue() < whackEverythingBeforeDate) {
                        whackCount++;
                        super.remove(entry.getKey());
                        entryIter.remove();
                    }
                }
                StatsCollector.getInstance().addCounter("expiring-array-list-removal", whackCount);
            }
        }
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
