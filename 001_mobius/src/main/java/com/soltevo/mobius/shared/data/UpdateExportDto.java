/*
 * Bundles one request to change the exports of a storage domain on a controller: a list of exports
 * to add and a list to remove. Equality and hashing both use the same four fields. The lists are
 * held as given, not copied, so later changes the caller makes to them show through.
 */
package com.soltevo.mobius.shared.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents parameters for the UpdateExport operation.
 * GWT RPC requires that these classes all implement IsSerializable
 */
public class UpdateExportDto implements IsSerializable, Serializable {
  private static final long serialVersionUID = 5247313152046296179L;
  private StorageDomainDto storageDomain;
  private String controllerId;
  private ArrayList<String> exportsToAdd;
  private ArrayList<String> exportsToRemove;

  @SuppressWarnings("unused")
  protected UpdateExportDto() {} //ctor required by serializable

  public UpdateExportDto(StorageDomainDto storageDomain, String controllerId,
                         ArrayList<String> exportsToAdd, ArrayList<String> exportsToRemove) {
    // The constructor keeps the passed references. Null lists are accepted here, and toString
    // prints them as "null".
    this.storageDomain = storageDomain;
    this.controllerId = controllerId;
    this.exportsToAdd = exportsToAdd;
    this.exportsToRemove = exportsToRemove;
  }

  public StorageDomainDto getStorageDomain() {
    return storageDomain;
  }

  public String getControllerId() {
    return controllerId;
  }

  public ArrayList<String> getExportsToAdd() {
    return exportsToAdd;
  }

  public ArrayList<String> getExportsToRemove() {
    return exportsToRemove;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append(Utils.getSimpleName(UpdateExportDto.class));
    str.append(": StorageDomain: ");
    // Reads the storage domain's name, so toString expects storageDomain to be set.
    str.append(storageDomain.getName());
    str.append(" Controller ID: ");
    str.append(controllerId);
    str.append(" ExportsToAdd: ");
    str.append(exportsToAdd);
    str.append(" ExportsToRemove: ");
    str.append(exportsToRemove);

    return str.toString();
  }

  @Override
  public boolean equals(Object obj) {
    boolean retval = false;

    if (obj instanceof UpdateExportDto) {
      UpdateExportDto other = (UpdateExportDto) obj;
      // Each field pair goes through Utils.eq, and the result is true only when all four match. An
      // argument that is not an UpdateExportDto, including null, leaves retval false.
      if (Utils.eq(other.exportsToAdd, exportsToAdd) &&
          Utils.eq(other.exportsToRemove, exportsToRemove) &&
          Utils.eq(other.storageDomain, storageDomain) &&
          Utils.eq(other.controllerId, controllerId)) {
        retval = true;
      }
    }

    return retval;
  }

  @Override
  public int hashCode() {
    return Utils.hash(storageDomain, controllerId, exportsToAdd, exportsToRemove);
  }
}
