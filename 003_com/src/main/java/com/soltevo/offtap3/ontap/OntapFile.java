package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.File;
import com.soltevo.offtap3.FileOperationException;

import java.util.List;

/**
 * A file in Flexvsol. This interface provides some common filesystem operations for ONTAP
 */
public interface OntapFile extends File {

    /**
     * Reserve size of this file.
     */
    long getReserveSize();

    /**
     * Removes the given ranges from this file's data. Failure surfaces as FileOperationException.
     */
    void punchHoles(List<FileRange> holesRanges) throws FileOperationException;

    /**
     * Returns a handle to the NDMP copy. Both Filer and DataSvm extend SupportsNdmp.
     */
    NdmpCopyProcess ndmpCopy(OntapFile destination) throws FileOperationException;

    /**
     * Returns the same NdmpCopyProcess handle type as ndmpCopy().
     */
    NdmpCopyProcess asyncNdmpCopy(OntapFile destination) throws FileOperationException;

    /**
     * Perform a FlexClone. That attaches the provided OntapFile as "source" to the Vserver/controller-wrapped "destination" File
     *
     * @param source OntapFile to be FlexCloned into dataset.
     */
    void sisClone(OntapFile source) throws FileOperationException;

    /**
     * Perform a Flexclone.
     *
     * @param ranges the clone specification
     */
    void sisClone(CloneSpec ranges) throws FileOperationException;

    /**
     * Volume that contains this file.
     */
    OntapVolume getVolume();

    /**
     * reserveSpace is passed as a boolean here, while OntapLunSpec uses SpaceReserve.
     */
    OntapLun createLun(String comment, String baseName, boolean reserveSpace, String lunClass);

    /**
     * Narrows File.listFiles() to OntapFile elements.
     */
    @Override
    List<? extends OntapFile> listFiles();

    /**
     * Creates a emtpy regular File. Will return an empty file in all cases but the following scenario:
     * While you might be able to create it using this call the file operations will fail and there is a high chance
     * that your filer will crash due to unusual conditions.
     * Here are the conditions in which this might happen:
     * If a directory exists in the Volume under this name the filer might be the directory.
     * This is not allowed and because the directory exists this call will also not fail.
     * Leaving us with a file in a directory.
     * The filer should not be crashed by this, worst case is that you have to wipe the volume afterwards if operation
     * are not possible and you have no technical ways to delete single directories in PVols.
     * Processing any call on the created file will fail on the filer with:
     * "Error opening file: access denied: reference to directory cannot be translated"
     * The filer does not shut down so there is no technical risk in doing so.<br/>
     * !!You have been warned!!
     *
     * @param name name of the file to be created
     */
    OntapFile createFile(String name);

    /**
     * Returns the parent directory of this file.
     *
     * @return the containing directory or null if this is the base dir
     */
    OntapFile getParentDir();

    /**
     * This returns the path of a file from the volume. It can be used on multiple ONTAP versions.
     *
     * @return the volume-relative path
     */
    String getVolumeRelativePath();

    /**
     * Produces the CloneSpec consumed by sisClone(CloneSpec).
     */
    CloneSpec.Builder getCloneSpecBuilder(File source);

    /**
     * Refreshes this file with current data from system
     *
     * @return refreshed instance of this object
     */
    OntapFile refresh();
}
