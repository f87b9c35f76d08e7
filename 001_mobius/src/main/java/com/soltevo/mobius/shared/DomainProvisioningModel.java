/*
 * Holds the settings a wizard collects to provision storage domains on a controller, adding
 * domain, sizing, growth, host and data-center fields to the controller choice kept by
 * ControllerModel. Field rules come from Bean Validation annotations, and six class-level
 * annotations add checks that apply to the object as a whole. The copy constructor, equals and
 * hashCode each cover only some of the fields, so changes to one should be weighed against the
 * others. getSummary turns the current state into labelled rows for display, and fills most values
 * only once a controller has been chosen.
 */
package com.soltevo.mobius.shared;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.wizard.SummaryItem;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.validation.ControllerNetworks;
import com.soltevo.mobius.shared.validation.MultipleStorageDomains;
import com.soltevo.mobius.shared.validation.NFSAvailable;
import com.soltevo.mobius.shared.validation.StorageDomainGrowSizes;
import com.soltevo.mobius.shared.validation.StorageDomainName;
import com.soltevo.mobius.shared.validation.StorageDomainSize;
import com.soltevo.mobius.shared.volume.StorageDomainType;
import com.soltevo.offtap.data.NtapAggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * These constraints sit on the type, not on a field, so their validators receive the whole model
 * and can check several fields together.
 */
@StorageDomainName
@StorageDomainSize
@StorageDomainGrowSizes
@MultipleStorageDomains
@NFSAvailable
@ControllerNetworks
public class DomainProvisioningModel extends ControllerModel implements Serializable, Summarizable {
	private static final long serialVersionUID = -8126059292803002627L;
	// 14 GB in bytes
	public static final long MAX_AUTOGROW_INCREMENT = 15032385536L;
	public static final int MAX_DOMAIN_NAME_SIZE = 50;
	public static final long DEFAULT_DOMAIN_SIZE = ByteConverter
			.fromGB(10);
	public static final long DEFAULT_AUTOGROW_INCREMENT = ByteConverter
			.fromGB(1);
	public static final long DEFAULT_MAXGROW_SIZE = ByteConverter.fromGB(10);
	public static final int DEFAULT_STORAGE_DOMAIN_COUNT = 1;
	/**
	 * The regex must match the whole name: a leading letter, then any mix of letters, digits and
	 * underscores. "newDomain" and "dom_2" pass, while "2dom" and "my-dom" fail.
	 */
	public static final String DOMAIN_NAME_PATTERN = "([A-Za-z])([A-Za-z0-9_])*";

	@NotNull(message = "{noAggregate}")
	private NtapAggregate aggregate;
	/**
	 * Each *_KEY constant spells the name of the field declared just above it, so the two must be
	 * renamed together.
	 */
	public static final String AGGREGATE_ID_KEY = "aggregate";

	/**
	 * The value is boxed so it can hold null. Null fails with the invalidWholeNumber message, and
	 * getSummary shows constants.invalid() for it. The default comes from
	 * ByteConverter.fromGB(10), so the size is kept in the unit that ByteConverter.toUnit converts
	 * from, not in the display unit.
	 */
	@Min(value = 1, message = "{minDomainSize}")
	@NotNull(message = "{invalidWholeNumber}")
	private Long domainSize = DEFAULT_DOMAIN_SIZE;
	public static final String DOMAIN_SIZE_KEY = "domainSize";

	@NotEmpty(message = "{noDomainName}")
	@Size(max = MAX_DOMAIN_NAME_SIZE, message = "{maxDomainNameSize}")
	@Pattern(regexp = DOMAIN_NAME_PATTERN, message = "{invalidDomainName}")
	private String domainName = "newDomain";
	public static final String DOMAIN_NAME_KEY = "domainName";

	/**
	 * This defaults to false, the same as autoGrow.
	 */
	private boolean thinProvision;
	public static final String THIN_PROVISION_KEY = "thinProvision";

	private boolean autoGrow = false;
	public static final String AUTO_GROW_KEY = "autoGrow";

