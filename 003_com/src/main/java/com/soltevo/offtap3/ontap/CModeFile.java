package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Controller;
import com.soltevo.offtap3.FileOperationException;

import java.util.List;

/**
 * This is a abstract representation of a file in CMode environment.
 */
public interface CModeFile extends OntapFile {
    void assignQos(QosPolicyGroup qosPolicy);

    void removeQos();

    /**
     * Covariant override: the listing is typed as CModeFile.
     */
    @Override
    List<CModeFile> listFiles();

    CModeFile createFile(String path);

    CModeFile getParentDir();

    CModeLun createLun(String relativePath, String osType, boolean spaceReservation, String comment);

    CModeVolume getVolume();

    /**
     * Return time remaining on sis clone token.
     */
    long getSisCloneTokenRemainingTimeInSecs(String sisCloneToken, String srcFileName) throws
            FileOperationException;

    /**
     * Retry interval and count are plain ints; the token comes back as a string.
     */
    String createSisCloneToken(int retryInterval, int retryCount) throws FileOperationException;

    /**
     * The timeout is in milliseconds, while getSisCloneTokenRemainingTimeInSecs reports seconds.
     */
    boolean isCloneTokenAvailable(String cloneToken, long totalTimeoutInMs)
            throws FileOperationException;

    /**
     * Return an address of interface which is closest to file.
     */
    String getOptimalInterface() throws FileOperationException;

    void asyncNdmpCopy(OntapFile targetFile, boolean overWrite) throws FileOperationException;

    CModeFile refresh();

    boolean getFileReservation() throws FileOperationException;

    Controller getController();
}
