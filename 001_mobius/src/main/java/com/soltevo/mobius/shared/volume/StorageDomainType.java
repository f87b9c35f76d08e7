package com.soltevo.mobius.shared.volume;

import com.google.inject.Inject;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.shared.data.NamedResource;

/**
 * The function of a storage domain. The constant names are the engine's storage domain types.
 */
public enum StorageDomainType implements NamedResource {
	data,
	iso,
	export;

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
		case iso:
			return constants.domainTypeIso();
		case export:
			return constants.domainTypeExport();
		default:
			return constants.domainTypeData();
		}
	}
}
