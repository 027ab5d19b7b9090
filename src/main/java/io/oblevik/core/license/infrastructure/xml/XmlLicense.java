/*
 * JAXB root element that holds a license signature and its details, bound by field access.
 */
package io.oblevik.core.license.infrastructure.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
public class XmlLicense implements Serializable {

    /**
     * Required bytes, which JAXB writes as base64 text.
     */
    @XmlElement(required = true)
    private byte[] signature;

    @XmlElement(required = true)
    private XmlLicenseDetails licenseDetails;

    /**
     * Rejects a null signature or null details with IllegalStateException; the no-arg constructor
     * and the generated setters that JAXB uses skip these checks.
     */
    public XmlLicense(byte[] signature, XmlLicenseDetails licenseDetails) {
        if (signature == null) {
            throw new IllegalStateException("signature cannot be null");
        }
        this.signature = signature;
        if (licenseDetails == null) {
            throw new IllegalStateException("licenseDetails cannot be null");
        }
        this.licenseDetails = licenseDetails;
    }

}
