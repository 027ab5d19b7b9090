/*
 * Adds a message about removing unused elements when the work session service reports an open
 * session.
 */
package io.oblevik.core.imports.domain.validator;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.imports.ValidationMessage;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class SessionIsNotOpenDomainImportValidator implements DomainImportValidator {

  private final WorkSessionService workSessionService;

  @Override
  public void validate(DomainImportValidationContext context) {
    // -1 means no session is open; any other id counts as open.
    boolean isAnySessionOpen = workSessionService.getWorkSessionId() != -1;

    if (isAnySessionOpen) {
      context.addValidationMessage(
          new ValidationMessage("", message("domain.import.openSession.removeUnused.message")));
    }
  }
}
