package com.soltevo.offtap;

/**
 * Progress Listener interface for discovery operations
 */
public interface DiscoveryProgressListener {
	
	/**
	 * To be called immediately before discovery begins
	 */
	void started();

	/**
	 * Updates the current progress
	 * @param comment a description of the current step
	 * @param progress the current progress of the operation
	 */
	void updateProgress(String comment, Integer progress);

	/**
	 * Updates the current display name
	 * @param displayName the new display name
	 */
	void setDisplayName(String displayName);

	/**
	 * Returns the current display name
	 * @return Returns the current display name
	 */
	String getDisplayName();

	/**
	 * Increments the progress by the specified amount
	 * @param amount the amount to increment the progress by
	 */
	void incrementProgress(int amount);

	/**
	 * To be called immediately after discovery ends
	 */
	void finished();
	
	/**
	 * To be called if the discovery operation failed
	 * @param message the failure message
	 * @param exception the exception that caused the failure
	 */
	void finishedWithError(String message, Throwable exception);
}
