/*
 * Wraps an NtapController model and works out from its type which kind of controller it is: a
 * 7-mode filer, a vfiler, or a cluster-mode admin or data vserver. When built from an admin
 * vserver, it creates one nested controller per data vserver, keyed by id. Outside cluster mode,
 * the usage controls then filter aggregates, and in 7-mode they also filter interfaces.
 * Pass-through models take their connection credentials from the physical filer or admin vserver,
 * and status comes from the flags and the SSL setting. Equality and hashing use only the model,
 * while sorting uses the name.
 */
package com.soltevo.mobius.shared.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.soltevo.mobius.shared.ControllerFlags;
import com.soltevo.mobius.shared.UsageControls;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVFiler;
import com.soltevo.offtap.data.NtapVServer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the NtapController.
 */
public class ProvisioningController implements Serializable, IsSerializable,
    Comparable<ProvisioningController>, NamedResource {

  private static final long serialVersionUID = 8738399141039682171L;
  /**
   * Binary unit sizes. GIGABYTE is the divisor used when formatting capacity strings.
   */
  public static final long KILOBYTE = 1024L;
  public static final long MEGABYTE = 1024L * 1024L;
  public static final long GIGABYTE = 1024L * 1024L * 1024L;
  public static final long TERABYTE = 1024L * 1024L * 1024L * 1024L;

  public enum StatusType {
    UNKNOWN,
    NORMAL,
    ALERT
  }

  /**
   * Each status carries a StatusType, which code in this package reads through type(). Every value
   * except UNKNOWN maps to ALERT.
   */
  public enum Status {
    UNKNOWN(StatusType.UNKNOWN),
    SSL_NOT_CONFIGURED(StatusType.ALERT),
    FAILED_AUTHENTICATION(StatusType.ALERT),
    NO_USABLE_VCONTROLLERS(StatusType.ALERT),
    INSUFFICIENT_PRIVILEGES(StatusType.ALERT);

    private StatusType type;

    private Status(StatusType t) {
      type = t;
    }

    StatusType type() {
      return type;
    }
  };

  /**
   * Most methods use the model without a null check. getId, getName, getIpAddress, isVerified,
   * hashCode, equals and toString are the ones that handle a null model.
   */
  private NtapController model;
  private UsageControls usables;
  private Set<String> privileges;
  private VolumeWrapperPolicy volumeWrapper;
  private boolean clusterMode;

  /**
   * Filled only by the model constructor, and only when the model is an admin vserver. It stays
   * empty for other models and is null after the no-argument constructor.
   */
  private Map<String, ProvisioningController> vControllers;

  // temporary flags
  private Set<ControllerFlags> flags = new HashSet<ControllerFlags>();

  // flag to indicate the controller can be interacted with - does not ensure
  // any specific privileges.
  private boolean isVerified;

  // for gwt rpc
  public ProvisioningController() {}

  // Shallow copy of source, sharing its model and settings
  public ProvisioningController(ProvisioningController source) {
    // The copy shares references: the flags set, privileges set, usage controls, volume wrapper
    // and nested controller map are the same objects as in source, so a change made through either
    // controller shows in both.
    this.usables = source.usables;
    this.privileges = source.privileges;
    this.volumeWrapper = source.volumeWrapper;
    this.clusterMode = source.clusterMode;
    this.vControllers = source.vControllers;
    this.flags = source.flags;
    this.isVerified = source.isVerified;
    this.model = source.model;
  }

  public ProvisioningController(NtapController model) {
    this.model = model;
    usables = new UsageControls();
    volumeWrapper = new VolumeWrapperPolicy();
    privileges = new HashSet<String>();
    vControllers = new HashMap<String, ProvisioningController>();
    // Any model that is not an NtapFiler counts as cluster mode. A null model also gives true,
    // because instanceof is false for null.
    clusterMode = !(model instanceof NtapFiler);

    // Must come after the clusterMode assignment, because isAdminVServer reads that flag.
    if (isAdminVServer()) {
      NtapAdminVServer adminVServer = (NtapAdminVServer) model;

      for (NtapDataVServer vServer : adminVServer.getvServers()) {
        // Each nested controller goes through this same constructor, so it gets its own fresh
        // usage controls, privileges and volume wrapper rather than the parent's.
        vControllers.put(vServer.getId(), new ProvisioningController(vServer));
      }
    }

    // A controller built from a model starts verified, and setVerified can clear this later.
    isVerified = model != null;
  }

  public Map<String, ProvisioningController> getVControllers() {
    return vControllers;
  }

  public NtapController getModel() {
    return model;
  }

  public void setModel(NtapController model) {
    this.model = model;
  }

  public UsageControls getUsables() {
    return usables;
  }

  public void setUsables(UsageControls usables) {
    this.usables = usables;
  }

  public Map<String, NtapAggregate> getAggregates() {
    // Cluster mode returns whatever map the model returns, with no usage filtering and no copy.
    if (isClusterMode()) {
      return model.getAggregates();
    }

    Map<String, NtapAggregate> usableAggregates;

    // A vfiler uses the aggregates of its physical filer. The map is copied so the filter below
    // doesn't touch the source.
    if (isVFiler()) {
      usableAggregates =
          new HashMap<String, NtapAggregate>(((NtapFiler) model).getPhysicalFiler()
              .getAggregates());
    } else {
      // 7-mode estate
      usableAggregates = new HashMap<String, NtapAggregate>(model.getAggregates());
    }

    // Removing keys from the key set removes their entries. With aggregates aggr0 and aggr1 and
    // only aggr1 marked usable, the result holds just aggr1.
    usableAggregates.keySet().retainAll(getUsables().getUsableAggregateNames());

    return usableAggregates;
  }

  /**
   * Returns interfaces that are usable for the current mode. For example, this function in vfiler
   * mode returns all interfaces assigned to the vfiler. For 7-mode this will return just the
   * interfaces that are marked as usable. For cluster-mode, it will return all the interfaces as
   * usable.
   */
  public Map<String, NtapInterface> getInterfaces() {
    Map<String, NtapInterface> interfaces;
    // In these modes the removal loop below works on a copy of the map returned by the model.
    if (isClusterMode() || isVFiler()) {
      interfaces = new HashMap<String, NtapInterface>(model.getInterfaces());
    } else {
      interfaces = new HashMap<String, NtapInterface>(model.getInterfaces());
      // Only 7-mode filers are narrowed to the interface names marked usable.
      interfaces.keySet().retainAll(getUsables().getUsableInterfaceNames());
    }

    Set<String> keys = interfaces.keySet();
    Iterator<String> iter = keys.iterator();
    String nwInterface;
    while (iter.hasNext()) {
      nwInterface = iter.next();
      // Names containing a colon are dropped in every mode, so from e0a and e0a:1 only e0a
      // remains.
      if (nwInterface.contains(":")) {
        iter.remove();
      }
    }

    return interfaces;
  }

  /**
   * Returns all network interfaces associated with the controller, ignoring controller mode and
   * usage policies.
   */
  public Map<String, NtapInterface> getAllInterfaces() {
    // Copies the model's map, so the removal below leaves the map the model returned untouched.
    Map<String, NtapInterface> interfaces = new HashMap<String, NtapInterface>(model.getInterfaces());
    Set<String> keys = interfaces.keySet();
    Iterator<String> iter = keys.iterator();
    String nwInterface;
    while (iter.hasNext()) {
      nwInterface = iter.next();
      if (nwInterface.contains(":")) {
        iter.remove();
      }
    }

    return interfaces;
  }

  /**
   * Scans the model's full interface map, so an iSCSI-enabled interface counts even when the usage
   * controls or the colon filter would hide it.
   */
  public boolean isIscsiInterfaceAvailable() {
    boolean iscsiAvailable = false;

    for (NtapInterface inter : getModel().getInterfaces().values()) {
      if (inter.isIscsiEnabled()) {
        iscsiAvailable = true;
        break;
      }
    }

    return iscsiAvailable;
  }

  public VolumeWrapperPolicy getVolumeWrapper() {
    return volumeWrapper;
  }

  public void setVolumeWrapper(VolumeWrapperPolicy volumeWrapper) {
    this.volumeWrapper = volumeWrapper;
  }

  /**
   * The lock state lives in the usage controls, so replacing them with setUsables also replaces
   * the lock.
   */
  public boolean isLocked() {
    return getUsables().isLocked();
  }

  public void setLocked(boolean locked) {
    getUsables().setLocked(locked);
  }

  public void setFlags(Set<ControllerFlags> s) {
    this.flags = s;
  }

  public Set<ControllerFlags> getFlags() {
    return this.flags;
  }

  public boolean isClusterMode() {
    return clusterMode;
  }

  public boolean isVFiler() {
    // Checking cluster mode first keeps the NtapFiler cast from running on vserver models.
    if (isClusterMode()) {
      return false;
    }

    return ((NtapFiler) model).isVfiler();
  }

  /**
   * A vfiler with no physical filer is reached directly, while one with a physical filer is
   * reached through it. getUsername and getPassword rely on this split.
   */
  public boolean isDirectConnectVFiler() {
    return isVFiler() && ((NtapFiler) model).getPhysicalFiler() == null;
  }

  public boolean isPassThroughVFiler() {
    return isVFiler() && ((NtapFiler) model).getPhysicalFiler() != null;
  }

  public boolean isPassThroughDataVServer() {
    return isDataVServer() && ((NtapDataVServer) model).getAdminVServer() != null;
  }

  public boolean isDirectConnectVServer() {
    return isDataVServer() && ((NtapDataVServer) model).getAdminVServer() == null;
  }

  public boolean isFiler() {
    return !isClusterMode() && !((NtapFiler) model).isVfiler();
  }

  public boolean isAdminVServer() {
    return isClusterMode() && model instanceof NtapAdminVServer;
  }

  public boolean isDataVServer() {
    return isClusterMode() && model instanceof NtapDataVServer;
  }

  public String getEtcVol() {
    if (isVFiler()) {
      return ((NtapFiler) model).getEtcVol();
    }

    return "";
  }

  @Override
  public String getId() {
    return model != null ? model.getId() : null;
  }

  @Override
  public String getName() {
    return model != null ? model.getName() : "unknown";
  }

  /**
   * Pass-through vfilers and data vservers log in with the credentials of their physical filer or
   * admin vserver. Every other model uses its own credentials.
   */
  public String getUsername() {
    if (isPassThroughVFiler()) {
      return ((NtapFiler) model).getPhysicalFiler().getConnectUserName();
    }

    if (isPassThroughDataVServer()) {
      return ((NtapDataVServer) model).getAdminVServer().getConnectUserName();
    }

    return model.getConnectUserName();
  }

  public String getPassword() {
    if (isPassThroughVFiler()) {
      return ((NtapFiler) model).getPhysicalFiler().getConnectPassword();
    }

    if (isPassThroughDataVServer()) {
      return ((NtapDataVServer) model).getAdminVServer().getConnectPassword();
    }

    return model.getConnectPassword();
  }

  public int getPort() {
    return model.getConnectPort();
  }

  /*
   * returns free capacity in Gb
   */
  public String getFreeCapacity() {
    long freeCapacity = 0;
    // Sums free space over getAggregates, so outside cluster mode only usable aggregates count.
    for (NtapAggregate aggregate : getAggregates().values()) {
      freeCapacity += aggregate.getFreeSpace();
    }
    return getFormattedCapacity(freeCapacity);
  }

  /*
   * Returns the value as a GB string.
   */
  private String getFormattedCapacity(long val) {
    // Integer division truncates: 5368709120 bytes gives "5 GB", and anything under one gigabyte
    // gives "0 GB".
    return String.valueOf(val / GIGABYTE) + " GB";
  }

  public String getSupportedProtocols() {
    String ret = "";
    // With NFS and FCP enabled this builds "NFS,FCP," and then trims it to "NFS,FCP". With none
    // enabled it returns an empty string.
    ret += (model.isNfsEnabled() ? "NFS," : "");
    ret += (model.isIscsiEnabled() ? "ISCSI," : "");
    ret += (model.isFcpEnabled() ? "FCP," : "");

    if (!ret.equals("")) {
      // Trim trailing comma
      ret = ret.substring(0, (ret.length() - 1));
    }
    return ret;
  }

  public boolean isSsl() {
    return model.isConnectSSL();
  }

  public String getIpAddress() {
    return model != null ? model.getConnectIpAddress() : null;
  }

  public Set<String> getPrivileges() {
    return privileges;
  }

  public void setPrivileges(Set<String> privileges) {
    this.privileges = privileges;
  }

  public boolean isCreateStorageAllowed() {
    // Privileges are matched by the privilege's id string, not by the enum value.
    return privileges.contains(ProvisioningPrivilege.CREATE_STORAGE.getId());
  }

  public boolean isCreateClonesAllowed() {
    return privileges.contains(ProvisioningPrivilege.CREATE_CLONES.getId());
  }

  /**
   * Return true if the DataOnTap license contains FlexClone.
   */
  public boolean isFlexcloneLicensed() {
    Set<String> licenses = model.getLicenses();
    // Either spelling of the FlexClone license counts, and a null license set means not licensed.
    return (licenses != null)
        && (licenses.contains("flex_clone") || licenses.contains("flexclone"));
  }

  public void setStatus(Status status) {}

  public Status getStatus() {
    // Checks run in a fixed priority: failed authentication, then no usable vcontrollers, then
    // missing SSL. A controller with none of these reports UNKNOWN.
    if (this.flags.contains(ControllerFlags.FAILED_AUTHENTICATION)) {
      return Status.FAILED_AUTHENTICATION;
    }
    if (this.flags.contains(ControllerFlags.NO_USABLE_VCONTROLLERS)) {
      return Status.NO_USABLE_VCONTROLLERS;
    }
    if (isSsl() == false) {
      return Status.SSL_NOT_CONFIGURED;
    }

    return Status.UNKNOWN;
  }

  public boolean isVerified() {
    // Needs both the stored flag and a non-null model, so setVerified(true) alone cannot make a
    // controller without a model verified.
    return (model != null && isVerified);
  }

  public void setVerified(boolean v) {
    this.isVerified = v;
  }

  public boolean isOnline() {
    // A vserver is online only in the running state, and a vfiler only when its state text is
    // "running". Plain filers fall back to verification.
    if (model instanceof NtapVServer) {
      NtapVServer.State state = ((NtapVServer) model).getState();
      return state == NtapVServer.State.running;
    } else if (isVFiler()) {
      return ((NtapVFiler) model).getVFilerState().equals("running");
    } else {
      return isVerified();
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes only the model, matching equals. Controllers wrapping equal models therefore share a
    // hash and are equal, whatever their flags or policies.
    result = prime * result + ((model == null) ? 0 : model.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof ProvisioningController)) {
      return false;
    }
    ProvisioningController other = (ProvisioningController) obj;
    if (model == null) {
      if (other.model != null) {
        return false;
      }
    } else if (!model.equals(other.model)) {
      return false;
    }
    return true;
  }

  @Override
  public int compareTo(ProvisioningController other) {
    // Orders by getName, so controllers without a model sort as "unknown".
    return getName().compareTo(other.getName());
  }

  @Override
  public String toString() {
    return "ProvisioningController [" + (model != null ? "model=" + model.getName() : "") + "]";
  }



}
