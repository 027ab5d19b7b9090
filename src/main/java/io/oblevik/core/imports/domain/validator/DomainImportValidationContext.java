/*
 * Mutable state shared by the domain import validators during one run. It holds the collection
 * path index built by DomainDefinitionValidator, the type and element counters, the collected
 * messages, and the parsed definition and configuration. The generated constructor is private, so
 * instances come only from of().
 */
package io.oblevik.core.imports.domain.validator;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.imports.ValidationMessage;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.ImportConfiguration;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.lang.NonNull;

@Getter
@Setter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DomainImportValidationContext {

  public static final char MULTIPLE_IDENT = '#';
  /**
   * Matches paths made of one or more /collection[code] segments followed by a closing slash, such
   * as /items[a1]/parts[p2]/.
   */
  public static final String REFERENCE_PATTERN = "(/[\\w.\\-_]+\\[[\\w.\\-_+]+\\])+/";
  public static final String NO_ROOT_MSG = message("domain.import.type.notRootType");
  public static final String REFERENCE_LEVEL = "REFERENCE";
  public static final String ELEMENT_LEVEL = "ELEMENT";

  /**
   * Full collection paths found under the root; a path ending in MULTIPLE_IDENT marks a collection
   * that leads back to one already on that path.
   */
  private final Set<String> collectionPaths = new HashSet<>();
  private final Map<String, DomainType> typeByPath = new HashMap<>();
  private final Map<String, DomainTypeCollection> collectionByPath = new HashMap<>();

  private int totalTypes;
  private int totalElements;

  /**
   * Not final and has a generated setter, so the whole set can be replaced; hasCriticalErrors and
   * getResult read whichever set is current.
   */
  private Set<ValidationMessage> validationMessages = new HashSet<>();

  @NonNull private final DomainDefinition domain;

  @NonNull private final ImportConfiguration importConfiguration;

  public static DomainImportValidationContext of(
      @NonNull final DomainImportContext domainImportContext) {
    return new DomainImportValidationContext(
        domainImportContext.getDomainDefinition(), domainImportContext.getImportConfiguration());
  }

  void incrementTotalElements() {
    totalElements = totalElements + 1;
  }

  void resetTotalElements() {
    totalElements = 0;
  }

  void incrementTotalTypes() {
    totalTypes = totalTypes + 1;
  }

  void resetTotalTypes() {
    totalTypes = 0;
  }

  public void addValidationMessage(ValidationMessage validationMessage) {
    validationMessages.add(validationMessage);
  }

  /**
   * Only totalElements goes into the result; the type count is available through getTotal.
   */
  public DomainValidationResult getResult() {
    return DomainValidationResult.createResultWithMessages(
        totalElements, getValidationMessages());
  }

  public boolean hasCriticalErrors() {
    return CollectionUtils.isNotEmpty(validationMessages)
        && validationMessages.stream().anyMatch(ValidationMessage::isError);
  }

  /**
   * With 3 types and 10 elements, getTotal(true) returns 3 and getTotal(false) returns 13.
   */
  public int getTotal(final boolean onlyDefinition) {
    if (onlyDefinition) return totalTypes;
    return totalElements + totalTypes;
  }

  String getConfigurationProfileCode() {
    return importConfiguration.getProfileCode();
  }

  boolean isOnlyDefinition() {
    return importConfiguration.isOnlyDefinition();
  }
}
