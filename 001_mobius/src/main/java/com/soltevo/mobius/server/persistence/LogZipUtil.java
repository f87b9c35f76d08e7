package com.soltevo.mobius.server.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the log files for export.
 */
public class LogZipUtil {

	/**
	 * Writes every file under the directory, with its path relative to it, into a new zip file.
	 * 
	 * @throws IOException if the directory does not exist or a file cannot be read or written
	 */
	public static void zipDirectory(String directory, String zipFile) throws IOException {
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			throw new IOException("The log directory " + directory + " does not exist.");
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFiles(out, dir, "");
		}
	}

	private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(out, file, prefix + file.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
	}
}
