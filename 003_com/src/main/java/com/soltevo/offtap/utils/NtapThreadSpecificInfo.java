package com.soltevo.offtap.utils;

import com.soltevo.offtap.support.ZAPIStatsCounter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.MDC;

/**
 * This should be used to pass thread local info to threads that didn't exist
 * before or threads that can but don't necessarily have the same info as the
 * thread they are being called from
 *
 */
public class NtapThreadSpecificInfo {
	
	private List<String> myThreadLocalVal;
	private Long myOperationStartTime;
	private String myMDCName;
	
	/**
	 * The thread-local map of the constructing thread
	 */
	private Map myThreadLocalsMap;
	
	/**
	 * Captures the recorded key, operation start time, MDC name and thread-local map of the current thread.
	 */
	public NtapThreadSpecificInfo() {
		//Set the variables to be whatever they are at the time of construction
		myThreadLocalVal = ZAPIStatsCounter.getInstance().getRecordedKey();
		myOperationStartTime = ZAPIStatsCounter.getInstance().getOperationStartTime();
		// May be null when the constructing thread has no MDC name.
		myMDCName = (String) MDC.get("name");
		// This is the constructing thread's own map instance, not a copy. After
		// applyToCurrentThread, both threads read and write the same map.
		myThreadLocalsMap = getThreadLocalMap();
	}

	/**
	 * This is used in a separately created thread to apply its information back into the current thread reference
	 */
	public void applyToCurrentThread(){
		// Replaces whatever map the current thread had before.
		threadLocals.set(myThreadLocalsMap); 
		ZAPIStatsCounter.getInstance().setRecordedKey(myThreadLocalVal);
		ZAPIStatsCounter.getInstance().setOperationStartTime(myOperationStartTime);
		// A null name leaves the current thread's existing MDC entry in place instead of removing
		// it.
		if(myMDCName != null)
			MDC.put("name", myMDCName);
	}
    
	/**
	 * Returns the current thread's map, creating it on first use.
	 * 
	 * @return the current thread's map
	 */
    public static Map<String,Object> getThreadLocalMap() {
        Map toReturn = threadLocals.get();
        if (toReturn == null) {
            toReturn = new HashMap();
            threadLocals.set(toReturn);
        }
        return toReturn;
    }
    
    /*
     * Clears the current thread's map.
     */
    public static void cleanThreadLocalMap() {
    	// The next getThreadLocalMap call on this thread creates a fresh empty map.
    	threadLocals.set(null);
    }
    
    private static ThreadLocal<Map<String,Object>> threadLocals = new ThreadLocal<Map<String,Object>>();
}
