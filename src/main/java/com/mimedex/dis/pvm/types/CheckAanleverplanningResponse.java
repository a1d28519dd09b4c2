package com.mimedex.dis.pvm.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for checkAanleverplanningResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="checkAanleverplanningResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="result" type="{http://pvm.dis.mimedex.com/types/}Aanleverplanning" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkAanleverplanningResponse", propOrder = {
    "result"
})
public class CheckAanleverplanningResponse {

    // May be null after unmarshalling when the service sends a nil result. Callers must check this
    // before reading fileName, errorDescription or status.
    @XmlElement(required = true, nillable = true)
    protected Aanleverplanning result;

    /**
     * Gets the value of the result property.
     *
     * @return
     *     possible object is
     *     {@link Aanleverplanning }
     *
     */
    public Aanleverplanning getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     *
     * @param value
     *     allowed object is
     *     {@link Aanleverplanning }
     *
     */
    public void setResult(Aanleverplanning value) {
        // Passing null makes the response carry result marked nil.
        this.result = value;
    }

}
