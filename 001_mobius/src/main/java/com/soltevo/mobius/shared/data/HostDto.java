package com.soltevo.mobius.shared.data;

import com.soltevo.mobius.shared.util.Utils;

import java.util.List;

public class HostDto extends NamedResourceDto {
  private static final long serialVersionUID = -4090389125482313103L;
  private DataCenterDto dataCenter;
  private ClusterDto cluster;
  /**
   * Starts null, unlike the host lists in the cluster and data center classes, and stays null
   * until setNics is called.
   */
  private List<HostInterface> nics;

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

  /**
   * Keeps the caller's list reference, so later edits to that list show up here.
   */
  public void setNics(List<HostInterface> nics) {
    this.nics = nics;
  }

  public List<HostInterface> getNics() {
    return nics;
  }

  @Override
  public String toString() {
    return Utils.getSimpleName(HostDto.class.getName()) + ": " + super.toString();
  }

  /**
   * Equality covers the base fields and the ids and names of the cluster and data center. Network
   * interfaces are left out, so hosts differing only in nics are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof HostDto)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    HostDto other = (HostDto) obj;
    if (!sameLink(other.cluster, cluster)) {
      return false;
    }
    if (!sameLink(other.dataCenter, dataCenter)) {
      return false;
    }
    return true;
  }

}
