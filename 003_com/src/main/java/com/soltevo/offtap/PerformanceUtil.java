/*
 * Reads performance data from a controller over ZAPI. One method lists the instance names of a
 * performance object. The other fetches one counter for the given instances and maps each instance
 * name to its value. A filer uses the plain instance-list request and any other controller uses
 * its iter form, and an NtapVServer must pass a real instance list to getPerformanceCounters.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

class PerformanceUtil extends BaseControllerUtil {

	PerformanceUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super( controllerUtil, prefs );
	}

	List<String> performanceObjectInstanceList( NtapController controller, NaServer server, String objectName ) throws NaAPIFailedException {
		List<String> retVal = new ArrayList<String>();
		NaElement xi = null;
		if ( controller instanceof NtapFiler ) {
			xi = new NaElement( "perf-object-instance-list-info" );
		} else {
			xi = new NaElement( "perf-object-instance-list-info-iter" );
		}
		xi.addNewChild( "objectname", objectName );
		NaElement xo = this.controllerUtil.invokeZAPI( controller, server, xi, 1260000L );
		// Names sit two levels down: each child of the reply holds entries whose "name" content is
		// collected, so a reply with no children yields an empty list.
		if ( xo.getChildren() != null ) {
			for ( NaElement child: xo.getChildren() ) {
				for ( NaElement child2: child.getChildren() ) {
					retVal.add( child2.getChildContent( "name" ) );
				}
			}
		}
		return retVal;
	}

	Map<String, Long> getPerformanceCounters( NtapController controller, NaServer server, String counter, String objectName, List<String> objectInstances ) throws NaAPIFailedException {
		Map<String, Long> retVal = new HashMap<String, Long>();
		NaElement xi = new NaElement( "perf-object-get-instances" );
		xi.addNewChild( "objectname", objectName );
		NaElement counters = new NaElement( "counters" );
		xi.addChildElem( counters );
		counters.addNewChild( "counter", counter );
		// The check runs after the request is built but before it is sent, so a vserver with no
		// usable instances fails without calling the controller.
		if ( ( controller instanceof NtapVServer ) && ( !Utils.isReal( objectInstances ) ) ) {
			throw new IllegalArgumentException( "getPerformanceCounters in C-Mode requires an explicit list of instances, only 7-mode allows empty instances" );
		}
		NaElement instancesToSend = new NaElement( "instances" );
		xi.addChildElem( instancesToSend );
		for ( String objectInstance: objectInstances ) {
			instancesToSend.addNewChild( "instance", objectInstance );
		}
		NaElement xo = this.controllerUtil.invokeZAPI( controller, server, xi, 1260000L );
		NaElement instances = xo.getChildByName( "instances" );
		if ( instances != null ) {
			long theVal = 0;
			for ( NaElement instanceData: instances.getChildren() ) {
				// Reset for each instance so one missing counter-data records 0 rather than the
				// previous instance's value; only the first counter-data under counters is read.
				theVal = 0;
				NaElement countersElement = instanceData.getChildByName( "counters" );
				if ( null != countersElement ) {
					NaElement counterData = countersElement.getChildByName( "counter-data" );
					if ( null != counterData ) {
						theVal = counterData.getChildLongValue( "value", 0 );
					}
				}
				String currObjectName = instanceData.getChildContent( "name" );
				// Instances without a name are dropped, and a repeated name keeps the value read
				// last.
				if ( null != currObjectName ) {
					retVal.put( currObjectName, theVal );
				}
			}
		}
		return retVal;
	}

}
