/*
 * Copies the name, used and total size, snapshot reserve percentage and thin-provisioning flag of
 * an NtapVolume into a serializable value object. The copy is taken once in the constructor, so
 * later changes to the source volume are not seen here.
 */
package com.soltevo.mobius.shared.data;

import com.soltevo.offtap.data.NtapVolume;

import java.io.Serializable;

public class NtapVolumeDto implements Serializable {
  private static final long serialVersionUID = 9092309531040923859L;

  private long sizeUsed;
  private long sizeTotal;
  private int snapshotPercentReserved;
  private String name;
  private boolean isThinProvisioned;

  @SuppressWarnings("unused")
  protected NtapVolumeDto() {} // Serialization ctor

  /**
   * A null volume makes the first getter call here throw NullPointerException.
   */
  public NtapVolumeDto(NtapVolume volume) {
    this.name = volume.getName();
    this.sizeUsed = volume.getSizeUsed();
    this.sizeTotal = volume.getSizeTotal();
    this.snapshotPercentReserved = volume.getSnapshotPercentReserved();
    this.isThinProvisioned = volume.isThinProvisioned();
  }

  public long getSizeUsed() {
    return sizeUsed;
  }

  public long getSizeTotal() {
    return sizeTotal;
  }

  public int getSnapshotPercentReserved() {
    return snapshotPercentReserved;
  }

  public String getName() {
    return name;
  }

  public boolean isThinProvisioned() {
    return isThinProvisioned;
  }

}
