/*
 * Produces a license key from a SignedLicense: it maps the license to an XmlLicense, marshals that
 * to XML with JAXB and Base64-encodes the UTF-8 bytes, giving the form Base64XmlLicenseDecoder
 * reads back.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.infrastructure.xml.XmlLicense;
import io.oblevik.core.license.infrastructure.xml.XmlLicenseMapper;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import jakarta.validation.constraints.NotNull;
import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class Base64XmlLicenseEncoder implements LicenseEncoder {

    private final Marshaller marshaller;
    private final XmlLicenseMapper xmlLicenseMapper;

    @Override
    @NotNull
    public String encode(@NotNull SignedLicense license) {
        // Mapping runs outside the try, so only marshalling errors are wrapped in
        // OblevikRuntimeException.
        XmlLicense xmlLicense = xmlLicenseMapper.mapFromDomain(license);
        try {
            return tryEncode(xmlLicense);
        } catch (JAXBException e) {
            throw new OblevikRuntimeException("Cannot encode license", e);
        }
    }

    @NonNull
    private String tryEncode(XmlLicense xmlLicense) throws JAXBException {
        // The XML is kept as characters and turned into UTF-8 bytes below, matching the UTF-8 the
        // decoder uses to rebuild the string.
        StringWriter stringWriter = new StringWriter();
        marshaller.marshal(xmlLicense, stringWriter);
        // printBase64Binary emits a single line with no BEGIN/END markers, so the decoder treats
        // the result as a bare key with start and end both 0.
        final String xmlLicenseString = DatatypeConverter.printBase64Binary(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
        return xmlLicenseString;
    }
}
