/*
 * Wraps a storage aggregate so it can be shown and picked as a named resource, with a display name
 * that can include its free space in the user's chosen size unit. The three-argument constructor
 * registers the wrapper with the unit manager and copies the current unit. Later unit-change
 * events replace that unit, so getName reflects the new unit the next time it is called. getId
 * stays the bare aggregate name whatever the unit, so it keeps the same value while the label
 * changes.
 */
package com.soltevo.mobius.client.utils;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.core.UnitManager;
import com.soltevo.mobius.client.event.UnitChangedEvent;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.shared.data.NamedResource;
import com.soltevo.offtap.data.NtapAggregate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wrapper for NtapAggregate that implements NamedResource
 */
public class NamedAggregateWrapper implements NamedResource, UnitChangedEvent.UnitChangedHandler {

	private NtapAggregate aggregate;
	private ByteConverter.Unit unit;
	private MobiusConstants constants;
	
	/**
	 * Leaves unit and constants null, so getName falls back to the bare aggregate name.
	 */
	public NamedAggregateWrapper(NtapAggregate aggregate) {
		this.aggregate = aggregate;
	}
	
	public NamedAggregateWrapper(NtapAggregate aggregate, UnitManager unitManager, MobiusConstants constants) {
		this(aggregate);
		unitManager.addUnitChangedHandler(this);
		this.unit = unitManager.getUnit();
		this.constants = constants;
	}
	
	public NtapAggregate getAggregate() {
		return aggregate;
	}
	
	@Override
	public String getName() {		
		if (null != unit && null != constants) {
			String formattedFreeSpace = ByteConverter.format(aggregate.getFreeSpace(), unit);
			// Builds "<name> - <formatted free space> <unit> <free text>", where the free text
			// comes from the localized constants.
			String aggrString = aggregate.getName() + " - " + formattedFreeSpace + " " + unit + " " + constants.free();
			return aggrString;
		} else {
			return aggregate.getName();
		}
	}

	@Override
	public String getId() {
		return aggregate.getName();
	}

	@Override
	public void onUnitChanged(UnitChangedEvent event) {
		unit = event.getNewUnit();
	}

	/**
	 * Each wrapper registers its own unit handler, so every element follows later unit changes;
	 * the list keeps the collection's iteration order, and an empty collection gives an empty
	 * list.
	 */
	public static List<NamedAggregateWrapper> wrapAggregates(Collection<NtapAggregate> aggregates, UnitManager unitManager, MobiusConstants constants) {
		List<NamedAggregateWrapper> aggregateList = new ArrayList<NamedAggregateWrapper>();
		for (NtapAggregate aggregate : aggregates) {
			NamedAggregateWrapper wrapper = new NamedAggregateWrapper(aggregate, unitManager, constants);
			aggregateList.add(wrapper);
		}
		return aggregateList;
	}
}
