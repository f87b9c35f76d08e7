package com.soltevo.offtap.utils;

import com.soltevo.offtap.data.NtapQosThroughput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NtapQosThroughputParser {

    private static final Pattern decimalPattern = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * Parses a throughput of the form "123.45IOPS". Permits data to be
     * interpreted with missing floating point value as long as string includes the unit.
     *
     * @param throughput the throughput to parse
     * @return the parsed result
     */
    public static NtapQosThroughput parse(String throughput) {

        // Pick off value at head of string, if it exists
        Matcher matcher = decimalPattern.matcher(throughput);
        // With no digits the value stays 0, so a bare unit such as "IOPS" parses as 0 of that
        // unit.
        double value = 0;
        if (matcher.find()) {
            value = Double.valueOf(matcher.group());
            throughput = throughput.substring(matcher.group().length());
        }

        // Units match case-insensitively after trimming, so "12.5 iops" and "12.5IOPS" give the
        // same result.
        String unitString = throughput.toLowerCase().trim();
        NtapQosThroughput.Unit parsedUnit = null;
        for (NtapQosThroughput.Unit unit : NtapQosThroughput.Unit.values()) {
            if (unitString.equals(unit.getDefaultFormat().toLowerCase())) {
                parsedUnit = unit;
                break;
            }
        }
        // An unknown or empty unit yields null rather than an exception.
        if (parsedUnit == null) {
        	return null;
        }
        return new NtapQosThroughput(value, parsedUnit);
    }
}
