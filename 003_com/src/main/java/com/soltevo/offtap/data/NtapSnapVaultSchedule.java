package com.soltevo.offtap.data;

/**
 * A SnapVault primary snapshot schedule of a 7-mode volume: name, how many snapshots are kept,
 * and the days of the week and hours of the day it runs.
 */
public class NtapSnapVaultSchedule extends NtapObject {

	private static final long serialVersionUID = 2546418713960553917L;

	private long retentionCount;
	private String daysOfWeek;
	private String hoursOfDay;

	public long getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(long retentionCount) {
		this.retentionCount = retentionCount;
	}

	public String getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(String daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public String getHoursOfDay() {
		return hoursOfDay;
	}

	public void setHoursOfDay(String hoursOfDay) {
		this.hoursOfDay = hoursOfDay;
	}

	@Override
	public String toString() {
		return "NtapSnapVaultSchedule[name=" + getName() + ", retentionCount=" + retentionCount
				+ ", daysOfWeek=" + daysOfWeek + ", hoursOfDay=" + hoursOfDay + "]";
	}
}
