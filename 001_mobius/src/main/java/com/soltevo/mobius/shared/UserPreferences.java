package com.soltevo.mobius.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Pattern;

/**
 * This class represents the configurable User Preferences within VSC.
 *
 */
public class UserPreferences implements Serializable, IsSerializable {
	/**
	 * Bump this value when the serialized fields change, so older serialized forms are rejected
	 * rather than read wrongly.
	 */
	private static final long serialVersionUID = -8784761078959957227L;
	public static final int DEFAULT_TIMEOUT = 250;
	public static final int DEFAULT_FRACTIONAL_RESERVE = 0;
	public static final String DEFAULT_NFS_MOUNT_NETWORKS = "";
	public static final String DEFAULT_RESTRICTED_NFS_MOUNT_NETWORKS = "";
	public static final String DEFAULT_RESTRICTED_NFS_EXPORT_NETWORKS = "";
	public static final int DEFAULT_VOL_SNAP_RESERVE = 0;
	public static final int DEFAULT_CLONING_TIMEOUT = 5;
	public static final String CIDR_ADDRESS_REGEX = "(;?((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\/([0-9]|[1-2][0-9]|3[0-2]))*$";

	/**
	 * The annotation defaults must match the values the no-argument constructor assigns, or the
	 * two ways of getting defaults will disagree.
	 */
	@PreferenceBool(true)
	private boolean volumeDedupeEnabled;

	@PreferenceBool
	private boolean mountUsingHostnameEnabled;

	@PreferenceString("")
	@Pattern(regexp=CIDR_ADDRESS_REGEX, message="{invalidNetwork}")
	private String nfsRestrictedExportNetworks = DEFAULT_RESTRICTED_NFS_EXPORT_NETWORKS;
	/**
	 * Holds the field's exact name as a key, so it must be renamed together with the field.
	 */
	public static final String RESTRICTED_NFS_EXPORT_NETWORKS = "nfsRestrictedExportNetworks";

	@PreferenceString("")
	@Pattern(regexp=CIDR_ADDRESS_REGEX, message="{invalidNetwork}")
	private String nfsMountNetworks = DEFAULT_NFS_MOUNT_NETWORKS;
	public static final String NFS_MOUNT_NETWORKS = "nfsMountNetworks";

	@PreferenceString("")
	@Pattern(regexp=CIDR_ADDRESS_REGEX, message="{invalidNetwork}")
	private String nfsRestrictedMountNetworks = DEFAULT_RESTRICTED_NFS_MOUNT_NETWORKS;
	public static final String NFS_RESTRICTED_MOUNT_NETWORKS = "nfsRestrictedMountNetworks";

	@PreferenceBool(true)
	private boolean noATimeUpdate;

	@PreferenceBool(true)
	private boolean noSnap;

	@PreferenceBool
	private boolean onlyOffline;

	/**
	 * A percentage, limited to 0-100 inclusive.
	 */
	@PreferenceInt
	@Min(value=0, message="{invalidReserveRange}")
	@Max(value=100, message="{invalidReserveRange}")
	private int volumeSnapReserve = DEFAULT_VOL_SNAP_RESERVE;
	public static final String VOLUME_SNAP_RESERVE = "volumeSnapReserve";

	/**
	 * Only a lower bound of 0 is enforced; the getter documents the unit as minutes.
	 */
	@PreferenceInt
	@Min(value=0, message="{invalidTimeout}")
	private int cloningTimeout = DEFAULT_CLONING_TIMEOUT;
	public static final String CLONING_TIMEOUT = "cloningTimeout";

	/**
	 * Default constructor for GWT Serialization.
	 */
	public UserPreferences() {
		// These assignments repeat the field initializers and the annotation defaults.
		// cloningTimeout is not assigned here and keeps its initializer value of 5.
		volumeDedupeEnabled = true;
		mountUsingHostnameEnabled = false;
		nfsRestrictedExportNetworks = DEFAULT_RESTRICTED_NFS_EXPORT_NETWORKS;
		nfsMountNetworks = DEFAULT_NFS_MOUNT_NETWORKS;
		nfsRestrictedMountNetworks = DEFAULT_RESTRICTED_NFS_MOUNT_NETWORKS;
		noATimeUpdate = true;
		noSnap = true;
		onlyOffline = false;
		volumeSnapReserve = DEFAULT_VOL_SNAP_RESERVE;
	}

	/**
	 * Creates a new {@code UserPreferences} object.
	 * @param volumeDedupeEnabled Whether or not to automatically enable dedupe on new volumes
	 * @param mountUsingHostnameEnabled Whether or not to mount using the storage system host name vs. ip address
	 * @param nfsRestrictedExportNetworks Which networks new exports should be restricted to
	 * @param nfsMountNetworks Which networks new mounts should be restricted to
	 * @param nfsRestrictedMountNetworks Which networks mounts are restricted to
	 * @param noATimeUpdate Whether or not to force no atime updates
	 * @param noSnap Whether or not to prevent similar vdisks from being deduped
	 * @param onlyOffline Whether or not to pass over running vdisks for dedupe
	 * @param volumeSnapReserve What percentage of the aggregate feature prompt should appear on
	 * @param cloningTimeout A timeout limit for waiting in VM cloning operations.
	 */
	public UserPreferences(boolean volumeDedupeEnabled, boolean mountUsingHostnameEnabled, String nfsRestrictedExportNetworks, String nfsMountNetworks, String nfsRestrictedMountNetworks,
							boolean noATimeUpdate, boolean noSnap, boolean onlyOffline, int volumeSnapReserve, int cloningTimeout) {
		// No validation happens here; the bean constraints on the fields apply only when a
		// validator is run.
		this.volumeDedupeEnabled = volumeDedupeEnabled;
		this.mountUsingHostnameEnabled = mountUsingHostnameEnabled;
		this.nfsRestrictedExportNetworks = nfsRestrictedExportNetworks;
		this.nfsMountNetworks = nfsMountNetworks;
		this.nfsRestrictedMountNetworks = nfsRestrictedMountNetworks;
		this.noATimeUpdate = noATimeUpdate;
		this.noSnap = noSnap;
		this.onlyOffline = onlyOffline;
		this.volumeSnapReserve = volumeSnapReserve;
		this.cloningTimeout = cloningTimeout;
	}

