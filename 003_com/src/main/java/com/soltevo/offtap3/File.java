package com.soltevo.offtap3;

import java.util.List;

/**
 * Represents a file on an Ontap Storage System
 */

public interface File extends Refreshable, HasLoader {

    /**
     * Get the full path of the file or directory.
     *
     * @return the full path of the file or directory.
     */
    public String getFullPath();

    /**
     * Reads from the file via the loader.
     *
     * @param start The starting point.
     * @param length The length (in bytes) to read.
     * @return The read contents of the file.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public String read(long start, long length) throws FileOperationException;

    /**
     * Reads from the file via given by the loader.
     *
     * @param start The starting position to read
     * @param length Number of bytes to read
     * @param charsetName the charset name to use to convert the content into a
     * string
     * @return the file content from the given file
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public String read(long start, long length, String charsetName) throws FileOperationException;

    /**
     * Reads a binary file.
     *
     * @param start the starting position to read the file
     * @param length Number of bytes to read
     * @return base64 encoded binary from the given file
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public String readBin(long start, long length) throws FileOperationException;

    /**
     * Writes to the file via the loader.
     *
     * @param message The message to be written into the file.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void write(String message) throws FileOperationException;

    /**
     * Writes to the file via the loader.
     *
     * @param message The message.
     * @param start The starting point.
     * @param createIfRequired Create the file if it does not exist
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void write(String message, long start, boolean createIfRequired)
            throws FileOperationException;

    /**
     * Write content to the file.
     *
     * @param fileContent the content of the file to write.
     * @param offset the optional offset of where to write content in the file
     * Start writing content from the beginning of the file, or set the write
     * pointer to the given offset, if it is greater than 0
     * @param overwrite set true to overwrite the file, false to append the
     * content of the file
     * @param charSet the optional character set to use to convert the file
     * content into bytes, if set null, the default charset will be used to
     * convert the file content into a byte
     * @throws FileOperationException an exception thrown in case of a file operation
     * exception
     */
    public void write(String fileContent, long offset, boolean overwrite, String charSet)
            throws FileOperationException;

    /**
     * Writes to the file via the loader.
     *
     * @param message The message.
     * @param start The starting point.
     * @param createIfRequired Create the file if it does not exist
     * @param forceFlag Forces the file to be 'flushed'
     * @param charsetName the character set to use for the file
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void write(String message, long start, boolean createIfRequired, boolean forceFlag, String charsetName) throws FileOperationException;

    /**
     * Writes to the file via the loader.
     *
     * @param message The message.
     * @param start The starting point.
     * @param createIfRequired Create the file if it does not exist
     * @param forceFlag Forces the file to be 'flushed'
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void write(String message, long start, boolean createIfRequired, boolean forceFlag)
            throws FileOperationException;

    /**
     * Sets the (lock) reservation on the file via the loader.
     *
     * @param reserved Whether the file is reserved
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void setFileReservation(boolean reserved) throws FileOperationException;

    /**
     * Lists the files in the directory.
     *
     * @return Returns a List containing {@link File} objects
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public List<? extends File> listFiles() throws FileOperationException;

    /**
     * Creates a new file, as a child of the File.
     *
     * @param name The new file name.
     * @return Returns a File referencing the new file.
     */
    public File createFile(String name);

    /**
     * Creates a directory using the full pathname.
     *
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void mkdir() throws FileOperationException;

    /**
     * Creates a directory.
     *
     * @param name The directory name.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void mkdir(String name) throws FileOperationException;

    /**
     * Removes a (empty) directory.
     *
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void rmdir() throws FileOperationException;

    /**
     * Removes the directory, if recursive is true it also removes all files in
     * the directory.
     *
     * @param recursive Should it recursively delete files and folders.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void rmdir(boolean recursive) throws FileOperationException;

    /**
     * Deletes the file.
     *
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void delete() throws FileOperationException;

     /**
     * Gets the parent directory of the file
     * 
     * @return a Directory that is the parent of the file
     */
    public File getParentDir();
    
    /**
     * Deletes a file or directory.
     *
     * @param recursive If is a directory and has child objects.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void delete(boolean recursive) throws FileOperationException;

    /**
     * Truncates the file.
     *
     * @param size Where to truncate the file
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void truncate(Size size) throws FileOperationException;

    /**
     * Reclaim unused blocks and space.
     *
     * @return The amount of space reclaimed.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public String reclaimSpace() throws FileOperationException;

    /**
     * Move the file.
     *
     * @param destination Where to move it to.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void move(File destination) throws FileOperationException;

    /**
     * Copy the file.
     *
     * @param destination Where to copy it to.
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public void copy(File destination) throws FileOperationException;

    /**
     * Gets the name of the file.
     *
     * @return the name of the file.
     */
    @Override
    @FileLoader(FileResource.file_metadata)
    public String getName();

    /**
     * Gets the acl type.
     *
     * @return The acl type
     */
    @FileLoader(FileResource.file_metadata)
    public String getAclType();

    /**
     * Gets the file type
     *
     * @return The file type
     */
    @FileLoader(FileResource.file_metadata)
    public String getFileType();

    /**
     * Gets the last accessed timestamp.
     *
     * @return Latest update timestamp
     */
    @FileLoader(FileResource.file_metadata)
    public int getAccessedTimestamp();

    /**
     * Gets the last changed timestamp.
     *
     * @return Last changed timestamp
     */
    @FileLoader(FileResource.file_metadata)
    public int getChangedTimestamp();

    /**
     * Gets the creation timestamp
     *
     * @return The creation timestamp
     */
    @FileLoader(FileResource.file_metadata)
    public int getCreationTimestamp();

    /**
     * Gets the current file size.
     *
     * @return The size of file
     */
    @FileLoader(FileResource.file_metadata)
    public Size getFileSize();

    /**
     * Gets the owner group's id.
     *
     * @return owner group's Id
     */
    @FileLoader(FileResource.file_metadata)
    public int getGroupID();

    /**
     * Gets the number of hard links.
     *
     * @return Number of hard links
     */
    @FileLoader(FileResource.file_metadata)
    public int getHardLinksCount();

    /**
     * Gets the file inode number.
     *
     * @return The inode number
     */
    @FileLoader(FileResource.file_metadata)
    public int getInodeNumber();

    /**
     * Gets the last update timestamp.
     *
     * @return the last update timestamp
     */
    @FileLoader(FileResource.file_metadata)
    public int getModifiedTimestamp();

    /**
     * Gets the owner's id.
     *
     * @return owner's Id
     */
    @FileLoader(FileResource.file_metadata)
    public int getOwnerId();

    /**
     * Gets the file permissions.
     *
     * @return The permissions for the file
     */
    @FileLoader(FileResource.file_metadata)
    public int getPerm();

    /**
     * Gets the physically used space on disk.
     *
     * @return The physically used space
     */
    @FileLoader(FileResource.file_metadata)
    public Size getUsed();

    /**
     * Whether this file is a directory.
     *
     * @return if the file is a directory
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    @FileLoader(FileResource.file_metadata)
    public boolean isDirectory() throws FileOperationException;

    /**
     * Gets the unique bytes on the file.
     *
     * @return Number of unique blocks and bytes
     * @throws FileOperationException An exception thrown for issues with the file
     * operation
     */
    public long getUniqueBytes() throws FileOperationException;

    /**
     * Whether the file or directory exists
     *
     * @return True if the file or directory exists
     */
    public boolean exists();

    /**
     * Refreshes and returns an updated file Entity.
     *
     * @return The updated Entity of type File.
     */
    public File refresh();

}
