package com.soltevo.offtap.utils.privileges;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.apache.log4j.Logger;

/**
 * <p>
 * Java class for commandType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="commandType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="ontap-level-less" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ontap-level-less-equals" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ontap-level-equals" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ontap-level-greater-equals" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ontap-level-greater" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "commandType", propOrder = {
    "value"
})
public class CommandType {

    // Used only to report version segments that will not parse.
    private static final Logger LOGGER = Logger.getLogger(CommandType.class);

    @XmlValue
    protected String value;
    @XmlAttribute(name = "ontap-level-less")
    protected String ontapLevelLess;
    @XmlAttribute(name = "ontap-level-less-equals")
    protected String ontapLevelLessEquals;
    @XmlAttribute(name = "ontap-level-equals")
    protected String ontapLevelEquals;
    @XmlAttribute(name = "ontap-level-greater-equals")
    protected String ontapLevelGreaterEquals;
    @XmlAttribute(name = "ontap-level-greater")
    protected String ontapLevelGreater;

    // These three fields are derived from the level attributes and are never bound to XML.
    @XmlTransient
    private boolean ontapLevelCheckSet;

    @XmlTransient
    private ComparisonOperator co;

    // Parsed numeric segments of the chosen bound, for example "9.3" becomes [9, 3].
    @XmlTransient
    private int[] baseLevelInts;

    private enum ComparisonOperator {
        LT, LTE, GT, GTE, EQ
    };

    /**
     * Gets the value of the value property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the ontapLevelLess property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOntapLevelLess() {
        return ontapLevelLess;
    }

    /**
     * Sets the value of the ontapLevelLess property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOntapLevelLess(String value) {
        this.ontapLevelLess = value;
        updateOntapLevelCheckSet();
    }

    /**
     * Gets the value of the ontapLevelLessEquals property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOntapLevelLessEquals() {
        return ontapLevelLessEquals;
    }

    /**
     * Sets the value of the ontapLevelLessEquals property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOntapLevelLessEquals(String value) {
        this.ontapLevelLessEquals = value;
        updateOntapLevelCheckSet();
    }

    /**
     * Gets the value of the ontapLevelEquals property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOntapLevelEquals() {
        return ontapLevelEquals;
    }

    /**
     * Sets the value of the ontapLevelEquals property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOntapLevelEquals(String value) {
        this.ontapLevelEquals = value;
        updateOntapLevelCheckSet();
    }

    /**
     * Gets the value of the ontapLevelGreaterEquals property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOntapLevelGreaterEquals() {
        return ontapLevelGreaterEquals;
    }

    /**
     * Sets the value of the ontapLevelGreaterEquals property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOntapLevelGreaterEquals(String value) {
        this.ontapLevelGreaterEquals = value;
        updateOntapLevelCheckSet();
    }

    /**
     * Gets the value of the ontapLevelGreater property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOntapLevelGreater() {
        return ontapLevelGreater;
    }

    /**
     * Sets the value of the ontapLevelGreater property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOntapLevelGreater(String value) {
        this.ontapLevelGreater = value;
        updateOntapLevelCheckSet();
    }

    // JAXB with field access fills the attributes without the setters, so this derived state is
    // rebuilt here and again before every check. When several bounds are set, only one is used,
    // picked in the order GTE, GT, LT, LTE, EQ. If none is set, the old base and operator stay but
    // are ignored.
    private void updateOntapLevelCheckSet() {
        ontapLevelCheckSet = (ontapLevelEquals != null || ontapLevelGreater != null || ontapLevelGreaterEquals != null
                        || ontapLevelLess != null || ontapLevelLessEquals != null);
        if (ontapLevelCheckSet) {
            if (ontapLevelGreaterEquals != null) {
                baseLevelInts = getOntapLevel(ontapLevelGreaterEquals);
                co = ComparisonOperator.GTE;
            } else if (ontapLevelGreater != null) {
                baseLevelInts = getOntapLevel(ontapLevelGreater);
                co = ComparisonOperator.GT;
            } else if (ontapLevelLess != null) {
                baseLevelInts = getOntapLevel(ontapLevelLess);
                co = ComparisonOperator.LT;
            } else if (ontapLevelLessEquals != null) {
                baseLevelInts = getOntapLevel(ontapLevelLessEquals);
                co = ComparisonOperator.LTE;
            } else {
                baseLevelInts = getOntapLevel(ontapLevelEquals);
                co = ComparisonOperator.EQ;
            }
        }
    }

    public boolean supportsOntapVersion(String ontapVersion) {
        // Recomputing first keeps the check right for objects filled by unmarshalling.
        updateOntapLevelCheckSet();
        if (ontapLevelCheckSet) {
            int[] ontapLevelInts = getOntapLevel(ontapVersion);
            return checkLevels(ontapLevelInts);
        }

        // Default to supported if level check isn't set
        return true;
    }

    // Segments are compared left to right, and the first one that differs decides through the
    // operator's direction. If every compared segment matches, only EQ, GTE and LTE return true.
    // Only as many segments as the base has are compared. Example: GTE with base 9.3 gives true
    // for 9.5 and false for 8.9, and LT with base 9.3 gives false for 9.3.
    private boolean checkLevels(int[] levelToCheck) {
        boolean greater = (co == ComparisonOperator.GTE || co == ComparisonOperator.GT);

        for (int i = 0; i < baseLevelInts.length; i++) {
            // A segment missing from the checked version counts as 0.
            int checked = i < levelToCheck.length ? levelToCheck[i] : 0;
            if (baseLevelInts[i] < checked) {
                return greater;
            } else if (baseLevelInts[i] > checked) {
                return !greater;
            }
        }
        return (co == ComparisonOperator.EQ || co == ComparisonOperator.GTE || co == ComparisonOperator.LTE);
    }

    private int[] getOntapLevel(String ontapLevel) {

        // Splits on a literal dot, since "." alone would be a regex wildcard.
        String[] versionArray = ontapLevel.split("\\.");
        int[] ontapLevelArray = new int[versionArray.length];
        for (int i = 0; i < versionArray.length; i++) {
            try {
                ontapLevelArray[i] = Integer.parseInt(versionArray[i]);
            } catch (NumberFormatException e) {
                // A segment that will not parse stays 0 and only logs, so "9.x" reads as [9, 0].
                LOGGER.error("Ontap level contains invalid version characters: " + ontapLevel);
            }
        }
        return ontapLevelArray;
    }
    
}
