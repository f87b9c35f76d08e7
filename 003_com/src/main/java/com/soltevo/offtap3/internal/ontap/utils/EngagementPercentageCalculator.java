/*
 * Turns cumulative wall-clock totals into percentages for each interval between calls. Each call
 * pulls out the wall-clock-...-total counters, compares them with the snapshot kept from the
 * previous call, and divides the growth by the milliseconds elapsed since that call. The snapshot
 * and timestamp are instance state, so one instance must be given the same series of readings in
 * order.
 */
package com.soltevo.offtap3.internal.ontap.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Calculates engagement percentages from wall-clock totals: for each wall-clock counter, the share of the time
 * since the previous calculation that the counter advanced.
 */
public class EngagementPercentageCalculator {

    private long lastCalculationTime = 0;

    private Map<String, Long> previousSetOfWallClocks = new HashMap<>();

    public Map<String, Long> calculateEngagementPercentages(Map<String, Long> currentValuesIncludingWallClocks) {

        Map<String, Long> currentSetOfWallClocks = calculateCurrentWallClocks(currentValuesIncludingWallClocks);
        Map<String, Long> engagementPercentages = calclulateEngagementPercentages(currentSetOfWallClocks);
        // The snapshot and time are replaced only after the percentages are computed, so the next
        // call is measured against this reading.
        previousSetOfWallClocks = currentSetOfWallClocks;
        lastCalculationTime = System.currentTimeMillis();

        return engagementPercentages;
    }

    private Map<String, Long> calculateCurrentWallClocks(Map<String, Long> currentValuesIncludingWallClocks) {
        Map<String, Long> currentSetOfWallClocks = new HashMap<String, Long>();
        if (currentValuesIncludingWallClocks == null) {
            return currentSetOfWallClocks;
        }
        for (String key : currentValuesIncludingWallClocks.keySet()) {
            if (key.startsWith("wall-clock") && key.endsWith("total")) {
                // For example, wall-clock-zapi-total becomes the key zapi, which later produces
                // engagement-percentage-zapi.
                String wallClockKey = key.substring("wall-clock-".length(), key.length() - "-total".length());
                Number value = currentValuesIncludingWallClocks.get(key);
                // Numbers that are not Long are converted through their string form, so the map
                // holds only Long values.
                if (value != null && value instanceof Long == false) {
                    value = new Long("" + value);
                }
                currentSetOfWallClocks.put(wallClockKey, (Long) value);
            }
        }

        return currentSetOfWallClocks;
    }

    private Map<String, Long> calclulateEngagementPercentages(Map<String, Long> currentSetOfWallClocks) {
        Map<String, Long> engagementPercentages = new HashMap<>();
        long durationSinceLastCalculation = System.currentTimeMillis() - lastCalculationTime;
        // The first call has no earlier reading to compare with, so it returns an empty map, but
        // its snapshot is still stored for the next call.
        if (lastCalculationTime == 0) {
            return engagementPercentages;
        }
        for (String key : currentSetOfWallClocks.keySet()) {
            Long currentWallClock = currentSetOfWallClocks.get(key);
            Long previousWallClock = previousSetOfWallClocks.get(key);
            if (previousWallClock == null) {
                continue;
            }
            long elapsedWallClock = currentWallClock - previousWallClock;
            // A total that went down counts as no activity rather than as a negative share.
            if (elapsedWallClock < 0) {
                elapsedWallClock = 0;
            }
            double percentage = ((double) elapsedWallClock) / (durationSinceLastCalculation);
            // Example: a total that rises from 3000 to 4500 over 3000 elapsed ms gives 0.5, which
            // is stored as 50.
            int asPercentage = (int) Math.round(percentage * 100);
            engagementPercentages.put("engagement-percentage-" + key, new Long(asPercentage));
        }
        return engagementPercentages;
    }
}
