/*
 * Keeps NtapConnectionInfo entries in memory and mirrors the whole map to an AES-encrypted,
 * Java-serialized file. The constructor loads any existing file, and each add, effective remove
 * and clear rewrites the complete file through saveFile, which writes a temporary file and renames
 * it into place. loadFile and saveFile share getCipher, which derives the same key and IV on every
 * call, so a saved file can be read back.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapConnectionInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * ConnectionInfoPersistor persists NtapConnectionInfo to disk and keeps it up
 * to date.
 */
public class ConnectionInfoPersistor {

	private static final Logger logger = Logger
			.getLogger(ConnectionInfoPersistor.class.getName());
	/**
	 * Keyed by getConnectIpAddress(), so it holds at most one entry per address; being concurrent
	 * lets readers iterate while another thread changes it.
	 */
	private final ConcurrentHashMap<String, NtapConnectionInfo> connectionInfo;
	private final String fileName;

	public ConnectionInfoPersistor(String fileName) {

		this.connectionInfo = new ConcurrentHashMap<String, NtapConnectionInfo>();
		this.fileName = fileName;

		try {
			loadFile();
		} catch (Exception ex) {
			logger.error("ConnectionInfoPersistor: Unable to perform initial load of persisted connection information.", ex);
			// kept aside, so that the next save does not overwrite it
			new File(fileName).renameTo(new File(fileName + ".unreadable"));
		}
	}

	protected ConnectionInfoPersistor() {
		connectionInfo = new ConcurrentHashMap<String, NtapConnectionInfo>();
		fileName = null;
	}

	/**
	 * Clears memory and removes the file without writing it again.
	 */
	public synchronized void destroy() {
		connectionInfo.clear();
		deleteFile();
	}

	protected void deleteFile() {

		logger.debug("Destroying file: " + fileName);

		File file = new File(fileName);

		file.delete();

	}

