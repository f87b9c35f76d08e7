/*
 * Holds the parameters of a volume creation request in final fields that a caller can only read. A
 * spec can be made only by Builder.build. The builder's constructor takes the volume name,
 * aggregate name and size, and its chaining setters overwrite optional values that start at fixed
 * defaults. build copies every builder field into a new spec, so later setter calls on the same
 * builder change only the specs built afterwards.
 */
package com.soltevo.offtap;

/**
 * This bean is used to communicate specification of a volume creation request.
 * It uses the builder pattern because many parameters are optional.
 */
public class NtapVolumeSpec {

    private final String volumeName;
    private final String aggregateName;
    /**
     * No check is made on the size, so zero or a negative number passes through unchanged.
     */
    private final int sizeInMB;
    private final SpaceReserve spaceReserve;
    private final SecurityStyle securityStyle;
    private final VolumeType volumeType;
    private final String securityPermissions;
	/**
	 * The user and group ids are -1 unless set through the builder.
	 */
	private final int userId;
	private final int groupId;
	private final String junctionPath;
	/**
	 * The sector count is 0 and the suffix null unless the builder's vmAlign was called.
	 */
	private final int vmAlignSector;
	private final String vmAlignSuffix;
	private final String snapshotPolicy;
	private final String qosPolicyGroupName;
    private final String encryption;
    private final String tieringPolicy;
	private final String exportPolicy;
	