	/**
	 * @return the serial version UID
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * @return true if new volumes should be automatically deduped
	 */
	public boolean isVolumeDedupeEnabled() {
		return volumeDedupeEnabled;
	}

	/**
	 * @return true if new mounts should by default use the hostname vs. ip
	 */
	public boolean isMountUsingHostnameEnabled() {
		return mountUsingHostnameEnabled;
	}

	/**
	 * @return the set of networks that new volume exports should be restricted to
	 */
	public String getNfsRestrictedExportNetworks() {
		return nfsRestrictedExportNetworks;
	}

	/**
	 * @return the set of networks which should be provided as a filled in value for new mounts
	 */
	public String getNfsMountNetworks() {
		return nfsMountNetworks;
	}

	/**
	 * @return the ip address range for new mounts to be restricted to
	 */
	public String getNfsRestrictedMountNetworks() {
		return nfsRestrictedMountNetworks;
	}

	/**
	 * @return if atime updates should be disabled for all clones
	 */
	public boolean isNoATimeUpdate() {
		return noATimeUpdate;
	}

	/**
	 * @return true if cloned systems should always be non-similar
	 */
	public boolean isNoSnap() {
		return noSnap;
	}

	/**
	 * @return if clones should always be onlined after dedupe
	 */
	public boolean isOnlyOffline() {
		return onlyOffline;
	}

	/**
	 * @return what snapshot reserve percentage should appear on the new volume feature
	 */
	public int getVolumeSnapReserve() {
		return volumeSnapReserve;
	}

	/**
	 * @return the cloning timeout in minutes
	 */
	public int getCloningTimeout() {
		return cloningTimeout;
	}

	/**
	 * Equals a  other object to another object.
	 * @param o The other object to check for equality.
	 * @return True if the objects are equal, false otherwise.
	 */
	public boolean equals(Object o) {
		// Compares all ten preference fields. The network strings are read directly rather than
		// through their getters.
		if (o instanceof UserPreferences) {
			UserPreferences otherPrefs = (UserPreferences) o;
			if (volumeDedupeEnabled != otherPrefs.isVolumeDedupeEnabled()) {
				return false;
			}
			if (mountUsingHostnameEnabled != otherPrefs.isMountUsingHostnameEnabled()) {
				return false;
			}
			if (!Utils.eq(nfsRestrictedExportNetworks, otherPrefs.nfsRestrictedExportNetworks)) {
				return false;
			}
			if (!Utils.eq(nfsMountNetworks, otherPrefs.nfsMountNetworks)) {
				return false;
			}
			if (!Utils.eq(nfsRestrictedMountNetworks, otherPrefs.nfsRestrictedMountNetworks)) {
				return false;
			}
			if (noATimeUpdate != otherPrefs.isNoATimeUpdate()) {
				return false;
			}
			if (noSnap != otherPrefs.isNoSnap()) {
				return false;
			}
			if (onlyOffline != otherPrefs.isOnlyOffline()) {
				return false;
			}
			if (volumeSnapReserve != otherPrefs.getVolumeSnapReserve()) {
				return false;
			}
			if (cloningTimeout != otherPrefs.getCloningTimeout()) {
				return false;
			}
			return true;
		}
		return super.equals(o);
	}

	/**
	 * HashCode generator
	 */
	public int hashCode() {
		// Uses only volumeSnapReserve and nfsMountNetworks. Both are compared in equals, so equal
		// objects still hash alike. Example: reserve 10 with null networks gives 21 + 10 + 0 = 31.
		int hash = 21;
		hash += volumeSnapReserve;
		hash += nfsMountNetworks == null ? 0 : nfsMountNetworks.hashCode();
		return hash;
	}

	/**
	 * toString implementation.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserPreferences [");
		builder.append("\n    Volume Dedupe? " + isVolumeDedupeEnabled());
		builder.append("\n    Mount Using Hostname? " + isMountUsingHostnameEnabled());
		builder.append("\n    NFS Restricted Export Networks: " + getNfsRestrictedExportNetworks());
		builder.append("\n    NFS Mount Networks: " + getNfsMountNetworks());
		builder.append("\n    NFS Restricted Mount Networks: " + getNfsRestrictedMountNetworks());
		builder.append("\n    No A Time Update? " + isNoATimeUpdate());
		builder.append("\n    No Snap? " + isNoSnap());
		builder.append("\n    Only Offline? " + isOnlyOffline());
		builder.append("\n    Volume Snap Reserve: " + getVolumeSnapReserve());
		// The closing bracket is appended together with the last value.
		builder.append("\n    Cloning Timeout: " + getCloningTimeout() + ']');
		return builder.toString();
	}
}
