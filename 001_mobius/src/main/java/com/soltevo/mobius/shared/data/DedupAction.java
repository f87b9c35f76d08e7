package com.soltevo.mobius.shared.data;

/**
 * Available actions that can be performed on a deduplicated volume.
 */
public enum DedupAction {
  /**
   * Constants serialize by name, so renaming one breaks values already sent.
   */
  ENABLE, DISABLE, START, STOP, SCAN
}
