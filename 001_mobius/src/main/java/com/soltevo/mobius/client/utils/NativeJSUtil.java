package com.soltevo.mobius.client.utils;

public interface NativeJSUtil {

	/**
	 * Get the parent window URL origin.
	 * @return Parent window URL origin
	 */
	String getOrigin();

	/**
	 * Get the REST session.
	 * @return REST session
	 */
	String getRestSession();

	/**
	 * Get the REST user name
	 * @return REST user name
	 */
	String getRestUserName();

	/**
	 * Get the REST session password
	 * @return REST session password
	 */
	String getRestPassword();

	/**
	 * Get the Virtual Machine context.
	 * @return Virtual Machine context.
	 */
	String getVMContext();

	/**
	 * Get the Storage context.
	 * @return Storage context.
	 */
	String getStorageContext();

	/**
	 * Get the storage server name.
	 * @return Storage server name.
	 */
	String getStorageName();

	/**
	 * Get the Dialog name.
	 * @return Dialog name.
	 */
	String getDialogName();

	/**
	 * Determine whether the user is accessing a VM Template.
	 * @return <code>true</code> if accessing a VM Template, else <code>false</code>.
	 */
	boolean isTemplateContext();
    
	/**
	 * Ask parent window to refresh the storage domain cache.
	 * @param dialogName Dialog name
	 */
	void refreshDomainCache(String dialogName);

	/**
	 * Close the dialog window.
	 * @param origin Parent window URL origin
	 * @param dialogName Dialog name
	 */
	void closeWindow(String origin, String dialogName);
	
	/**
	 * Close the dialog window.
	 */
	void closeWindow();
	
	/**
	 * Initiate download of a log file.
	 * @param name Name of the log file
	 */
	void downloadLogs(String name);
}
