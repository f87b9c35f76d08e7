package com.soltevo.offtap.ndmpcopy.debuglog;

import com.soltevo.offtap.ndmpcopy.util.NdmpPseudoStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes application logging and debugging data to log file. <br>
 */
public class NdmpDebug implements NdmpDebugLog {
  
  /**
   * Messages whose level is above verbose are dropped, so lower levels are more important.
   */
  protected int             verbose       = 50;
 
  public NdmpPseudoStream out;

  protected static String  logfilename  = "ndmpcopy.";
    
  /**
   * Log files older than this many days are deleted whenever an instance opens the log.
   */
  protected static int     logoldestday = 15;
  
  /**
   * A single log file is shared by all instances in the process. All static file state is guarded
   * by fileMutex.
   */
  private static String    curlogfilename = null;
  private static PrintWriter   curlogfile = null;

  private static Object        fileMutex = new Object();

  private static RandomAccessFile curlogfile_rf;
  
  // last time a log operation occured
  private static long lastlog = 0;

  // timeout in ms after which unflushed log out entries will
  // be flushed to disk on the next log entry
  //
  private final static int timeout = 1000;

  private int                 sessionid;

  private boolean             cleaned;

  /**
   * number of NdmpDebug instances sharing the currently open logfile
   */
  private static int         LogFileOpenCount = 0;
  
  /**
   * Constructor creates new logfile or append to existing logfile 
   * in directory specified in <code>filepath</code>. <br>
   * <code>id</code> is written as a part of each logfile entry. <br>
   * No logfile is opened if the
   * <code>filepath</code> was specified as <code>null</code> <br>
   * 
   * @param filepath - logfile directory
   * @param id - ndmpcopy session id
   */
  protected NdmpDebug( String filepath, int id, int verbose) {
    getlogfile(filepath);
    sessionid = id;
    cleaned = false;
    this.verbose = verbose;
  } 

  protected NdmpDebug( String filepath, int id, int verbose, Object out ) {
    getlogfile(filepath);
    sessionid = id;
    cleaned = false;
    this.verbose = verbose;
    this.out = (NdmpPseudoStream)out;
  } 

  protected void finalize() throws Throwable 
  {
    super.finalize();
  }
  
  /**
   * Releases this instance's share of the log file. The file itself closes only when the last
   * sharer calls this.
   */
  public void cleanup()
  {
    // close the logfile
    closeLogFile(false);
  }

  
  /**
   * Returns path + "ndmpcopy." + yyyyMMdd, so path must end with a separator. Returns null if path
   * is null or not a directory. As a side effect, it deletes old logs in that directory.
   */
  private String getNextFileName (String path) {
    String filename;

    if (path == null) {
      return null;
    }

    Date d = new Date();
    int k = Integer.parseInt ((new SimpleDateFormat ("yyyyMMdd")).format(d));
    filename = path + logfilename + (new Integer (k)).toString();

    File dirFile = new File(path);
    if (!dirFile.isDirectory()) {
      return null;
    }

    String[] filelist = dirFile.list();
    // The cutoff is computed on the yyyyMMdd number itself. A day of 05 minus 15 leaves a day part
    // of 90 with the month reduced by one, and subtracting 68 gives day 22. A month part of 00 is
    // moved to month 12 of the previous year by subtracting 8800.
    k -= logoldestday;

    // Deal with month and year boundaries
    if ((k % 100) > 31) {
      k -= 68;
    }

    if ((k % 10000) < 100) {
      k -= 8800;
    }

    for (int i = 0; i < filelist.length; i++) {

      try {
        // Names shorter than the prefix plus 8 characters, or with non-numeric dates, throw and
        // are skipped rather than deleted.
        if (filelist[i].substring(0 , logfilename.length()).equals(logfilename)) {
          if ((Integer.parseInt(filelist[i].substring(logfilename.length(),
                                                      logfilename.length() + 8)))
              < k) {
            File tempFile = new File(path + filelist[i]);
            tempFile.delete();
          }
        }
      } catch (Exception e) {
        // just don't delete. No need to tell the user about this
      }
    }
    return filename;
  }


