/*
 * Logging contract shared by the file logger and the log4j wrapper. The level overloads let each
 * implementation filter or map messages by severity.
 */
package com.soltevo.offtap.ndmpcopy.debuglog;

/**
 * interface for logging and debugging
 */
public interface NdmpDebugLog {
  
  void flush();
  
  void cleanup();
  
  void println( String s );
  
  void println( int level, String s);
  
  void println( Throwable e, String s );
  
  void println( int level, Throwable e, String s);
}