	synchronized void saveFile() {
		logger.debug("persistControllerSet: begin");

		FileOutputStream fileOutputStream = null;
		CipherOutputStream cipherOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			// Write to a temp file, then rename it over the target file

			File out = new File(fileName + "out");
			fileOutputStream = new FileOutputStream(out);
			cipherOutputStream = new CipherOutputStream(fileOutputStream,
					getCipher(Cipher.ENCRYPT_MODE));
			objectOutputStream = new ObjectOutputStream(cipherOutputStream);

			objectOutputStream.writeObject(connectionInfo);
			objectOutputStream.flush();
			// Closing here, before the rename, pushes the cipher's final padded block into the
			// file; the closes in finally then act on streams already closed.
			objectOutputStream.close();

			File target = new File(fileName);
			// If the plain rename fails, for instance where a rename cannot replace an existing
			// file, the target is deleted and the rename retried; the temp file is discarded only
			// while the target still exists, so one of the two files is always kept.
			if (!out.renameTo(target)
					&& !(target.delete() && out.renameTo(target))) {
				logger.error("persistControllerSet: unable to replace " + fileName);
				if (target.exists())
					out.delete();
			}

			logger.debug("persistControllerSet: end");
		} catch (IOException e) {
			logger.error("persistControllerSet: failed with IOException.", e);
		} finally {
			closeQuietly(objectOutputStream);
			closeQuietly(cipherOutputStream);
			closeQuietly(fileOutputStream);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				logger.debug("closeQuietly: close failed.", e);
			}
		}
	}

	/**
	 * The view is live, so later adds and removes show through it, and iterating it follows
	 * ConcurrentHashMap's weakly consistent rules.
	 */
	public Collection<NtapConnectionInfo> getConnectionInfo() {
		// read-only view of connectionInfo.values()
		return Collections.unmodifiableCollection(connectionInfo.values());
	}

	public void addConnectionInfo(NtapConnectionInfo connectionInfo) {

		logger.debug("addController: " + connectionInfo);
		// An entry with the same address replaces the earlier one; the file is rewritten on every
		// call.
		this.connectionInfo.put(connectionInfo.getConnectIpAddress(),
				connectionInfo);
		saveFile();

	}

	public boolean removeConnectionInfo(String connectIpAddress) {
		logger.debug("removeController: +controller");

		boolean removed = false;
		if (connectionInfo.remove(connectIpAddress) != null) {
			removed = true;
			saveFile();
		}

		return removed;
	}

	public void clearAllConnectionInfo() {

		logger.debug("removeController: all");

		connectionInfo.clear();
		saveFile();
	}

	// get the initial connection information from our serialized file
	synchronized void loadFile() throws IOException, ClassNotFoundException {

		logger.debug("loadPersistedControllers: begin");

		FileInputStream fileInputStream = null;
		CipherInputStream cipherInputStream = null;
		ObjectInputStream objectInputStream = null;

		try {
			fileInputStream = new FileInputStream(new File(fileName));

			cipherInputStream = new CipherInputStream(fileInputStream,
					getCipher(Cipher.DECRYPT_MODE));
			objectInputStream = new ObjectInputStream(cipherInputStream);

			@SuppressWarnings("unchecked")
			ConcurrentHashMap<String, NtapConnectionInfo> loaded = (ConcurrentHashMap<String, NtapConnectionInfo>) objectInputStream
					.readObject();

			if (loaded != null) {
				// putAll merges into what the map already holds rather than replacing it; a null
				// object read from the file adds nothing.
				connectionInfo.putAll(loaded);
			}

			objectInputStream.close();

		} catch (FileNotFoundException e) {
			logger.debug("loadPersistedControllers: loadFilers ignoring FileNotFoundException");
		} catch (IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} finally {
			closeQuietly(objectInputStream);
			closeQuietly(cipherInputStream);
			closeQuietly(fileInputStream);
		}

		logger.debug("loadPersistedControllers: finished");
	}

	// Provides a simple cipher (AES in CBC mode) to encrypt the file with no
	// user involvement
	private Cipher getCipher(int mode) {
		logger.debug("getCipher: begin");
		final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
		final String KEY_ALGORITHM = "AES";
		final int KEY_BYTES = 16;
		final int IV_BYTES = 16;
		final Charset UTF8 = Charset.forName("UTF-8");
		try {
			byte[] keyBytes = new byte[KEY_BYTES];
			byte[] ivBytes = new byte[IV_BYTES];
			// The key is the 16-byte MD5 digest of this class's fully qualified name, so moving or
			// renaming the class changes the key and an earlier file no longer decrypts.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = md5.digest(ConnectionInfoPersistor.class.getName()
					.getBytes(UTF8));
			System.arraycopy(buffer, 0, keyBytes, 0,
					Math.min(buffer.length, KEY_BYTES));
			Arrays.fill(buffer, (byte) 0);
			md5.reset();
			byte[] buffer2 = md5.digest(buffer);
			Arrays.fill(buffer, (byte) 0);
			// The IV comes from a second MD5 digest and, like the key, is exactly 16 bytes, so
			// both copies fill their arrays.
			System.arraycopy(buffer2, 0, ivBytes, 0,
					Math.min(buffer2.length, IV_BYTES));
			Arrays.fill(buffer2, (byte) 0);

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(keyBytes, KEY_ALGORITHM),
					new IvParameterSpec(ivBytes));
			// Don't need these anymore, at least for this purpose.
			Arrays.fill(keyBytes, (byte) 0);
			Arrays.fill(ivBytes, (byte) 0);
			logger.debug("getCipher: end");
			return cipher;

		} catch (InvalidAlgorithmParameterException ex) {
			logger.debug("createCipher failed with InvalidAlgorithmParameterException.",
					ex);
			throw new AssertionError(ex);
		} catch (InvalidKeyException ex) {
			logger.debug("createCipher failed with InvalidKeyException.", ex);
			throw new AssertionError(ex);
		} catch (NoSuchPaddingException ex) {
			logger.debug("createCipher failed with NoSuchPaddingException.", ex);
			throw new AssertionError(ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.debug(
					"createCipher failed with NoSuchAlgorithmException.", ex);
			throw new AssertionError(ex);
		}
	}
}
