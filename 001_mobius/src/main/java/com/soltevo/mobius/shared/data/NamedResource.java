package com.soltevo.mobius.shared.data;

/**
 * Something listed to the user by name and told apart by id.
 */
public interface NamedResource {
	String getId();

	String getName();
}
