/*
 * Manages QoS policy groups over ZAPI: it reads a policy group's max throughput for a data
 * vserver, creates groups with a max limit, a min limit or both, assigns a group to a file and
 * deletes a group. Reading goes through the data vserver's admin vserver connection and catches
 * failures, turning them into error flags and a zero-valued result. Each write method instead logs
 * a failure and rethrows it wrapped by makeNaAPIFailedException. Create and assign requests name
 * the vserver by what MCCManager's getVServerNameByUuid returns.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.NtapQosThroughputParser;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class QosUtil extends BaseControllerUtil {

	QosUtil( ControllerUtil controllerUtil, OfftapPreferences prefs ) {
		super( controllerUtil, prefs );
	}

	NtapQosThroughput populateQos( String qosPolicyGroup, NtapDataVServer dataVServer ) throws NaAPIFailedException {
		logger.debug( "populateQos: start " + dataVServer );
		// This default is returned when no admin connection exists, when the reply lacks
		// attributes or qos-policy-group-info, or when a call fails: 0.0 with Unit.NONE.
		NtapQosThroughput qosValue = new NtapQosThroughput( 0.0, NtapQosThroughput.Unit.NONE );

		try {
			NaServer threadNaServerAdmin = this.controllerUtil.getNaServer( dataVServer.getAdminVServer() );

			// With no admin NaServer nothing is queried and no error flag is set, so the caller
			// only sees the 0.0 default.
			if ( threadNaServerAdmin != null ) {
				logger.trace( "Invoking qos-policy-group-get for " + qosPolicyGroup );

				NaElement xi = new NaElement( "qos-policy-group-get" );
				xi.addNewChild( "policy-group", qosPolicyGroup );

				// Uses the inherited invokeZAPI rather than controllerUtil's, passing the data
				// vserver together with the admin server.
				NaElement xo = invokeZAPI( dataVServer, threadNaServerAdmin, xi, 600000L );

				NaElement attributes = xo.getChildByName( "attributes" );
				if ( attributes != null ) {
					NaElement qosPolicyGroupInfo = attributes.getChildByName( "qos-policy-group-info" );
					if ( qosPolicyGroupInfo != null ) {
						String maxThroughput = qosPolicyGroupInfo.getChildContent( "max-throughput" );

						// The max-throughput text is parsed by NtapQosThroughputParser; the
						// policy's min throughput is not read.
						qosValue = NtapQosThroughputParser.parse( maxThroughput );
					}
				}
			}
		} catch ( NaAPIFailedException e ) {
			// ZAPI failures only set the error flag, with no log line or error message, unlike the
			// general catch below.
			dataVServer.setErrorEncountered( true );
		} catch ( Exception e ) {
			// Any other exception is logged with the policy group and recorded on the data vserver
			// as both a message and the error flag.
			logger.error( "populateQos: " + dataVServer + " " + qosPolicyGroup + " failed to get qos status : " + e.getMessage() );

			dataVServer.setErrorMessage( qosPolicyGroup + " failed to get qos status" );
			dataVServer.setErrorEncountered( true );
		}

		return qosValue;
	}

	void createQosPolicyWithMaxThroughput( NtapVServer vserver, NaServer naServer, String policyGroupName, NtapQosThroughput maxThroughput ) throws NaAPIFailedException { 
		logger.debug( "Enter createQosPolicy" );
		NaElement xi = new NaElement( "qos-policy-group-create" ); 
		xi.addNewChild( "policy-group", policyGroupName );
		// max-throughput is sent as the throughput's toString form, the same form the min and
		// combined variants use.
		xi.addNewChild( "max-throughput", maxThroughput.toString() );
		xi.addNewChild( "vserver", MCCManager.getInstance( this.controllerUtil.controllerManager ).getVServerNameByUuid( vserver ) );
		try {
			NaElement xo = invokeZAPI( vserver, naServer, xi, 0L );
			logger.info( "Create QoS policy '" + policyGroupName + "' completed with status: " + xo.getAttr( "status" ) );
		} catch ( NaAPIFailedException e ) {
			// The failure is logged with the vserver, then rethrown wrapped with the policy group
			// name, so callers still receive an NaAPIFailedException.
			logger.error( "createQosPolicy: " + vserver + " Unable to create qos policy: " + e );
			throw makeNaAPIFailedException( "Failed to create qos policy " + policyGroupName, e );
		}
	}

	void createQosPolicyWithMinThroughput( NtapVServer vserver, NaServer naServer, String policyGroupName, NtapQosThroughput minThroughput ) throws NaAPIFailedException { 
		logger.debug( "Enter createQosPolicy" );
		NaElement xi = new NaElement( "qos-policy-group-create" ); 
		xi.addNewChild( "policy-group", policyGroupName );
		// Same request as the max variant, except the limit goes in min-throughput.
		xi.addNewChild( "min-throughput", minThroughput.toString() );
		xi.addNewChild( "vserver", MCCManager.getInstance( this.controllerUtil.controllerManager ).getVServerNameByUuid( vserver ) );
		try {
			NaElement xo = invokeZAPI( vserver, naServer, xi, 0L );
			logger.info( "Create QoS policy '" + policyGroupName + "' completed with status: " + xo.getAttr( "status" ) );
		} catch ( NaAPIFailedException e ) {
			logger.error( "createQosPolicy: " + vserver + " Unable to create qos policy: " + e );
			throw makeNaAPIFailedException( "Failed to create qos policy " + policyGroupName, e );
		}
	}

	void createQosPolicyWithMinAndMaxThroughput( NtapVServer vserver, NaServer naServer, String policyGroupName, NtapQosThroughput maxThroughput, NtapQosThroughput minThroughput ) throws NaAPIFailedException { 
		logger.debug( "Enter createQosPolicy" );
		NaElement xi = new NaElement( "qos-policy-group-create" ); 
		xi.addNewChild( "policy-group", policyGroupName );
		// Both limits go in one create request, max before min.
		xi.addNewChild( "max-throughput", maxThroughput.toString() );
		xi.addNewChild( "min-throughput", minThroughput.toString() );
		xi.addNewChild( "vserver", MCCManager.getInstance( this.controllerUtil.controllerManager ).getVServerNameByUuid( vserver ) );
		try {
			NaElement xo = invokeZAPI( vserver, naServer, xi, 0L );
			logger.info( "Create QoS policy '" + policyGroupName + "' completed with status: " + xo.getAttr( "status" ) );
		} catch ( NaAPIFailedException e ) {
			logger.error( "createQosPolicy: " + vserver + " Unable to create qos policy: " + e );
			throw makeNaAPIFailedException( "Failed to create qos policy " + policyGroupName, e );
		}
	}

	void assignQosPolicyToFile( NtapVServer vserver, NaServer naServer, String policyName, String volumeName, String path ) throws NaAPIFailedException {
		logger.debug( "Enter assignQosPolicyToFile with policy: " + policyName + " and volume: " + volumeName + " and path: " + path );
		NaElement xi = new NaElement( "file-assign-qos" );
		xi.addNewChild( "qos-policy-group-name", policyName );
		// The file is identified by vserver, volume and path together, and the policy group is
		// given by name.
		xi.addNewChild( "vserver", MCCManager.getInstance( this.controllerUtil.controllerManager ).getVServerNameByUuid( vserver ) );
		xi.addNewChild( "volume", volumeName );
		xi.addNewChild( "file", path );
		try {
			NaElement xo = invokeZAPI( vserver, naServer, xi, 0L );
			logger.info( "Assignment of QoS policy '" + policyName + "' to file '" + path + "' completed with status: " + xo.getAttr( "status" ) );
		} catch ( NaAPIFailedException e ) {
			logger.error( "assignQosPolicyToFile: " + vserver + " Failed to assign qos policy '" + policyName + "' to file '" + path + "' due to: " + e );
			throw makeNaAPIFailedException( "Failed to assign qos policy '" + policyName + "' to file '" + path + "'", e );
		}
	}

	void deleteQosPolicy( NtapVServer vserver, NaServer naServer, String policyGroupName ) throws NaAPIFailedException { 
		logger.debug( "Enter deleteQosPolicy" );
		NaElement xi = new NaElement( "qos-policy-group-delete" );
		// Unlike the create and assign requests, no vserver child is added; the vserver argument
		// is used only for invokeZAPI and the log lines.
		xi.addNewChild( "policy-group", policyGroupName );
		try {
			NaElement xo = invokeZAPI( vserver, naServer, xi, 0L );
			logger.info( "Deletion of QoS policy '" + policyGroupName + "' completed with status: " + xo.getAttr( "status" ) );
		} catch ( NaAPIFailedException e ) {
			logger.error( "deleteQosPolicy: " + vserver + " Unable to delete qos policy: " + e );
			throw makeNaAPIFailedException( "Failed to delete qos policy " + policyGroupName, e );
		}
	}

}
