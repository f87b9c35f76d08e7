/*
 * Carries a read-only snapshot of one volume's deduplication state for GWT RPC and Java
 * serialization. It holds the storage domain, volume and controller it belongs to, whether dedup
 * is on, the current status, the space saved and the last run's start and end text. The full
 * constructor sets every value once, and the getters only read them back.
 */
package com.soltevo.mobius.shared.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;

public class DeduplicationDto implements Serializable, IsSerializable {
  private static final long serialVersionUID = 6169648781506687161L;

  private String storageDomainName;
  private String volumeName;
  private String controllerId;
  private boolean dedupState;
  private DeduplicationStatus dedupStatus;
  private long spaceSaved;
  private int percentSaved;
  private String lastStart;
  private String lastEnd;

  /**
   * Lets serialization create instances. Until the fields are filled, the strings and status are
   * null, the counters are zero and dedupState is false.
   */
  @SuppressWarnings("unused")
  protected DeduplicationDto() {} // Serialization ctor

  public DeduplicationDto(String storageDomainName, String volumeName, String controllerId,
      boolean dedupState, DeduplicationStatus dedupStatus, long spaceSaved, int percentSaved,
      String lastStart, String lastEnd) {
    this.storageDomainName = storageDomainName;
    this.volumeName = volumeName;
    this.controllerId = controllerId;
    this.dedupState = dedupState;
    this.dedupStatus = dedupStatus;
    this.spaceSaved = spaceSaved;
    this.percentSaved = percentSaved;
    this.lastStart = lastStart;
    this.lastEnd = lastEnd;
  }

  public String getStorageDomainName() {
    return storageDomainName;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public String getControllerId() {
    return controllerId;
  }

  /**
   * Reports the dedupState flag under an enabled/disabled name. It is separate from dedupStatus,
   * which gives the activity state.
   */
  public boolean isDedupEnabled() {
    return dedupState;
  }

  public DeduplicationStatus getDedupStatus() {
    return dedupStatus;
  }

  public long getSpaceSaved() {
    return spaceSaved;
  }

  public int getPercentSaved() {
    return percentSaved;
  }

  public String getLastStart() {
    return lastStart;
  }

  public String getLastEnd() {
    return lastEnd;
  }

  @Override
  public String toString() {
    // Builds one line of name=value pairs in field order, and StringBuilder.append prints null
    // fields as "null".
    StringBuilder builder = new StringBuilder();
    builder.append(Utils.getSimpleName(DeduplicationDto.class));
    builder.append(": storageDomainName=");
    builder.append(storageDomainName);
    builder.append(" volumeName=");
    builder.append(volumeName);
    builder.append(" controllerId=");
    builder.append(controllerId);
    builder.append(" dedupState=");
    builder.append(dedupState);
    builder.append(" dedupStatus=");
    builder.append(dedupStatus);
    builder.append(" spaceSaved=");
    builder.append(spaceSaved);
    builder.append(" percentSaved=");
    builder.append(percentSaved);
    builder.append(" lastStart=");
    builder.append(lastStart);
    builder.append(" lastEnd=");
    builder.append(lastEnd);
    return builder.toString();
  }
}
