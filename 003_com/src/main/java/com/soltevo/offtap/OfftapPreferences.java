/*
 * Gives typed read access to a Properties object of tuning keys, with one getter per key and a
 * fixed fallback when that key is absent. Values are read and parsed again on every call, so
 * replacing the properties through resetProperties affects the next read of any getter. A present
 * but malformed number makes the int, long and double getters throw NumberFormatException. A
 * present boolean never throws and is true only for "true". The ZapiValidator is created once per
 * instance and is independent of the properties.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.support.ZapiValidator;

import java.util.Map;
import java.util.Properties;

/**
 * Use OfftapPreferences to control run time behavior of the core Offtap Objects
 */
public class OfftapPreferences {

    /**
     * Only FILE_PERSISTOR is ever compared. NO_PERSISTOR and any other persistor type value count
     * alike as not file-persisted.
     */
    static final String FILE_PERSISTOR = "file";
    static final String NO_PERSISTOR = "none";

    /**
     * The no-argument constructor keeps this empty set, so every getter returns its default.
     */
    private Properties props = new Properties();
    private ZapiValidator zapiValidator = new ZapiValidator();

    public OfftapPreferences(){
    }

    /**
     * Entries are copied into the object's own Properties, and a null map leaves it empty. A
     * non-String value copied in is ignored by Properties.getProperty, so that key falls back to
     * its default.
     */
    public OfftapPreferences(Map properties){
        if (properties != null)
            props.putAll(properties);
    }

    /**
     * The caller's Properties object is kept, not copied, so later changes to it show up in every
     * getter. A null argument makes every getter throw NullPointerException.
     */
    public OfftapPreferences(Properties preferences){
        props = preferences;
    }

    public ZapiValidator getZapiValidator() {
        return zapiValidator;
    }

    /**
     * As with the Properties constructor, the given object is used directly, and null breaks every
     * later getter call.
     */
    public void resetProperties(Properties preferences){
        props = preferences;
    }

    public int getManagerMaxRunningControllerThreads() {
        return getIntProperty("offtap.controllerManager.maxThreads", 4);
    }

    public int getZapiTimeout() {
        return getIntProperty("offtap.zapiTimeout", 60);
    }
    
    public int getZapiConnectionTimeout() {
    	return getIntProperty("offtap.zapi.connection.timeout", 10);
    }

    public int getMaxRunningControllerThreads() {
        return getIntProperty("offtap.controller.maxThreads", 20);
    }

    public boolean getWantsZapiValidation() {
        return getBooleanProperty("offtap.zapi.validation", false);
    }

    public int getMaxRunningVolumeThreads() {
        return getIntProperty("offtap.volume.maxThreads", 20);
    }

    public int getMaxVolumeListInfoRecords() {
        return getIntProperty("offtap.volume.listInfo.maxRecords", 50);
    }

    public int getRootVolMirrorUpdateTimeout() {
        return getIntProperty("offtap.volume.rootVolMirror.updateTimeout", 1800);
    }

    public int getMaxRunningExportTaskThreads() {
        return getIntProperty("offtap.exportTask.maxThreads", 20);
    }

    public int getMaxRunningLunTaskThreads() {
        return getIntProperty("offtap.lunTask.maxThreads", 20);
    }

    public long getIteratorSize() {
        return getLongProperty("offtap.iterator.size", 500);
    }

    public long getOperationTimeoutPeriod() {
        // The key holds seconds, and this returns milliseconds: 30 becomes 30000. When the key is
        // absent, the -1 default becomes -1000, so a negative result means no period was
        // configured.
        return 1000*getLongProperty("offtap.operation.timeout.period.seconds", -1);
    }
	
	public String getOperationTimeoutPeriodExemptions() {
        // This returns null when the key is absent, since no default is given.
        return props.getProperty("offtap.operation.timeout.exemptions");
    }

    public boolean getWantsTraceOutput() {
        return getBooleanProperty("offtap.zapi.trace.output", false);
    }

    public boolean getWantsRawHttpCommunication() {
        return getBooleanProperty("offtap.wants.raw.http.communication", true);
    }

    public String getPersistorFileName() {
        return props.getProperty("offtap.persistor.fileName", "info.x");
    }
    public boolean isFilePersisted() {
        // When the key is absent, the "file" default makes this true. The match is exact and
        // case-sensitive, so "File" or "none" both give false.
        return FILE_PERSISTOR.equals(props.getProperty("offtap.persistor.type", FILE_PERSISTOR));
    }

    //--- advanced settings
    public boolean getWantsConcurrentSafeControllers() {
        return getBooleanProperty("offtap.wants.concurrent.safe.controllers", false);
    }
    public boolean getWantsDeDupeSizeShared() {
        return getBooleanProperty("offtap.wants.dedupe.size.shared", false);
    }
    public boolean wantsFileWorkaround() {
        return getBooleanProperty("offtap.wants.file.workaround", true);
    }
    public boolean wantsLunMaps() {
        return getBooleanProperty("wants.lun.maps", true);
    }

