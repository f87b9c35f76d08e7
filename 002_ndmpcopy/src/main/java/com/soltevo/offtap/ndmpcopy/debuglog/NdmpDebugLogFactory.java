/*
 * Builds the file-based debug log. The optional out object must be an NdmpPseudoStream, because
 * that logger casts it.
 */
package com.soltevo.offtap.ndmpcopy.debuglog;

public class NdmpDebugLogFactory {
  public static NdmpDebugLog createDebugLog(String path, int id, int verbose) {
    return new NdmpDebug(path, id, verbose);
  }
  
  public static NdmpDebugLog createDebugLog(String path, int id, int verbose, Object out) {
    return new NdmpDebug(path, id, verbose, out);
  }
}
