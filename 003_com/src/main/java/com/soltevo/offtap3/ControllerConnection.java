package com.soltevo.offtap3;

import com.soltevo.offtap3.factories.ControllerFactory;
import com.soltevo.offtap3.factories.ControllerType;
import com.soltevo.offtap3.internal.ontap.utils.StatsCollector;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Represents a connection to a Controller
 */

public interface ControllerConnection extends Viewable, Serializable {

    /**
     * Gets the Ip Address
     *
     * @return The Ip Address of the Controller
     */
    public String getIpAddress();

    /**
     * Sets the Ip Address
     *
     * @param ipAddress The Ip Address of the Controller
     */
    void setIpAddress(String ipAddress);

    /**
     * Gets the User Name
     *
     * @return The User Name of the account used to connect to the Controller
     */
    public String getUserName();

    /**
     * Sets the User Name
     *
     * @param userName The User Name of the account used to connect to the
     * Controller
     */
    void setUserName(String userName);

    /**
     * Gets the Password
     *
     * @return The Password of the account used to connect to the Controller
     */
    public String getPassword();

    /**
     * Sets the Password
     *
     * @param password The Password of the account used to connect to the
     * Controller
     */
    void setPassword(String password);

    /**
     * Gets the Port
     *
     * @return The Port used to connect to the Controller
     */
    public int getPort();

    /**
     * Sets the Port
     *
     * @param port The Port used to connect to the Controller
     */
    void setPort(int port);

    /**
     * Gets the SSL Value
     *
     * @return The SSL value is set on the Controller
     */
    public boolean isSSL();

    /**
     * Sets the SSL Value
     *
     * @param aSSL Sets the SSL value on the Controller
     */
    void setSSL(boolean aSSL);

    /**
     * Gets the Controller Preferences
     *
     * @return The Controller Preferences for OFF-TAP
     */
    public OfftapPreferences getOfftapPreferences();

    /**
     * The Offtap preferences property.
     *
     * @param offtapPreferences the offtap preferences to set
     */
    public void setOfftapPreferences(OfftapPreferences offtapPreferences);

    /**
     * Gets the current ControllerFactory Instance
     *
     * @return The current instance of the ControllerFactory
     */
    public ControllerFactory getControllerFactory();

    /**
     * Returns the set of discovery progress listeners.
     *
     * @param include The type of discovery to be included
     * @return The set of discovery progress listeners
     */
    public Set<DiscoveryProgressListener> getDiscoveryProgressListeners(ProxyType include);

    /**
     * Returns the set of discovery progress listeners.
     *
     * @return The set of discovery progress listeners
     */
    public Set<DiscoveryProgressListener> getDiscoveryProgressListeners();

    /**
     * Registers a listener to receive notifications about discovery progress.
     *
     * @param listener The lister to register
     */
    public void addDiscoveryProgressListener(DiscoveryProgressListener listener);

    /**
     * Deregisters a discovery progress listener.
     *
     * @param listener The listener to deregister
     */
    public void removeDiscoveryProgressListener(DiscoveryProgressListener listener);

    /**
     * Adds a new discovery Error.
     *
     * @param ticket The error's ticket id.
     * @param error The error object.
     */
    public void addDiscoveryError(String ticket, Throwable error);

    /**
     * Returns a list of DiscoveryError
     *
     * @return the discoveryErrors
     */
    public List<DiscoveryError> getDiscoveryErrors();

    /**
     * Clears the discovery errors
     */
    public void clearDiscoveryErrors();

    /**
     * Gets the id of the current connections filer.
     *
     * @return The Identifier of the filer the current connection is to
     */
    public String getFilerIdOfTarget();

    /**
     * The connection timeout.
     *
     * @return the connectionTimeout
     */
    public int getConnectionTimeout();

    /**
     * The connection timeout.
     *
     * @param connectionTimeout the connectionTimeout to set
     */
    public void setConnectionTimeout(int connectionTimeout);

    /**
     * Gets the read timeout.
     *
     * @return the readTimeout
     */
    public int getReadTimeout();

    /**
     * Sets the read timeout.
     *
     * @param readTimeout the readTimeout to set
     */
    public void setReadTimeout(int readTimeout);

    /**
     * Gets a value indicating whether retries should be attempted for calls
     * that have failed.
     *
     * @return The 'Allow Retry' value
     */
    public boolean isAllowRetry();

    /**
     * Sets A value indicating whether retries should be attempted for calls
     * that have failed.
     *
     * @param allowRetry Sets the 'Allow Retry' value.
     */
    public void setAllowRetry(boolean allowRetry);

    /**
     * Gets the current ControllerType
     *
     * @return The current instance of the ControllerType
     */
    public ControllerType<?> getControllerType();

    /**
     * Sets the current Controller Type.
     *
     * @param controllerType sets the Controller Type
     */
    public void setControllerType(ControllerType<?> controllerType);

    /**
     * Gets the StatsCollector Instance
     *
     * @return The StatsCollector Instance related to the Controller Connection
     */
    public StatsCollector getStatsCollector();

    /**
     * Sets the StatsCollector
     *
     * @param statsCollector sets the StatsCollector related to the Controller
     * Connection
     */
    public void setStatsCollector(StatsCollector statsCollector);

    /**
     * The controllerFilters property.
     *
     * @param controllerFilters Collection of ControllerFilters that will be
     * evaluated to determine if the Controller Connection should be loaded or
     * not, based on the filters parameters specified.
     *
     */
    public void setControllerFilters(Collection<ControllerFilter> controllerFilters);

    /**
     * The controllerFilters property.
     *
     * @return the controllerFilters Collection of controllerFilters that will
     * be evaluated to determine if the Controller Connection should be loaded
     * or not, based on the filters parameters specified.
     *
     */
    public Collection<ControllerFilter> getControllerFilters();

}
