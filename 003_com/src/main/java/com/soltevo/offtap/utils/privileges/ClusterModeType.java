package com.soltevo.offtap.utils.privileges;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for clusterModeType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="clusterModeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}admin-vserver" minOccurs="0"/>
 *         &lt;element ref="{}direct-vserver" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clusterModeType", propOrder = {
})
public class ClusterModeType {
    // Field access binds these directly. Both vservers are optional and null when their element is
    // absent, so check each before use.
    @XmlElement(name = "admin-vserver")
    protected VserverType adminVserver;
    @XmlElement(name = "direct-vserver")
    protected VserverType directVserver;

    /**
     * Gets the value of the adminVserver property.
     *
     * @return
     *     possible object is
     *     {@link VserverType }
     *
     */
    public VserverType getAdminVserver() {
        // May be null.
        return adminVserver;
    }

    /**
     * Sets the value of the adminVserver property.
     *
     * @param value
     *     allowed object is
     *     {@link VserverType }
     *
     */
    public void setAdminVserver(VserverType value) {
        this.adminVserver = value;
    }

    /**
     * Gets the value of the directVserver property.
     *
     * @return
     *     possible object is
     *     {@link VserverType }
     *
     */
    public VserverType getDirectVserver() {
        // May be null.
        return directVserver;
    }

    /**
     * Sets the value of the directVserver property.
     *
     * @param value
     *     allowed object is
     *     {@link VserverType }
     *
     */
    public void setDirectVserver(VserverType value) {
        this.directVserver = value;
    }

}
