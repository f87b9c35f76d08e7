/*
 * Loads port sets from a controller into the model and binds or unbinds initiator groups to them.
 * A filer's port sets come from one list call and replace the filer's own list. For vservers, each
 * data vserver's list is cleared, then pages of portset-get-iter are fetched by tag and each port
 * set is attached to the data vserver named in its record. getPortSet builds an NtapPortSet from
 * one reply element on both paths.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapPortSet;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class PortSetUtil extends BaseControllerUtil {

	PortSetUtil( ControllerUtil controllerUtil, OfftapPreferences prefs ) {
		super( controllerUtil, prefs );
	}

	void updatePortSets( NtapFiler controller, NaServer server ) throws NaAPIFailedException {
		NaElement xi = new NaElement( "portset-list-info" );
		NaElement xo = null;
		try {
			xo = this.controllerUtil.invokeZAPI( controller, server, xi, 1260000L );
		} catch ( NaAPIFailedException nafe ) {
			// Error 9129 returns before the clear below, leaving the filer's current port sets
			// untouched; any other failure is rethrown.
			if ( nafe.getErrno() == 9129 ) {
				return;
			}
			throw nafe;
		}
		// Cleared only after a successful call, so the list is rebuilt entirely from this reply.
		controller.getPortSets().clear();
		if ( xo.getChildByName( "portset-sets" ) != null) {
			List<NaElement> pps = ControllerUtil.getChildren( xo.getChildByName( "portset-sets" ).getChildren() );
			for ( NaElement portsetInfo: pps ) {
				NtapPortSet portSet = getPortSet( portsetInfo );
				controller.getPortSets().add( portSet );
			}
		}
	}

	private NtapPortSet getPortSet( NaElement portsetInfo ) {
		NtapPortSet portSet = new NtapPortSet();
		portSet.setName( portsetInfo.getChildContent( "portset-name" ) );
		portSet.setPortsetType( portsetInfo.getChildContent( "portset-type" ) );
		NaElement portInfo = portsetInfo.getChildByName( "portset-port-info" ); 
		if ( portInfo != null) {
			// Each child's content is one port name; a missing portset-port-info leaves the list
			// empty.
			for ( NaElement portName: portInfo.getChildren()) {
				portSet.getPortNames().add( portName.getContent() );
			}
		}
		NaElement igroupInfo = portsetInfo.getChildByName( "initiator-group-info" ); 
		if ( igroupInfo != null) {
			for ( NaElement igroupName: igroupInfo.getChildren()) {
				portSet.getIgroupNames().add( igroupName.getContent() );
			}
		}

		return portSet;
	}

	private List<NtapDataVServer> getVServers( NtapVServer controller ) {
		// A data vserver is its own single-entry list, and an admin vserver supplies its data
		// vservers. Any other NtapVServer gets an empty list, so updatePortSets attaches nothing
		// for it.
		if ( controller instanceof NtapDataVServer ) {
			return Utils.toList( ( NtapDataVServer )controller );
		} else if ( controller instanceof NtapAdminVServer ) {
			return ( ( NtapAdminVServer )controller ).getvServers();
		}
		return new ArrayList<NtapDataVServer>();
	}

	private NtapDataVServer getVServer( NtapVServer controller, String name ) {
		for ( NtapDataVServer curr: getVServers( controller ) ) {
			// Returns the first data vserver with exactly this name, skipping unnamed ones; null
			// means the port set has no owner here.
			if ( ( curr.getName() != null ) && ( curr.getName().equals( name ) ) ) {
				return curr;
			}
		}
		return null;
	}

	void updatePortSets( NtapVServer controller, NaServer server ) throws NaAPIFailedException {
		String nextTag = null;
		// Cleared before paging so port sets from earlier runs don't survive and each page only
		// appends.
		for ( NtapDataVServer curr: getVServers( controller ) ) {
			curr.getPortSets().clear();
		}
		do {
			NaElement xi = new NaElement( "portset-get-iter" );
			NaElement xo = null;
			// max-records is sent only for a positive iteratorSize; otherwise it is left out.
			if ( this.controllerUtil.iteratorSize > 0 ) {
				xi.addNewChild( "max-records", "" + this.controllerUtil.iteratorSize );
			}
			if ( StringUtils.isReal( nextTag ) ) {
				xi.addNewChild( "tag", nextTag );
			}
			xo = this.controllerUtil.invokeZAPI( controller, server, xi, 0L );
			if ( xo.getChildByName( "attributes-list" ) != null) {
				List<NaElement> pps = ControllerUtil.getChildren( xo.getChildByName( "attributes-list" ).getChildren() );
				for ( NaElement portsetInfo: pps ) {
					NtapPortSet portSet = getPortSet( portsetInfo );
					// The record's vserver name is passed through MCCManager with this
					// controller's id before lookup, and records whose vserver is not found are
					// skipped.
					String vServer = MCCManager.getInstance( this.controllerUtil.controllerManager ).getVserverNameMightBeFailedOver( controller.getId(), portsetInfo.getChildContent( "vserver" ) );
					NtapDataVServer theVserver = getVServer( controller, vServer );
					if ( theVserver != null ) {					
						theVserver.getPortSets().add( portSet );
					}
				}
			}
			// The loop ends when the reply has no next-tag; a present tag is sent on the following
			// request.
			nextTag = xo.getChildContent( "next-tag" );
		} while ( nextTag != null );
	}

	void igroupBindToPortset( NtapController filer, NaServer naServer, String igroupName, String portsetName ) throws NaAPIFailedException {
		NaElement xi = new NaElement( "igroup-bind-portset" );
		xi.addNewChild( "initiator-group-name", igroupName );
		xi.addNewChild( "portset-name", portsetName );
		this.controllerUtil.invokeZAPI( filer, naServer, xi, 0L );
		// blastCacheValues with the "portset-" prefix runs only after the invoke returns, since a
		// failed call throws first; the unbind method does the same.
		this.controllerUtil.blastCacheValues( "portset-" );
	}

	void igroupUnBindFromPortset( NtapController filer, NaServer naServer, String igroupName ) throws NaAPIFailedException {
		NaElement xi = new NaElement( "igroup-unbind-portset" );
		xi.addNewChild( "initiator-group-name", igroupName );
		this.controllerUtil.invokeZAPI( filer, naServer, xi, 0L );
		this.controllerUtil.blastCacheValues( "portset-" );
	}

}
