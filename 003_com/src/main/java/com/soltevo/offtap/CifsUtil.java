/*
 * Reads and changes CIFS shares on storage controllers through ZAPI calls. Vserver shares are
 * paged with cifs-share-get-iter and a next-tag, while a filer uses an iter-start, iter-next,
 * iter-end sequence bounded by a record count. Both paths build a fresh list and swap it into the
 * controller's share collection only after every page is read. Add, create and delete send one
 * call each and then clear cached "cifs-" values. cifsLookup runs a CLI command to get the SID of
 * the filer's connect user.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapCifsShare;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class CifsUtil extends BaseControllerUtil {

	CifsUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}

	void updateCifsShares(NtapVServer controller, NaServer naServer)
			throws NaAPIFailedException {
		NaElement xi;
		NaElement xo;
		String nextTag = null;

		List<NtapCifsShare> cifsShares = new ArrayList<NtapCifsShare>();

		do {

			xi = new NaElement("cifs-share-get-iter");
			xo = null;

			// When iteratorSize is 0 or less, no max-records is sent and the server picks the page
			// size.
			if (controllerUtil.iteratorSize > 0) {
				xi.addNewChild("max-records", "" + controllerUtil.iteratorSize);
			}

			if (StringUtils.isReal(nextTag)) {
				xi.addNewChild("tag", nextTag);
			}

			// Results are cached for 21 * 60 * 1000 = 1,260,000 ms, that is 21 minutes.
			xo = controllerUtil.invokeZAPI(controller, naServer, xi,
					21 * 60L * 1000L);

			if (xo.getChildByName("attributes-list") != null) {
				List<NaElement> pps = ControllerUtil.getChildren(xo
						.getChildByName("attributes-list").getChildren());
				for (NaElement cifsShare : pps) {
					NtapCifsShare share = new NtapCifsShare();
					share.setName(cifsShare.getChildContent("share-name"));
					share.setMountPoint(cifsShare.getChildContent("path"));
					cifsShares.add(share);
				}
			}

			// The first request carries no tag; each later one sends back the previous reply's
			// next-tag, and a reply without one ends the loop.
			nextTag = xo.getChildContent("next-tag");
		} while (nextTag != null);

		// Any failure throws before this point, so the controller keeps its old share list rather
		// than a partial one.
		controller.getCifsShares().clear();
		controller.getCifsShares().addAll(cifsShares);
	}

	void updateCifsShares(NtapFiler controller, NaServer naServer)
			throws NaAPIFailedException {
		long maxGrab = controllerUtil.iteratorSize;
		NaElement api = null;
		NaElement xo = null;

		api = new NaElement("cifs-share-list-iter-start");

		try {
			xo = controllerUtil.invokeZAPI(controller, naServer, api, 0);
		} catch (NaAPIFailedException nafe) {
			if ((nafe.toString() != null)
					&& (nafe.toString().contains("CIFS not running"))) {
				controller.setCifsShares(new ArrayList<NtapCifsShare>());
				return;
			}
			throw nafe;
		}

		// Read the total record count and the iterator tag
		Long records = xo.getChildLongValue("records", 0L);
		String tag = xo.getChildContent("tag");

		boolean done = false;
		Long grab = records;

		List<NtapCifsShare> cifsShares = new ArrayList<NtapCifsShare>();
		while (!done) {
			// Example: records = 250 and maxGrab = 100 asks for 100, 100 and 50 shares in three
			// calls, leaving records at 0.
			if (maxGrab > 0 && grab > maxGrab) {
				grab = maxGrab;
			}
			// With zero records no iter-next is sent, but the tag is still ended below.
			if (records < 1) {
				break;
			}

			api = new NaElement("cifs-share-list-iter-next");
			api.addNewChild("tag", tag);
			api.addNewChild("maximum", grab + "");

			xo = controllerUtil.invokeZAPI(controller, naServer, api, 0);

			if (xo != null) {
				if (xo.getChildByName("cifs-shares") != null) {
					List<NaElement> pps = ControllerUtil.getChildren(xo
							.getChildByName("cifs-shares").getChildren());
					for (NaElement cifsShare : pps) {
						NtapCifsShare share = new NtapCifsShare();
						share.setName(cifsShare.getChildContent("share-name"));
						share.setMountPoint(cifsShare
								.getChildContent("mount-point"));
						cifsShares.add(share);
					}
				}
			}

			// The count drops by the number requested, not the number returned, so the number of
			// calls depends only on the starting count.
			records = records - grab;
			if (records < 1) {
				done = true;
			} else {
				grab = records;
			}
		}

		// Now close the tag on the server
		api = new NaElement("cifs-share-list-iter-end");
		api.addNewChild("tag", tag);
		controllerUtil.invokeZAPI(controller, naServer, api, 0);

		controller.getCifsShares().clear();
		controller.getCifsShares().addAll(cifsShares);
	}

	void cifsShareAdd(NtapFiler controller, NaServer naServer,
					  String shareName, String path) throws NaAPIFailedException {
		NaElement xi = new NaElement("cifs-share-add");
		xi.addNewChild("share-name", shareName);
		xi.addNewChild("path", path);

		controllerUtil.invokeZAPI(controller, naServer, xi, 0);

		controllerUtil.blastCacheValues("cifs-");
	}

	void cifsShareDelete(NtapController controller, NaServer naServer,
						 String shareName) throws NaAPIFailedException {

		NaElement xi = new NaElement("cifs-share-delete");
		xi.addNewChild("share-name", shareName);

		controllerUtil.invokeZAPI(controller, naServer, xi, 0);

		controllerUtil.blastCacheValues("cifs-");
	}

	void cifsShareCreate(NtapVServer controller, NaServer naServer,
						 String shareName, String path) throws NaAPIFailedException {
		NaElement xi = new NaElement("cifs-share-create");
		xi.addNewChild("share-name", shareName);
		xi.addNewChild("path", path);

		controllerUtil.invokeZAPI(controller, naServer, xi, 0);

		controllerUtil.blastCacheValues("cifs-");
	}

	String cifsLookup(NtapFiler filer, NaServer naServer)
			throws NaAPIFailedException {
		try {
			NaElement xi = new NaElement("system-cli");
			xi.addNewChild("priv", "admin");

			NaElement xa = new NaElement("args");

			NaServer localNaServer = naServer;
			// For a vfiler with a known physical filer, the command runs over a new connection to
			// the physical filer as "vfiler run <name> cifs lookup <user>"; otherwise it runs as
			// "cifs lookup <user>" on the given connection.
			if (filer.isVfiler()) {
				if (filer.getPhysicalFiler() != null) {
					try {
						localNaServer = getNaServer(filer.getPhysicalFiler());
					} catch (Exception ex) {
						logger.error(
								"Failed to build naServer for the physical filer",
								ex);
						throw makeNaAPIFailedException(
								"Failed to build naServer for the physical filer",
								ex);
					}
					xa.addNewChild("arg", "vfiler");
					xa.addNewChild("arg", "run");
					xa.addNewChild("arg", filer.getName());
				}
			}

			xa.addNewChild("arg", "cifs");
			xa.addNewChild("arg", "lookup");
			xa.addNewChild("arg", filer.getConnectUserName());

			xi.addChildElem(xa);

			// The CLI reply is cached for 600 * 1000 = 600,000 ms, ten minutes.
			NaElement xo = invokeZAPI(filer, localNaServer, xi, 600 * 1000L);
			int rc = xo.getChildIntValue("cli-result-value", 0);
			String output = xo.getChildContent("cli-output");

			// A cli-result-value other than 1 is only logged; success is decided by whether the
			// output holds a SID.
			if (rc != 1) {
				logger.error(String
						.format("cifs lookup for %s failed. rc = %s. output = %s",
								filer.getConnectUserName(), rc, output));
			}

			// Regex to extract the SID
			Matcher m = Pattern.compile("^SID = (.*)").matcher(output);
			// Without MULTILINE, ^ anchors at the start of the whole output, so a SID is found
			// only when the output begins with "SID = "; for "SID = X" the group yields "X", up to
			// the end of that line.
			if (!m.find()) {
				logger.error("No SID returned for username: "
						+ filer.getConnectUserName());
				throw makeNaAPIFailedException("No SID returned for username: "
						+ filer.getConnectUserName());
			} else {
				// Get the SID and return
				output = m.group(1);
			}

			return output;
		} catch (Exception ex) {
			logger.error(
					"Failed to perform a cifs lookup for user "
							+ filer.getConnectUserName(), ex);
			throw makeNaAPIFailedException(
					"Failed to perform a cifs lookup for user "
							+ ex.getMessage(), ex);
		}
	}

}
