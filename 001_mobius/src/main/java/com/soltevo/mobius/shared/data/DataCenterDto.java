/*
 * Holds a data center as a named resource with lists of hosts and clusters, which callers fill
 * through the add methods. Equality builds on the base equality and then compares both lists
 * element by element, in order.
 */
package com.soltevo.mobius.shared.data;

import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataCenterDto extends NamedResourceDto {
  private static final long serialVersionUID = -5241640489631511652L;
  private List<HostDto> hosts = new ArrayList<HostDto>();
  private List<ClusterDto> clusters = new ArrayList<ClusterDto>();

  public DataCenterDto() {
  }

  public List<HostDto> getHosts() {
    return hosts;
  }

  public void addHost(HostDto host) {
    this.hosts.add(host);
  }

  public List<ClusterDto> getClusters() {
    return clusters;
  }

  public void addCluster(ClusterDto cluster) {
    this.clusters.add(cluster);
  }

  /**
   * A null argument is ignored. Otherwise List.remove drops the first cluster that
   * ClusterDto.equals matches, and does nothing if none matches.
   */
  public void removeCluster(ClusterDto clusterDto) {
    if(clusterDto !=null)
     this.clusters.remove(clusterDto);
  }

  @Override
  public String toString() {
    return Utils.getSimpleName(DataCenterDto.class.getName()) + ": " + super.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DataCenterDto)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    DataCenterDto other = (DataCenterDto) obj;
    if (!hosts.equals(other.hosts)) {
      return false;
    }
    if (!clusters.equals(other.clusters)) {
      return false;
    }
    return true;
  }

}
