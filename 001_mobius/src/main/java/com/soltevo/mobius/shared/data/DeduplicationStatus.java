/*
 * Lists the activity states a deduplicated volume can report through DeduplicationDto.
 */
package com.soltevo.mobius.shared.data;

import java.io.Serializable;

public enum DeduplicationStatus implements Serializable {
  IDLE,
  ACTIVE,
  PENDING,
  UNDOING
}
