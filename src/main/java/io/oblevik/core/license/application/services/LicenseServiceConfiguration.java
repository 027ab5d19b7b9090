/*
 * Builds the single LicenseService bean by hand. It creates the use cases with ports fetched from
 * the ApplicationContext, then the mappers and Default services, and hands all of them to the
 * facade. One VerifyLicenseUseCase instance is shared by the activate, verify and verify-active
 * paths, and one LicenseMapper backs all three response mappers. Only licenseService carries
 * @Bean, so each of the other factory methods builds a new object every time it is called.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.domain.ports.inbound.ActivateLicenseUseCase;
import io.oblevik.core.license.domain.ports.inbound.DeactivateLicensesUseCase;
import io.oblevik.core.license.domain.ports.inbound.EncodeLicenseUseCase;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;
import io.oblevik.core.license.domain.ports.inbound.VerifyLicenseUseCase;
import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;
import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

@RequiredArgsConstructor
public class LicenseServiceConfiguration {

    /**
     * Serves as a service locator. Each port is looked up when a factory method runs, so those
     * beans must already be resolvable at the moment licenseService is created.
     */
    private final ApplicationContext applicationContext;

    @Bean
    LicenseService licenseService() {
        // Built first because the activation and verify-active use cases both take it as a
        // dependency.
        VerifyLicenseUseCase verifyLicenseUseCase = verifyLicenseUseCase();
        ActivateLicenseUseCase activateLicenseUseCase = importLicenseUseCase(verifyLicenseUseCase);
        DeactivateLicensesUseCase deactivateLicensesUseCase = deactivateLicensesUseCase();
        EncodeLicenseUseCase encodeLicenseUseCase = encodeLicenseUseCase();
        VerifyActiveLicenseUseCase verifyActiveLicenseUseCase = verifyActiveLicenseUseCase(verifyLicenseUseCase);

        // Each mapper holds nothing except the shared LicenseMapper, and LicenseMapper holds no
        // state, so one instance of each mapper is enough.
        LicenseMapper licenseMapper = new LicenseMapper();
        ActivateMapper activateMapper = new ActivateMapper(licenseMapper);
        VerifyMapper verifyMapper = new VerifyMapper(licenseMapper);
        VerifyActiveMapper verifyActiveMapper = new VerifyActiveMapper(licenseMapper);

        return new LicenseService(
                new ActivateService.Default(activateMapper, activateLicenseUseCase),
                new DeactivateService.Default(deactivateLicensesUseCase),
                new EncodeService.Default(encodeLicenseUseCase),
                new VerifyService.Default(verifyMapper, verifyLicenseUseCase),
                new VerifyActiveService.Default(verifyActiveMapper, verifyActiveLicenseUseCase)
        );
    }

    /**
     * Builds the ActivateLicenseUseCase from the shared verify use case and four ports. A lookup
     * by type succeeds only when one bean, or one primary bean, matches that type. The save
     * repository is fetched by name, so the caching proxy bean is the one that is used.
     */
    ActivateLicenseUseCase importLicenseUseCase(VerifyLicenseUseCase verifyLicenseUseCase) {
        return new ActivateLicenseUseCase(
                applicationContext.getBean(LicenseDecoder.class),
                applicationContext.getBean(LicenseEventPublisher.class),
                verifyLicenseUseCase,
                applicationContext.getBean("saveLicenseCachingRepositoryProxy", SaveLicenseRepository.class),
                applicationContext.getBean(FindLicenseByNumberRepository.class)
        );
    }

    /**
     * The delete repository is fetched by name, so the caching proxy bean is the one that
     * deactivation uses.
     */
    DeactivateLicensesUseCase deactivateLicensesUseCase() {
        return new DeactivateLicensesUseCase(
                applicationContext.getBean(LicenseEventPublisher.class),
                applicationContext.getBean("deleteLicensesByIdCachingRepositoryProxy", DeleteLicensesByIdRepository.class)
        );
    }

    /**
     * Both ports here are resolved by type alone, with no named proxy.
     */
    EncodeLicenseUseCase encodeLicenseUseCase() {
        return new EncodeLicenseUseCase(
                applicationContext.getBean(LicenseEncoder.class),
                applicationContext.getBean(FindLicenseByIdRepository.class)
        );
    }

    VerifyLicenseUseCase verifyLicenseUseCase() {
        return new VerifyLicenseUseCase(
                applicationContext.getBean(LicenseDecoder.class),
                applicationContext.getBean(LicenseVerifier.class)
        );
    }

    /**
     * Receives the same VerifyLicenseUseCase instance as activation, and looks up the active
     * license through the caching proxy bean that is fetched by name.
     */
    VerifyActiveLicenseUseCase verifyActiveLicenseUseCase(VerifyLicenseUseCase verifyLicenseUseCase) {
        return new VerifyActiveLicenseUseCase(
                verifyLicenseUseCase,
                applicationContext.getBean(LicenseEventPublisher.class),
                applicationContext.getBean("findActiveLicenseCachingRepositoryProxy", FindActiveLicenseRepository.class)
        );
    }
}
