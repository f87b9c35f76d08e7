/*
 * Takes periodic snapshots of performance metrics on disk and can later merge all snapshots into
 * one CSV table. Each capture merges ZAPI and general stats, heap figures taken after a forced
 * garbage collection, caller-supplied extra values and engagement percentages. It then writes the
 * compressed map to a spool file and records the capture time against that file name. The CSV
 * writer reads those files back, makes a column for each metric seen in any snapshot, and writes
 * one row per capture in time order. Both the spool directory setup and the CSV step run only when
 * ZapiCache has a performance CSV file name set.
 */
package com.soltevo.offtap3.internal.ontap.utils;

import com.soltevo.offtap3.internal.ontap.support.ZAPIStatsCounter;
import com.soltevo.offtap3.internal.ontap.support.ZapiCache;
import com.soltevo.offtap3.utils.SafeConcurrentHashMap;
import com.soltevo.offtap3.utils.StringUtils;
import com.soltevo.offtap3.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LongTermTrender {
	private static final Logger LOGGER = Logger.getLogger(LongTermTrender.class);

	/**
	 * Maps each capture time to the spool file that holds that capture's compressed metrics; the
	 * CSV writer works through this index.
	 */
	private Map<Date, String> longTermTrendingData = new SafeConcurrentHashMap<Date, String>();

	/**
	 * Extra key/value pairs merged into every capture until they are removed; they override stats
	 * that have the same name.
	 */
	private Map<String, Object> valuesToIncludeInLongTermTrend = new SafeConcurrentHashMap<String, Object>();

	/**
	 * Static, so every trender instance shares one previous-reading snapshot for engagement
	 * percentages.
	 */
	private static EngagementPercentageCalculator engagementCalculator = new EngagementPercentageCalculator();

	private static final String SPOOL_DIR = Utils.addFS(".") + "spool";

	private static String overrideSpoolDir = null;

	public static String getSpoolDir() {
		if (overrideSpoolDir != null)
			return overrideSpoolDir;
		return SPOOL_DIR;
	}

	public static void setOverrideSpoolDir(String param) {
		if (!Utils.areEqual(param, overrideSpoolDir)) {
			// Changing the directory makes the next capture redo the spool directory setup for the
			// new location.
			haveInitialized = false;
		}
		overrideSpoolDir = param;
	}

	static boolean haveInitialized = false;

	/**
	 * Defines and captures the long term trending data for performance metrics such as wall clock times and memory usage
	 */
	public void captureLongTermTrendingData() {

		// Setup runs once per spool directory: an existing directory is deleted along with its
		// contents, so older spool files do not mix into this report.
		if (haveInitialized == false) {
			haveInitialized = true;
			if (ZapiCache.getPerformanceCsvFile() != null) {
				if (new File(this.getSpoolDir()).exists()) {
					Utils.deleteFilesRecursive(this.getSpoolDir());
				}
				try {
					new File(this.getSpoolDir()).mkdirs();
				} catch (Exception e) {
					LOGGER.debug("Error while creating directory for capturing long term trending data: " + e.getMessage());
				}
			}
		}

		final Date now = new Date();

		final Map zapiInformation = ZAPIStatsCounter.getInstance().getDurationsAndAverages();
		zapiInformation.putAll(StatsCollector.getInstance().getDurationsAndAverages());
		System.gc(); // force a garbage collection with every capture to ensure consistent state of memory-free event.
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		zapiInformation.put("memory-free", freeMem);
		zapiInformation.put("memory-max", Runtime.getRuntime().maxMemory());
		zapiInformation.put("memory-total", totalMem);
		zapiInformation.put("memory-used", totalMem - freeMem);

		zapiInformation.putAll(this.valuesToIncludeInLongTermTrend);

		// Percentages are computed from the fully merged map, so they see wall-clock totals from
		// every source merged above.
		zapiInformation.putAll(engagementCalculator.calculateEngagementPercentages(zapiInformation));

		try {
			byte[] compressedData = Utils.compressObject((Serializable) zapiInformation);

			String filename = Utils.addFS(this.getSpoolDir()) + System.currentTimeMillis() + ".ser";
			Utils.writeFileBinary(filename, compressedData, false);
			// The file is registered only after the write succeeds, so a failed write leaves no
			// entry in the index.
			this.longTermTrendingData.put(now, filename);
		} catch (Exception e) {
			LOGGER.debug("Error occurred while writing long term trending data: " + e.getMessage());
		}
	}

	public void addValueForNextLongTermTrend(String key, Object value) {
		this.valuesToIncludeInLongTermTrend.put(key, value);
	}

	public void removeValueForNextLongTermTrend(String key) {
		this.valuesToIncludeInLongTermTrend.remove(key);
	}

	public Set<String> getValuesForNextLongTermTrend() {
		return this.valuesToIncludeInLongTermTrend.keySet();
	}

	public Object getValueForNextLongTermTrend(String key) {
		return this.valuesToIncludeInLongTermTrend.get(key);
	}

	// Reads and decompresses the values spooled to disk for the given date
	private Map<String, Long> getValuesForDate(Date d) throws Exception {
		String filename = longTermTrendingData.get(d);
		if (filename != null) {
			// if the first read fails, wait and retry once
			try {
				byte[] bytes = Utils.readFileBinary(filename);
				return (Map<String, Long>) Utils.decompressObject(bytes);
			} catch (Exception e) {
				// A failed read or decompress is retried once after two seconds, and a second
				// failure propagates to the caller.
				Utils.sleep(2000);
				byte[] bytes = Utils.readFileBinary(filename);
				return (Map<String, Long>) Utils.decompressObject(bytes);
			}
		} else {
			return new HashMap<String, Long>();
		}
	}

	/**
	 * This method writes all of the stored performance information for the
	 * current execution of AEonFLuX to disk when the ZapiCache is writing the
	 * performance data to disk, and if this long term trender has been enabled
	 * to collect data.
	 */
	public void writePerformanceCsvIfApplicable() {
		if (ZapiCache.getPerformanceCsvFile() != null) {
			Set<String> keys = new HashSet<String>();
			for (Date d : longTermTrendingData.keySet()) {
				try {
					Map<String, Long> values = getValuesForDate(d);

					// The first pass collects the union of metric names across all captures, so
					// every row can share one column layout.
					keys.addAll(values.keySet());
				} catch (Exception e) {
					LOGGER.debug("Error occurred while retrieving performance values for date " + d + ": " + e.getMessage());
				}
			}
			StringBuilder report = new StringBuilder();
			report.append("Date,");
			for (String key : Utils.getSortedList(keys)) {
				// Commas are stripped and names cut to 200 characters only in the header; values
				// below are still looked up by the unmodified names, so the column order still
				// matches.
				key = key.replaceAll(",", "");
				if (key.length() > 200)
					key = key.substring(0, 200);
				report.append(key);
				report.append(",");
			}
			// Drops the trailing comma; when there are no metrics, this leaves just Date.
			report.setLength(report.length() - 1);
			report.append(StringUtils.getNewLine());

			for (Date d : Utils.getSortedList(longTermTrendingData.keySet())) {
				StringBuffer temp = new StringBuffer();
				temp.append(d);
				temp.append(",");
				try {
					Map<String, Long> currMap = getValuesForDate(d);
					for (String key : Utils.getSortedList(keys)) {
						Object value = currMap.get(key);
						// A capture that lacks a metric gets an empty cell, which keeps the
						// columns aligned.
						if (value == null) {
							value = "";
						}
						temp.append(value);
						temp.append(",");
					}
					temp.setLength(temp.length() - 1);
					temp.append(StringUtils.getNewLine());
					report.append(temp);
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.debug("Error occurred while retrieving performance values for date " + d + ": " + e.getMessage());
				}
			}

			// The previous CSV is renamed to .tmp before writing, and that backup is deleted only
			// once the new file exists, so a failed write leaves the old report under the .tmp
			// name.
			String renamedFile = ZapiCache.getPerformanceCsvFile() + ".tmp";
			if (new File(ZapiCache.getPerformanceCsvFile()).exists()) {
				new File(renamedFile).delete();
			}
			try {
				new File(ZapiCache.getPerformanceCsvFile()).renameTo(new File(renamedFile));
			} catch (RuntimeException re) {
				//this 'can' fail without reporting it
			}
			Utils.writeFileSafe(ZapiCache.getPerformanceCsvFile(), report.toString());
			if (new File(ZapiCache.getPerformanceCsvFile()).exists()) {
				new File(renamedFile).delete();
			}
		}
	}
}
