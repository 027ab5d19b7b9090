/*
 * XML form of the license details, bound by JAXB through field access, with DateAdapter converting
 * both dates. Instances come either from JAXB, through the no-arg constructor and setters, which
 * enforce nothing, or from LicenseDetailsBuilder, whose build method checks the required values
 * before it calls the private constructor.
 */
package io.oblevik.core.license.infrastructure.xml;

import io.oblevik.core.license.domain.model.LicenseType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "licenseDetails")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
public class XmlLicenseDetails implements Serializable {

    /**
     * Marked required and converted by DateAdapter.
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date validFrom;

    /**
     * Optional end date: when it is absent from the XML it stays null, and the builder allows null
     * too.
     */
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date validTo;

    /**
     * The builder requires exactly 8 characters, but JAXB binding does not check the length.
     */
    @XmlElement(required = true)
    private String licenseNumber;

    @XmlElement(required = true)
    private String licensee;

    /**
     * Optional values, which the builder stores without any check.
     */
    private Integer permittedCpuCores;

    private String specialConditions;

    private LicenseType type;

    /**
     * Copies the builder fields one by one, mapping from and to onto validFrom and validTo.
     */
    private XmlLicenseDetails(LicenseDetailsBuilder builder) {
        validFrom = builder.from;
        validTo = builder.to;
        licenseNumber = builder.licenseNumber;
        licensee = builder.licensee;
        permittedCpuCores = builder.permittedCpuCores;
        specialConditions = builder.specialConditions;
        type = builder.type;
    }

    /**
     * Overrides the Lombok-generated toString and puts string values in single quotes.
     */
    public String toString() {
        return (
            "LicenseDetails{validFrom=" +
            getValidFrom() +
            ", validTo=" +
            getValidTo() +
            ", licenseNumber='" +
            getLicenseNumber() +
            "', licensee='" +
            getLicensee() +
            "', permittedCpuCores=" +
            getPermittedCpuCores() +
            ", specialConditions='" +
            getSpecialConditions() +
            "', type=" +
            getType() +
            "}"
        );
    }

    /**
     * Fluent builder: each setter returns this, so calls chain up to build.
     */
    public static class LicenseDetailsBuilder {

        private Date from;

        private Date to;

        private String licenseNumber;

        private String licensee;

        private Integer permittedCpuCores;

        private String specialConditions;

        private LicenseType type;

        public LicenseDetailsBuilder from(Date from) {
            this.from = from;
            return this;
        }

        public LicenseDetailsBuilder to(Date to) {
            this.to = to;
            return this;
        }

        public LicenseDetailsBuilder licenseNumber(String licenseNumber) {
            this.licenseNumber = licenseNumber;
            return this;
        }

        public LicenseDetailsBuilder licensee(String licensee) {
            this.licensee = licensee;
            return this;
        }

        public LicenseDetailsBuilder permittedCpuCores(Integer cores) {
            this.permittedCpuCores = cores;
            return this;
        }

        public LicenseDetailsBuilder specialConditions(String specialConditions) {
            this.specialConditions = specialConditions;
            return this;
        }

        public LicenseDetailsBuilder type(LicenseType type) {
            this.type = type;
            return this;
        }

        /**
         * Checks run in the order validFrom, licenseNumber, licensee, so the first missing value
         * is the one the exception names. Example: licenseNumber "AB12" has length 4 and fails,
         * while a value of 8 characters passes. validTo and type may stay null.
         */
        public XmlLicenseDetails build() {
            if (from == null) {
                throw new IllegalStateException("validFrom date cannot be null");
            }
            if (licenseNumber == null || licenseNumber.length() != 8) {
                throw new IllegalStateException("licenseNumber cannot be null and must contain 8 characters");
            }
            if (licensee == null) {
                throw new IllegalStateException("licensee cannot be null");
            }
            return new XmlLicenseDetails(this);
        }

    }

}
