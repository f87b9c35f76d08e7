/*
 * Samples counter totals and averages from two stats sources, JVM memory figures and any
 * caller-supplied extra values, then writes each sample as a compressed serialized file in a spool
 * directory indexed by capture time. After each capture, if a performance CSV path is configured,
 * every spooled sample is read back and the whole CSV is rewritten: one column per key seen in any
 * sample, one row per capture. The spool directory is wiped and recreated on the first capture,
 * guarded by a static flag shared by all instances. Extra values stay in every later sample until
 * removed.
 */
package com.soltevo.offtap.utils;

import com.soltevo.offtap.support.ZAPIStatsCounter;
import com.soltevo.offtap.support.ZapiCache;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LongTermTrender {
	
	private Map<Date, String> longTermTrendingData = new ConcurrentHashMap<Date, String>();

	private Map<String, Object> valuesToIncludeInLongTermTrend = new ConcurrentHashMap<String, Object>();
	
	private static final String SPOOL_DIR = Utils.addFS(".") + "spool";
	
	/**
	 * Set before the directory work, so if no CSV path is configured at the first capture, the
	 * spool directory is never cleared or created later.
	 */
	static boolean haveInitialized = false;
	
	public void captureLongTermTrendingData() {
		if (!haveInitialized) {
			haveInitialized = true;
			if (ZapiCache.getPerformanceCsvFile() != null) {
				if(new File(SPOOL_DIR).exists()) {
					Utils.deleteFilesRecursive(SPOOL_DIR);
				}
				try {
					new File(SPOOL_DIR).mkdirs();
				} catch (Exception t) {
					t.printStackTrace();
				}
			}
		}
		
		Date now = new Date();
		Map zapiInformation = ZAPIStatsCounter.getInstance().getDurationsAndAverages();
		zapiInformation.putAll(StatsCollector.getInstance().getDurationsAndAverages());

		// Requests a collection so the memory figures carry less garbage; the JVM may ignore the
		// request.
		System.gc();
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		
		zapiInformation.put("memory-free", freeMem);
		zapiInformation.put("memory-max", Runtime.getRuntime().maxMemory());
		zapiInformation.put("memory-total", totalMem);
		// For example, total 512 MB and free 200 MB give 312 MB used.
		zapiInformation.put("memory-used", totalMem - freeMem);
		
		// Added last, so an extra value overwrites a stats or memory entry with the same key.
		zapiInformation.putAll(valuesToIncludeInLongTermTrend);
		
		try {
			byte[] compressedData = Utils.compressObject((Serializable)zapiInformation);
			String filename = Utils.addFS(SPOOL_DIR)+System.currentTimeMillis()+".ser";
			Utils.writeFileBinary(filename, compressedData, false);
			longTermTrendingData.put(now, filename);
		} catch (Exception t) {
			t.printStackTrace();
		}
		
		writePerformanceCsvIfApplicable();
	}
	
	/** Values added here (until they are removed via {@link #removeValueForNextLongTermTrend(String)}) WILL be added to all future long-term trending data.
	 * 
	 * @param key
	 * @param value
	 */
	public void addValueForNextLongTermTrend(String key, Object value) {
		valuesToIncludeInLongTermTrend.put(key, value);
	}
	public void removeValueForNextLongTermTrend(String key) {
		valuesToIncludeInLongTermTrend.remove(key);
	}
	public Set<String> getValuesForNextLongTermTrend() {
		return valuesToIncludeInLongTermTrend.keySet();
	}
	public Object getValueForNextLongTermTrend(String key) {
		return valuesToIncludeInLongTermTrend.get(key);
	}
	
	/**
	 * An unindexed date yields an empty map; a read failure is retried once after two seconds, and
	 * a second failure propagates to the caller.
	 */
	private Map getValuesForDate(Date d) throws Exception
	{
		String filename = longTermTrendingData.get(d);
		if (filename != null) {
			try {
				byte[] bytes = Utils.readFileBinary(filename);
				return (Map) Utils.decompressObject(bytes);
			} catch (Exception e) {
				Utils.sleep(2000L); // retry once after a short pause
				byte[] bytes = Utils.readFileBinary(filename);
				return (Map) Utils.decompressObject(bytes);
			}
		} else {
			return new HashMap();
		}
	}

	public void writePerformanceCsvIfApplicable() {
		if (ZapiCache.getPerformanceCsvFile() != null) {
			// First pass builds the union of keys across all samples, so samples missing a key get
			// an empty cell.
			Set<String> keys = new HashSet<String>();
			for (Date d : longTermTrendingData.keySet()) {
				try {
					Map values = getValuesForDate(d);
					keys.addAll(values.keySet());
				} catch (Exception t) {
					t.printStackTrace();
				}
			}
			
			StringBuffer report = new StringBuffer();
			report.append("Date,");
			for (String key : Utils.getSortedList(keys)) {
				// Only the header name loses commas and is cut to 200 characters; cells are still
				// looked up with the unaltered key.
				key = key.replaceAll(",", "");
				if (key.length() > 200) {
					key = key.substring(0, 200);
				}
				report.append(key).append(",");
			}
			// Drops the trailing comma; with no keys this removes the one after "Date".
			report.setLength(report.length() - 1);
			report.append(StringUtils.getNewLine());
			for (Date d : Utils.getSortedList(longTermTrendingData.keySet())) {
				int rowStart = report.length();
				report.append(d).append(",");
				try {
					Map currMap = getValuesForDate(d);
					for (String key : Utils.getSortedList(keys)) {
						Object value = currMap.get(key);
						if (value == null) {
							value = "";
						}
						report.append(value).append(",");
					}
					report.setLength(report.length() - 1);
					report.append(StringUtils.getNewLine());
				} catch (Exception t) {
					// Rolls back a partly written row so an unreadable sample leaves no broken
					// line.
					report.setLength(rowStart);
					t.printStackTrace();
				}
			}
			// The existing CSV is moved aside as a backup, which is deleted only once the new file
			// exists.
			String renamedFile = ZapiCache.getPerformanceCsvFile() + ".tmp";
			if (new File(ZapiCache.getPerformanceCsvFile()).exists()) {
				new File(renamedFile).delete();
			}
			try {
				new File(ZapiCache.getPerformanceCsvFile()).renameTo(new File(renamedFile));
			} catch (Throwable t) {
				// ignore
			}
			Utils.writeFileSafe(ZapiCache.getPerformanceCsvFile(), report.toString());
			if (new File(ZapiCache.getPerformanceCsvFile()).exists()) {
				new File(renamedFile).delete();
			}
		}
	}
}
