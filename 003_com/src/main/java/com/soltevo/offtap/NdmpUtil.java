package com.soltevo.offtap;

import com.soltevo.offtap.ndmpcopy.util.NdmpFatalException;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.ndmpcopy.NDMPCopy;
import com.soltevo.offtap.utils.NtapCallable;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.Utils;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyOperation;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Utility class for ndmp operations of ControllerUtil. It depends on the
 * existence of the ControllerUtil to function properly.
 */
class NdmpUtil extends BaseControllerUtil {
    NdmpUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
        super(controllerUtil, prefs);
    }
   
	/**
	 * Invokes the ndmpcopy CLI and monitors the destination file to
	 * determine when/if the copy has completed.
	 * 
	 * @param filer
	 *            The controller to run the copy on.
	 * @param naServer
	 *            The NaServer to run the ndmpcopy with.
	 * @param ndmpSourcePath
	 *            The source path to copy from.
	 * @param destPath
	 *            The destination path to copy to.
	 * @throws NaAPIFailedException
	 *             thrown when there is a failure of any sort.
	 * @return file size
	 */
	Long ndmpCopy(NtapFiler filer, NaServer naServer, String ndmpSourcePath,
			String destPath) throws NaAPIFailedException {
		return ndmpCopy(filer, naServer, ndmpSourcePath, destPath, null);
	}

	/**
	 * Invokes the ndmpcopy CLI and monitors the destination file to
	 * determine when/if the copy has completed.
	 * 
	 * @param filer
	 *            The controller to run the copy on.
	 * @param naServer
	 *            The NaServer to run the ndmpcopy with.
	 * @param ndmpSourcePath
	 *            The source path to copy from.
	 * @param destPath
	 *            The destination path to copy to.
	 * @return file size.
	 * @throws NaAPIFailedException
	 *             thrown when there is a failure of any sort.
	 */
	Long ndmpCopy(NtapFiler filer, NaServer naServer, String ndmpSourcePath,
			String destPath, LinkedBlockingQueue<Integer> statusQueue)
			throws NaAPIFailedException {
		return ndmpCopy(filer, naServer, ndmpSourcePath, destPath, statusQueue,
				null);
	}

	/**
	 * Invokes the ndmpcopy CLI and monitors the destination file to
	 * determine when/if the copy has completed.
	 * 
	 * @param filer
	 *            The controller to run the copy on.
	 * @param naServer
	 *            The NaServer to run the ndmpcopy with.
	 * @param ndmpSourcePath
	 *            The source path to copy from.
	 * @param destPath
	 *            The destination path to copy to.
	 * @return fileSize of copied file
	 * @throws NaAPIFailedException
	 *             thrown when there is a failure of any sort.
	 */
	Long ndmpCopy(NtapFiler filer, NaServer naServer, String ndmpSourcePath,
			String destPath, LinkedBlockingQueue<Integer> statusQueue,
			final String options) throws NaAPIFailedException {
		logger.debug("ndmpcopy: " + ndmpSourcePath + " " + destPath
				+ " starting.");
		Long fileSize = 0L;

		// Greedy matching splits at the last slash: "/vol/v1/dir/f.img" gives group 1
		// "/vol/v1/dir" and group 2 "f.img".
		Pattern fileName = Pattern.compile("^(/.*)/(.*)$"); // Should
															// always
															// match
		// Get just the filename from the ndmpSourcePath
		Matcher m = fileName.matcher(ndmpSourcePath);
		m.find();
		final String sourceFileName = m.group(2);
		// Get the directory path to where we're copying from the destPath
		m = fileName.matcher(destPath);
		m.find();
		String destDirName = m.group(1);
		// The copy lands in a hidden directory beside the destination and is only moved to the
		// final name after it has been verified. This lets the final name differ from the source
		// name.
		final String ndmpDestDirNameTemp = destDirName + "/.tmpNdmpDir";
		// Do the same for the final filename filename
		String destFileName = m.group(2);
		ndmpdEnable(filer, naServer);

		NtapFile source = controllerUtil.fileUtil.getFile(filer, naServer,
				ndmpSourcePath);
		if (source == null) {
			logger.error("Unable to enable ndmp. Copy of " + ndmpSourcePath
					+ " to " + destPath + ".  Source file does not exist.");
			throw makeNaAPIFailedException("Unable to enable ndmp. Copy of "
					+ ndmpSourcePath + " to " + destPath
					+ ".  Source file does not exist.");
		}

		// Cluster info is populated before isClusterOk reads it.
		controllerUtil.clusterUtil.populateClusterInfo(filer, naServer);
		boolean isClusterOk = controllerUtil.clusterUtil.isClusterOk(filer,
				naServer);
		if (isClusterOk) {
			//
			// We want to make sure that the ndmp copy finished with the correct
			// filesize.
			//

			logger.debug("Cluster status is good going into copy...");

			try {
				FutureTask<Integer> ndmpCopyTask = new FutureTask<Integer>(
						new NtapCallable<Integer>() {
							public Integer callLocal() throws Exception {
								NaElement xi = new NaElement("system-cli");
								xi.addNewChild("priv", "admin");
								NaElement xa = new NaElement("args");
								NaServer localNaServer = naServer;
								// For a vfiler, the command is wrapped in "vfiler run <name>" and
								// sent through the physical filer's NaServer. If that server
								// cannot be built, the wrapped command goes through the given
								// naServer instead.
								if (filer.isVfiler()
										&& filer.getPhysicalFiler() != null) {
									try {
										localNaServer = getNaServer(filer
												.getPhysicalFiler());
									} catch (Exception ex) {
										logger.error(
												"Failed to build naServer for the physical filer",
												ex);
									}
									xa.addNewChild("arg", "vfiler");
									xa.addNewChild("arg", "run");
									xa.addNewChild("arg", filer.getName());
								}
								xa.addNewChild("arg", "ndmpcopy");
								// The whole options string is passed as the single argument after
								// -e.
								if (options != null) {
									xa.addNewChild("arg", "-e");
									xa.addNewChild("arg", options);
								}
								xa.addNewChild("arg", ndmpSourcePath);
								xa.addNewChild("arg", ndmpDestDirNameTemp);
								xi.addChildElem(xa);
								NaElement xo = null;

								// -9 marks that no catch branch set rc. Errno 13011 sets rc to 2,
								// which makes the monitor loop judge completion by file size.
								// Otherwise rc is read from cli-result-value, and a negative value
								// throws.
								int rc = -9;
								try {
									xo = invokeZAPI(filer, localNaServer, xi, 0L);
								} catch (NaAPIFailedException z) {
									if (z.getErrno() == 13011) {
										rc = 2; // dfm doesn't return anything
									} else { // until copy is complete
										logger.error("Error starting copy of "
												+ ndmpSourcePath + ".", z);
									}
								} catch (Exception e) {
									logger.error(
											"Copy of " + ndmpSourcePath
													+ " to "
													+ ndmpDestDirNameTemp
													+ " failed. - "
													+ e.getMessage(), e);
									throw makeNaAPIFailedException("Copy of "
											+ ndmpSourcePath + " to "
											+ ndmpDestDirNameTemp
											+ " failed. - " + e.getMessage(),
											e);
								} finally {
									closeIfOther(localNaServer, naServer);
								}

								if (rc == -9) { // Didn't change so try to get
												// rc
									rc = xo.getChildIntValue(
											"cli-result-value", 0);
								}

								if (rc < 0) { // Failed!
									String output = xo
											.getChildContent("cli-output");
									logger.error("ndmpcopy of "
											+ ndmpSourcePath
											+ " to "
											+ ndmpDestDirNameTemp
											+ " failed. - "
											+ output);
									throw makeNaAPIFailedException("ndmpcopy of "
											+ ndmpSourcePath
											+ " to "
											+ ndmpDestDirNameTemp
											+ " failed. - " + output);
								}
								return rc;
							}
						});
				new Thread(ndmpCopyTask).start();
				// Monitor the created file, while checking for job completion
				NtapFile tmpFile = null;
				boolean noErrors = true;
				boolean ndmpTaskDone = false;
				int getFileTries = 0;
				int fileSizeTries = 0;
				int percentDone = 0;
				int lastPercentDone = 0;
				// This rc belongs to the monitor loop, not the callable. It starts at 0, so each
				// pass polls the task for up to 5 seconds, and it takes the task's value once the
				// task returns. The loop ends normally only when the task returns 1, or when it
				// returns 2 and the destination then reaches the source size. With any other
				// returned value, only the error counters can end the loop.
				int rc = 0;
				Long lastFileSize = 0L;
				while (!ndmpTaskDone && noErrors) {
					NtapFiler tmpFiler = null;
					NaServer monitor = null;
					// With a DFM id, the caller's naServer is reused and left open, because
					// tmpFiler is set. Otherwise a new NaServer is built each pass and closed at
					// the end of the pass.
					if (filer.getDfmId() != null) {
						tmpFiler = filer;
						monitor = naServer;
						if (!controllerUtil.clusterUtil.isClusterOk(tmpFiler,
								monitor)) {
							logger.fatal("Cluster even during ndmpCopyTask file may be inconsistent.");
							noErrors = false;
						} else {
							logger.info("cluster license present, can not check status.  clusterOK status is assumed true.");
						}
					} else {
						logger.debug("Creating an NaServer to monitor the NDMP copy");
						try {
							monitor = getNaServer(filer);
						} catch (Exception ze) {
							logger.error(
									"Unable to connect to controller from monitor thread.",
									ze);
							// If the controller cannot be pinged, the original exception is
							// rethrown and wrapped by the outer catch. If it can be pinged,
							// connecting is retried once, and a second failure propagates the same
							// way.
							if (!controllerUtil.exportUtil
									.isIpReachable(filer.getConnectIpAddress())) {
								logger.error(
										"Unable to connect to controller from monitor thread.",
										ze);
								noErrors = false;
								throw ze;
							}
							logger.info("Monitor thread could ping controller.");
							monitor = getNaServer(filer);
						}
						if (!controllerUtil.clusterUtil
								.isClusterOk(new NtapFiler(filer), monitor)) {
							logger.fatal("Cluster even during ndmpCopyTask file may be inconsistent.");
							noErrors = false;
						} else {
							logger.info("cluster license present, can not check status.  clusterOK status is assumed true.");
						}
					}
					percentDone = 0;
					try {
						tmpFile = controllerUtil.fileUtil.getFile(filer,
								naServer, ndmpDestDirNameTemp + "/"
										+ sourceFileName);
						// The counter resets whenever getFile returns without throwing, even when
						// it returns null. If getFile throws, tmpFile keeps the value from the
						// previous pass.
						getFileTries = 0;
					} catch (Exception e) {
						logger.debug("Exception caught checking on "
								+ ndmpDestDirNameTemp + "/" + sourceFileName);
					}
					if (tmpFile == null) {
						logger.debug("Number of get file tries is now "
								+ getFileTries);
						// The copy is failed on the 31st counted miss, when the counter has
						// already reached 30.
						if (getFileTries > 29) {
							logger.error("We have failed to get the destination file "
									+ getFileTries
									+ " times.  The copy is in error.");
							noErrors = false;
						} else {
							getFileTries++;
						}
					} else {
						if (source.getFileSize() > 0) {
							// The percentage is truncated toward zero: 300 of 1200 bytes gives 25.
							// A source size of 0 skips the division.
							percentDone = (int) (((double) tmpFile
									.getFileSize() / (double) source
									.getFileSize()) * 100);
							logger.debug(percentDone
									+ "% complete.  File size is now "
									+ tmpFile.getFileSize() + " out of "
									+ source.getFileSize() + ".");
						} else {
							logger.debug("Dest file info:" + tmpFile);
						}
						fileSize = tmpFile.getFileSize();
						logger.trace("ndmpCopy : " + tmpFile.getFullPath()
								+ " current size: " + fileSize
								+ " last reported size: " + lastFileSize);
						if (fileSize > lastFileSize) {
							lastFileSize = fileSize;
							fileSizeTries = 0;
						} else {
							// The copy is failed on the 61st check with no growth. The 4 second
							// sleep gives at least 240 seconds of a stalled size before that.
							if (fileSizeTries > 59) {
								logger.error("The destination file has not changed size in "
										+ fileSizeTries
										+ " checks.  The copy is in error.");
								noErrors = false;
							} else {
								Thread.sleep(4000);
								fileSizeTries++;
							}
						}
					}
					try {
						// Only increases are queued, so consumers see strictly rising percentages.
						if ((percentDone > lastPercentDone)
								&& (statusQueue != null)) {
							try {
								Double done;
								done = (double) percentDone;
								statusQueue.add(done.intValue());
								logger.info("Copy is " + percentDone
										+ " percent done.");
							} catch (Exception e) {
								logger.warn("Status queue update issue. "
										+ e.getClass().toString() + " : "
										+ e.getMessage());
							}
							lastPercentDone = percentDone;
						}
					} catch (Exception e) {
						logger.error("Exception placing " + lastPercentDone
								+ " into statusQueue.", e);
					}
					if (tmpFiler == null) {
						monitor.close();
					}

					/*
					 * ndmpTaskDone is only set here once the destination has
					 * reached the source size. Otherwise the ndmpCopyTask gets
					 * to run until the copy is done, an error occurs or the
					 * callable process times out.
					 */
					if (rc == 2) { // Waiting for transfer to complete
						if ((tmpFile != null) && (source.getFileSize() > 0)) {
							tmpFile.getFileSize();
							if (tmpFile.getFileSize() >= source.getFileSize()) {
								ndmpTaskDone = true;
							}
							logger.debug("ndmpCopy : " + tmpFile.getFullPath()
									+ " current size: " + fileSize
									+ " last reported size: " + lastFileSize);
						}
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							logger.debug("Woke up while waiting for ndmpCopyTask");
						}
					} else if (rc == 0) {
						try {
							// A TimeoutException only means the task is still running, so the loop
							// goes on. A failure inside the task arrives as an ExecutionException
							// and goes to the generic catch below.
							rc = ndmpCopyTask.get(5, TimeUnit.SECONDS);
						} catch (TimeoutException e) {
						}
					}
					if (rc == 1) { // Copy complete
						ndmpTaskDone = true;
					}
				}
				// The error path waits up to 30 seconds for the task, and the normal path up to 5
				// minutes. Either wait that expires lands in the TimeoutException handler, not in
				// the messages thrown here.
				if (!noErrors) {
					ndmpCopyTask.get(30, TimeUnit.SECONDS);
					throw makeNaAPIFailedException("An error occured during ndmpCopyTask.  The data in this file may be inconsistent.");
				} else {
					ndmpCopyTask.get(5, TimeUnit.MINUTES);
					tmpFile = controllerUtil.fileUtil.getFile(filer, naServer,
							ndmpDestDirNameTemp + "/" + sourceFileName);
					// Success requires the destination to match the source size exactly, not just
					// reach it.
					if (tmpFile == null || source.getFileSize() != tmpFile.getFileSize()) {
						throw makeNaAPIFailedException("An error occured during ndmpCopyTask.  The data in this file may be inconsistent.");
					}
				}
			} catch (TimeoutException ex) {
				logger.error("Copy of " + ndmpSourcePath + " to " + destPath
						+ " timed out. - ", ex);
				throw makeNaAPIFailedException("Copy of " + ndmpSourcePath
						+ " to " + destPath + " timed out. - "
						+ ex.getMessage(), ex);
			} catch (Exception e) {
				logger.error("Copy of " + ndmpSourcePath + " to " + destPath
						+ " failed. - ", e);
				throw makeNaAPIFailedException("Copy of " + ndmpSourcePath
						+ " to " + destPath + " failed. - " + e.getMessage(),
						e);
			}
			// The copied file and restore_symboltable are removed from the temp directory before
			// it is removed.
			controllerUtil.fileUtil.moveFile(filer, naServer, ndmpDestDirNameTemp
					+ "/" + sourceFileName, destDirName + "/" + destFileName);

			// The file restore_symboltable can be left behind by ndmpcopy
			NtapFile file = new NtapFile(ndmpDestDirNameTemp
					+ "/restore_symboltable");
			// It needs to be deleted
			controllerUtil.fileUtil.fileDeleteFile(filer, naServer, file.getFullPath());

			controllerUtil.fileUtil.rmdir(filer, naServer, ndmpDestDirNameTemp);

			logger.info("ndmpcopy " + ndmpSourcePath + " " + destPath
					+ " finished.");
		} else {
			logger.error("Cluster status will prevent ndmp copy");
			throw makeNaAPIFailedException("Unable to enable ndmp. Copy of "
					+ ndmpSourcePath + " to " + destPath
					+ ".  Cluster status error.");
		}
		// This returns the last destination size seen by the monitor, not the source size.
		return fileSize;
	}

	/**
	 * Copies with the NDMPCopy utility and monitors the destination to
	 * determine when/if the copy has completed.
	 * 
	 * @param sourceFiler
	 *            The source controller.
	 * @param sourceUser
	 *            The source vServer account.
	 * @param destinationFiler
	 *            The destination controller.
	 * @param destUser
	 *            The destination vServer account.
	 * @param ndmpSourcePath
	 *            The source path to copy from.
	 * @param destPath
	 *            The destination path to copy to.
	 * @param options
	 *            NDMP options
	 * @param statusQueue
	 *            queue receiving the percentage copy completed
	 * @return file size of the copy
	 * @throws NaAPIFailedException
	 *             thrown when there is a failure of any sort.
	 */
	Long ndmpCopyDirect(NtapController sourceFiler, NaServer naSourceServer,
			String ndmpSourcePath, String sourceUser,
			NtapController destinationFiler, NaServer naDestinationServer,
			String destPath, String destUser,
			LinkedBlockingQueue<Integer> statusQueue, final String options)
			throws NaAPIFailedException {
		logger.debug("ndmpcopy: " + sourceFiler.getConnectIpAddress() + " : "
				+ ndmpSourcePath + " "
				+ destinationFiler.getConnectIpAddress() + " : " + destPath
				+ " starting.");
		Long fileSize = 0L;
		final Long sourceFileSize;
		Pattern fileName = Pattern.compile("^(/.*)/(.*)$"); // Should
															// always
															// match

		// Get just the filename from the ndmpSourcePath
		Matcher m = fileName.matcher(ndmpSourcePath);
		m.find();
		String sourceFileName = m.group(2);

		// Get the directory path to where we're copying from the destPath
		m = fileName.matcher(destPath);
		m.find();
		String destDirName = m.group(1);
		String destDirNameTemp = destDirName;
		String destDirNameFinal = destDirName;

		// Do the same for the final filename filename
		String destFileName = m.group(2);
		// A destPath ending in "/" gives an empty name, so the source name is kept. For example,
		// "/svm2/dir/" copies to "/svm2/dir/<source name>".
		if (destFileName.equals("")) {
			destFileName = sourceFileName;
		}

		/*
		 * Enable ndmp on the source and destination servers
		 */
		ndmpdEnable(sourceFiler, naSourceServer);
		ndmpdEnable(destinationFiler, naDestinationServer);
		
		/*Retrieve source admin vServer password*/
		String srcAdminUserPassword = controllerUtil.vserverUtil.adminVServerPassword(sourceFiler, naSourceServer, sourceUser);
		if(srcAdminUserPassword == null) {
			logger.error("ndmpcopy failed: "
					+ sourceFiler.getConnectIpAddress() + " : " + ndmpSourcePath
					+ " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Could not get source Admin password.");
			throw makeNaAPIFailedException("ndmpcopy failed: "
					+ sourceFiler.getConnectIpAddress() + " : " + ndmpSourcePath
					+ " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Could not get source Admin password.");
		}
		
		String dstAdminUserPassword = controllerUtil.vserverUtil.adminVServerPassword(destinationFiler, naDestinationServer, destUser);
		if(dstAdminUserPassword == null) {
			logger.error("ndmpcopy failed: "
					+ sourceFiler.getConnectIpAddress() + " : " + ndmpSourcePath
					+ " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Could not get destination Admin password.");
			throw makeNaAPIFailedException("ndmpcopy failed: "
					+ sourceFiler.getConnectIpAddress() + " : " + ndmpSourcePath
					+ " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Could not get destination Admin password.");
		}
		
		NtapFile source = null;
		NtapLun sourceLun = null;
		boolean isLUN = false;
		boolean isFile = false;
		NtapDataVServer destvServer = null;
		NaServer destNaServer = null;
		
		/**
		 * Tokens in the source path should be:
		 * token0 - garbage because source path starts with a '/'
		 * token1 - vserver name (scsi)
		 * token2 - path to directory on vserver or path to LUN on vserver
		 */
		
		if (sourceFiler instanceof NtapAdminVServer && destinationFiler instanceof NtapAdminVServer){
			//handle source scsi LUN or scsi file 
			String[] pieces = ndmpSourcePath.split("/");
			String vServerName = pieces[1];
			// vServerName is used as a regex, and its first match anywhere in the path is
			// replaced. For example, "/svm1/vol1/f.img" becomes "/vol/vol1/f.img".
			String volumePath   = ndmpSourcePath.replaceFirst(vServerName, "vol");
			NtapDataVServer vserver = ((NtapAdminVServer)sourceFiler).getvServer(vServerName);
			NaServer dataNaServer = null;
			
			try {
				dataNaServer = getNaServer(vserver);
			} catch (Exception ex) {
				throw makeNaAPIFailedException("Failed to build naServer for the physical filer", ex);
			}
				
			//ndmpCopy with vService src
			sourceLun = controllerUtil.lunUtil.getLun(vserver, dataNaServer, volumePath, 0L);
			// The path is checked as a LUN first and is treated as a file only when no LUN is
			// found. Exactly one of isLUN or isFile is set in this branch.
			if (sourceLun != null) {
				isLUN = true; //lun is the source
				
				if (sourceLun != null) {
					sourceFileSize = sourceLun.getTotalSize();
				} else {
					sourceFileSize = 0L;
				}
			} else {
				// not a SAN LUN, check unix file
				isFile = true; //file under is the source
				// File sources are copied into tempDir under the destination directory and moved
				// out after the copy. LUN sources keep the destination directory itself.
				destDirNameFinal = destDirNameFinal + "/tempDir";
				destDirNameTemp = destDirNameTemp + "/tempDir";
				source = controllerUtil.fileUtil.getFile(vserver, dataNaServer, volumePath, 0L);
				if (source != null) {
					sourceFileSize = source.getFileSize();
				} else {
					sourceFileSize = 0L;
				}
			}
			dataNaServer.close();
			
			//handle vServer destination, could be scsi LUN or scsi file 
			pieces = destDirNameTemp.split("/");
			String destvServerName = pieces[1];
			destvServer = ((NtapAdminVServer)destinationFiler).getvServer(destvServerName);
			
			try {
				destNaServer = getNaServer(destvServer);
			} catch (Exception ex) {
				throw makeNaAPIFailedException("Failed to build naServer for the physical filer", ex);
			}

			//replace in destination path: vServer name to '/vol'.  This works if path to LUN from host is only '/vol/path' and vserver name not included
			destDirName = destDirName.replaceFirst(destvServerName, "vol");
			destDirNameTemp = destDirNameTemp.replaceFirst(destvServerName, "vol");
		
			//ensure ndmp is enabled on the source and destination vServers
			ndmpdEnableVServer(sourceFiler, naSourceServer, vServerName);
			ndmpdEnableVServer(destinationFiler, naDestinationServer, destvServerName);			
		} else {

			// This is where the code for 7mode to 7mode ndmp copy is located.
			isFile = true;
			source = controllerUtil.fileUtil.getFile(sourceFiler, naSourceServer,
					ndmpSourcePath, 0L);
			if (source != null) {
				sourceFileSize = source.getFileSize();
			} else {
				sourceFileSize = 0L;
			}
		}
		
		if(isLUN && sourceLun == null) {
			logger.error("Unable to enable ndmp. Copy of " + sourceFiler.getConnectIpAddress() + " : "
					+ ndmpSourcePath + " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Source file does not exist.");
			throw makeNaAPIFailedException("Unable to enable ndmp. Copy of "
					+ sourceFiler.getConnectIpAddress() + " : "
					+ ndmpSourcePath + " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Source file does not exist.");
		}
		
		if(isFile && source == null) {
			logger.error("Unable to enable ndmp. Copy of " + sourceFiler.getConnectIpAddress() + " : "
					+ ndmpSourcePath + " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Source file does not exist.");
			throw makeNaAPIFailedException("Unable to enable ndmp. Copy of "
					+ sourceFiler.getConnectIpAddress() + " : "
					+ ndmpSourcePath + " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + ".  Source file does not exist.");
		}

		final String copyOperationDestination = destDirNameFinal;
		// The loop below reads the task once it has ended before the destination was complete, so
		// its failure, including the options rejection below, reaches the caller.
		FutureTask<Integer> ndmpCopyTask = new FutureTask<Integer>(new NtapCallable<Integer>() {
			public Integer callLocal() throws Exception {
				if (options != null)
					throw new UnsupportedOperationException(
							"NDMPCopy can't handle non-null options strings");
				int rc = 0;
				long startTime = System.currentTimeMillis();
				NDMPCopy.copy(
						sourceFiler.getConnectIpAddress(), ndmpSourcePath,
						sourceUser, srcAdminUserPassword,
						destinationFiler.getConnectIpAddress(), copyOperationDestination,
						destUser, dstAdminUserPassword);
				long duration = System.currentTimeMillis() - startTime;
				StatsCollector.getInstance().addCounter("ndmp-copy", duration);

				return rc;
			}
		});
		new Thread(ndmpCopyTask).start();

		// The copy gets a 2 second head start before the first poll.
		Utils.sleep(2000);

		// Monitor the created file, while checking for job completion
		NtapFile tmpFile = null;
		NtapLun tmpLUN = null;
		boolean noErrors = true;
		boolean ndmpTaskDone = false;
		int getFileTries = 0;
		int fileSizeTries = 0;
		int percentDone = 0;
		int lastPercentDone = 0;

		Long lastFileSize = 0L;
		while (!ndmpTaskDone && noErrors) {
			NtapFiler tmpFiler = null;
			NaServer monitor = null;
			if (destinationFiler.getDfmId() != null) {
				tmpFiler = (NtapFiler) destinationFiler;
				monitor = naDestinationServer;
			} else {
				logger.debug("Creating an NaServer to monitor the NDMP copy");
				try {
					monitor = getNaServer(destinationFiler);
				} catch (Exception ze) {
					logger.error(
							"Unable to connect to controller from monitor thread.",
							ze);
					// Unlike the single-controller copy, connection failures here end the loop
					// through noErrors instead of throwing.
					if (controllerUtil.exportUtil.isIpReachable(destinationFiler
							.getConnectIpAddress())) {
						logger.info("Monitor thread could ping controller.");
						try {
							monitor = getNaServer(destinationFiler);
						} catch (Exception ex) {
							logger.error(
									"Failed to build naServer for the physical filer",
									ex);
							noErrors = false;
						}
					} else {
						logger.error(
								"Unable to connect to controller from monitor thread.",
								ze);
						noErrors = false;
					}
				}
			}

			percentDone = 0;
			/*
			 * Get the destination file path/name for each ndmpCopy and report
			 * the progress of each individual source.
			 */
			try {
				if (destinationFiler instanceof NtapAdminVServer){
					if (isLUN) { //we have a SAN source
						
						tmpLUN = controllerUtil.lunUtil.getLun(destvServer, destNaServer, destDirNameTemp + "/" + sourceFileName, 0L);
						if (tmpLUN != null){
							fileSize = tmpLUN.getTotalSize();
						}
					} else if (isFile) { //no SAN LUN for source, use unix file
						
						tmpFile = controllerUtil.fileUtil.getFile(destvServer, destNaServer,
								destDirNameTemp + "/" + sourceFileName, 0L);
						if (tmpFile != null){
							fileSize = tmpFile.getFileSize();
						}
					}
				} else {
					tmpFile = controllerUtil.fileUtil.getFile(destinationFiler, naDestinationServer,
							destDirNameTemp + "/" + sourceFileName, 0L); 
					if (tmpFile != null){
						fileSize = tmpFile.getFileSize();
					}
				}
			} catch (Exception e) {
				logger.debug("Exception caught checking on "
						+ destDirNameTemp + "/" + sourceFileName);
			}
			
			// At most 30 misses with 2 seconds between them gives roughly a minute for the
			// destination to appear.
			if ( (isFile && tmpFile == null) || (isLUN && tmpLUN == null) ) {
				logger.debug("Number of get file tries is now "
						+ getFileTries);
				if (getFileTries > 29) {
					logger.error("We have failed to get the destination file "
							+ getFileTries
							+ " times.  The copy is in error.");
					noErrors = false;
				} else {
					getFileTries++;
					Utils.sleep(2000); // Give it time to be created
				}
			} else {
				// The copy counts as done once the destination reaches the source size. For
				// example, 1200 of 1200 bytes gives 100 and ends the loop.
				if (sourceFileSize > 0) {
					percentDone = (int) (((double) fileSize / (double) sourceFileSize) * 100);
					logger.debug(percentDone
							+ "% complete.  File size is now "
							+ fileSize + " out of "
							+ sourceFileSize + ".");
					/*
					 * Compare the fileSize to the sourceFileSize to determine
					 * if we are done with an individual ndmpCopy
					 */
					if (fileSize >= sourceFileSize) {
						ndmpTaskDone = true;
					} else {
						Utils.sleep(2000); // Give the copy time to progress
					}
				} else {
					logger.debug("Dest file info:" + tmpFile);
					ndmpTaskDone = true;
				}
				if (isLUN)
					logger.trace("ndmpCopy : " + tmpLUN.getPath() + " current size: " + fileSize
						+ " last reported size: " + lastFileSize);
				else if (isFile)
						logger.trace("ndmpCopy : " + tmpFile.getFullPath() + " current size: " + fileSize
							+ " last reported size: " + lastFileSize);

				if (fileSize > lastFileSize) {
					lastFileSize = fileSize;
					fileSizeTries = 0;
				} else {
					// Each check here is paced by the 2 second sleep above. That sleep only
					// happens while the size is below the source, so 60 stalled checks take about
					// 2 minutes.
					if (fileSizeTries > 59) {
						logger.error("The destination file has not changed size in "
								+ fileSizeTries
								+ " checks.  The copy is in error.");
						noErrors = false;
					} else {
						fileSizeTries++;
					}
				}
			}
			try {
				if ((percentDone > lastPercentDone) && (statusQueue != null)) {
					try {
						Double done;
						done = (double) percentDone;
						statusQueue.add(done.intValue());
						logger.info("Copy is " + percentDone
								+ " percent done.");
					} catch (Exception e) {
						logger.warn("Status queue update issue. "
								+ e.getClass().toString() + " : "
								+ e.getMessage());
					}
					lastPercentDone = percentDone;
				}
			} catch (Exception e) {
				logger.error("Exception placing "
						+ lastPercentDone + " into statusQueue.", e);
			}
			if (tmpFiler == null && monitor != null)
				monitor.close();
			if (!ndmpTaskDone && ndmpCopyTask.isDone()) {
				try {
					ndmpCopyTask.get();
				} catch (Exception e) {
					if (destNaServer != null)
						destNaServer.close();
					throw makeNaAPIFailedException("Copy of " + ndmpSourcePath + " to "
							+ destPath + " failed. - " + e.getMessage(), e);
				}
			}
		}

		if (noErrors) {
			Utils.sleep(2000); // give priority to NDMP task while checking destination file size

			// A destination larger than the source is treated as an error. An equal or smaller
			// size goes on to the move.
			if(sourceFileSize < fileSize) {
				throw makeNaAPIFailedException("An error occured during ndmpCopyTask.  The data in this file may be inconsistent.");
			} else if(isFile) {
				// Unix file source: move the copied file from the temporary
				// directory to the wanted destination path.
				if (destinationFiler instanceof NtapAdminVServer){
					String tempFileName = destDirNameTemp + "/" + sourceFileName;
					String finalFileName = destDirName + "/" + destFileName;
					try {
						controllerUtil.fileUtil.moveFile(destvServer, destNaServer,tempFileName ,finalFileName);
					} catch(NaAPIFailedException ne) {
						throw makeNaAPIFailedException("An error occured during ndmpCopyTask.  The copied file could not be moved back to destination path");
					}
				} else if (!destFileName.equals(sourceFileName)) {
					controllerUtil.fileUtil.moveFile((NtapFiler)destinationFiler, naDestinationServer,
						destDirNameTemp + "/" + sourceFileName, destDirName
								+ "/" + destFileName);
				}
				
				// A filer destination keeps the caller's controller and server. A vserver
				// destination uses the data vserver and its server, so destNaServer is reassigned.
				NtapController destination = destinationFiler instanceof NtapFiler?destinationFiler:destvServer;
				destNaServer = destinationFiler instanceof NtapFiler?naDestinationServer:destNaServer;
				// The file restore_symboltable can be left behind by ndmpcopy
				// It needs to be deleted

				NtapFile file = new NtapFile(destDirNameTemp + "/restore_symboltable");
				controllerUtil.fileUtil.fileDeleteFile(destination, destNaServer, file.getFullPath());
			}
			
			// A LUN is moved only when the destination is an admin vserver. Otherwise it stays
			// where the copy put it.
			if (isLUN && destinationFiler instanceof NtapAdminVServer){
				// SCSI LUN destination: move the copied LUN to the wanted
				// destination path.
				String tempFileName = destDirNameTemp + "/" + sourceFileName;
				String finalFileName = destDirName + "/" + destFileName;
				try {
					controllerUtil.lunUtil.moveLun(destvServer, destNaServer,tempFileName ,finalFileName);
				} catch(NaAPIFailedException ne) {
					throw makeNaAPIFailedException("An error occured during ndmpCopyTask.  The copied file could not be moved back to destination path");
				}
			}

			logger.info("ndmpcopy " + sourceFiler.getConnectIpAddress() + " : "
					+ ndmpSourcePath + " " + destinationFiler.getConnectIpAddress() + " : "
					+ destPath + " finished.");
		} else {
			Utils.sleep(5000);
			if (destNaServer != null)
				destNaServer.close();
			throw makeNaAPIFailedException("An error occured during ndmpCopyTask.  The data in this file may be inconsistent.");
		}

		// This returns the last destination size seen by the loop.
		closeIfOther(destNaServer, naDestinationServer);
		return fileSize;
	}

	/**
	 * This delegates with isSync false, so the copy runs in the background and 0 is returned.
	 */
	Long ndmpCopy(NtapVServer sourceFiler,
			NaServer naSourceServer, String ndmpSourcePath, String sourceUser,
			NtapVServer destinationFiler, NaServer naDestinationServer,
			String destPath, String destUser,
			LinkedBlockingQueue<Integer> statusQueue, final String options)
			throws NaAPIFailedException, NdmpFatalException {
		return ndmpCopy(sourceFiler, false, naSourceServer, ndmpSourcePath,
				sourceUser, destinationFiler, naDestinationServer, destPath,
				destUser, statusQueue, options);
	}

	/**
	 * Kicks off a copy operation using the NdmpCopyOperation utility. Unless
	 * isSync is set, the copy runs in a new thread and this method returns
	 * without waiting for it.
	 * 
	 * @param sourceFiler
	 *            The source NtapVserver to use for the operation.
	 * @param isSync
	 *            A boolean denoting whether this is to be embedded in a
	 *            synchronous operation
	 * @param naSourceServer
	 *            The source naServer to use for the operation.
	 * @param ndmpSourcePath
	 *            The source path to copy from.
	 * @param sourceUser
	 *            The source vserver account to use
	 * @param destinationFiler
	 *            The destination NtapVserver to use for the operation.
	 * @param naDestinationServer
	 *            The destination naServer to use for the operation.
	 * @param destPath
	 *            The destination path to copy to.
	 * @param destUser
	 *            The desintation vserver account to use
	 * @param options
	 *            NDMP options
	 * @param statusQueue
	 *            A queue for copy progress (not used here).
	 * @return the file size value, which is not updated by this method
	 * @throws NaAPIFailedException
	 *             thrown when there is a failure of any sort.
	 * @throws NdmpFatalException
	 *             thrown when the synchronous copy operation fails.
	 */
	Long ndmpCopy(NtapVServer sourceFiler, boolean isSync,
			NaServer naSourceServer, String ndmpSourcePath, String sourceUser,
			NtapVServer destinationFiler, NaServer naDestinationServer,
			String destPath, String destUser,
			LinkedBlockingQueue<Integer> statusQueue, final String options)
			throws NaAPIFailedException, NdmpFatalException {
		logger.debug("ndmpcopy: " + sourceFiler.getConnectIpAddress() + " : "
				+ ndmpSourcePath + " "
				+ destinationFiler.getConnectIpAddress() + " : " + destPath
				+ " starting.");
		Long fileSize = 0L;
		Long sourceFileSize = 0L;
		boolean isLUN = false;
		boolean isFile = false;

		Pattern fileName = Pattern.compile("^(/.*)/(.*)$");

		// Get just the filename from the ndmpSourcePath
		Matcher m = fileName.matcher(ndmpSourcePath);
		m.find();
		String sourceFileName = "";
		// If the path does not match, for example "f.img" with no slash, group throws. That is
		// reported as an invalid path.
		try {
			sourceFileName = m.group(2);
		} catch (Exception e) {
			logger.error(createNDMPErrorMessage(sourceFiler, ndmpSourcePath,
					destinationFiler, destPath, "ndmp source path is not valid"));
			throw makeNaAPIFailedException(createNDMPErrorMessage(sourceFiler,
					ndmpSourcePath, destinationFiler, destPath,
					"ndmp source path is not valid"));
		}
		// Get the directory path to where we're copying from the destPath
		m = fileName.matcher(destPath);
		m.find();
		String destDirName = "";
		String destFileName = "";
		try {
			destDirName = m.group(1);
			destFileName = m.group(2);
		} catch (Exception e) {
			logger.error(createNDMPErrorMessage(sourceFiler, ndmpSourcePath,
					destinationFiler, destPath,
					"ndmp destination path is not valid"));
			throw makeNaAPIFailedException(createNDMPErrorMessage(sourceFiler,
					ndmpSourcePath, destinationFiler, destPath,
					"ndmp destination path is not valid"));
		}

		String destDirNameTemp = destDirName;
		String destDirNameFinal = destDirName;

		// Do the same for the final filename filename
		
		if (destFileName.equals("")) {
			destFileName = sourceFileName;
		}

		/*
		 * Enable ndmp on the source and destination vServers
		 */
		ndmpdEnable(sourceFiler, naSourceServer);
		ndmpdEnable(destinationFiler, naDestinationServer);
		
		/*Retrieve source admin vServer password*/
		String srcAdminUserPassword = controllerUtil.vserverUtil.adminVServerPassword(sourceFiler, naSourceServer, sourceUser);
		if(srcAdminUserPassword == null) {
			logger.error(createNDMPErrorMessage(sourceFiler, ndmpSourcePath,
					destinationFiler, destPath,
					"Could not get source Admin password"));
			throw makeNaAPIFailedException(createNDMPErrorMessage(sourceFiler,
					ndmpSourcePath, destinationFiler, destPath,
					"Could not get source Admin password"));
		}
		
		String dstAdminUserPassword = controllerUtil.vserverUtil.adminVServerPassword(destinationFiler, naDestinationServer, destUser);
		if(dstAdminUserPassword == null) {
			logger.error(createNDMPErrorMessage(sourceFiler, ndmpSourcePath,
					destinationFiler, destPath,
					"Could not get destination Admin password"));
			throw makeNaAPIFailedException(createNDMPErrorMessage(sourceFiler,
					ndmpSourcePath, destinationFiler, destPath,
					"Could not get destination Admin password"));
		}
		
		NtapFile source = null;
		NtapLun sourceLun = null;
		NtapDataVServer destvServer = null;
		NaServer destNaServer = null;
		
		/**
		 * Tokens in the source path should be:
		 * token0 - garbage because source path starts with a '/'
		 * token1 - vserver name (scsi)
		 * token2 - path to directory on vserver or path to LUN on vserver
		 */
		if (sourceFiler instanceof NtapAdminVServer && destinationFiler instanceof NtapAdminVServer){
			//handle source SAN LUN or unix file 
			String[] pieces = ndmpSourcePath.split("/");
			String vServerName = pieces[1];
			String volumePath   = ndmpSourcePath.replaceFirst(vServerName, "vol");
			NtapDataVServer vserver = ((NtapAdminVServer)sourceFiler).getvServer(vServerName);
			NaServer dataNaServer = null;
			
			try {
				dataNaServer = getNaServer(vserver);
			} catch (Exception ex) {
				throw makeNaAPIFailedException("Failed to build naServer for the physical filer", ex);
			}
				
			//ndmpCopy with vService src
			sourceLun = controllerUtil.lunUtil.getLun(vserver, dataNaServer, volumePath, 0L);
			if (sourceLun != null) {
				isLUN = true; //lun is the source
				
				if (sourceLun != null) {
					sourceFileSize = sourceLun.getTotalSize();
				}
			} else {
				// not a SAN LUN, check unix file
				isFile = true; //file under is the source
				destDirNameFinal = destDirNameFinal + "/tempDir";
				destDirNameTemp = destDirNameTemp + "/tempDir";
				source = controllerUtil.fileUtil.getFile(vserver, dataNaServer, volumePath, 0L);
				if (source != null) {
					sourceFileSize = source.getFileSize();
				}
			}
			dataNaServer.close();
			
			//handle vServer destination, could be scsi LUN or unix file 
			pieces = destDirNameTemp.split("/");
			String destvServerName = pieces[1];
			destvServer = ((NtapAdminVServer)destinationFiler).getvServer(destvServerName);
			
			try {
				destNaServer = getNaServer(destvServer);
			} catch (Exception ex) {
				throw makeNaAPIFailedException("Failed to build naServer for the physical filer", ex);
			}

			//replace in destination path: vServer name to '/vol'.  This works if path to LUN from host is only '/vol/path' and vserver name not included
			destDirName = destDirName.replaceFirst(destvServerName, "vol");
			destDirNameTemp = destDirNameTemp.replaceFirst(destvServerName, "vol");
		
			destNaServer.close();
			//ensure ndmp is enabled on the source and destination vServers
			ndmpdEnableVServer(sourceFiler, naSourceServer, vServerName);
			// NDMP is enabled both on the data vserver named in the path and on the admin vserver
			// itself, on each side.
			ndmpdEnableVServer(sourceFiler, naSourceServer, sourceFiler.getName());
			ndmpdEnableVServer(destinationFiler, naDestinationServer, destvServerName);	
			ndmpdEnableVServer(destinationFiler, naDestinationServer, destinationFiler.getName());	
		} else {

			// This is where the code for 7mode to 7mode ndmp copy is located.
			source = controllerUtil.fileUtil.getFile(sourceFiler, naSourceServer,
					ndmpSourcePath, 0L);
			if (source != null) {
				sourceFileSize = source.getFileSize();
			}
		}
		
		if(isLUN && sourceLun == null) {
			logger.error(createNDMPErrorMessage(sourceFiler, ndmpSourcePath,
					destinationFiler, destPath, "Source file does not exist"));
			throw makeNaAPIFailedException(createNDMPErrorMessage(sourceFiler,
					ndmpSourcePath, destinationFiler, destPath,
					"Source file does not exist"));
		}
		
		if(isFile && source == null) {
			logger.error(createNDMPErrorMessage(sourceFiler, ndmpSourcePath,
					destinationFiler, destPath, "Source file does not exist"));
			throw makeNaAPIFailedException(createNDMPErrorMessage(sourceFiler,
					ndmpSourcePath, destinationFiler, destPath,
					"Source file does not exist"));
		}
		
		final String copyOperationDestination = destDirNameFinal;
		final boolean moveCopiedFile = isFile;
		final NtapDataVServer moveVServer = destvServer;
		final String tempFileName = destDirNameTemp + "/" + sourceFileName;
		final String finalFileName = destDirName + "/" + destFileName;
		// Options are rejected in the calling thread, before any copy starts. ndmpd has already
		// been enabled by this point and stays on.
		if (options != null) {
			throw new UnsupportedOperationException(
					"NDMPCopy can't handle non-null options strings");
		} 
		// When isSync is false, the copy runs on its own thread and this method returns at once.
		// The future is never read, so any failure there does not reach the caller.
		if(isSync != true) {
			FutureTask<Integer> ndmpCopyTask = new FutureTask<Integer>(new NtapCallable<Integer>() {
				public Integer callLocal() throws Exception {
					long startTime = System.currentTimeMillis();
					NdmpCopyOperation ndmpCopyOperation = new NdmpCopyOperation.Builder()
							.withSourceIpAddress(sourceFiler.getConnectIpAddress())
							.withSourceLogin(sourceUser)
							.withSourcePassword(srcAdminUserPassword)
							.withSourcePathInfo(ndmpSourcePath)
							.withDestinationIpAddress(destinationFiler.getConnectIpAddress())
							.withDestinationLogin(destUser)
							.withDestinationPassword(dstAdminUserPassword)
							.withDestinationPathInfo(copyOperationDestination)
							.build();
					
					try {
						ndmpCopyOperation.startCopyOperation();
					} catch (NdmpFatalException e) {
						logger.error("ndmpcopy " + sourceFiler.getConnectIpAddress() + " : "
								+ ndmpSourcePath + " "
								+ destinationFiler.getConnectIpAddress() + " : " + copyOperationDestination
								+ " failed: " + e.getMessage());
						throw e;
					} catch (Throwable t) {
						logger.error("ndmpcopy " + sourceFiler.getConnectIpAddress() + " : "
								+ ndmpSourcePath + " "
								+ destinationFiler.getConnectIpAddress() + " : " + copyOperationDestination
								+ " failed: " + t.getMessage());
						throw makeNaAPIFailedException("Unable to ndmpcopy: - "
								+ t.getMessage());
					}
					
					if (moveCopiedFile) {
						moveFromTempDir(moveVServer, tempFileName, finalFileName);
					}
					long duration = System.currentTimeMillis() - startTime;
					StatsCollector.getInstance().addCounter("ndmp-copy",
							duration);

					return 0;
				}
			});
			new Thread(ndmpCopyTask).start();
		} else {
			long startTime = System.currentTimeMillis();
			NdmpCopyOperation ndmpCopyOperation = new NdmpCopyOperation.Builder()
					.withSourceIpAddress(sourceFiler.getConnectIpAddress())
					.withSourceLogin(sourceUser)
					.withSourcePassword(srcAdminUserPassword)
					.withSourcePathInfo(ndmpSourcePath)
					.withDestinationIpAddress(destinationFiler.getConnectIpAddress())
					.withDestinationLogin(destUser)
					.withDestinationPassword(dstAdminUserPassword)
					.withDestinationPathInfo(copyOperationDestination)
					.build();
			// An NdmpFatalException is rethrown as is, and any other failure is wrapped. The duration
			// counter is only recorded when the copy succeeds.
			try {
				ndmpCopyOperation.startCopyOperation();
			} catch (NdmpFatalException e) {
				logger.error("ndmpcopy " + sourceFiler.getConnectIpAddress() + " : "
						+ ndmpSourcePath + " "
						+ destinationFiler.getConnectIpAddress() + " : " + copyOperationDestination
						+ " failed: " + e.getMessage());
				throw e;
			} catch (Throwable t) {
				logger.error("ndmpcopy " + sourceFiler.getConnectIpAddress() + " : "
						+ ndmpSourcePath + " "
						+ destinationFiler.getConnectIpAddress() + " : " + copyOperationDestination
						+ " failed: " + t.getMessage());
				throw makeNaAPIFailedException("Unable to ndmpcopy: - "
						+ t.getMessage());
			}
			
			if (moveCopiedFile) {
				moveFromTempDir(moveVServer, tempFileName, finalFileName);
			}
			long duration = System.currentTimeMillis() - startTime;
			StatsCollector.getInstance().addCounter("ndmp-copy",
					duration);
		}

		// In the async case this is logged right after the thread starts, before the copy has
		// finished.
		logger.info("ndmpcopy " + sourceFiler.getConnectIpAddress() + " : "
				+ ndmpSourcePath + " "
				+ destinationFiler.getConnectIpAddress() + " : " + copyOperationDestination
				+ " finished.");

		// This is always 0, because fileSize is never updated in this method.
		return fileSize;
	}

	/**
	 * Enables the Network Data Management Protocol Daemon (ndmpd) on the
	 * specified target.
	 * 
	 * @param controller
	 *            The NetApp DFM/OnCommand controller.
	 * @param naServer
	 *            The NaServer to run the CLI call on.
	 * @throws NaAPIFailedException
	 *             thrown if interaction with dfm fails.
	 */
	void ndmpdEnable(NtapController controller, NaServer naServer)
			throws NaAPIFailedException {
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv", "admin");
		NaElement xa = new NaElement("args");
		NaServer localNaServer = naServer;
		// A filer gets "ndmpd on". A vfiler gets it wrapped in "vfiler run <name>" and sent
		// through its physical filer's server, falling back to the given server if that cannot be
		// built.
		if (controller instanceof NtapFiler) {
			NtapFiler filer = (NtapFiler) controller;
			if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
				try {
					localNaServer = getNaServer(filer.getPhysicalFiler());
				} catch (Exception ex) {
					logger.error(
							"Failed to build naServer for the physical filer",
							ex);
				}
				xa.addNewChild("arg", "vfiler");
				xa.addNewChild("arg", "run");
				xa.addNewChild("arg", filer.getName());
			}
			xa.addNewChild("arg", "ndmpd");
			xa.addNewChild("arg", "on");
			xi.addChildElem(xa);
		} else {
			// The version must have at least two dot-separated parts, each starting with a digit.
			// Only the first digit of the second part is read, so "8.2.1" gives 8 and 2.
			String version = controller.getVersion();
			// Ontap cluster version resembles: 8.1.1
			String versionSplit[] = version.split("\\.");
			int versionGenerationInt = Integer.parseInt(versionSplit[0]);
			int versionMajorInt = Integer
					.parseInt(versionSplit[1].substring(0, 1));
			// Only vservers in generation 8 with major version 2 or higher get "system services
			// ndmp on *". Every other controller, including generation 9, gets "ndmp on *".
			if ((((controller instanceof NtapVServer) && (versionGenerationInt == 8))
					&& (versionMajorInt >= 2))) {
				xa.addNewChild("arg", "system");
				xa.addNewChild("arg", "services");
				xa.addNewChild("arg", "ndmp");
				xa.addNewChild("arg", "on");
				xa.addNewChild("arg", "*");
				xi.addChildElem(xa);
			} else {
				xa.addNewChild("arg", "ndmp");
				xa.addNewChild("arg", "on");
				xa.addNewChild("arg", "*");
				xi.addChildElem(xa);
			}
		}
		try {
			NaElement xo = invokeZAPI(controller, localNaServer, xi, 0L);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			// A non-1 result is only logged. The copy that follows still runs whether or not ndmpd
			// came on.
			if (rc != 1) {
				logger.error(String.format(
						"Unable to enable ndmp. rc = %s. output = %s", rc,
						output));
			}
		} catch (NaAPIFailedException e) {
			// Every NaAPIFailedException is swallowed here, so enabling never fails the caller on
			// an API error. Only errno 13011 is logged.
			if (e.getErrno() == 13011) {
				logger.warn("DFM doesn't return anything...");
			}
		} catch (Exception e) {
			logger.error("Unable to enable ndmp. - " + e.getMessage(), e);
			throw makeNaAPIFailedException("Unable to enable ndmp. - "
					+ e.getMessage(), e);
		} finally {
			closeIfOther(localNaServer, naServer);
		}
	}

	/**
	 * Enables ndmp on the named vserver
	 * 
	 * @param controller
	 * @param naServer
	 * @param vServerName
	 * @throws NaAPIFailedException
	 */
	void ndmpdEnableVServer(NtapController controller, NaServer naServer, String vServerName)
			throws NaAPIFailedException {
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv", "admin");
		NaElement xa = new NaElement("args");
		NaServer localNaServer = naServer;
		xa.addNewChild("arg", "vserver");
		xa.addNewChild("arg", "services");
		xa.addNewChild("arg", "ndmp");
		xa.addNewChild("arg", "on");
		xa.addNewChild("arg", "-vserver");
		xa.addNewChild("arg", vServerName);
		xi.addChildElem(xa);
		try {
			NaElement xo = invokeZAPI(controller, localNaServer, xi, 0L);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			// A non-1 result is only logged. Only exceptions reach the caller, and they are always
			// wrapped.
			if (rc != 1) {
				logger.error(String.format(
						"Unable to enable ndmp on vserver. rc = %s. output = %s",
						rc, output));
			}
		} catch (Exception e) {
			logger.error("Unable to enable ndmp on vserver. - " + e.getMessage(), e);
			throw makeNaAPIFailedException("Unable to enable ndmp on vserver. - "
					+ e.getMessage(), e);
		}
	}
	
	void ndmpdDisableVServer(NtapController controller, NaServer naServer, String vServerName)
			throws NaAPIFailedException {
		NaElement xi = new NaElement("system-cli");
		xi.addNewChild("priv", "admin");
		NaElement xa = new NaElement("args");
		NaServer localNaServer = naServer;
		xa.addNewChild("arg", "vserver");
		xa.addNewChild("arg", "services");
		xa.addNewChild("arg", "ndmp");
		xa.addNewChild("arg", "off");
		xa.addNewChild("arg", "-vserver");
		xa.addNewChild("arg", vServerName);
		xi.addChildElem(xa);
		try {
			NaElement xo = invokeZAPI(controller, localNaServer, xi, 0L);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");
			// A non-1 result is only logged. Only exceptions reach the caller, and they are always
			// wrapped.
			if (rc != 1) {
				logger.error(String.format(
						"Unable to disable ndmp on vserver. rc = %s. output = %s",
						rc, output));
			}
		} catch (Exception e) {
			logger.error("Unable to disable ndmp on vserver. - " + e.getMessage(), e);
			throw makeNaAPIFailedException("Unable to disable ndmp on vserver. - "
					+ e.getMessage(), e);
		}

	}
	
	/**
	 * Moves a copied file out of the temporary directory on the given data vserver.
	 */
	private void moveFromTempDir(NtapDataVServer vServer, String tempFileName,
			String finalFileName) throws NaAPIFailedException {
		NaServer server;
		try {
			server = getNaServer(vServer);
		} catch (Exception ex) {
			throw makeNaAPIFailedException("Failed to build naServer for the physical filer", ex);
		}
		try {
			controllerUtil.fileUtil.moveFile(vServer, server, tempFileName, finalFileName);
		} finally {
			server.close();
		}
	}

	/**
	 * This builds the shared failure text: "ndmpcopy failed: <source address> : <source path>
	 * <destination address> : <destination path>. <message>."
	 */
	String createNDMPErrorMessage(NtapController sourceFiler, String ndmpSourcePath,
			NtapController destinationFiler, String destPath, String message) {
		return "ndmpcopy failed: "
				+ sourceFiler.getConnectIpAddress() + " : " + ndmpSourcePath
				+ " " + destinationFiler.getConnectIpAddress() + " : "
				+ destPath + ". " + message + ".";
	}
}