	/**
	 * Zero is accepted, unlike domainSize. getSummary lists this value and growIncrement only
	 * while autoGrow is true.
	 */
	@Min(0)
	@NotNull(message = "{invalidWholeNumber}")
	private Long maxGrowSize = DEFAULT_MAXGROW_SIZE;
	public static final String MAX_GROW_SIZE_KEY = "maxGrowSize";

	@Min(0)
	@NotNull(message = "{invalidWholeNumber}")
	private Long growIncrement = DEFAULT_AUTOGROW_INCREMENT;
	public static final String GROW_INCREMENT_KEY = "growIncrement";

	@Min(value = 1, message = "{minStorageDomainCount}")
	private int storageDomainCount = DEFAULT_STORAGE_DOMAIN_COUNT;
	public static final String STORAGE_DOMAIN_COUNT_KEY = "storageDomainCount";

	/**
	 * This field is read and written through the overloaded shouldSetStorageDomainNames pair
	 * rather than a bean-style getter and setter.
	 */
	private boolean setStorageDomainNames;
	public static final String SET_STORAGE_DOMAIN_NAMES_KEY = "setStorageDomainNames";

	@NotNull(message = "{noMountHost}")
	private HostDto host;
	public static final String HOST_KEY = "host";

	@NotNull(message = "{noDataCenter}")
	private DataCenterDto dataCenter;
	public static final String DATA_CENTER_KEY = "dataCenter";

	private List<String> storageDomainNames;
	/**
	 * This list is transient, and it is not copied by the copy constructor or compared in equals.
	 */
	private transient List<String> existingStorageDomainNames;

	private String rhevEngineHost;

	/**
	 * Java serialization does not write this field, so a deserialized copy holds null here until
	 * setUnit is called. getSummary and toString both read it.
	 */
	private transient ByteConverter.Unit unit = ByteConverter.Unit.GB;
	private ControllerProtocol protocol = ControllerProtocol.NFS;
	private StorageDomainType domainType = StorageDomainType.data;
	
	/**
	 * This field is transient, yet equals still compares it.
	 */
	private transient UserPreferences preferences;
	/**
	 * Neither domain list is copied by the copy constructor or compared in equals, so a copy
	 * starts with both set to null.
	 */
	private List<StorageDomainDto> exportStorageDomains;
	private List<StorageDomainDto> isoStorageDomains;
	private List<String> dcWithDomain;


	public DomainProvisioningModel() {
	}

	/**
	 * The copy is shallow. aggregate, host, dataCenter, preferences and dcWithDomain end up shared
	 * with the original. Only storageDomainNames gets a fresh list, so adding or removing names on
	 * the copy leaves the original's list alone. existingStorageDomainNames, exportStorageDomains
	 * and isoStorageDomains are not carried over.
	 */
	public DomainProvisioningModel(DomainProvisioningModel original) {
		super(original);
		this.aggregate = original.aggregate;
		this.domainSize = original.domainSize;
		this.domainName = original.domainName;
		this.thinProvision = original.thinProvision;
		this.autoGrow = original.autoGrow;
		this.maxGrowSize = original.maxGrowSize;
		this.growIncrement = original.growIncrement;
		this.storageDomainCount = original.storageDomainCount;
		this.setStorageDomainNames = original.setStorageDomainNames;
		this.host = original.host;
		this.dataCenter = original.dataCenter;
		this.rhevEngineHost = original.rhevEngineHost;

		// A null list stays null rather than becoming an empty list.
		if (original.storageDomainNames != null) {
			this.storageDomainNames = new ArrayList<String>(
					original.storageDomainNames);
		}

		this.unit = original.unit;
		this.protocol = original.protocol;
		this.domainType = original.domainType;
		this.preferences = original.preferences;
		this.dcWithDomain = original.dcWithDomain;
	}

	public Long getDomainSize() {
		return domainSize;
	}

