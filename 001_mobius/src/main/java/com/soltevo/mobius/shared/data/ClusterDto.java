/*
 * Holds a cluster as a named resource with its member hosts and a link to its data center.
 * Equality extends the base equality in two ways: it compares the host lists in order, and it
 * checks the data center with sameLink.
 */
package com.soltevo.mobius.shared.data;

import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ClusterDto extends NamedResourceDto {
  private static final long serialVersionUID = 3263889200798240214L;
  private List<HostDto> hosts = new ArrayList<HostDto>();

  private DataCenterDto dataCenter;

  public ClusterDto() {
  }

  /**
   * Returns the backing list itself, so a caller that adds to or clears it changes this cluster.
   */
  public List<HostDto> getHosts() {
    return hosts;
  }

  public void addHost(HostDto host) {
    this.hosts.add(host);
  }

  public DataCenterDto getDataCenter() {
    return dataCenter;
  }

  public void setDataCenter(DataCenterDto dataCenter) {
    this.dataCenter = dataCenter;
  }

  @Override
  public String toString() {
    return Utils.getSimpleName(ClusterDto.class.getName()) + ": " + super.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ClusterDto)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    ClusterDto other = (ClusterDto) obj;
    if (!hosts.equals(other.hosts)) {
      return false;
    }
    if (!sameLink(other.dataCenter, dataCenter)) {
      return false;
    }
    return true;
  }

}
