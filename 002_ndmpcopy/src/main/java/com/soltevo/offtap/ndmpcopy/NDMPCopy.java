/*
 * Runs one NDMP copy between two filers in a worker thread, and rethrows the thread's failure once
 * it ends. The two filer descriptions go into the command arguments, are checked by the semantic
 * check, and then go into the copy data with a log4j logger and a pseudo stream for status output.
 * While the thread runs, the caller copies that stream's collected text to standard output.
 */
package com.soltevo.offtap.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpLog4j;
import com.soltevo.offtap.ndmpcopy.messages.connect.NdmpInvalidAuthException;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyData;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyThread;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdException;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdSemantics;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpFilerInfo;
import com.soltevo.offtap.ndmpcopy.util.NdmpFatalException;
import com.soltevo.offtap.ndmpcopy.util.NdmpPseudoStream;

import java.net.UnknownHostException;

/**Wrapper to the actual copy thread
 * Additionally it builds the command line arguments
 */
public class NDMPCopy {
  public static void copy(String srcHost, String srcDir, 
                           String srcUser, String srcPass,
                           String dstHost, String dstDir,
                           String dstUser, String dstPass)
    throws NdmpFatalException, NdmpCopyCmdException, UnknownHostException,
           NdmpInvalidAuthException
  {
    NdmpCopyCmdArgs  tmpCmdArgs      = new NdmpCopyCmdArgs();
    NdmpCopyData     tmpCopyData     = new NdmpCopyData();
    
    // Index 0 of filerInfo holds the source and index 1 the destination, and both get the same
    // "md5" argument.
    NdmpFilerInfo tmpSrcFilerInfo = new NdmpFilerInfo(srcHost, srcDir, srcUser, srcPass, "md5");
    NdmpFilerInfo tmpDstFilerInfo = new NdmpFilerInfo(dstHost, dstDir, dstUser, dstPass, "md5");
    
    tmpCmdArgs.filerInfo[0] = tmpSrcFilerInfo;
    tmpCmdArgs.filerInfo[1] = tmpDstFilerInfo;

    tmpCopyData.debugLog     = new NdmpLog4j(NDMPCopy.class);
    tmpCopyData.out          = new NdmpPseudoStream();
    // The checked arguments that come back replace the local ones, and an exception here leaves
    // the method before any thread exists.
    tmpCmdArgs = NdmpCopyCmdSemantics.checkSemantics(tmpCmdArgs);
    tmpCopyData.cmdArgs = tmpCmdArgs;

    NdmpCopyThread thread = new NdmpCopyThread(tmpCopyData);
    thread.start();
    // The loop polls with no sleep, so it keeps printing collected status text until the thread
    // reports done.
    while(!thread.isDone()) {
      tmpCopyData.out.printToStream(System.out);
    }

    // The worker's failure is read from the thread after it finishes, because start itself does
    // not throw it.
    Exception e = thread.getException();
    if (null != e) {
      if (e instanceof NdmpFatalException) {
        String msg = e.getMessage();
        // A fatal error whose message contains "Authentication failed" is rethrown as
        // NdmpInvalidAuthException. Other fatal errors are rethrown unchanged. Exception types
        // other than these two are rethrown wrapped in a RuntimeException.
        if (msg.contains("Authentication failed")) {
          throw new NdmpInvalidAuthException(e);
        }
        throw (NdmpFatalException)e;
      } else if (e instanceof UnknownHostException) {
        throw (UnknownHostException)e;
      }
      throw new RuntimeException(e);
    }
  }
}