    public boolean findClusterPeers() {
        return getBooleanProperty("find.cluster.peers", false);
    }

    public boolean getWantsCloneValidation() {
        return getBooleanProperty("offtap.wants.clone.validation", false);
    }

    public int getSiscloneRetryTimesOnEbusy() {
        return getIntProperty("offtap.clone.retry.times", 5);
    }

    public int getSiscloneIntervalBetweenRetryInSecs() {
        return getIntProperty("offtap.clone.retry.interval", 5);
    }

    public boolean getWantsLunGeometry() {
        return getBooleanProperty("offtap.wants.lun.geometry", true);
    }

    public boolean getSisInformation() {
    	return getBooleanProperty("offtap.wants.sis.information", true);
    }

    public int getMccSleepTimeInSeconds() {
        return getIntProperty("mcc.polling.time.in.seconds", 10);
    }
    
    public int getMccOldZapiTimeInSeconds() {
        return getIntProperty("mcc.old.zapi.time.in.seconds", 10);
    }
    
    public boolean wantsInlineDedupe() {
    	return getBooleanProperty("wants.inline.dedupe", true);
	}
    
    public int getMccCheckThresholdInSeconds() {
    	return getIntProperty("mcc.check.threshold.in.seconds", 60);
    }
    
    public int getZapiInvocationMinimalTimeout() {
    	return getIntProperty("zapi.invocation.minimal.timeout", 15);
    }

    public long getZapiSleepTime() {
        // The default is 0, so this key has effect only when set.
        return getLongProperty("hidden.offtap.pref.zapi.sleep.time.milliseconds", 0);
    }

    public boolean getWantsRetryOnRecoverableZapiFailure() {
        return getBooleanProperty("offtap.wants.retry.on.recoverable.zapi.failure", true);
    }

    public int getZapiThrottleSize() {
        return getIntProperty("offtap.zapi.throttle.size", 20);
    }

    public double getZapiThrottleFactor() {
        // The double default .75 is returned unless the key holds a number that Double.parseDouble
        // accepts.
        return getDoubleProperty("offtap.zapi.throttle.factor", .75);
    }

    public boolean getNewCmodeZapiThrottle() {
        return getBooleanProperty("offtap.wants.new.cmode.zapi.throttle", false);
    }

    public boolean getWantsVolQuota() {
        return getBooleanProperty("offtap.wants.vol.quota", true);
    }

    public boolean getWantsVolQuotaReport() {
        return getBooleanProperty( "offtap.wants.vol.quota.report", true );
    }

    public boolean getWantsQos() {
        return getBooleanProperty( "offtap.wants.qos", true );
    }

    public boolean getWantsClusterStatus() {
        return getBooleanProperty( "offtap.wants.cluster.status", false);
    }

    public String getDefaultZapiPriority() {
        return props.getProperty("priority.default.priority", "medium");
    }

    public String getLowPriorityZapiRequestors() {
        // These priority caller getters default to an empty string rather than null.
        return props.getProperty("priority.low.priority.callers", "");
    }

    public String getMediumPriorityZapiRequestors() {
        return props.getProperty("priority.medium.priority.callers", "");
    }

    public String getHighPriorityZapiRequestors() {
        return props.getProperty("priority.high.priority.callers", "");
    }

    public boolean wantsPeerClusterDiscovery() {
        return getBooleanProperty("wants.cluster.peer.discovery", true);
    }

    public boolean getWantsSNCompabilityMode() {
        return getBooleanProperty("sn.compatibility.mode", false);
    }

    /**
     * Long.parseLong does not trim, so a value such as " 5" or "5 " throws NumberFormatException
     * instead of falling back to the default.
     */
    private long getLongProperty(String name, long defaultValue) {
        String value = props.getProperty(name);
        if (value == null)
            return defaultValue;
        else
            return Long.parseLong(value);
    }

    private double getDoubleProperty(String name, double defaultValue) {
        String value = props.getProperty(name);
        if (value == null)
            return defaultValue;
        else
            return Double.parseDouble(value);
    }

    /**
     * An int value outside the int range, such as "3000000000", throws NumberFormatException.
     */
    private int getIntProperty(String name, int defaultValue) {
        String value = props.getProperty(name);
        if (value == null)
            return defaultValue;
        else
            return Integer.parseInt(value);
    }

    /**
     * Only an absent key gives the default. A present value such as "yes" or "1" parses to false,
     * even where the default is true.
     */
    private boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = props.getProperty(name);
        if (value == null)
            return defaultValue;
        else {
            boolean retVal = Boolean.parseBoolean(value);
            return retVal;
        }
    }
}
