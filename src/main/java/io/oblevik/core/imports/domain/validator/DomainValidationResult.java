/*
 * Immutable summary of a validation run: the element count, the messages, and two flags derived
 * from the messages once at construction. The class is not final, so it can be subclassed, and
 * instances come only from the two factories.
 */
package io.oblevik.core.imports.domain.validator;

import io.oblevik.core.imports.ValidationMessage;

import java.util.Collections;
import java.util.Set;

import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.commons.collections4.CollectionUtils;

@Value
@NonFinal
public class DomainValidationResult {

  boolean valid;
  boolean withWarnings;
  int totalElementsCount;
  Set<ValidationMessage> validationMessages;

  public static DomainValidationResult createValidResult(final int totalElementsCount) {
    return new DomainValidationResult(totalElementsCount, Collections.emptySet());
  }

  public static DomainValidationResult createResultWithMessages(
      final int totalElementsCount, final Set<ValidationMessage> validationMessages) {
    return new DomainValidationResult(totalElementsCount, validationMessages);
  }

  private DomainValidationResult(
      final int totalElementsCount, final Set<ValidationMessage> validationMessages) {
    this.totalElementsCount = totalElementsCount;
    // Assigned before the flags because both checks read this field. The set is wrapped as a
    // read-only view.
    this.validationMessages = Collections.unmodifiableSet(validationMessages);
    this.valid = checkNoneErrorMessages();
    this.withWarnings = checkHasWarningMessages();
  }

  public boolean isInvalid() {
    return !valid;
  }

  private boolean checkHasWarningMessages() {
    return CollectionUtils.isNotEmpty(validationMessages)
        && validationMessages.stream().anyMatch(ValidationMessage::isWarning);
  }

  /**
   * An empty set counts as valid, as does one holding only non-error messages.
   */
  private boolean checkNoneErrorMessages() {
    return CollectionUtils.isEmpty(validationMessages)
        || validationMessages.stream().noneMatch(ValidationMessage::isError);
  }
}
