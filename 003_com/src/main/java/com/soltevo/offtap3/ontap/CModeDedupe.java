package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.HasLoader;

/**
 * This object represents a C-Mode dedupe object.
 */
public interface CModeDedupe extends Dedupe, HasLoader {
    /**
     * Every getter tagged DedupeResource.status is backed by the same status resource.
     */
    @Override
    @DedupeLoader(DedupeResource.status)
    String getType();

    @Override
    @DedupeLoader(DedupeResource.status)
    String getState();

    @Override
    @DedupeLoader(DedupeResource.status)
    String getStatus();

    @Override
    @DedupeLoader(DedupeResource.status)
    String getLastBeginDate();

    @Override
    @DedupeLoader(DedupeResource.status)
    String getLastEndDate();

    @Override
    @DedupeLoader(DedupeResource.status)
    String getSchedule();

    /**
     * Not overrides of Dedupe, but backed by the same status resource as the getters above.
     */
    @DedupeLoader(DedupeResource.status)
    boolean isCompressionEnabled();

    @DedupeLoader(DedupeResource.status)
    boolean isInlineCompressionEnabled();

    @DedupeLoader(DedupeResource.status)
    String getPolicy();

    /**
     * Has no loader annotation; the three background and inline flags below carry none either.
     */
    void setCompression(boolean enabled);

    CModeVolume getVolume();

    /**
     * Force a new read of the deduplication settings from the fabric controller.
     * @return this object, with new values
     */
    CModeDedupe refresh();

    /**
     * Return whether background compression is turned on.
     * @return whether background compression is enabled
     */
    boolean isBackgroundCompressionEnabled();

    /**
     * Return whether inline deduplication is enabled.
     * @return whether inline deduplication is enabled
     */
    boolean isInlineDedupeEnabled();

    /**
     * Return whether background deduplication is enabled.
     * @return whether background deduplication is enabled
     */
    boolean isBackgroundDedupeEnabled();
}
