/*
 * Represents a QoS throughput limit as a value plus a unit, either an IOPS count or a byte rate
 * from B/s to PB/s, with NONE and INF as valueless markers. Byte rates are compared through a
 * common MB/s figure, so equal rates in different units are equal and hash alike. The constructor
 * enforces an upper bound, and toONTAPResolution rescales a rate to the largest unit that keeps
 * the value under 1024.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;

public class NtapQosThroughput implements Serializable {

	public enum Unit {
		IOPS ("iops"),
		BPS ("B/s"),
		KBPS ("KB/s"),
		MBPS ("MB/s"),
		GBPS ("GB/s"),
		TBPS ("TB/s"),
		PBPS ("PB/s"),
		NONE ("none"),
		INF ("INF");

		private String defaultFormat;

		Unit(final String format) {
			defaultFormat = format;
		}

		public String getDefaultFormat() {
			return defaultFormat;
		}

	}

	// A throughput of exactly this many MB/s means unlimited
	final static Double UPPER_BOUND_MBPS = 8.0 * 1024.00 * 1024.00 * 1024.00 * 1024.00;

	private double value;
	private Unit unit;

	/**
	 * Leaves unit null; a unit must be set before convertToMbps, toString or equals is used, since
	 * a switch on a null enum throws NullPointerException.
	 */
	public NtapQosThroughput() {

	}

	public NtapQosThroughput(double value, Unit unit) {
		this.value = value;
		this.unit = unit;
		// IOPS, NONE and INF convert to null, so the bound check below applies only to byte rates:
		// new NtapQosThroughput(8192, PBPS) equals the bound and becomes INF with value 0, while
		// 8193 PB/s throws.
		Double mbps = convertToMbps();
		if (mbps != null) {
			if (mbps.equals(UPPER_BOUND_MBPS))
				setUnit(Unit.INF);
			else if (mbps > UPPER_BOUND_MBPS)
				throw new IllegalArgumentException("throughput value exceeds maximum");
		}
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
		// Zeroing the value is a side effect: calling setValue before setUnit(INF) or
		// setUnit(NONE) loses that value.
		if (unit == Unit.INF || unit == Unit.NONE)
			value = 0.00;
	}

	public Double convertToMbps() {
		// Each step between units is a factor of 1024, e.g. 2048 KB/s gives 2.0 MB/s and 2 GB/s
		// gives 2048.0 MB/s.
		switch (unit) {
			case MBPS : return value;
			case BPS : return value / 1024.0 / 1024.0;
			case KBPS : return value / 1024.0;
			case GBPS : return value * 1024.0;
			case TBPS : return value * 1024.0 * 1024.0;
			case PBPS : return value * 1024.0 * 1024.0 * 1024.0;
			case IOPS : return null;
			default : return null;
		}
	}

	public NtapQosThroughput toONTAPResolution() {
		if (unit == Unit.IOPS || unit == Unit.NONE || unit == Unit.INF)
			return this;

		double ontapValue = value;
		Unit ontapUnit = unit;
		// Relies on BPS through PBPS being consecutive in the enum so that ordinal plus one is the
		// next larger unit; stopping at PBPS keeps the step from reaching NONE.
		while(ontapValue >= 1024.0 && ontapUnit != Unit.PBPS) {
			ontapValue = ontapValue / 1024.0;
			ontapUnit = Unit.values()[ontapUnit.ordinal() + 1];
		}
		// Rounds to two decimals after rescaling, e.g. 3000 MB/s becomes 2.9296875 and then 2.93
		// GB/s; the result goes through the constructor, so the bound check runs again.
		ontapValue = Math.round(ontapValue * 100.0) / 100.0;
		return new NtapQosThroughput(ontapValue, ontapUnit);
	}

	@Override
	public String toString() {
		switch (unit) {
			// The cast drops any fraction, so 150.7 IOPS prints as "150iops".
			case IOPS : return (long) value + unit.getDefaultFormat();
			case BPS :
			case KBPS :
			case MBPS :
			case GBPS :
			case TBPS :
			case PBPS :
				return value + unit.getDefaultFormat();
			case NONE :
			case INF : return unit.getDefaultFormat();
			default: throw new IllegalArgumentException("Unknown unit: " + unit);
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NtapQosThroughput) {
			NtapQosThroughput tp = (NtapQosThroughput) obj;
			if (unit == Unit.INF || unit == Unit.NONE)
				return unit == tp.unit;
			if (unit == Unit.IOPS)
				return tp.unit == Unit.IOPS && value == tp.value;
			// 1024 KB/s equals 1 MB/s here, while a byte rate never equals IOPS, NONE or INF
			// because their null MB/s value fails Double.equals.
			return convertToMbps().equals(tp.convertToMbps());
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (unit == Unit.INF || unit == Unit.NONE)
			return unit.hashCode();
		if (unit == null || unit == Unit.IOPS)
			return (int) value ^ (unit == null ? 0 : unit.hashCode());
		// Hashes the MB/s figure that equals compares, so equal rates in different units share a
		// hash code.
		return convertToMbps().hashCode();
	}
}