	public void setDomainSize(Long domainSize) {
		this.domainSize = domainSize;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public boolean isThinProvision() {
		return thinProvision;
	}

	public void setThinProvision(boolean thinProvision) {
		this.thinProvision = thinProvision;
	}

	public boolean isAutoGrow() {
		return autoGrow;
	}

	public void setAutoGrow(boolean autoGrow) {
		this.autoGrow = autoGrow;
	}

	public Long getGrowIncrement() {
		return growIncrement;
	}

	public void setGrowIncrement(Long growIncrement) {
		this.growIncrement = growIncrement;
	}

	public NtapAggregate getAggregate() {
		return aggregate;
	}

	public void setAggregate(NtapAggregate aggregate) {
		this.aggregate = aggregate;
	}

	public Long getMaxGrowSize() {
		return this.maxGrowSize;
	}

	public void setMaxGrowSize(Long maxGrowSize) {
		this.maxGrowSize = maxGrowSize;
	}

	public StorageDomainType getDomainType() {
		return domainType;
	}

	public void setDomainType(StorageDomainType domainType) {
		// Rejecting null keeps getSummary's getDomainType().getName() call from failing on this
		// field.
		if (domainType == null)
			throw new IllegalArgumentException(
					"Storage Domain Type cannot be set to null.");
		this.domainType = domainType;
	}

	public DataCenterDto getDataCenter() {
		return this.dataCenter;
	}

	public void setDataCenter(DataCenterDto dataCenter) {
		this.dataCenter = dataCenter;
	}

	public HostDto getHost() {
		return host;
	}

	public void setHost(HostDto host) {
		this.host = host;
	}

	public ByteConverter.Unit getUnit() {
		return unit;
	}

	public void setUnit(ByteConverter.Unit unit) {
		this.unit = unit;
	}

	public ControllerProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(ControllerProtocol protocol) {
		this.protocol = protocol;
	}

	public String getRhevEngineHost()
	{
		return rhevEngineHost;
	}

	public void setRhevEngineHost(String rhevEngineHost)
	{
		this.rhevEngineHost = rhevEngineHost;
	}
	
	public int getStorageDomainCount() {
		return storageDomainCount;
	}

	public void setStorageDomainCount(int storageDomainCount) {
		this.storageDomainCount = storageDomainCount;
	}

	/**
	 * This getter pairs with the boolean overload below, which sets the same flag.
	 */
	public boolean shouldSetStorageDomainNames() {
		return this.setStorageDomainNames;
	}

	public void shouldSetStorageDomainNames(boolean shouldStorageDomainNames) {
		this.setStorageDomainNames = shouldStorageDomainNames;
	}

	public List<String> getStorageDomainNames() {
		return storageDomainNames;
	}
	
	public List<String> getExistingStorageDomainNames() {
		return existingStorageDomainNames;
	}

	public void setExistingStorageDomainNames(List<String> existingStorageDomainNames) {
		this.existingStorageDomainNames = existingStorageDomainNames;
	}

	public void setStorageDomainNames(List<String> storageDomainNames) {
		this.storageDomainNames = storageDomainNames;
	}
	
	public UserPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(UserPreferences preferences) {
		this.preferences = preferences;
	}

	public void setExportStorageDomains(List<StorageDomainDto> exportStorageDomains) {
		this.exportStorageDomains = exportStorageDomains;
	}
	
	
	public void setIsoStorageDomains(List<StorageDomainDto> isoStorageDomains) {
		this.isoStorageDomains = isoStorageDomains;
	}
	
	public List<StorageDomainDto> getIsoStorageDomains(){
		return isoStorageDomains;
	}

	public List<StorageDomainDto> getExportStorageDomains(){
		return exportStorageDomains;
	}
	
	public void setDataCentersWithDomain(List<String> dcWithDomain) {
		this.dcWithDomain = dcWithDomain;
	}
	
	public List<String> getDataCentersWithDomain() {
		return dcWithDomain;
	}

	@Override
	public boolean equals(Object obj) {
		// The objects must first be equal under ControllerModel.equals, and then match on the
		// fields listed here. rhevEngineHost, existingStorageDomainNames and the export, ISO and
		// storage domain lists beyond storageDomainNames are ignored. Enums and primitives are
		// compared with ==, and boxed or reference fields with the null-safe eq.
		if (obj instanceof DomainProvisioningModel) {
			if (super.equals(obj)) {
				DomainProvisioningModel otherModel = (DomainProvisioningModel) obj;
				if (eq(otherModel.aggregate, aggregate)
						&& eq(otherModel.domainName, domainName)
						&& eq(otherModel.host, host)
						&& eq(otherModel.dataCenter, dataCenter)
						&& eq(otherModel.storageDomainNames, storageDomainNames)
						&& eq(otherModel.preferences, preferences)
						&& eq(otherModel.dcWithDomain, dcWithDomain)) {

					if (otherModel.autoGrow == autoGrow
							&& otherModel.thinProvision == thinProvision
							&& eq(otherModel.domainSize, domainSize)
							&& eq(otherModel.growIncrement, growIncrement)
							&& eq(otherModel.maxGrowSize, maxGrowSize)
							&& otherModel.storageDomainCount == storageDomainCount
							&& otherModel.setStorageDomainNames == setStorageDomainNames
							&& otherModel.unit == unit
							&& otherModel.protocol == protocol
							&& otherModel.domainType == domainType) {

						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Two nulls count as equal, and exactly one null counts as unequal. Otherwise the result is
	 * one.equals(two). For example, eq(null, null) is true, eq(null, "a") is false, and eq("a",
	 * "a") is true.
	 */
	private boolean eq(Object one, Object two) {
		if (one == null) {
			if (two != null) {
				return false;
			}
		} else if (!one.equals(two)) {
			return false;
		}
		return true;
	}

	/**
	 * Only domainName feeds the hash. Models that are equal always share domainName, so they hash
	 * alike. A null name gives 32, and "x" gives "x".hashCode() + 32.
	 */
	@Override
	public int hashCode() {
		if (domainName == null)
			return 32;
		else
			return domainName.hashCode() + 32;
	}

	@Override
	public List<SummaryItem> getSummary(MobiusConstants constants) {
		// Rows are added in a fixed order with labels only, and their values are filled in further
		// down. The list order therefore never depends on which values are present.
		List<SummaryItem> summary = new ArrayList<SummaryItem>();
		
		SummaryItem destinationItem = new SummaryItem(
				constants.dpwSummaryProvisioningDestination());
		summary.add(destinationItem);

		SummaryItem targetControllerItem = new SummaryItem(
				constants.dpwSummaryTargetController());
		summary.add(targetControllerItem);

		// The label reads vServer when the vController reports cluster mode, and vFiler otherwise.
		// The value is the vController's name.
		if (getVController() != null) {
			String vcontrollerProp = getVController().isClusterMode() ? constants
					.wizVServer() : constants.wizVFiler();
			SummaryItem targetVControllerItem = new SummaryItem(vcontrollerProp,
					getVController().getName());
			summary.add(targetVControllerItem);
		}
		SummaryItem dataCenterItem = new SummaryItem(
				constants.dpwSummaryDataCenter());
		summary.add(dataCenterItem);

		SummaryItem hostItem = new SummaryItem(constants.dpwSummaryHost());
		summary.add(hostItem);

		// This row always reads "NFS", whatever protocol or domainType hold.
		SummaryItem domainTypeItem = new SummaryItem(
				constants.dpwSummaryDomainType(),
				"NFS");
		summary.add(domainTypeItem);

		SummaryItem domainFunctionItem = new SummaryItem(
				constants.dpwSummaryDomainFunction());
		summary.add(domainFunctionItem);

		SummaryItem domainNameItem = new SummaryItem(
				constants.dpwSummaryDomainName());
		summary.add(domainNameItem);

		SummaryItem domainSizeItem = new SummaryItem(
				constants.dpwSummaryDomainSize());
		summary.add(domainSizeItem);

		SummaryItem aggregateItem = new SummaryItem(
				constants.dpwSummaryAggregate());
		summary.add(aggregateItem);

		SummaryItem thinProvisionItem = new SummaryItem(
				constants.dpwSummaryThinProvision());
		summary.add(thinProvisionItem);

		SummaryItem autoGrowItem = new SummaryItem(
				constants.dpwSummaryAutoGrow());
		summary.add(autoGrowItem);
		
		// Both growth rows are added only when auto-grow is on, and their values are set here
		// rather than in the controller block below. Each value is the toUnit result, a space and
		// the unit's toString(), or constants.invalid() when the field is null.
		if (isAutoGrow()) {
			SummaryItem growIncrementItem = new SummaryItem(
					constants.dpwSummaryGrowIncrement(),
					getGrowIncrement() == null ? constants.invalid()
							: ByteConverter.toUnit(getGrowIncrement(), getUnit()) + " "
							+ getUnit().toString());
			summary.add(growIncrementItem);

			SummaryItem maxGrowItem = new SummaryItem(
					constants.dpwSummaryMaxDomainSize(),
					getMaxGrowSize() == null ? constants.invalid()
							: ByteConverter.toUnit(getMaxGrowSize(), getUnit()) + " "
							+ getUnit().toString());
			summary.add(maxGrowItem);
		}
	
		// Without a controller, every row created above except the vController, domain type and
		// growth rows keeps only its label. Data center, host and aggregate rows stay blank while
		// their objects are null.
		if (getController() != null) {
			destinationItem.setValue(getController().getIpAddress());
			targetControllerItem.setValue(getController().getName());
			if (getDataCenter() != null) {
				dataCenterItem.setValue(getDataCenter().getName());
			}
			if (getHost() != null) {
				hostItem.setValue(getHost().getName());
			}
			domainFunctionItem.setValue(getDomainType().getName());
			domainNameItem.setValue(getDomainName());
			// A null size shows as invalid. Otherwise the size is converted to the display unit
			// and suffixed with that unit, as the growth rows are.
			if (getDomainSize()==null) {
				domainSizeItem.setValue(constants.invalid());
			} else {
				domainSizeItem.setValue(ByteConverter.toUnit(getDomainSize(), getUnit())
					+ " " + getUnit().toString());				
			}
			if (getAggregate() != null) {
				aggregateItem.setValue(getAggregate().getName());
			}
			thinProvisionItem.setValue(isThinProvision() ? constants.yes() : constants.no());
			autoGrowItem.setValue(isAutoGrow() ? constants.yes() : constants.no());
		}

		return summary;
	}

	@Override
	public String toString() {
		// Builds a multi-line dump of the state. Domain size is printed as stored, while grow
		// increment and max grow size are converted to the display unit with no unit suffix.
		StringBuilder builder = new StringBuilder();
		builder.append("DomainProvisioningModel [");
		builder.append("\n    Controller: " + getController());
		builder.append("\n    VController: " + getVController());
		builder.append("\n    DataCenter: " + getDataCenter());
		builder.append("\n    Host: " + getHost());
		builder.append("\n    Domain Name: " + getDomainName());
		builder.append("\n    Domain Type: " + getDomainType());
		builder.append("\n    Domain Size: " + getDomainSize());
		builder.append("\n    Aggregate: " + getAggregate());
		builder.append("\n    Thin Provision? " + isThinProvision());
		builder.append("\n    Auto Grow? " + isAutoGrow());
		builder.append("\n    Grow Increment: "
				+ ByteConverter.toUnit(getGrowIncrement(), getUnit()));
		builder.append("\n    Max Grow Size: "
				+ ByteConverter.toUnit(getMaxGrowSize(), getUnit()));
		builder.append("\n    Storage Domain Count: " + getStorageDomainCount());
		builder.append("\n    Set Storage Domain Names? "
				+ shouldSetStorageDomainNames() + ']');
		return builder.toString();
	}
}
