/*
 * Carries the address of a RHEV server together with either a REST session id or a username and
 * password. It implements both Serializable and GWT IsSerializable so it can travel through GWT
 * RPC.
 */
package com.soltevo.mobius.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;

/**
 * This class represents RHEV server connection information. It is used to objectify the RHEV server
 * url and the session information used while connecting to that RHEV server.
 */
public class RHEVServerInfo implements Serializable, IsSerializable
{
    private static final long serialVersionUID = -331724834747458308L;

    private String url;
    private String sessionId;
    private String userName;
    private String password;

    protected RHEVServerInfo()
    {
        // This default constructor is required for GWT RPC services
    }

    /**
     * Builds the session form, which leaves userName and password null.
     */
    public RHEVServerInfo(String url, String sessionId)
    {
        this.url = url;
        this.sessionId = sessionId;
    }
    
    /**
     * Builds the credentials form, which leaves sessionId null.
     */
    public RHEVServerInfo(String url, String userName, String password)
    {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    public String getUrl()
    {
        return url;
    }

    public String getSessionId()
    {
        return sessionId;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    public String getUserName()
    {
        return userName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // All four fields must match under Utils.eq.
        if (obj instanceof RHEVServerInfo)
        {
            RHEVServerInfo other = (RHEVServerInfo) obj;
            if (Utils.eq(other.url, url) && Utils.eq(other.userName, userName) &&
                    Utils.eq(other.password, password) && Utils.eq(other.sessionId, sessionId))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash uses only url, which equals also compares, so equal objects hash alike. A null
        // url gives 32.
        if (url != null)
            return url.hashCode();
        else
            return 32;
    }

    @Override
    public String toString()
    {
        // The password is reported only as "null" or "not null", never as its value.
        return "url: " + url + ", rest session: " + sessionId + ", username = " + userName +
                ", password = " + (password == null ? "null" : "not null");
    }
}
