package com.soltevo.offtap.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A Map to hold items that should only last a set period of time.
 * <strong>Re-inserting the same key will cause the expiry time to start from zero with the new insertion</strong>
 * Be wary of large data sets. This is a simple implementation and does not have many tricks to optimize memory internals.
 * Repeated insertion will extend the life of the stored object. (The assumption is that the object hasn't gotten stale if its identifier of picked up and presented again.)
 * The background sweep locks the map, so iterate keySet, values or entrySet inside synchronized(map).
 * @param <K> The map key.
 * @param <V> The map value.
 */
public class ExpiringHashMap<K,V> extends HashMap<K,V>{
    private Map<K,Long> insertionTimes = new HashMap<K,Long>();
    private long keepDuration = 0;
    /**
     * One two-thread pool shared by all instances runs every map's sweep.
     */
    private static ScheduledExecutorService executor = java.util.concurrent.Executors.newScheduledThreadPool(2);

    /**
     * Creates a hashmap that retains a value until at least the specified duration of time.
     * @param durationToKeep The minimum amount of time, in milliseconds, to retain a value.
     */
    public ExpiringHashMap (long durationToKeep){
        super();
        keepDuration = durationToKeep;
        // The period must be positive, or scheduling throws IllegalArgumentException. With 60000
        // ms the sweeps run after 30 s and then 60 s apart. A swept entry may linger nearly two
        // periods, but get hides it after one.
        executor.scheduleWithFixedDelay(new RemoveExpiredObjects<K,V>(this),keepDuration/2, keepDuration, TimeUnit.MILLISECONDS);
    }

    private static class RemoveExpiredObjects<K,V> extends Thread{
        WeakReference<ExpiringHashMap<K,V>> cacheHashMapRef = null;
        public RemoveExpiredObjects(ExpiringHashMap<K,V> cacheHashMap){
            this.cacheHashMapRef = new WeakReference<ExpiringHashMap<K,V>>(cacheHashMap);
        }
        public void run(){
            ExpiringHashMap<K,V> cacheHashMap = cacheHashMapRef.get();
            if (cacheHashMap == null) {
                // The map is no longer referenced; throwing ends this periodic task.
                throw new IllegalStateException("map no longer referenced");
            }
            // Locks the same monitor as the synchronized methods of the map.
            synchronized(cacheHashMap){
                long whackEverythingBeforeDate = System.currentTimeMillis() - cacheHashMap.keepDuration;
                for (K key: new ArrayList<K>(cacheHashMap.insertionTimes.keySet())) {
                    Long insertionTime = cacheHashMap.insertionTimes.get(key);
                    if((insertionTime!=null)&&(insertionTime < whackEverythingBeforeDate)){
                        // Calls the overriding remove, so the time entry is dropped too.
                        cacheHashMap.remove(key);
                    }
                }
            }
        }
    }

    @Override
    public synchronized V put(K key, V value) {
        // A null key is stored without a time, so get(null) returns null and sweeps never remove
        // it.
        if (key != null) {
            insertionTimes.put(key, System.currentTimeMillis());
        }
        return super.put(key, value);
    }
    @Override
    public synchronized V remove(Object key) {
        insertionTimes.remove(key);
        return super.remove(key);
    }

    public synchronized void clear(){
        insertionTimes.clear();
        super.clear();
    }
    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }
    @Override
    public synchronized boolean containsValue(Object value) {
        return super.containsValue(value);
    }
    @Override
    public synchronized int size() {
        return super.size();
    }
    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }
    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
    }
    @SuppressWarnings("unchecked")
	public synchronized V get(Object key){
        // Only keys that went through put have a time; any other key reads as absent.
        Long insertionTime = insertionTimes.get(key);
        if(insertionTime == null){ // not in
            return null;
        } else { // something's in
            long whackEverythingBeforeDate = System.currentTimeMillis() - keepDuration;
            // Expired entries are removed as they are read, independent of the sweep.
            if(insertionTime < whackEverythingBeforeDate){ // hit, too old
                remove(key);
                return null;
            } else { // hit, good
                return super.get(key);
            }
        }
    }
}
