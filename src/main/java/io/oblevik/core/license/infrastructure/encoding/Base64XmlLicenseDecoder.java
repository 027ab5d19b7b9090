/*
 * Turns a license key into a SignedLicense by Base64-decoding it to UTF-8 XML, unmarshalling that
 * into an XmlLicense with JAXB and mapping the result to the domain model.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.infrastructure.xml.XmlLicense;
import io.oblevik.core.license.infrastructure.xml.XmlLicenseMapper;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
class Base64XmlLicenseDecoder extends AbstractLicenseDecoder {

    private final Unmarshaller unmarshaller;
    private final XmlLicenseMapper xmlLicenseMapper;

    @Override
    protected SignedLicense doDecode(String encodedLicense) {
        // XML errors become OblevikRuntimeException, while bad Base64 surfaces as
        // LicenseNotValidException from tryDecode.
        try {
            return tryDecode(encodedLicense);
        } catch (JAXBException e) {
            throw new OblevikRuntimeException("Cannot decode license", e);
        }
    }

    private SignedLicense tryDecode(String encodedLicense) throws JAXBException {
        final String license;
        try {
            // The MIME decoder skips characters outside the Base64 alphabet, such as the newlines
            // left around a key cut from the envelope, which the basic decoder would reject.
            license = new String(
                    Base64.getMimeDecoder().decode(encodedLicense),
                    StandardCharsets.UTF_8
            );
        } catch (IllegalArgumentException e) {
            // thrown when the input is not valid Base64
            throw new LicenseNotValidException(e.getMessage());
        }
        // The cast requires the unmarshalled root to be an XmlLicense; any other result throws
        // ClassCastException, which neither catch translates.
        final XmlLicense xmlLicense = (XmlLicense) unmarshaller.unmarshal(
                new StringReader(license)
        );

        // Mapping to the domain model is left to XmlLicenseMapper, and its exceptions pass through
        // unwrapped.
        final SignedLicense signedLicense = xmlLicenseMapper.mapToDomain(xmlLicense);

        return signedLicense;
    }

}