    /**
     * If the name is unchanged and the file still exists, only the share count grows. A new day's
     * name, or a file deleted from disk, forces the old file closed and a new one opened.
     */
    private void getlogfile (String filepath) {

      String filename = null;

      synchronized ( fileMutex ) {
        try {
          filename = getNextFileName (filepath);

          PrintWriter pwriter = null;
          
          // With no filename, nothing is opened, and every println returns without writing.
          if (filename == null) {
              return;
          }

          // no current logfile
          if (curlogfilename == null) {
            // opening new current logfile
            openLogfile(filename);
          } else if (!filename.equals (curlogfilename)) {
            // new current logfile
            closeLogFile(true);
            // opening new current logfile
            openLogfile(filename);
          } else {
            // reopen if the current logfile does not exist anymore
            File file = new File(curlogfilename);
            if (!file.exists()) {
              try {
                closeLogFile(true);
              } catch (Exception e) {}
              openLogfile(filename);
            } else {
                LogFileOpenCount++;
            }
          }
        } catch (IOException e) {
          if(verbose >= 100) {
            e.printStackTrace(System.out);
          }
          println( 50, "Failed to create the log file " + filename );
        }
      }
    }

  private void openLogfile(String filename) throws IOException {
    PrintWriter pwriter = null;
    RandomAccessFile rf = new RandomAccessFile(filename, "rw");
    // Seeking to the end makes new entries append to an existing day's file.
    rf.seek(rf.length());
    pwriter = new PrintWriter( new FileOutputStream( rf.getFD() ));

    if (null != pwriter) {
      curlogfilename = filename;
      curlogfile = pwriter;
      curlogfile_rf = rf;
      pwriter = null;
    }

    // Java monitors are reentrant, so this works when called from inside getlogfile's lock.
    synchronized (fileMutex) {
      LogFileOpenCount++;
    }
  }
    
  /**
   * A forced close shuts the file regardless of the share count and leaves the count unchanged. A
   * normal close decrements the count and shuts the file at zero.
   */
  private void closeLogFile(boolean forceClose) {
    // not open
    if(curlogfile == null || LogFileOpenCount == 0) {
      return;
    }
    
    synchronized(fileMutex){
      try {
        if(!forceClose) {
          LogFileOpenCount--;
        }
        if(LogFileOpenCount <= 0 || forceClose) {
          curlogfile.flush();
          curlogfile.close();
          curlogfile_rf.close();
          curlogfilename = null;
          curlogfile = null;
          curlogfile_rf = null;
        }
      } catch(IOException ioe) {
        System.out.println("Error closing logfile stream: " + ioe);
      }
    }
  }
  
  /**
   * Call this to make sure all log entries written since the most recent
   * call to this method are written to disk <br>
   * 
   * <p>The logfile is shared, so this flushes the output of
   * all NdmpDebug instances</p>
   */
  public void flush() {
    synchronized(fileMutex) {
      if ( curlogfile == null ) {
        return;
      }
      curlogfile.flush();
    }
  }
  
  public void println( String s) {
    println(0,s);
  }

  /**
   * prints the specified string to the log file
   */
 public void println( int level, String s) {
    if (level > verbose ) {
        return;
    }
    
    Date d = new Date();

    long t = d.getTime();

    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss z");

    String ts = sdf.format(d) +
      " [ndmpc:" + sessionid + "]: " + s;

    synchronized ( fileMutex ) {
      if ( curlogfile == null ) {
        return;
      }
      curlogfile.println(ts);
      // Flushes only if more than 1000 ms have passed since the last flush. Entries written in
      // between stay buffered until a later entry, flush() or close.
      if ( t > (lastlog + timeout) ) {
        curlogfile.flush();
        lastlog = t;
      }
    }
  }

  public void println( Throwable e, String s) {
      println(0,e,s);
  }
  
  /**
   * in addition to println(s) print the message and stack trace of the
   * exception argument
   */
  public void println( int level, Throwable e, String s) {
    if (level > verbose ) {
        return;
    }
    // The inner calls use level 0, so once this level passes the filter, the message, the
    // exception text and the stack trace are all written.
    println(s);
    if(e == null) {
      return;
    }
    println(e.getMessage());
    synchronized ( fileMutex ) {
      if ( curlogfile == null ) {
        return;
      }
      e.printStackTrace(curlogfile);
    }
  }

  /**
   * DEBUG - only flushes stdout
   */
  public static void dbgPrintln(String logmsg) {
      dbgPrintln(logmsg, "");
  }

  public static void dbgPrintln(String logmsg, String val) {
    String printStr = "ndmpcopy_DEBUG : ";

    System.out.flush();
  }
}
