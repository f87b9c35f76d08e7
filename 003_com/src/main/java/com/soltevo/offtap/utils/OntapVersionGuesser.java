/*
 * Derives a dotted version number either from a free-form version banner or from an ONTAPI minor
 * number. The banner path tries the release pattern first, then fixed codename matches, and
 * finally returns null unless the result splits into purely numeric parts.
 */
package com.soltevo.offtap.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class OntapVersionGuesser {

	/**
	 * Group 1 captures x.y.z or x.y plus a few trailing characters, or x.yRCn, and must be
	 * followed by a colon or a space, word and colon. For example, "Release 8.1.2P3:" gives group
	 * 1 "8.1.2P3".
	 */
	final static Pattern versionPat = Pattern.compile("Release ?R?((\\d\\.\\d\\.\\d).{0,3}|(\\d\\.\\d\\.\\d).{0,7}|(\\d\\.\\d).{0,3}|(\\d\\.\\d).{0,7}|(\\d\\.\\dRC\\d).{0,7})((:)|( [0-9A-Za-z\\-]+:))");

	private static Logger logger = Logger.getLogger(OntapVersionGuesser.class);

	private static final Set<String> SUFFIXES = new HashSet<String>(Arrays.asList(new String[] {
			"X", "RC", "P", "D", "R", "L"
			}));

	public static String fromVersionString(String xoVersion) {
		String version = null;
		final Matcher m = versionPat.matcher(xoVersion);
		if (m.find()) {
			version = m.group(1);
			// Each suffix found after position 0 cuts the string there, so "8.1.2P3" becomes
			// "8.1.2".
			for (String suffix : SUFFIXES) {
				final int index = version.indexOf(suffix);
				if (index > 0) {
					version = version.substring(0, index);
				}
			}
		} else if (xoVersion.contains("RironcityN") || xoVersion.contains("IronCity")) {
			version = "7.3.3"; // Ontapi 12
		} else if (xoVersion.contains("RrollingrockN") || xoVersion.contains("RollingRock")) {
			version = "8.1"; // Ontapi 15
		} else if (xoVersion.contains("RsierranevadaN") || xoVersion.contains("SierraNevada")) {
			version = "8.2"; // Ontapi 20
		} else if (xoVersion.contains("RfullsteamN") || xoVersion.contains("Fullsteam")) {
			version = "8.3"; // Ontapi 30
		}
		// Leftover characters that are not a listed suffix, such as in "8.2.1a", make this check
		// return null.
		if (version != null) {
			//check if version contains only digits and dots
			final String[] digits = version.split("\\.");
			for (String d : digits) {
				try {
					Integer.parseInt(d);
				} catch (NumberFormatException nfe) {
					return null;
				}
			}
		}
		return version;
	}

	public static String fromOntapiVersion(int minor) {
		switch (minor) {
		case 11:
		case 13:
		case 18:
			return "8.0";
		case 12:
		case 14:
		case 16:
			return "7.3";
		case 15:
		case 17:
		case 19:
			return "8.1";
		case 20:
		case 21:
			return "8.2";
		case 30:
			return "8.3";
		default:
			logger.warn("Unrecognized ONTAPI version: 1." + minor);
			return null;
		}
	}
}
