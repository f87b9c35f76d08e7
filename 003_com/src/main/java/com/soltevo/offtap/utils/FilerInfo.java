/*
 * Holds connection and contact details for one filer, filled by reflection from Properties keys of
 * the form tag.fieldname, and converts them into an NtapConnectionInfo. Identity rests on
 * toString: hashCode, equals and compareTo all compare the comma-separated listing of the runtime
 * class's declared fields, in which the password is masked. The collection getters create empty
 * collections on first use and return the live field.
 */
package com.soltevo.offtap.utils;

import com.soltevo.offtap.data.NtapConnectionInfo;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class FilerInfo implements Serializable, Comparable, Cloneable {
    /**
     * Set from the property tag.name, not from the tag itself, so it stays null when that property
     * is absent or empty.
     */
    private String name;
    private Set<String> aliases;
    private String hostName, ipAddress, userName, password, volumeName;
    private boolean useSSL = false;
    private int connPort = 0;
    /**
     * Loaded from the key ending in ".logicalifaces", because every field name is lowercased
     * before lookup.
     */
    private List<String> logicalIfaces;
    private Set<String> contacts;

    private boolean clusteredMode = false;
    private boolean clusterVServer = false;

    /**
     * Leaves every field at its Java default, so the collections are null until a getter creates
     * them.
     */
    protected FilerInfo() {
        // intentionally empty; for derived classes or unit tests
    }

    public FilerInfo(Properties props, String name) {
        loadFromProps(props, name);
    }

    // Fills each declared field from the property "<name>.<lowercased field name>"
    private void loadFromProps(Properties props, String name) {
        // Only fields declared by the runtime class are seen, so a subclass would not load or
        // print these fields; the reflection API does not specify their order.
        Field[] fields = this.getClass().getDeclaredFields();
        Object value = null;
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            String fieldKey = field.getName().toLowerCase();
            String propVal = props.getProperty(name + '.' + fieldKey);
            // A missing or empty value leaves the field at its current value.
            if (propVal == null || propVal.length() == 0) {
                // nothing to load for this field
            } else {
                try {
                    // This test is true only when the field type is Set or a supertype of it. For
                    // example, "a,b,,a" gives {a, b}, because StringTokenizer skips empty tokens
                    // and the set drops the repeat; tokens are not trimmed, so "a, b" gives "a"
                    // and " b".
                    if (field.getType().isAssignableFrom(Set.class)) {
                        Set<String> s = new LinkedHashSet<String>();
                        if (propVal != null) {
                            StringTokenizer tok = new StringTokenizer(propVal, ",");
                            while (tok.hasMoreTokens())
                                s.add(tok.nextToken());
                        }
                        field.set(this, s);
                    } else if (field.getType().isAssignableFrom(List.class)) {
                        List<String> s = new ArrayList<String>();
                        if (propVal != null) {
                            StringTokenizer tok = new StringTokenizer(propVal, ",");
                            while (tok.hasMoreTokens())
                                s.add(tok.nextToken());
                        }
                        field.set(this, s);
                    } else if (field.getType().isPrimitive()) {
                        // parseBoolean yields true only for "true" in any letter case, and any
                        // other text yields false. For int, "443" becomes 443, while "abc" throws
                        // NumberFormatException, which is caught below.
                        if (field.getType().isAssignableFrom(boolean.class))
                            field.setBoolean(this, Boolean.parseBoolean(propVal));
                        else if (field.getType().isAssignableFrom(int.class))
                            field.setInt(this, Integer.parseInt(propVal));
                        else if (field.getType().isAssignableFrom(long.class))
                            field.setLong(this, Long.parseLong(propVal));
                        else if (field.getType().isAssignableFrom(float.class))
                            field.setFloat(this, Float.parseFloat(propVal));
                        else if (field.getType().isAssignableFrom(Boolean.class))
                            field.setBoolean(this, Boolean.getBoolean(propVal));
                    } else {
                        // The remaining fields are Strings, so each gets the raw property text.
                        value = propVal;
                        field.set(this, value);
                    }
                } catch (Exception e) {
                    // A reflection or parse failure for any field ends the whole JVM with exit
                    // status 3.
                    e.printStackTrace();
                    System.exit(3);
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Built from the same string that equals compares, so equal objects share a hash code.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Any object whose string form matches is equal. Because the password prints as ****, two
        // instances that differ only in password are equal.
        return String.valueOf(o).equals(String.valueOf(this));
    }

    @Override
    public int compareTo(Object o) {
        // A null argument is compared as the text "null".
        return this.toString().compareTo(String.valueOf(o));
    }

    @SuppressWarnings("rawtypes")
    public String toString() {
        Field[] fields = this.getClass().getDeclaredFields();
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (first)
                first = false;
            else
                buf.append(", ");
            // Each entry looks like "hostname=f1.example" or "aliases=[a, b]".
            buf.append(field.getName().toLowerCase());
            buf.append('=');
            Object value;
            try {
                value = field.get(this);
            } catch (Exception e) {
                value = "<ERROR>";
                e.printStackTrace();
            }
            // The password value is masked; null fields print as <NULL>.
            if (value != null && field.getName().equals("password"))
                value = "****";
            if (value == null)
                value = "<NULL>";
            buf.append(value.toString());
        }
        return buf.toString();
    }

    /**
     * Values that are null, or a port of 0, are not copied, so the NtapConnectionInfo keeps its
     * own values for them; the SSL flag is always copied.
     */
    public NtapConnectionInfo toConnInfo() {
        NtapConnectionInfo info = new NtapConnectionInfo();
        if (getIpAddress() != null) {
            info.setConnectIpAddress(this.getIpAddress());
        }
        if (getUserName() != null) {
            info.setConnectUserName(this.getUserName());
        }
        if (getPassword() != null) {
            info.setConnectPassword(this.getPassword());
        }
        info.setConnectSSL(this.isUseSSL());
        if (getConnPort() != 0) {
            info.setConnectPort(this.getConnPort());
        }
        return info;
    }

    public String getName() {
        return name;
    }

    /**
     * Callers that add to the returned set change this instance's aliases directly.
     */
    public Set<String> getAliases() {
        if (aliases == null)
            aliases = new LinkedHashSet<String>();
        return aliases;
    }

    public List<String> getLogicalIfaces() {
        if (logicalIfaces == null)
            logicalIfaces = new ArrayList<String>();
        return logicalIfaces;
    }

    public Set<String> getContacts() {
        if (contacts == null)
            contacts = new LinkedHashSet<String>();
        return contacts;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Object.clone makes a shallow copy, so the clone and the original share the same aliases,
     * logicalIfaces and contacts collections.
     */
    public FilerInfo clone() {
        try {
            return (FilerInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public int getConnPort() {
        return connPort;
    }

    public boolean getClusteredMode() {
        return clusteredMode;
    }

    public void setClusteredMode(boolean clusteredMode) {
        this.clusteredMode = clusteredMode;
    }

    public boolean isClusterVServer() {
        return clusterVServer;
    }

    public void setClusterVServer(boolean clusterVServer) {
        this.clusterVServer = clusterVServer;
    }

}
