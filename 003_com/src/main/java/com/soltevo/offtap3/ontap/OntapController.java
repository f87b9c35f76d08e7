package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.Controller;
import com.soltevo.offtap3.ControllerLoader;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.DiscoveryError;
import com.soltevo.offtap3.HasAggregates;
import com.soltevo.offtap3.HasInterfaces;
import com.soltevo.offtap3.utils.Pair;

import java.util.List;

/**
 * This is a generic ONTAP controller interface.
 */
public interface OntapController extends Controller, HasAggregates, HasInterfaces, HasFcInterfaces, ZapiHandler {

    /**
     * Errors collected during discovery are returned here as a list.
     */
    List<DiscoveryError> getDiscoveryErrors();

    /**
     * Errors from ZAPI calls on this controller are kept as a separate list from discovery errors.
     */
    List<ZapiExecutionError> getZapiExecutionErrors();

    /**
     * The connection this controller uses. refreshVersion() reuses its stored connection
     * parameters.
     */
    OntapConnection getConnection();

    /**
     * Builds the spec that getLogger(EmsLoggerSpec) takes. applicationName and version identify
     * the logging caller.
     */
    EmsLoggerSpec.Builder getLoggerSpecBuilder(String applicationName, String version);

    /**
     * Obtains a logger for the current ontap controller.<br>
     * AutoSupportServiceSize uses only the hostname
     *
     * @param spec the EmsLoggerSpec
     * @return the logger
     */
    EmsLogger getLogger(EmsLoggerSpec spec);

    /**
     * Information about command permissions.
     * This applies to all ONTAP controllers including filers.
     *
     * The caller must inspect the lists itself.
     *
     * @return the OntapControllerPermissions object or an exception with the reason, whichever applies first
     */
    @ControllerLoader(ControllerResource.permissions)
    OntapControllerPermissions getOntapControllerPermissions();

    /**
     * @return the version of the ONTAP controller
     */
    OntapVersion getVersion();

    /**
     * @return true if the controller is an MCC controller
     */
    boolean isMcc();

    /**
     * This will query the state of the Data SVM with a minimal timeout.
     *
     * @param vserverName name of the Data SVM on an MCC
     * @return SVM status or null on error
     */
    String getVServerStateWithMinimalTimeout(String vserverName);

    /**
     * The same as {@link #getVServerStateWithMinimalTimeout(String)}, but retrieves svm name
     * @param vserverName name of the Data SVM on an MCC
     * @return SVM name or null on error
     */
    String getVServerNameWithMinimalTimeout(String vserverName);

    /**
     * The same as {@link #getVServerStateWithMinimalTimeout(String)}, but retrieves svm name and status at the same
     *
     * @param vserverName name of the Data SVM on an MCC
     * @return Pair of SVM name and status or null on error
     */
    Pair<String, String> getVServerNameAndStateWithMinimalTimeout(String vserverName);

    /**
     * Returns information about maximum volume sizes.
     * Currently, this only contains 16TB limit information (and is null if the ONTAP controller does not know
     * limits).
     *
     * @return OntapVolumeMaximums or null if there is no max size
     */
    @ControllerLoader(ControllerResource.volume_maximums)
    OntapVolumeMaximums getVolumeMaximums();

    /**
     * Refresh ONTAP version from stored connection parameters
     */
    void refreshVersion();
}
