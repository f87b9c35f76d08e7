/*
 * Builds ZAPI requests for file metadata, reads, writes, space reservation, hole punching,
 * deletes, directory creation and removal, renames and directory listings. Each request is sent
 * through the controller-aware invokeZAPI of BaseControllerUtil. The four-argument getFile is the
 * only method that passes a caller-given cache duration; every other call passes 0. Each changing
 * method clears the cache only after its call returns, so a failed call throws before the cache is
 * touched. Reads get hex text from readFromFileOrLun, which fileReadFile decodes; fileWriteFile
 * encodes its text to hex itself.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapHole;
import com.soltevo.offtap.data.NtapHoleList;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * ZAPI calls for files and directories on a filer or a data vserver. File data travels as hex
 * text. Each call that changes a file clears the cached values whose keys start with "file-".
 */
class FileUtil extends BaseControllerUtil {

	FileUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	NtapFile getFile(NtapController controller, NaServer naServer, String path) throws NaAPIFailedException {
		// Uses a cache duration of 0.
		return getFile(controller, naServer, path, 0L);
	}

	/**
	 * A missing file fails with the controller's error. Null is returned only when the reply holds
	 * no file-info.
	 */
	NtapFile getFile(NtapController controller, NaServer naServer, String path, long cacheDuration) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-get-file-info");
		xi.addNewChild("path", path);
		NaElement xo = invokeZAPI(controller, naServer, xi, cacheDuration);
		// A reply with no file-info gives null; a missing file has already thrown inside
		// invokeZAPI.
		NaElement info = xo.getChildByName("file-info");
		if (info == null) {
			return null;
		}
		return getFile(info, path);
	}

	private NtapFile getFile(NaElement info, String fullPath) {
		// Integer fields missing from the reply become 0. The full path kept is the one the caller
		// asked for, not one built from the reply's name.
		NtapFile file = new NtapFile(info.getChildIntValue("accessed-timestamp", 0),
				info.getChildContent("acl-type"),
				info.getChildIntValue("changed-timestamp", 0),
				info.getChildIntValue("creation-timestamp", 0),
				info.getChildLongValue("file-size", 0L),
				info.getChildContent("file-type"),
				info.getChildIntValue("group-id", 0),
				info.getChildIntValue("hard-links-count", 0),
				info.getChildIntValue("inode-number", 0),
				info.getChildIntValue("modified-timestamp", 0),
				info.getChildContent("name"),
				info.getChildIntValue("owner-id", 0),
				info.getChildIntValue("perm", 0),
				fullPath);
		// bytes-used is set apart from the constructor and reads as 0 when absent.
		file.setBytesUsed(info.getChildLongValue("bytes-used", 0L));
		return file;
	}

	long getUniqueBytes(NtapController controller, NaServer naServer, String path) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-usage-get");
		xi.addNewChild("path", path);
		NaElement xo = invokeZAPI(controller, naServer, xi, 0L);
		// Returns 0 when the reply has no unique-bytes.
		return xo.getChildLongValue("unique-bytes", 0L);
	}

	void setFileReservation(NtapController controller, NaServer naServer, String path, boolean on) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-set-space-reservation-info");
		xi.addNewChild("path", path);
		// The flag is sent as the text true or false.
		xi.addNewChild("is-space-reservation-enabled", Boolean.toString(on));
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	/**
	 * Reads length bytes at offset and returns them decoded as text.
	 */
	String fileReadFile(NtapController controller, NaServer naServer, NtapFile file, long length, long offset, String streamName) throws NaAPIFailedException {
		String data = readFromFileOrLun(controller, naServer, file, length, offset, streamName, "file-read-file");
		// A reply without data gives null. Otherwise the hex text goes through Utils.getBytes and
		// then Utils.getStringValue.
		return data == null ? null : Utils.getStringValue(Utils.getBytes(data));
	}

	/**
	 * Reads length bytes at offset and returns them as hex text, two digits a byte.
	 */
	String fileReadFileBin(NtapController controller, NaServer naServer, NtapFile file, long length, long offset) throws NaAPIFailedException {
		// No stream name is sent, and the hex text is returned undecoded.
		return readFromFileOrLun(controller, naServer, file, length, offset, null, "file-read-file");
	}

	/**
	 * Sends the read request named by api and returns its data as the controller sent it.
	 */
	String readFromFileOrLun(NtapController controller, NaServer naServer, NtapFile file, long length, long offset, String streamName, String api) throws NaAPIFailedException {
		// The caller names the api; both readers in this class pass file-read-file.
		NaElement xi = new NaElement(api);
		xi.addNewChild("path", file.getFullPath());
		xi.addNewChild("offset", Long.toString(offset));
		xi.addNewChild("length", Long.toString(length));
		// stream-name is added only when StringUtils.isReal accepts it, so null leaves it out.
		if (StringUtils.isReal(streamName)) {
			xi.addNewChild("stream-name", streamName);
		}
		NaElement xo = invokeZAPI(controller, naServer, xi, 0L);
		// Null when the reply has no data child.
		return xo.getChildContent("data");
	}

	/**
	 * Writes the text's bytes at offset. With overwriteIfExists the file is emptied first; without
	 * createTargetIfRequired a missing file fails rather than being created.
	 */
	void fileWriteFile(NtapController controller, NaServer naServer, String path, String fileData, long offset, boolean overwriteIfExists, boolean createTargetIfRequired, String streamName) throws NaAPIFailedException {
		StringBuilder hex = new StringBuilder();
		// String.getBytes() uses the platform default charset, so the bytes sent for non-ASCII
		// text depend on it. A null fileData throws here, before any request is sent.
		for (byte b : fileData.getBytes()) {
			// Masking with 0xff keeps negative bytes in the range 00 to ff, so each byte takes
			// exactly two digits. For example, 'A' (65) gives 41 and the byte -1 gives ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		NaElement xi = new NaElement("file-write-file");
		xi.addNewChild("path", path);
		xi.addNewChild("offset", Long.toString(offset));
		xi.addNewChild("data", hex.toString());
		// Both flags are sent as the text true or false.
		xi.addNewChild("overwrite", Boolean.toString(overwriteIfExists));
		xi.addNewChild("create", Boolean.toString(createTargetIfRequired));
		if (StringUtils.isReal(streamName)) {
			xi.addNewChild("stream-name", streamName);
		}
		invokeZAPI(controller, naServer, xi, 0L);
		// Reached only if the write call returns without throwing.
		blastCacheValues("file-");
	}

	void fileTruncateFile(NtapController controller, NaServer naServer, String path, long sizeInBytes) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-truncate-file");
		xi.addNewChild("path", path);
		// The new size is sent as decimal bytes.
		xi.addNewChild("size", Long.toString(sizeInBytes));
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	/**
	 * Sends the holes in offset order, each cut to at most NtapHole.DEFAULT_MAX_HOLE_SIZE bytes.
	 */
	void filePunchHoles(NtapController controller, NaServer naServer, String path, NtapHoleList holes) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-punch-holes");
		xi.addNewChild("path", path);
		NaElement holeList = new NaElement("holes");
		xi.addChildElem(holeList);
		// Each hole becomes one hole-info element, with its offset and length sent as decimal
		// text.
		for (NtapHole hole : holes.asMaxHoleList(NtapHole.DEFAULT_MAX_HOLE_SIZE)) {
			NaElement holeInfo = new NaElement("hole-info");
			holeInfo.addNewChild("offset", Long.toString(hole.getOffset()));
			holeInfo.addNewChild("length", Long.toString(hole.getLength()));
			holeList.addChildElem(holeInfo);
		}
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	void fileDeleteFile(NtapController controller, NaServer naServer, String path) throws NaAPIFailedException {
		// A plain file sends no is-clone-file child.
		fileDeleteFile(controller, naServer, path, false);
	}

	/**
	 * A clone file is flagged in the request.
	 */
	void fileDeleteFile(NtapController controller, NaServer naServer, String path, boolean isCloneFile) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-delete-file");
		xi.addNewChild("path", path);
		// When the flag is false, the child is left out rather than sent as false.
		if (isCloneFile) {
			xi.addNewChild("is-clone-file", "true");
		}
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	void rmdir(NtapController controller, NaServer naServer, String path) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-delete-directory");
		xi.addNewChild("path", path);
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	void mkdir(NtapController controller, NaServer naServer, String path, String permissions) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-create-directory");
		xi.addNewChild("path", path);
		// permissions goes into perm as given; nothing here checks it.
		xi.addNewChild("perm", permissions);
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	void moveFile(NtapController controller, NaServer naServer, String source, String destination) throws NaAPIFailedException {
		NaElement xi = new NaElement("file-rename-file");
		xi.addNewChild("from-path", source);
		xi.addNewChild("to-path", destination);
		invokeZAPI(controller, naServer, xi, 0L);
		blastCacheValues("file-");
	}

	/**
	 * Returns the full path of every entry in the directory but "." and "..". A vserver pages with
	 * file-list-directory-iter and next-tag; a filer uses the iter-start, iter-next and iter-end
	 * calls.
	 */
	List<String> listFiles(NtapController controller, NaServer naServer, String path) throws NaAPIFailedException {
		List<NaElement> infos = new ArrayList<NaElement>();
		// The controller's type picks the paging style. The entries from every reply are gathered
		// into infos before any path is built.
		if (controller instanceof NtapVServer) {
			String nextTag = null;
			do {
				NaElement xi = new NaElement("file-list-directory-iter");
				xi.addNewChild("path", path);
				// With an iteratorSize of 0 or less, no max-records child is sent.
				if (controllerUtil.iteratorSize > 0) {
					xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
				}
				// The first request has no tag; each later one carries the next-tag of the reply
				// before it.
				if (StringUtils.isReal(nextTag)) {
					xi.addNewChild("tag", nextTag);
				}
				NaElement xo = invokeZAPI(controller, naServer, xi, 0L);
				if (xo.getChildByName("attributes-list") != null) {
					infos.addAll(getChildren(xo.getChildByName("attributes-list").getChildren()));
				}
				// A reply without next-tag ends the loop.
				nextTag = xo.getChildContent("next-tag");
			} while (nextTag != null);
		} else {
			NaElement xi = new NaElement("file-list-directory-iter-start");
			xi.addNewChild("path", path);
			NaElement xo = invokeZAPI(controller, naServer, xi, 0L);
			// A missing records value reads as 0, which skips straight to iter-end.
			int records = xo.getChildIntValue("records", 0);
			String tag = xo.getChildContent("tag");
			try {
				while (records > 0) {
					xi = new NaElement("file-list-directory-iter-next");
					xi.addNewChild("tag", tag);
					// maximum asks for all the records still reported at once.
					xi.addNewChild("maximum", String.valueOf(records));
					xo = invokeZAPI(controller, naServer, xi, 0L);
					// The loop follows the records count each iter-next reports, so it stops on a
					// reply that returns 0 or has no records child.
					records = xo.getChildIntValue("records", 0);
					if (xo.getChildByName("files") != null) {
						infos.addAll(getChildren(xo.getChildByName("files").getChildren()));
					}
				}
			} finally {
				// Ends the tag even when an iter-next call throws. An exception here replaces one
				// thrown from the loop.
				xi = new NaElement("file-list-directory-iter-end");
				xi.addNewChild("tag", tag);
				invokeZAPI(controller, naServer, xi, 0L);
			}
		}
		List<String> paths = new ArrayList<String>();
		// A slash is added only when missing, so /vol/v1 and /vol/v1/ both give /vol/v1/a for an
		// entry named a.
		String dir = path.endsWith("/") ? path : path + "/";
		for (NaElement info : infos) {
			String name = info.getChildContent("name");
			// Entries without a name are skipped along with . and .., so they never yield a path.
			if (name != null && !".".equals(name) && !"..".equals(name)) {
				paths.add(dir + name);
			}
		}
		return paths;
	}

}
