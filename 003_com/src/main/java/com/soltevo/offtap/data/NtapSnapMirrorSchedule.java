/*
 * Holds a schedule's five cron fields. The constructor sets them once and afterwards they can only
 * be read. There are no setters, equals or hashCode, so two schedules with the same fields are
 * still distinct objects.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;

/**
 * A SnapMirror transfer schedule in cron terms. Each field is a cron list such as "0,30", or "*"
 * for every value.
 */
public class NtapSnapMirrorSchedule implements Serializable {

	private static final long serialVersionUID = -3387625100781950417L;

	private String minutes;
	private String hours;
	private String daysOfMonth;
	private String months;
	private String daysOfWeek;

	/**
	 * Stores the arguments as given and unchecked, so a null argument stays null.
	 */
	public NtapSnapMirrorSchedule(String minutes, String hours, String daysOfMonth, String months, String daysOfWeek) {
		this.minutes = minutes;
		this.hours = hours;
		this.daysOfMonth = daysOfMonth;
		this.months = months;
		this.daysOfWeek = daysOfWeek;
	}

	public String getMinutes() {
		return minutes;
	}

	public String getHours() {
		return hours;
	}

	public String getDaysOfMonth() {
		return daysOfMonth;
	}

	public String getMonths() {
		return months;
	}

	public String getDaysOfWeek() {
		return daysOfWeek;
	}

	@Override
	public String toString() {
		// Joins the fields in cron order with spaces. For example, minutes "0,30" and "*" for the
		// rest give NtapSnapMirrorSchedule[0,30 * * * *].
		return "NtapSnapMirrorSchedule[" + minutes + " " + hours + " " + daysOfMonth + " " + months + " " + daysOfWeek + "]";
	}
}
