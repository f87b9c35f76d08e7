package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * This class represents the load action to be taken across the entire dashboard to load
 * the existing controllers.
 *
 */
public class LoadControllersAction extends UnsecuredActionImpl<LoadControllersActionResult> {
	private boolean refresh;
	private RHEVServerInfo serverInfo;

	@SuppressWarnings("unused")
	protected LoadControllersAction() {}

	/**
	 * refresh stays false here, so the single-argument form permits cached results.
	 */
	public LoadControllersAction(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public LoadControllersAction(RHEVServerInfo serverInfo, boolean refresh) {
		this(serverInfo);
		this.refresh = refresh;
	}

	/**
	 * @return if the connection should force refresh from the backend, or allow a less expensive front-end
	 * or middle tier cache to be used instead.
	 */
	public boolean isRefresh() {
		return refresh;
	}

	public RHEVServerInfo getServerInfo() {
		return this.serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof LoadControllersAction)) {
			LoadControllersAction other = (LoadControllersAction) obj;
			if (Utils.eq(other.refresh, refresh) && Utils.eq(other.serverInfo, serverInfo)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A false refresh adds 31, so the base is 62 when refresh is off and 31 when it is on,
		// before serverInfo's hash is added.
		int hash = 31 + (refresh ? 0 : 31);
		if (serverInfo != null) {
			hash += serverInfo.hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		// Prints only the refresh flag; serverInfo is left out.
		return "refresh = " + refresh;
	}
}
