package com.soltevo.mobius.shared;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.CloneNameClient;
import com.soltevo.mobius.client.wizard.SummaryItem;
import com.soltevo.mobius.server.validation.CloneNameServer;
import com.soltevo.mobius.shared.data.ClusterDto;
import com.soltevo.mobius.shared.data.DataCenterDto;
import com.soltevo.mobius.shared.data.HostDto;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.validation.ClientGroup;
import com.soltevo.mobius.shared.validation.CloneDestination;
import com.soltevo.mobius.shared.validation.CloneMemory;
import com.soltevo.mobius.shared.validation.CloneNumber;
import com.soltevo.mobius.shared.validation.ServerGroup;
import com.soltevo.mobius.shared.validation.VirtualCpuDivision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Model for the data entered into the Clone Content dialog box.
 * 
 * 
 */
@CloneDestination
@CloneMemory
@CloneNameServer(groups=ServerGroup.class)
@CloneNameClient(groups=ClientGroup.class)
@CloneNumber
public class CloningModel extends ControllerModel implements Summarizable {
	private static final long serialVersionUID = -2134043565182185315L;

	public static final String DEFAULT_CLONE_NAME = "newClone";
	
	public static final String CLONE_ID_FORMAT = "$ID";

	/**
	 * The maximum number of processors that can be assigned to a clone, across
	 * all CPU sockets and cores.
	 */
	public static final int MAX_CPUS = 160;
	/**
	 * The maximum number of CPU sockets on the hypervisor.
	 */
	public static final int MAX_CPU_SOCKETS = 16;
	/**
	 * The maximum number of CPU cores on the hypervisor.
	 */
	public static final int MAX_CPU_CORES = 10;
	/**
	 * The maximum number of clones that can be created in a single operation.
	 */
	public static final int MAX_CLONES = 2000;
	
	
	/**
	 * The data center where the clone should reside.
	 */
	@NotNull(message = "{noDataCenter}")
	private DataCenterDto dataCenter;
	/**
	 * Each KEY constant matches the name of its field, so violations can be tied to the right
	 * property.
	 */
	public final static String DATA_CENTER_KEY = "dataCenter";
	
	/**
	 * The cluster where the cloned VM should reside.
	 */
	@NotNull(message = "{noCluster}")
	private ClusterDto cluster;
	public static final String CLUSTER_KEY = "cluster";
	
	/**
	 * The host on which the cloned VM should be placed/run.
	 */
	private HostDto host;

	/**
	 * The number of virtual processors that should be dedicated to the VM.
	 */
	@Min(value = 1, message = "{outOfRangeCpuTotal}")
	@Max(value = MAX_CPUS, message = "{outOfRangeCpuTotal}")
	@VirtualCpuDivision(maxCpus = MAX_CPUS, maxCpuSockets = MAX_CPU_SOCKETS)
	private int virtualProcessors = 1;
	public static final String VIRTUAL_PROCESSORS_KEY = "virtualProcessors";

	/**
	 * The size of the memory (in bytes) that the VM will be allocated from the
	 * hypervisor.
	 */
	@NotNull(message = "{invalidWholeNumber}")
	private Long memorySize = DEFAULT_MEMORY_SIZE;
	public static final String MEMORY_SIZE_KEY = "memorySize";
	/**
	 * This is static, so it is set before any instance exists, even though the memorySize
	 * initializer above refers to it.
	 */
	public static final long DEFAULT_MEMORY_SIZE = ByteConverter.fromGB(1);

	/**
	 * The number of clones being requested.
	 */
	@Min(value = 1, message = "{minNumberOfClones}")
	@Max(value = MAX_CLONES, message = "{maxNumberOfClones}")
	private int numberOfClones = 1;
	public static final String NUMBER_OF_CLONES_KEY = "numberOfClones";
	
	/**
	 * The binary maximum length of a clone name
	 */
	public static final int MAX_CLONE_NAME_LENGTH = 60;
	
	/**
	 * The binary maximum length of a windows clone name
	 */
	public static final int MAX_WIN_CLONE_NAME_LENGTH = 15;

	/**
	 * The name that will be used for the VM and/or its coalesced disks. In the
	 * event of multiple clones, this name will be used with the Starting Clone
	 * Number and Clone Increments to construct names for each clone.
	 */
	@NotEmpty(message = "{noCloneName}")
	private String cloneName = DEFAULT_CLONE_NAME;
	public static final String CLONE_NAME_KEY = "cloneName";
	
	/**
	 * The binary maximum length of a clone number
	 */
	public static final int MAX_STARTING_NUM_LENGTH = 8;

