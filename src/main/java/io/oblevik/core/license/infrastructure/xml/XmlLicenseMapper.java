/*
 * Converts between the JAXB license and the domain SignedLicense in both directions, copying each
 * detail field one to one; the XML form carries no database id.
 */
package io.oblevik.core.license.infrastructure.xml;

import io.oblevik.common.infrastructure.DomainMapper;
import io.oblevik.core.license.domain.model.LicenseDetails;
import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.NonNull;

public class XmlLicenseMapper implements DomainMapper<SignedLicense, XmlLicense> {

    @Override
    @NonNull
    public SignedLicense mapToDomain(@NonNull XmlLicense xmlLicense) {
        XmlLicenseDetails xmlLicenseDetails = xmlLicense.getLicenseDetails();
        // The id is passed as null because the XML has none; a null licenseDetails fails here with
        // NullPointerException.
        return new SignedLicense(
            null,
            xmlLicense.getSignature(),
            xmlLicenseDetails.getValidFrom(),
            xmlLicenseDetails.getValidTo(),
            xmlLicenseDetails.getLicenseNumber(),
            xmlLicenseDetails.getLicensee(),
            xmlLicenseDetails.getPermittedCpuCores(),
            xmlLicenseDetails.getSpecialConditions(),
            xmlLicenseDetails.getType()
        );
    }

    @Override
    @NonNull
    public XmlLicense mapFromDomain(@NonNull SignedLicense license) {
        LicenseDetails details = license.getDetails();
        // Filled through setters instead of the builder, so the builder's checks on license number
        // length and required fields do not run here.
        XmlLicenseDetails xmlLicenseDetails = new XmlLicenseDetails();
        xmlLicenseDetails.setValidFrom(details.getValidFrom());
        xmlLicenseDetails.setValidTo(details.getValidTo());
        xmlLicenseDetails.setLicenseNumber(details.getLicenseNumber());
        xmlLicenseDetails.setLicensee(details.getLicensee());
        xmlLicenseDetails.setPermittedCpuCores(details.getPermittedCpuCores());
        xmlLicenseDetails.setSpecialConditions(details.getSpecialConditions());
        xmlLicenseDetails.setType(details.getType());
        // The XmlLicense constructor throws IllegalStateException when the domain signature is
        // null.
        return new XmlLicense(license.getSignature(), xmlLicenseDetails);
    }

}
