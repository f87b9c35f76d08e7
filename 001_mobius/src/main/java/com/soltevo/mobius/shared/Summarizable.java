package com.soltevo.mobius.shared;

import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.wizard.SummaryItem;

import java.util.List;

/**
 * A model that a wizard's summary page can list.
 */
public interface Summarizable {
	List<SummaryItem> getSummary(MobiusConstants constants);
}