	/**
	 * The number at which to begin incrementing clone names.
	 */
	@Min(value = 1, message = "{minStartingCloneNumber}")
	@Max(value = 99999999, message = "{maxStartingCloneNumber}")
	private int startingCloneNumber = 1;
	public static final String STARTING_CLONE_NUMBER_KEY = "startingCloneNumber";

	/**
	 * The value by which each successive name should be incremented.
	 */
	@Min(value = 1, message = "{minCloneIncrementNumber}")
	private int cloneIncrementNumber = 1;
	public static final String CLONE_INCREMENT_NUMBER_KEY = "cloneIncrementNumber";

	/**
	 * Indicates whether the VM should be started after cloning.
	 */
	private boolean powerOn = false;
	public static final String POWER_ON_KEY = "powerOn";
	
	/**
	 * The affinity of the cloned VM.
	 */
	private VMAffinity affinity = VMAffinity.migratable;
	
	/**
	 * Indicate the units for virtual disk & memory
	 */
	private ByteConverter.Unit unit;

	/**
	 * Indicate if the VM is 64 bit
	 */
	private boolean _64bit;
	
	/**
	 * The VM size.
	 */
	private transient long vmSize;
	
	/**
	 * Indicate if the VM is windows based
	 */
	private boolean isVMWindows;
	
	/**
	 * The context of the VM.
	 */
	private String vmContext;

	/**
	 * Indicate if the VM is a template
	 */
	private boolean isTemplateContext;

	/**
	 * Indicate if the VM is to be cloned to a new storage domain
	 */
	@Valid
	private DomainProvisioningModel newStorageDomain;

	/**
	 * Indicate if the VM is to be cloned to an existing storage domain
	 */
	private StorageDomainDto destinationStorageDomain;
	public static final String STORAGE_DOMAIN_KEY = "destinationStorageDomain";

	/**
	 * The display name of the destination storage domain
	 */
	private String storageDomainDisplayName;

	private String sourceVMName;
	/**
	 * The server information that contains a controller
	 */
	transient private RHEVServerInfo serverInfo;

	public CloningModel() {
	}

	/**
	 * Copies another model. The new-domain model is copied into a fresh object. All other object
	 * fields, including the DTOs, still point to the same instances as the original. serverInfo
	 * is not copied.
	 */
	public CloningModel(CloningModel original) {
		super(original);
		this.dataCenter = original.dataCenter;
		this.cluster = original.cluster;
		this.host = original.host;
		this.virtualProcessors = original.virtualProcessors;
		this.memorySize = original.memorySize;
		this.numberOfClones = original.numberOfClones;
		this.cloneName = original.cloneName;
		this.startingCloneNumber = original.startingCloneNumber;
		this.cloneIncrementNumber = original.cloneIncrementNumber;
		this.powerOn = original.powerOn;
		this.affinity = original.affinity;
		this.isVMWindows = original.isVMWindows;
		this.unit = original.unit;
		this.vmContext = original.vmContext;
		if(original.newStorageDomain != null)
			this.newStorageDomain = new DomainProvisioningModel(original.newStorageDomain);
		this.destinationStorageDomain = original.destinationStorageDomain;
		this.storageDomainDisplayName = original.storageDomainDisplayName;
		this.sourceVMName = original.sourceVMName;
		this.isTemplateContext = original.isTemplateContext;
		this._64bit = original._64bit;
		this.vmSize = original.vmSize;
	}

	public DataCenterDto getDataCenter() {
		return dataCenter;
	}

	public void setDataCenter(DataCenterDto dataCenter) {
		this.dataCenter = dataCenter;
	}

	public ClusterDto getCluster() {
		return cluster;
	}

	public void setCluster(ClusterDto cluster) {
		this.cluster = cluster;
	}

	public HostDto getHost() {
		return host;
	}

	public void setHost(HostDto host) {
		this.host = host;
	}

	public int getVirtualProcessors() {
		return virtualProcessors;
	}

	public void setVirtualProcessors(int virtualProcessors) {
		this.virtualProcessors = virtualProcessors;
	}

	public Long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(Long memorySize) {
		this.memorySize = memorySize;
	}

	public int getNumberOfClones() {
		return numberOfClones;
	}

	public void setNumberOfClones(int numberOfClones) {
		this.numberOfClones = numberOfClones;
	}

	public int getStartingCloneNumber() {
		return startingCloneNumber;
	}

	public void setStartingCloneNumber(int startingCloneNumber) {
		this.startingCloneNumber = startingCloneNumber;
	}

	public int getCloneIncrementNumber() {
		return cloneIncrementNumber;
	}

