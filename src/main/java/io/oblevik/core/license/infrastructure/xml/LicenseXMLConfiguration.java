package io.oblevik.core.license.infrastructure.xml;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;

@Slf4j
public class LicenseXMLConfiguration {

    /**
     * JAXBContext is thread-safe and costly to build, so one instance per class is shared by every
     * bean below.
     */
    private static final JAXBContext context;

    /*
     * Create JAXB context once
     */
    static {
        // A failure here surfaces as ExceptionInInitializerError when the class loads. Later uses
        // then fail with NoClassDefFoundError.
        try {
            context = JAXBContext.newInstance(XmlLicense.class);
        } catch (JAXBException e) {
            throw new OblevikRuntimeException("Could not initiate JAXBContext", e);
        }
    }

    /**
     * Bean for marshalling license XML
     */
    @Bean
    Marshaller licenseXmlMarshaller() throws JAXBException {
        // create marshaller
        Marshaller marshaller = context.createMarshaller();
        // Marshalled XML is indented and line-broken.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        return marshaller;
    }

    /**
     * Bean for unmarshalling license XML
     */
    @Bean
    Unmarshaller licenseXmlUnmarshaller() throws JAXBException {
        // create unmarshaller
        return context.createUnmarshaller();
    }

    /**
     * Maps XML license to domain license
     * @see XmlLicenseMapper
     *
     * @return XmlLicenseMapper
     */
    @Bean
    XmlLicenseMapper xmlLicenseMapper() {
        return new XmlLicenseMapper();
    }

}
