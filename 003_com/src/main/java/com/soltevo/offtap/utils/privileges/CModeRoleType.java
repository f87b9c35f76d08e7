package com.soltevo.offtap.utils.privileges;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for cModeRoleType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="cModeRoleType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}read-only" minOccurs="0"/>
 *         &lt;element ref="{}all-access" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="label" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="description" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cModeRoleType", propOrder = {
})
public class CModeRoleType implements RoleType {
    // Field access means JAXB reads and writes these fields directly and never calls the setters.
    // The empty propOrder leaves element order unconstrained. Both command groups are optional and
    // stay null when their element is absent.
    @XmlElement(name = "read-only")
    protected CommandGroupType readOnly;
    @XmlElement(name = "all-access")
    protected CommandGroupType allAccess;
    // The required flags describe the schema. Without schema validation, a missing attribute just
    // leaves its field null.
    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "label", required = true)
    protected String label;
    @XmlAttribute(name = "description", required = true)
    protected String description;

    /**
     * Gets the value of the readOnly property.
     *
     * @return
     *     possible object is
     *     {@link CommandGroupType }
     *
     */
    public CommandGroupType getReadOnly() {
        // Null when the document has no read-only element.
        return readOnly;
    }

    /**
     * Sets the value of the readOnly property.
     *
     * @param value
     *     allowed object is
     *     {@link CommandGroupType }
     *
     */
    public void setReadOnly(CommandGroupType value) {
        this.readOnly = value;
    }

    /**
     * Gets the value of the allAccess property.
     *
     * @return
     *     possible object is
     *     {@link CommandGroupType }
     *
     */
    public CommandGroupType getAllAccess() {
        // Null when the document has no all-access element.
        return allAccess;
    }

    /**
     * Sets the value of the allAccess property.
     *
     * @param value
     *     allowed object is
     *     {@link CommandGroupType }
     *
     */
    public void setAllAccess(CommandGroupType value) {
        this.allAccess = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getId() {
        // This and the label and description getters fulfil RoleType, so this role can be handled
        // alongside seven-mode roles.
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the label property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
