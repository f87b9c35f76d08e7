/*
 * Checks an NaElement request before it is used. It throws IllegalArgumentException when the
 * request has a repeated next-tag or max-records child, or when its pretty-printed XML is longer
 * than 51200 characters, and keeps each message in the list returned by getErrors.
 */
package com.soltevo.offtap.support;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import netapp.manage.NaElement;

public class ZapiValidator {
	private volatile long validations = 0;
	
	static final String[] problemTags = { "next-tag", "max-records" };
	private List<String> errors = new ArrayList<String>();
	
	public void isValid(NaElement naElement) throws IllegalArgumentException {
		// Counts every call, including calls that end in an exception.
		validations++;
		HashSet<String> tagCounter = new HashSet<String>();
		for (NaElement child : naElement.getChildren()) {
			for (String tag : problemTags) {
				if (child.getName().equals(tag)) {
					if (tagCounter.contains(tag)) {
						String err = "request: " + naElement + "\n" +
								"contained multiple " + tag + " elements";
						errors.add(err);
						throw new IllegalArgumentException(err);
					} else {
						tagCounter.add(tag);
					}
				}
			}
		}
		// The limit is measured in characters of the pretty-printed string, with one space as the
		// indent.
		final int SIZE_50K = 1024 * 50;
		String xml = naElement.toPrettyString(" ");
		if (xml.length() > SIZE_50K) {
			String err = "request XML: " + xml + "\n" +
					" was bigger than 50kB";
			errors.add(err);
			throw new IllegalArgumentException(err);
		}
	}
	
	public List<String> getErrors() {
		return errors;
	}
	
	public long getNumValidations() {
		return validations;
	}
}
