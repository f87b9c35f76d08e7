package com.soltevo.offtap.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

/**
 * This class contains static utility methods relating to constructing and parsing 
 * ONTAP job scheduling information. Cron/quartz job scheduling specific methods as well.
 * 
 *
 */
public class OntapScheduleUtils {
	private static Logger logger = Logger.getLogger(OntapScheduleUtils.class);
	/**
	 * Number of consecutive gaps between fire times that are inspected.
	 */
	private static final int Sample_Size = 10;

	/**
	 * 
	 * @param mins values up to 59
	 * @param hours values up to 23
	 * @param daysOfMonth 
	 * @param months zero-based months (0-11), incremented here to the cron range of 1-12
	 * @param daysOfWeek zero-based days of week (0-6, sunday - saturday), incremented here to the cron range of 1-7
	 * @return the quartz cron expression of the input
	 */
	public static String constructCronJobString(List<Integer> mins, 
			List<Integer> hours,
			List<Integer> daysOfMonth,
			List<Integer> months,
			List<Integer> daysOfWeek)
	{
		// Example: mins [0,30], months [0,11] and every other list empty give "0 0,30 * ? 1,12 *
		// ". The result always ends with a space.
		StringBuffer cronJobString = new StringBuffer("");
		
		// Quartz expressions start with a seconds field, which is fixed at 0 here.
		cronJobString = cronJobString.append("0 "); // seconds
		
		//mins
		if(!Utils.isReal(mins)) { // user specified nothing
			// No minutes means the top of the hour, not every minute.
			cronJobString = cronJobString.append("0 ");
		} else {
			cronJobString = cronJobString.append(convertListToDelimiterSeparated(new ArrayList<Object>(mins), ',') + " ");
		}
		//hours
		if(!Utils.isReal(hours)) { // user specified nothing
			cronJobString = cronJobString.append("* ");
		} else {
			cronJobString = cronJobString.append(convertListToDelimiterSeparated(new ArrayList<Object>(hours), ',') + " ");
		}
		//days of month
		if(!Utils.isReal(daysOfMonth)) { // user specified nothing
			// "?" means no specific value. Quartz expects it in one of the two day fields.
			cronJobString = cronJobString.append("? ");
		} else {
			cronJobString = cronJobString.append(convertListToDelimiterSeparated(new ArrayList<Object>(daysOfMonth), ',') + " ");
		}
		//months
		if(!Utils.isReal(months)) { // user specified nothing
			cronJobString = cronJobString.append("* ");
		} else {
			List<Integer> monthsIncremented = new ArrayList<Integer>();
			for(Integer temp : months) {
				int increment = temp.intValue() + 1; //translation to cron job integer representation
				monthsIncremented.add(increment);
			}
			cronJobString = cronJobString.append(convertListToDelimiterSeparated(new ArrayList<Object>(monthsIncremented), ',') + " ");
		}
		//days of week
		if(!Utils.isReal(daysOfWeek)) { // user specified nothing
			cronJobString = cronJobString.append(Utils.isReal(daysOfMonth) ? "? " : "* ");
		} else {
			List<Integer> dayOfWeekIncremented = new ArrayList<Integer>();
			for(Integer temp : daysOfWeek) {
				// Zero-based Sunday 0 becomes quartz Sunday 1.
				int increment = temp.intValue() + 1; //translation to cron job integer representation
				dayOfWeekIncremented.add(increment);
			}
			cronJobString = cronJobString.append(convertListToDelimiterSeparated(new ArrayList<Object>(dayOfWeekIncremented), ',') + " ");
		}
		
		return cronJobString.toString();
	}
	
	/**
	 * Example: [1,2,3] with ',' gives "1,2,3". An empty list leaves an empty string, and
	 * substring(0, -1) then throws StringIndexOutOfBoundsException.
	 */
	public static String convertListToDelimiterSeparated(List<Object> list, char delimiter) {
		StringBuffer cronJobString = new StringBuffer("");
		for(Object o : list) {
			cronJobString.append(o.toString());
			cronJobString.append(delimiter);
		}
		String toReturn = cronJobString.toString();
		toReturn = toReturn.substring(0, toReturn.length()-1);  //substring to eliminate the last delimiter in string
		return toReturn;
	}
	
	/**
	 * @return time in mins or null if parsing failed
	 */
	public static Long parseCronJobStringAndReturnScheduleInMins(String cronJobString){
		// Stays null when the expression cannot be parsed; the error is logged.
		Long timeInMins = null;
		CronExpression expr = null;
		try {
			 expr = new CronExpression(cronJobString);
		} catch (ParseException e) {
			logger.error("Unable to parse crob job string:" + e.getMessage());
			e.printStackTrace();
		}
		if(expr != null) {
			Long timeInMilliSecs = returnLargestTimeBetweenScheduledTimesInMilliSecs(expr);
			timeInMins = TimeUnit.MILLISECONDS.toMinutes(timeInMilliSecs);
		}
		return timeInMins;
	}
	
	/**
	 * Starts at the next fire time after now and measures the following Sample_Size gaps,
	 * returning the largest. Example: firing daily at 9:00 and 17:00 gives gaps of 8h and 16h, so
	 * 16h (960 minutes). Irregularities beyond those gaps are not seen.
	 */
	public static Long returnLargestTimeBetweenScheduledTimesInMilliSecs(CronExpression expr){
		Long time = 0L;
		Date t1 = expr.getNextValidTimeAfter(new Date());
		for(int i =0; i < Sample_Size; i ++){
			Date t2 = expr.getNextValidTimeAfter(t1);
			Long difference = t2.getTime() - t1.getTime();
			if(difference > time){
				time = difference;
			}
			t1 = t2;
		}
		return time;
	}

}
