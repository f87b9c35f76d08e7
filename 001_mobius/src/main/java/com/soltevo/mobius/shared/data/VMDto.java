/*
 * Describes a virtual machine as a named resource with a mutable CPU count, memory, size, power
 * state, and 64-bit and Windows flags, each with its own accessor. The class defines no equals or
 * toString of its own, so both are inherited from NamedResourceDto.
 */
package com.soltevo.mobius.shared.data;

public class VMDto extends NamedResourceDto {
  private static final long serialVersionUID = -7245510569393763504L;
  private int cpus;

  private long memory;

  private boolean poweredOn;

  private boolean is64Bit;

  private long size;

  private boolean isWindows;

  public int getCpus() {
    return cpus;
  }

  public void setCpus(int cpus) {
    this.cpus = cpus;
  }

  public long getMemory() {
    return memory;
  }

  public void setMemory(long memory) {
    this.memory = memory;
  }

  public boolean getPoweredOn() {
    return poweredOn;
  }

  public void setPoweredOn(boolean poweredOn) {
    this.poweredOn = poweredOn;
  }

  public boolean is64Bit() {
    return is64Bit;
  }

  public void set64Bit(boolean is64Bit) {
    this.is64Bit = is64Bit;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getSize() {
    return this.size;
  }

  public boolean isWindows() {
    return isWindows;
  }

  public void setWindows(boolean isWindows) {
    this.isWindows = isWindows;
  }

}
