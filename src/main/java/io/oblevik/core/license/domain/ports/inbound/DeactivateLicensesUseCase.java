/*
 * Deactivates licenses by deleting every stored license whose id is in the command's list, then
 * publishing one event that carries the same list.
 */
package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.common.domain.SelfValidating;
import io.oblevik.core.license.domain.events.LicensesDeactivatedEvent;
import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Value;

@RequiredArgsConstructor
public class DeactivateLicensesUseCase {

    private final LicenseEventPublisher licenseEventPublisher;
    private final DeleteLicensesByIdRepository deleteLicensesByIdRepository;

    public void deactivate(@NotNull Command command) {
        var ids = command.getIds();
        deleteLicensesByIdRepository.deleteAllById(ids);
        // The event is published only after deleteAllById returns, so a failing delete sends no
        // deactivation event.
        licenseEventPublisher.publish(new LicensesDeactivatedEvent(ids));
    }

    @Value
    public static class Command extends SelfValidating<Command> {
        /**
         * The validate() call in the constructor applies these constraints as soon as the command
         * is built, before deactivate ever receives it.
         */
        @NotNull
        @NotEmpty
        List<Integer> ids;

        public Command(List<Integer> ids) {
            this.ids = ids;
            this.validate();
        }
    }
}
