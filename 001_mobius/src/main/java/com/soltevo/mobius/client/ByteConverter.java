package com.soltevo.mobius.client;

import com.google.inject.Inject;
import com.soltevo.mobius.client.i18n.MobiusConstants;

/**
 * Converts byte counts to and from binary units (1 MB is 1024 * 1024 bytes). The client and the
 * server both use it, so it holds plain arithmetic only.
 */
public class ByteConverter {

	public enum Unit {
		MB(1024L * 1024L),
		GB(1024L * 1024L * 1024L),
		TB(1024L * 1024L * 1024L * 1024L);

		/**
		 * Injected on the client only; the server shows the unit's name.
		 */
		@Inject
		private static MobiusConstants constants;

		private final long bytes;

		private Unit(long bytes) {
			this.bytes = bytes;
		}

		@Override
		public String toString() {
			if (constants == null) {
				return name();
			}
			switch (this) {
			case MB:
				return constants.megabytes();
			case TB:
				return constants.terabytes();
			default:
				return constants.gigabytes();
			}
		}
	}

	/**
	 * The size in the given unit, for example 1610612736 bytes in GB gives 1.5.
	 */
	public static double toUnit(long bytes, Unit unit) {
		return (double) bytes / unit.bytes;
	}

	/**
	 * The size in the given unit with at most two decimals, for example "1.5".
	 */
	public static String format(long bytes, Unit unit) {
		double rounded = Math.round(toUnit(bytes, unit) * 100) / 100.0;
		if (rounded == Math.rint(rounded)) {
			return String.valueOf((long) rounded);
		}
		return String.valueOf(rounded);
	}

	public static long fromGB(long gb) {
		return gb * Unit.GB.bytes;
	}

	public static long fromMB(long mb) {
		return mb * Unit.MB.bytes;
	}

	/**
	 * Whole gigabytes, rounded down.
	 */
	public static long toGB(long bytes) {
		return bytes / Unit.GB.bytes;
	}

	/**
	 * Whole megabytes, rounded down.
	 */
	public static long toMB(long bytes) {
		return bytes / Unit.MB.bytes;
	}
}
