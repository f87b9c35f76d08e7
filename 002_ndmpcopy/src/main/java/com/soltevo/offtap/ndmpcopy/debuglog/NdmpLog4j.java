package com.soltevo.offtap.ndmpcopy.debuglog;

import org.apache.log4j.Logger;

/**
 * Wrapper for log4j implementing the NdmpDebugLog interface.
 */
public class NdmpLog4j implements NdmpDebugLog {

  /**
   * Each instance keeps the logger for the class it was created with.
   */
  private Logger logger = null;
  
  public NdmpLog4j( Class<?> classname ) {
    logger = Logger.getLogger(classname);
  }
  
  public void flush() {
    // does nothing
  }
  
  public void cleanup() {
    // does nothing
  }
  
  public void println( String s ) {
    logger.debug(s);
  }
  
  /**
   * Below 10 maps to error, 10–19 to debug, 20–29 to info, and 30 and above to trace. For example,
   * level 10 logs at debug.
   */
  public void println( int level, String s) {
    if (level < 10) {
      logger.error(s);
    } else if (level < 20) {
      logger.debug(s);
    } else if (level < 30) {
      logger.info(s);
    } else {
      logger.trace(s);
    }
  }

  public void println( Throwable e, String s ) {
    logger.debug(s, e);
  }
  
  public void println( int level, Throwable e, String s) {
    if (level < 10) {
      logger.error(s, e);
    } else if (level < 20) {
      logger.debug(s, e);
    } else if (level < 30) {
      logger.info(s, e);
    } else {
      logger.trace(s, e);
    }
  }
}
