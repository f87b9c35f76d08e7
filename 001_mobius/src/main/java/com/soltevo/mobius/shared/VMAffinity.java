package com.soltevo.mobius.shared;

import com.google.inject.Inject;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.shared.data.NamedResource;

/**
 * How a cloned VM may move between hosts. The constant names are the engine's placement policy
 * values.
 */
public enum VMAffinity implements NamedResource {
	migratable,
	user_migratable,
	pinned;

	/**
	 * Injected on the client only.
	 */
	@Inject
	private static MobiusConstants constants;

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getName() {
		if (constants == null) {
			return name();
		}
		switch (this) {
		case user_migratable:
			return constants.cwUserMigratable();
		case pinned:
			return constants.cwPinned();
		default:
			return constants.cwMigratable();
		}
	}
}
