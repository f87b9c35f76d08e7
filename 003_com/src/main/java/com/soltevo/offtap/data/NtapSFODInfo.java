/*
 * Tracks a job that copies a file to a destination path: its job UUID, scanner status text,
 * scanner progress percentage, failure reason and whether the destination is ready. The
 * three-argument constructor fills path, job UUID and status, and the other fields are updated
 * through setters as the job is polled. ScannerStates lists status names, but scannerStatus is a
 * free String that nothing here checks against them.
 */
package com.soltevo.offtap.data;

public class NtapSFODInfo extends NtapObject{

    private static final long serialVersionUID = 775608329556670106L;

    /**
     * Static accessor for the serialization id; it does not affect instances.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    static public enum ScannerStates{
        destroyed,
        complete,
        data,
        destroying
        
    }

    private String destinationPath;

    private String failureReason;

    private String jobUuid;

    private int scannerProgressPercentage;
    
    private String scannerStatus;

    private boolean isDestinationReady;


    /**
     * Progress starts at 0, the failure reason at null and the destination as not ready until
     * their setters are called.
     */
    public NtapSFODInfo(String destinationPath,String jobUuid,
             String scannerStatus) {
        super();
        this.destinationPath = destinationPath;
        this.jobUuid = jobUuid;
        this.scannerStatus = scannerStatus;
    }
    public NtapSFODInfo(){
        super();
    }
    public String getDestinationPath() {
        return destinationPath;
    }
    /**
     * This is the only setter for destinationPath, which getDestinationPath returns.
     */
    public void setDestinationFilePath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public String getJobUuid() {
        return jobUuid;
    }
    public void setJobUuid(String jobUuid) {
        this.jobUuid = jobUuid;
    }
    public int getScannerProgressPercentage() {
        return scannerProgressPercentage;
    }
    /**
     * No range check is made, so values outside 0 to 100 are stored unchanged.
     */
    public void setScannerProgressPercentage(int scannerProgressPercentage) {
        this.scannerProgressPercentage = scannerProgressPercentage;
    }
    public String getScannerStatus() {
        return scannerStatus;
    }
    public void setScannerStatus(String scannerStatus) {
        this.scannerStatus = scannerStatus;
    }

    public boolean isDestinationReady() {
        return isDestinationReady;
    }

    public void setDestinationReady(boolean isDestinationReady) {
        this.isDestinationReady = isDestinationReady;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SFODInfo:::: ");
        builder.append("\n destPath     : "+getDestinationPath());
        builder.append("\n getJobUuid     : "+getJobUuid());
        builder.append("\n getScannerProgressPercentage    : "+getScannerProgressPercentage());
        builder.append("\n getScannerStatus    : "+getScannerStatus());
        builder.append("\n getDestinationReady    : "+isDestinationReady());
        return builder.toString();
    }
    
}
