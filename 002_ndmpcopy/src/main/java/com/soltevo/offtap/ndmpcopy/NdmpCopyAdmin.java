package com.soltevo.offtap.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLogFactory;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyData;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyThread;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdException;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdParser;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdSemantics;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdSyntax;
import com.soltevo.offtap.ndmpcopy.util.NdmpPseudoStream;

/** 
 * Main class <br>
 * 
 * The NDMPCOPY admin parses the arguments and starts
 * the NDMPCOPY worker thread which then performs the actual work. <br>
 * 
 * The admin will then act as "collector" for all debug and status messages
 * and dump them into its own stdout stream. <br>
 */
public class NdmpCopyAdmin 
{

  /**
   * used to obtain unique ndmpcopy ids
   */
  private static int    ndmpcopyID   = 0;

  /**
   * Guards ndmpcopyID so that concurrent main calls never read and bump the counter at the same
   * time.
   */
  private static Object copyMutex    = new Object();

  /**
   * main method of this class which invokes the NDMP worker thread
   */
  public static void main(String[] args)
  {
    NdmpCopyCmdArgs  cmdArgs       = null;
    NdmpCopyData     tmpCopyData   = null;  
    NdmpCopyCmdParser     parser        = null;
    NdmpCopyThread   tmpThread     = null;
    
    try {
        /*
         * the following pseudostreams collect the status and debug
         * messages of the worker.
         *
         * the main() method copies them into the real stdout
         * of the process
         */
        NdmpPseudoStream   out  = new NdmpPseudoStream();
        NdmpPseudoStream   err  = new NdmpPseudoStream();

        // With no arguments, only the usage is printed and no copy is started.
        if ( args.length < 1 ) {
          NdmpCopyCmdSyntax.printUsage();
          return;
        }

        // parse the command line 
        parser = new NdmpCopyCmdParser( args );
        try {
          // checkSyntax returns null in help mode. Syntax and semantic errors both print their
          // message and then the usage.
          cmdArgs = NdmpCopyCmdSyntax.checkSyntax( parser );
          // help mode, thus we are done now
          if ( null == cmdArgs ) {
            return;
          }
          cmdArgs = NdmpCopyCmdSemantics.checkSemantics( cmdArgs );
        } catch( NdmpCopyCmdException n ) {
          // error should have been set
          if (null != n) {
              System.out.println(n.getMessage());
          }
          NdmpCopyCmdSyntax.printUsage(); 
          return;
        }
        /*
         * (re-) instantiate the per-ndmpcopy data structure
         */
        tmpCopyData   = new NdmpCopyData(cmdArgs);
        // IDs run from 0 to 9999 and then wrap. For example, a counter at 9999 gives copyID 9999,
        // becomes 10000, and is reduced to 0 for the next copy.
        synchronized (copyMutex) {
            tmpCopyData.copyID = ndmpcopyID++;
            ndmpcopyID %= 10000;
        }

        /*
         * use the built-in debug routine which writes to the logfile
         * in /etc/log/ and is given our err stream
         */
        tmpCopyData.debugLog = NdmpDebugLogFactory.createDebugLog(
            "/etc/log/", 
            tmpCopyData.copyID,
            tmpCopyData.cmdArgs.debugLevel,
            err);
        /*
         * the worker thread and the working classes will use the
         * following stream to write out their status messages
         */
        tmpCopyData.out = out;
           
        /*
         * debug messages and status messages are handled separately
         */
        tmpCopyData.debugLog.println(10, "Starting ndmpcopy operation");
     
        // Printed before the worker starts, so the ID appears even if the copy later aborts.
        System.out.println("Ndmpcopy: Starting copy [ " + tmpCopyData.copyID + " ] ...");
        // instantiate copy thread
        tmpThread = new NdmpCopyThread(tmpCopyData);
        tmpThread.start();
        if ( null == tmpThread ) {
          tmpCopyData.debugLog.println(10, "Error instantiating NdmpCopyThread");
          System.out.println("Ndmpcopy: Could not start");
          tmpCopyData.debugLog.cleanup();
          return;
        }
        //
        // now wait until worker has done its job
        //
        // the worker will write messages to the internal
        // memory streams out and err.
        //
        // those can then be copied directly into our stdout stream
        // 
        //
        while ( false == tmpThread.isDone() ) {
          System.out.flush();
          // sleep some time to avoid cpu congestion
          try {Thread.currentThread().sleep(500);} catch(InterruptedException e) {};
          // our private NdmpPseudoStream objects will have collected
          // our workers messages in the meantime
          // write them into our actual stdout stream
          out.printToStream(System.out);
          err.printToStream(System.out);
        }
        //
        // thread has terminated
        //
        while( !tmpThread.isDone() ) {
            tmpThread.killIt();
            try {Thread.currentThread().sleep(500);} catch(InterruptedException e) {};
        }
        // dump streams to real stdout stream of our
        // process (console)
        out.printToStream(System.out);
        err.printToStream(System.out);
        
        tmpCopyData.debugLog.println(10, "Ndmpcopy done");
        System.out.println("Ndmpcopy: Done");
    } catch(Exception e) {
        if (null != tmpCopyData && null != tmpCopyData.debugLog) {
          if (null != e && null != e.getMessage()) {
          
            tmpCopyData.debugLog.println(10, e, "Unexpected exception. Ndmpcopy aborted");
          } else {
            tmpCopyData.debugLog.println(10, "Ndmpcopy aborted");
          }
        }
        // Any exception from setup or the copy ends here. The debug log is still cleaned up below.
        System.out.println("Ndmpcopy: Aborted");
    }
    System.out.flush();
    // terminate debug logging
    if (null != tmpCopyData && null != tmpCopyData.debugLog) {
      tmpCopyData.debugLog.cleanup();
    }
  }
}