	public void setCloneIncrementNumber(int cloneIncrementNumber) {
		this.cloneIncrementNumber = cloneIncrementNumber;
	}

	public String getCloneName() {
		return cloneName;
	}

	public void setCloneName(String cloneName) {
		this.cloneName = cloneName;
	}

	public String getSourceVMName() {
		return sourceVMName;
	}

	public void setSourceVMName(String sourceVMName) {
		this.sourceVMName = sourceVMName;
	}

	public boolean is64bit() {
		return _64bit;
	}

	public void set64bit(boolean _64bit) {
		this._64bit = _64bit;
	}

	public long getVMSize() {
		return vmSize;
	}

	public void setVMSize(long vmSize) {
		this.vmSize = vmSize;
	}

	public void setVMWindows(boolean isVMWindows) {
		this.isVMWindows = isVMWindows;
	}
	
	public boolean isVMWindows() {
		return isVMWindows;
	}
	
	public boolean isPowerOn() {
		return powerOn;
	}

	public void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;
	}

	public VMAffinity getAffinity() {
		return affinity;
	}

	public void setAffinity(VMAffinity affinity) {
		this.affinity = affinity;
	}
	
	public ByteConverter.Unit getUnit() {
		return unit;
	}

	public void setUnit(ByteConverter.Unit unit) {
		this.unit = unit;
	}
	
	/**
	 * Two models are equal only if the ControllerModel fields match and every field listed here
	 * matches. Affinity is not compared.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof CloningModel && super.equals(obj)) {
			CloningModel cm = (CloningModel)obj;
			if(eq(cm.cloneName, cloneName) && 
					eq(cm.host, host) &&
					eq(cm.dataCenter, dataCenter) && 
					eq(cm.cluster, cluster) &&
					eq(cm.vmContext, vmContext) &&
					eq(cm.newStorageDomain, newStorageDomain) &&
					eq(cm.destinationStorageDomain, destinationStorageDomain) &&
					eq(cm.storageDomainDisplayName, storageDomainDisplayName) &&
					eq(cm.sourceVMName, sourceVMName)) {
				if(cm.virtualProcessors == virtualProcessors &&
						eq(cm.memorySize, memorySize) && 
						cm.numberOfClones == numberOfClones && 
						cm.startingCloneNumber == startingCloneNumber && 
						cm.cloneIncrementNumber == cloneIncrementNumber && 
						cm.powerOn == powerOn &&
						cm.unit == unit && 
						cm.isTemplateContext == isTemplateContext && 
						cm._64bit == _64bit && 
						cm.isVMWindows == isVMWindows && 
						cm.vmSize == vmSize)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Null-tolerant comparison: two nulls are equal, and null never equals a non-null value.
	 */
	private boolean eq(Object a, Object b) {
		if(a == null && b != null)
			return false;
		else if(a != null && !a.equals(b))
			return false;
		else
			return true;
	}

	/**
	 * Only cloneName is hashed, which stays consistent with equals because equal models share a
	 * cloneName. Examples: null gives 32, and "a" gives 97 + 32 = 129.
	 */
	public int hashCode() {
		return ((cloneName == null) ? 32 : cloneName.hashCode()+32);
	}
	
	@Override
	public List<SummaryItem> getSummary(MobiusConstants constants) {
		List<SummaryItem> summary = new ArrayList<SummaryItem>();
		String sourceNameDesc = isTemplateContext ? constants.cwSummarySourceTemplateName() : constants.cwSummarySourceVMName();
		SummaryItem sourceCloneItem = new SummaryItem(sourceNameDesc, getSourceVMName());
		SummaryItem numberOfClonesItem = new SummaryItem(
				constants.cwSummaryNumberOfClones(),
				String.valueOf(getNumberOfClones()));
		SummaryItem cloneNameItem = new SummaryItem(
				constants.cwSummaryCloneName(), getCloneName());
		SummaryItem targetControllerItem = new SummaryItem(
				constants.cwSummaryTargetStorageController());
		if (getActiveController() != null) {
			targetControllerItem.setValue(getActiveController().getName());
		}
		SummaryItem cloneDestinationItem = new SummaryItem(
				constants.cwSummaryCloneDestination(),
				getStorageDomainDisplayName());
		SummaryItem dataCenterItem = new SummaryItem(
				constants.cwSummaryDataCenter());
		if (getDataCenter() != null) {
			dataCenterItem.setValue(getDataCenter().getName());
		}
		SummaryItem clusterItem = new SummaryItem(
				constants.cwSummaryCluster());
		if (getCluster() != null) {
			clusterItem.setValue(getCluster().getName());
		}
		SummaryItem hostItem = new SummaryItem(
				constants.cwSummaryHost());
		if (getHost() != null) {
			hostItem.setValue(getHost().getName());
		} else {
			hostItem.setValue(constants.cwAnyHostSelection());
		}
		SummaryItem startingNumberItem = new SummaryItem(
				constants.cwSummaryStartingCloneNumber(),
				String.valueOf(getStartingCloneNumber()));
		SummaryItem powerOnItem = new SummaryItem(
				constants.cwSummaryPowerOn(),
				isPowerOn() ? constants.yes() : constants.no());

		SummaryItem virtualProcessorsItem = new SummaryItem(
				constants.cwSummaryVirtualProcessors(),
				String.valueOf(getVirtualProcessors()));

		SummaryItem memorySizeItem = new SummaryItem(
				constants.cwSummaryMemorySize());
		// A null memory size is the state flagged by the invalidWholeNumber constraint, so it is
		// shown as invalid rather than converted.
		if(getMemorySize() == null) {
			memorySizeItem.setValue(constants.invalid());
		} else {
			// The value is stored in bytes and shown in MB, so the 1 GB default appears as
			// ByteConverter.toMB of that value.
			memorySizeItem.setValue(String.valueOf(ByteConverter.toMB(getMemorySize())));
		}
		
		summary = Arrays.asList(new SummaryItem[] { cloneNameItem, sourceCloneItem,
			numberOfClonesItem, targetControllerItem, cloneDestinationItem, 
			dataCenterItem, clusterItem, hostItem, startingNumberItem, 
			powerOnItem, virtualProcessorsItem, memorySizeItem});

		return summary;
	}

	public void setVMContext(String context) {
		this.vmContext = context;
	}
	
	public String getVMContext() {
		return vmContext;
	}

	public void setTemplateContext(boolean isTemplate) {
		this.isTemplateContext = isTemplate;
	}

	public boolean isTemplateContext() {
		return isTemplateContext;
	}

	public DomainProvisioningModel getNewStorageDomain() {
		return newStorageDomain;
	}

	/**
	 * A new storage domain and an existing destination are exclusive, so choosing one clears the
	 * other.
	 */
	public void setNewStorageDomain(DomainProvisioningModel newStorageDomain,
			String displayName) {
		this.newStorageDomain = newStorageDomain;
		this.storageDomainDisplayName = displayName;
		this.destinationStorageDomain = null;
	}

	public StorageDomainDto getDestinationStorageDomain() {
		return destinationStorageDomain;
	}

	/**
	 * The display name follows the chosen domain's name and becomes null when the domain is
	 * cleared. Any pending new-domain request is dropped.
	 */
	public void setDestinationStorageDomain(
			StorageDomainDto destinationStorageDomain) {
		this.destinationStorageDomain = destinationStorageDomain;
		this.storageDomainDisplayName = destinationStorageDomain == null ? null
				: destinationStorageDomain.getName();
		this.newStorageDomain = null;
	}

	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getStorageDomainDisplayName() {
		return storageDomainDisplayName;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder("CloningModel: ");
		
		buffer.append("cloneName:"); buffer.append(cloneName);
		buffer.append("host:"); buffer.append(host);
		buffer.append("dataCenter:"); buffer.append(dataCenter);
		buffer.append("cluster:"); buffer.append(cluster);
		buffer.append("\nvmContext:"); buffer.append(vmContext);
		buffer.append("newStorageDomain:"); buffer.append(newStorageDomain);
		buffer.append("destinationStorageDomain:"); buffer.append(destinationStorageDomain);
		buffer.append("\nstorageDomainDisplayName:"); buffer.append(storageDomainDisplayName);
		buffer.append("sourceVMName:"); buffer.append(sourceVMName);
		buffer.append("virtualProcessors:"); buffer.append(virtualProcessors);
		buffer.append("memorySize:"); buffer.append(memorySize);
		buffer.append("\nnumberOfClones:"); buffer.append(numberOfClones);
		buffer.append("startingCloneNumber:"); buffer.append(startingCloneNumber);
		buffer.append("cloneIncrementNumber:"); buffer.append(cloneIncrementNumber);
		buffer.append("\npowerOn:"); buffer.append(powerOn);
		buffer.append("unit:"); buffer.append(unit);
		buffer.append("isTemplateContext:"); buffer.append(isTemplateContext);
		buffer.append("\n_64bit:"); buffer.append(_64bit);
		buffer.append("vmSize:"); buffer.append(vmSize);
		
		return buffer.toString();
	}
}
