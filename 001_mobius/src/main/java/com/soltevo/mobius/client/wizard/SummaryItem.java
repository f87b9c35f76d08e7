package com.soltevo.mobius.client.wizard;

/**
 * One line of a wizard's summary page: a label and the value chosen for it.
 */
public class SummaryItem {
	private final String label;
	private String value;

	public SummaryItem(String label) {
		this(label, null);
	}

	public SummaryItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
