/*
 * Registers the licence key encoder and decoder. Both share the XmlLicenseMapper and use the JAXB
 * marshaller or unmarshaller bean chosen by name.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.infrastructure.xml.XmlLicenseMapper;

import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;

/**
 * Licence keys are Base64 of the licence XML. The JAXB (un)marshallers come from
 * LicenseXMLConfiguration.
 */
public class LicenseEncodingConfiguration {

    /**
     * The qualifier resolves by bean name, so renaming licenseXmlMarshaller breaks this wiring.
     */
    @Bean
    LicenseEncoder licenseEncoder(@Qualifier("licenseXmlMarshaller") Marshaller marshaller,
                                  XmlLicenseMapper xmlLicenseMapper) {
        return new Base64XmlLicenseEncoder(marshaller, xmlLicenseMapper);
    }

    /**
     * Decoding needs the matching unmarshaller bean, also chosen by its exact name.
     */
    @Bean
    LicenseDecoder licenseDecoder(@Qualifier("licenseXmlUnmarshaller") Unmarshaller unmarshaller,
                                  XmlLicenseMapper xmlLicenseMapper) {
        return new Base64XmlLicenseDecoder(unmarshaller, xmlLicenseMapper);
    }
}
