/*
 * Exercises license refusal. VerifyLicenseUseCase is built from a decoder and a signature check.
 * VerifyActiveLicenseUseCase loads the stored license, verifies it, reports a failure as an event
 * and rethrows it wrapped. The tests show that a bad signature is reported ahead of an expired
 * date, that validity is judged in whole days, and what text the signature covers.
 */
package io.oblevik.core.license.domain.ports.inbound;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.license.domain.events.ActiveLicenseVerificationFailedEvent;
import io.oblevik.core.license.domain.events.LicenseDomainEvent;
import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.LicenseType;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LicenseRefusalTest {

    /**
     * Receives every event the active-license use case publishes through events::add.
     */
    private final List<LicenseDomainEvent> events = new ArrayList<>();

    /**
     * Start of the local day offset from today in the system zone: day(-1) is yesterday's
     * midnight, day(0) today's.
     */
    private static Date day(int offsetFromToday) {
        return Date.from(LocalDate.now().plusDays(offsetFromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static SignedLicense license(Integer id, Date from, Date to) {
        // Every field is fixed except the id and the two dates.
        return new SignedLicense(id, new byte[] {1, 2, 3}, from, to, "AB12CD34", "licensee", 4, null, LicenseType.PRODUCTION);
    }

    private static VerifyLicenseUseCase verifying(boolean signatureMatches) {
        // The signature check answers signatureMatches for any license, so each test picks whether
        // the signature holds.
        return new VerifyLicenseUseCase(encoded -> null, license -> signatureMatches);
    }

    @Test
    void signatureMismatchIsRefusedAsNotValidEvenWhenExpired() {
        // Both expired and badly signed. The expected LicenseNotValidException, not
        // LicenseNotActiveException, shows the signature is judged first, and the message carries
        // the signed text.
        var license = license(1, day(-30), day(-1));

        assertThatThrownBy(() -> verifying(false).verify(license))
                .isInstanceOf(LicenseNotValidException.class)
                .isNotInstanceOf(LicenseNotActiveException.class)
                .hasMessageContaining(license.getString());
    }

    @Test
    void expiryIsCheckedInWholeDays() throws Exception {
        // Ending yesterday is expired.
        assertThatThrownBy(() -> verifying(true).verify(license(1, day(-30), day(-1))))
                .isInstanceOf(LicenseNotActiveException.class)
                .hasMessageStartingWith("License has expired");
        // still valid on its last day, and without an end date
        verifying(true).verify(license(1, day(-30), day(0)));
        // Ending today still passes, and so does a null end date, which means no end.
        verifying(true).verify(license(1, day(-30), null));
    }

    @Test
    void activeLicenseCheckRefusesLicenceNotValidYetAndReportsIt() {
        // Starts in two days, so it is not active yet.
        var future = license(7, day(2), day(40));
        // The last argument supplies the stored license; events::add receives the failure event.
        var useCase = new VerifyActiveLicenseUseCase(verifying(true), events::add, () -> Optional.of(future));

        // The date failure comes out wrapped with its cause, and exactly one event is published,
        // carrying license id 7.
        assertThatThrownBy(useCase::verify)
                .isInstanceOf(ActiveLicenseVerificationFailedException.class)
                .hasCauseInstanceOf(LicenseNotActiveException.class);
        assertThat(events).singleElement()
                .isInstanceOfSatisfying(ActiveLicenseVerificationFailedEvent.class,
                        e -> assertThat(e.getLicenseId()).isEqualTo(7));
    }

    @Test
    void activeLicenseCheckRefusesBadSignatureAndAcceptsNoLicenceAsNone() throws Exception {
        var stored = license(3, day(-1), day(10));
        // Dates are fine, but the signature check refuses, so the wrapped cause is a plain
        // LicenseNotValidException.
        var refusing = new VerifyActiveLicenseUseCase(verifying(false), events::add, () -> Optional.of(stored));
        assertThatThrownBy(refusing::verify)
                .isInstanceOf(ActiveLicenseVerificationFailedException.class)
                .cause().isInstanceOf(LicenseNotValidException.class).isNotInstanceOf(LicenseNotActiveException.class);

        // No stored license is not an error: verify returns null.
        var none = new VerifyActiveLicenseUseCase(verifying(true), events::add, Optional::empty);
        assertThat(none.verify()).isNull();
    }

    @Test
    void signedTextIsTheDetailsKeyValueString() {
        // Only validFrom (today), licenseNumber, licensee and specialConditions are set among the
        // fields that appear in the signed text.
        var license = new SignedLicense(null, new byte[0], day(0), null, "N0000001", "ACME", null, "none", null);

        // The signed text is key=value pairs joined by ":", dates as ISO days and null printed as
        // "null". The license type is not part of it.
        assertThat(license.getString())
                .startsWith("validFrom=" + LocalDate.now() + ":validTo=null:licenseNumber=N0000001:licensee=ACME")
                .endsWith("specialConditions=none")
                .doesNotContain("type=");
        // Copying with new signature bytes and a new id leaves the signed text unchanged.
        assertThat(new SignedLicense(new byte[0], 5, license).getString()).isEqualTo(license.getString());
    }
}