    /**
     * Being private, this constructor can be reached only from Builder.build. It copies each
     * builder field once, so the spec cannot change after it is made.
     */
    private NtapVolumeSpec(Builder builder) {
        this.volumeName = builder.volumeName;
        this.securityPermissions = builder.securityPermissions;
        this.aggregateName = builder.aggregateName;
        this.sizeInMB = builder.sizeInMB;
        this.spaceReserve = builder.spaceReserve;
        this.securityStyle = builder.securityStyle;
        this.volumeType = builder.volumeType;
        this.userId = builder.userId;
        this.groupId = builder.groupId;
        this.junctionPath = builder.junctionPath;
		this.vmAlignSector = builder.vmAlignSector;
		this.vmAlignSuffix = builder.vmAlignSuffix;
        this.snapshotPolicy = builder.snapshotPolicy;
        this.qosPolicyGroupName = builder.qosPolicyGroupName;
        this.exportPolicy = builder.exportPolicy;
        this.encryption = builder.encryption;
        this.tieringPolicy = builder.tieringPolicy;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public int getSizeInMB() {
        return sizeInMB;
    }

    public SpaceReserve getSpaceReserve() {
        return spaceReserve;
    }

    public SecurityStyle getSecurityStyle() {
        return securityStyle;
    }

    public String getSecurityPermissions() {
        return securityPermissions;
    }

    public int getUserId() {
        return userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public VolumeType getVolumeType() {
        return volumeType;
    }

    public String getJunctionPath() {
        return junctionPath;
    }

    public int getVmAlignSector() {
        return vmAlignSector;
    }

    public String getVmAlignSuffix() {
        return vmAlignSuffix;
    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public String getQosPolicyGroupName() {
        return qosPolicyGroupName;
    }

    public String getEncryption() { return encryption; }

    public String getTieringPolicy() { return tieringPolicy; }

    public String getExportPolicy() {
        return exportPolicy;
    }

    /**
    * Return a nice String representation of the volume spec.
    * Useful for logging.
    * @return a nice String representation of the volume spec
    */
   @Override
    public String toString() {
        // The output omits junctionPath. A null field prints as "null". The size part ends in "MB
        // " before " and", which leaves two spaces. "(shimSize" follows the tiering value with no
        // space, for example "TieringPolicy is null(shimSize 0 sectors for files types: null)".
        StringBuilder output = new StringBuilder();

        output.append("Volume: ").append(this.volumeName);
        output.append(" in aggr ").append(this.aggregateName);
        output.append(" with size ").append(this.sizeInMB).append(" MB ");
        output.append(" and space reserve ").append(this.spaceReserve);
        output.append(" and volume type ").append(this.volumeType);
        output.append(" and snapshot policy ").append(this.snapshotPolicy);
        output.append(" and qos group policy ").append(this.qosPolicyGroupName);
        output.append(" and security style ").append(this.securityStyle);
        output.append(" and security permissions ").append(this.securityPermissions);
        output.append(" and user ID ").append(this.userId);
        output.append(" and group ID ").append(this.groupId);
        output.append(" and export policy ").append(this.exportPolicy);
        output.append(" and Encryption is ").append(this.encryption);
        output.append(" and TieringPolicy is ").append(this.tieringPolicy);
        output.append("(shimSize ").append(this.vmAlignSector).append(" sectors for files types: ").append(this.vmAlignSuffix).append(")");

        return output.toString();
    }

    /**
     * Builder for the parameters of a volume creation request
     */
    public static class Builder {
        // Required parameters
        private final String volumeName;
        private final String aggregateName;
        private final int sizeInMB;

        // Optional parameters - initialized to default values
        private SpaceReserve spaceReserve = SpaceReserve.volume;
        /**
         * Together with the reserve default above, a spec built without setters has these enum
         * values and nulls for every optional String.
         */
        private SecurityStyle securityStyle = SecurityStyle.unix;
        private VolumeType volumeType = VolumeType.rw;
        private String securityPermissions;
		/**
		 * -1 is the unset value for both ids and carries through to the spec as-is.
		 */
		private int userId = -1;
		private int groupId = -1;
        private String junctionPath;
        private int vmAlignSector;
		private String vmAlignSuffix;
		private String snapshotPolicy;
		private String exportPolicy;
		private String qosPolicyGroupName;
        private String encryption;
        private String tieringPolicy;

        /**
         * None of the required values are null-checked or validated here or in build.
         */
        public Builder(String volumeName, String aggregateName, int sizeInMB) {
            this.volumeName = volumeName;
            this.aggregateName = aggregateName;
            this.sizeInMB = sizeInMB;
        }

        /**
         * Each setter stores its argument and returns the same builder so calls can chain. A later
         * call overwrites an earlier one, and passing null to an enum setter replaces its default
         * with null.
         */
        public Builder securityStyle(SecurityStyle securityStyle) {
            this.securityStyle = securityStyle;
            return this;
        }

        public Builder securityPermissions(String securityPermissions) {
            this.securityPermissions = securityPermissions;
            return this;
        }

        public Builder userId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder groupId(int groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder spaceReserve(SpaceReserve val) {
            this.spaceReserve = val;
            return this;
        }

        public Builder volumeType(VolumeType val) {
            this.volumeType = val;
            return this;
        }

        public Builder junctionPath(String val) {
            this.junctionPath = val;
            return this;
        }

        /**
         * The sector count and the file suffix are set in one call, so they are always assigned
         * together.
         */
        public Builder vmAlign(int vmAlignSector, String vmAlignSuffix) {
            this.vmAlignSector = vmAlignSector;
            this.vmAlignSuffix = vmAlignSuffix;
            return this;
        }

        public Builder snapshotPolicy(String snapshotPolicy) {
            this.snapshotPolicy = snapshotPolicy;
            return this;
        }

        public Builder qosPolicy(String policyGroupName) {
            this.qosPolicyGroupName = policyGroupName;
            return this;
        }

        public Builder encryption(String encrypt) {
            this.encryption = encrypt;
            return this;
        }

        public Builder tieringPolicy(String tieringPolicy) {
            this.tieringPolicy = tieringPolicy;
            return this;
        }

        public Builder exportPolicy(String exportPolicy) {
            this.exportPolicy = exportPolicy;
            return this;
        }
        
        /**
         * build may be called many times. Each call returns a separate spec holding the builder's
         * values at that moment.
         */
        public NtapVolumeSpec build() {
            return new NtapVolumeSpec(this);
        }
    }
}
