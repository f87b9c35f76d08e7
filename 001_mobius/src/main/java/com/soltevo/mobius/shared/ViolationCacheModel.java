package com.soltevo.mobius.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to store violation information for use between wizard pages.
 *
 */
public class ViolationCacheModel implements Serializable {
	private static final long serialVersionUID = 88534499718141497L;

	/**
	 * Transient, so the cached violations are not serialized with the model; they live only in
	 * this instance.
	 */
	private transient Map<String, CachedViolation> violationCache = new HashMap<String, CachedViolation>();

	/**
	 * Adds a cached violation to the store
	 * @param violation The violation to cache
	 */
	public void addViolation(CachedViolation violation) {
		// Keyed by bean property, so a later violation for the same property replaces the earlier
		// one.
		violationCache.put(violation.getProperty(), violation);
	}

	/**
	 * Fetches a cached violation from the store
	 * @param property The bean property of the violation
	 * @return The cached violation, or null if not found.
	 */
	public CachedViolation getViolation(String property) {
		return violationCache.get(property);
	}

	/**
	 * Removes a cached violation from the store
	 * @param property The bean property of the violation
	 */
	public void removeViolation(String property) {
		violationCache.remove(property);
	}
}
