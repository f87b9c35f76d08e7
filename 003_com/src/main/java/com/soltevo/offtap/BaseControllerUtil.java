/*
 * Gives the helper classes in this package one base that forwards ZAPI calls, connection setup and
 * teardown, cache clearing and exception building to a shared ControllerUtil, and keeps the
 * preferences beside it. Subclasses call these wrappers and can still read ControllerUtil fields,
 * such as its iterator size, through the protected reference.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class BaseControllerUtil {

	protected ControllerUtil controllerUtil;
	protected OfftapPreferences prefs;

	/**
	 * The logger is registered under ControllerUtil's class, so output from every subclass appears
	 * under that name.
	 */
	protected static Logger logger = Logger.getLogger(ControllerUtil.class);

	BaseControllerUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		this.controllerUtil = controllerUtil;
		this.prefs = prefs;
	}

	List<NaElement> getChildren(List children) {
		return ControllerUtil.getChildren(children);
	}

	NaElement invokeZAPI(NtapController controller, NaServer server,
						 NaElement filerBasedZapi, long cacheDuration) throws NaAPIFailedException {
		return controllerUtil.invokeZAPI(controller, server, filerBasedZapi,
				cacheDuration);
	}

	void blastCacheValues(String value) {
		controllerUtil.blastCacheValues(value);
	}

	NaAPIFailedException makeNaAPIFailedException(String message, Exception e) {
		return controllerUtil.makeNaAPIFailedException(message, e);
	}

	NaAPIFailedException makeNaAPIFailedException(String message) {
		return controllerUtil.makeNaAPIFailedException(message);
	}

	protected boolean hasRecords(NaElement xo) {
		return controllerUtil.hasRecords(xo);
	}

	/**
	 * Convenience overload for callers with no cache duration of their own; it forwards 0 to the
	 * four-argument form.
	 */
	NaElement invokeZAPI(NtapController controller, NaServer server,
						 NaElement filerBasedZapi) throws NaAPIFailedException {
		return invokeZAPI(controller, server, filerBasedZapi, 0);
	}

	NaElement invokeZAPI(NaServer naServer, NaElement dfmBasedZapi,
						 long cacheDuration) throws NaAPIFailedException {
		return controllerUtil.invokeZAPI(naServer, dfmBasedZapi, cacheDuration);
	}

	NaServer getNaServer(NtapController controller)
			throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException {
		return controllerUtil.getNaServer(controller);
	}

	void closeNaServer(NaServer server) {
		controllerUtil.closeNaServer(server);
	}

	/** Closes a connection built for one call, unless it is the one the caller passed in. */
	void closeIfOther(NaServer server, NaServer keep) {
		// Compares references, so the connection passed as keep stays open only when it is the
		// very same object as server.
		if (server != keep) {
			closeNaServer(server);
		}
	}

	protected boolean wantsSection(Set<String> elementsToRetrieve,
								   String sectionName) {
		// If elementsToRetrieve list is null or size = 0 then assume all
		// sections are wanted
		if ((elementsToRetrieve == null) || (elementsToRetrieve.size() == 0)) {
			return true;
		} else {
			// Example: with {"volumes", "luns"}, "luns" is wanted and "cifs" is not, because the
			// match is exact and case-sensitive.
			return elementsToRetrieve.contains(sectionName);
		}
	}

}
