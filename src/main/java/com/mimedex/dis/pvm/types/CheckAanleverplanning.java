package com.mimedex.dis.pvm.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for checkAanleverplanning complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="checkAanleverplanning">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="P_GEB_NM" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="P_BST_NM" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="P_PVM_VRS" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="P_CRT_NR" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkAanleverplanning", propOrder = {
    "pgebnm",
    "pbstnm",
    "ppvmvrs",
    "pcrtnr"
})
public class CheckAanleverplanning {

    // propOrder refers to these Java field names, while the name attribute sets the XML element.
    // Renaming the field therefore touches propOrder, and renaming the element touches only the
    // annotation. On the wire the order is always P_GEB_NM, P_BST_NM, P_PVM_VRS, P_CRT_NR. A null
    // value is still sent, as an element marked nil.
    @XmlElement(name = "P_GEB_NM", required = true, nillable = true)
    protected String pgebnm;
    @XmlElement(name = "P_BST_NM", required = true, nillable = true)
    protected String pbstnm;
    @XmlElement(name = "P_PVM_VRS", required = true, nillable = true)
    protected String ppvmvrs;
    @XmlElement(name = "P_CRT_NR", required = true, nillable = true)
    protected String pcrtnr;

    /**
     * Gets the value of the pgebnm property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPGEBNM() {
        // Accessor names keep the element names with the underscores dropped. JAXB ignores them
        // because access is by field.
        return pgebnm;
    }

    /**
     * Sets the value of the pgebnm property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPGEBNM(String value) {
        // No trimming or validation happens here. An empty string is sent as an empty element,
        // while null is sent as a nil element.
        this.pgebnm = value;
    }

    /**
     * Gets the value of the pbstnm property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPBSTNM() {
        return pbstnm;
    }

    /**
     * Sets the value of the pbstnm property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPBSTNM(String value) {
        this.pbstnm = value;
    }

    /**
     * Gets the value of the ppvmvrs property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPPVMVRS() {
        return ppvmvrs;
    }

    /**
     * Sets the value of the ppvmvrs property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPPVMVRS(String value) {
        this.ppvmvrs = value;
    }

    /**
     * Gets the value of the pcrtnr property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPCRTNR() {
        return pcrtnr;
    }

    /**
     * Sets the value of the pcrtnr property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPCRTNR(String value) {
        this.pcrtnr = value;
    }

}
