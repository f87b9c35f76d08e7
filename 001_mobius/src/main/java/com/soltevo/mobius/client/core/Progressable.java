package com.soltevo.mobius.client.core;

/**
 * Something that can show progress while a long request runs.
 */
public interface Progressable {

    void startProgress(String progressMessage);

    void stopProgress();
}
