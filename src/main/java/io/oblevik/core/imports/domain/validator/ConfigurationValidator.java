/*
 * Walks the imported element tree depth first and records each problem as an error or warning
 * message in the shared validation context. The caller passes the type list, while collections and
 * types by path come from maps already held in the context, so the definition check has to run
 * before this one. Each element's collection is resolved from its path. The type found there
 * drives the attribute and reference checks of that element and becomes the parent type of its
 * children. One shared instance is exposed, and a subclass can replace the per-element origin
 * check.
 */
package io.oblevik.core.imports.domain.validator;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.imports.ValidationMessage;
import io.oblevik.core.imports.domain.xml.CollectionPathBuilder;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttribute;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.validator.DomainElementValidator;
import io.oblevik.core.mp.api.dto.domain.validator.ValidationUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the imported configuration (the element tree) against the type definition: element
 * codes, the collection each element is placed in, its attributes and the form of its reference
 * paths. Every element is counted. Problems are recorded as messages in the context.
 */
public class ConfigurationValidator {

  /**
   * Lombok makes a static getInstance() for this static field; the validator keeps no per-call
   * state, since everything it records goes into the context it is given.
   */
  @Getter
  private static final ConfigurationValidator instance = new ConfigurationValidator();

  /**
   * Compiled once and used by every reference check; the expression itself comes from the context
   * class.
   */
  private static final Pattern REFERENCE = Pattern.compile(DomainImportValidationContext.REFERENCE_PATTERN);

  /**
   * Protected so that subclasses such as the snapshot validator can extend it; other callers go
   * through getInstance().
   */
  protected ConfigurationValidator() {}

  /**
   * @param domainTypes the definition the elements must follow (the imported one, or the stored
   *     one when the file has no definition)
   */
  public void checkConfiguration(
      final List<DomainType> domainTypes, final DomainImportValidationContext ctx) {
    // Reset before the early return, so a definition-only import, or one without elements, reports
    // zero elements and a second call does not add to an earlier count.
    ctx.resetTotalElements();
    final var domainElements = ctx.getDomain().getDomainElements();
    if (ctx.isOnlyDefinition() || domainElements == null) {
      return;
    }
    // Types without a code are left out, and when codes repeat the first type wins; without the
    // merge function Collectors.toMap would throw on a duplicate key.
    final Map<String, DomainType> typesByCode =
        domainTypes.stream()
            .filter(type -> type.getCode() != null)
            .collect(Collectors.toMap(DomainType::getCode, Function.identity(), (a, b) -> a));
    // First type flagged as root, or null; with a null root the top-level elements have no parent
    // type, so resolveType reports no unknown collections for them.
    final var root = domainTypes.stream().filter(DomainType::isRootType).findFirst().orElse(null);
    // Only when the type list is empty but elements exist; with types but no root, nothing is
    // reported here.
    if (domainTypes.isEmpty() && !domainElements.getDomainElement().isEmpty()) {
      // neither imported nor stored: nothing the elements could be placed in
      addError(ctx, "TYP", DomainImportValidationContext.NO_ROOT_MSG);
    }
    // Top-level elements start with an empty parent path, so their paths begin directly with
    // "/collection[type]".
    checkElements(domainElements.getDomainElement(), root, "", typesByCode, ctx);
  }

  private void checkElements(
      final List<DomainElement> elements,
      final DomainType parentType,
      final String parentPath,
      final Map<String, DomainType> typesByCode,
      final DomainImportValidationContext ctx) {
    // Duplicates are detected only among siblings of one list; the same key under two different
    // parents is allowed.
    final Set<List<String>> siblings = new HashSet<>();
    for (final DomainElement element : elements) {
      // Counted before any check, so invalid and duplicate elements are included in the total.
      ctx.incrementTotalElements();
      checkCode(element, ctx);
      // Overridable hook: the base class compares profiles, while the snapshot subclass checks
      // region versions instead.
      checkElementOrigin(element, ctx);
      // Null and blank region or version both become "", so region " " and a missing region give
      // the same key: two elements with code A in collection c and those two regions are reported
      // as duplicates.
      final var key =
          List.of(
              Objects.toString(element.getCollectionCode(), ""),
              Objects.toString(element.getCode(), ""),
              Objects.toString(StringUtils.trimToNull(element.getRegionCode()), ""),
              Objects.toString(StringUtils.trimToNull(element.getVersionNumber()), ""));
      if (!siblings.add(key)) {
        addError(
            ctx,
            DomainImportValidationContext.ELEMENT_LEVEL,
            message("domain.import.element.multipleElement", element.getCode(), element.getCollectionCode()));
      }
      // Segments are appended to the parent's path, e.g. "/products[product]" then
      // "/products[product]/variants[variant]"; a null type code is written as "null" inside the
      // brackets.
      final var path =
          parentPath
              + CollectionPathBuilder.getCollectionPath(
                  element.getCollectionCode(), element.getCollectionTypeCode());
      // An empty result means the element's attributes and references are not checked, but the
      // element still goes through its children below.
      final var type = resolveType(element, parentType, path, typesByCode, ctx);
      type.ifPresent(
          t -> {
            checkAttributes(element, t, ctx);
            checkReferences(element, t, ctx);
          });
      if (element.getChildren() != null) {
        // Children of an unresolved element get a null parent type, so an unknown collection below
        // them is not reported a second time.
        checkElements(
            element.getChildren().getChildElement(), type.orElse(null), path, typesByCode, ctx);
      }
    }
  }

  /**
   * The collection is looked up by its path from the root; below a recursive collection (deeper
   * than the paths the definition check registered) through the parent type's collections.
   * Without a known parent type (e.g. under an unknown collection) nothing more is reported.
   */
  private Optional<DomainType> resolveType(
      final DomainElement element,
      final DomainType parentType,
      final String path,
      final Map<String, DomainType> typesByCode,
      final DomainImportValidationContext ctx) {
    // Exact path match first, which covers the paths registered from the definition.
    var collection = ctx.getCollectionByPath().get(path);
    // Fallback matches only the collection code among the parent type's collections; the type code
    // is checked in the next step.
    if (collection == null && parentType != null && parentType.getTypeCollections() != null) {
      collection =
          parentType.getTypeCollections().getTypeCollection().stream()
              .filter(c -> Objects.equals(c.getCode(), element.getCollectionCode()))
              .findFirst()
              .orElse(null);
    }
    // A collection found under a different type code counts as not existing.
    if (collection == null || !sameTypeCode(collection, element)) {
      if (parentType != null) {
        addError(
            ctx,
            DomainImportValidationContext.ELEMENT_LEVEL,
            message(
                "domain.import.element.notExistingCollection",
                element.getCode(),
                element.getCollectionCode(),
                parentType.getCode()));
      }
      return Optional.empty();
    }
    // The type registered for the path wins; otherwise the collection's type code is looked up,
    // and an unknown code yields an empty result without any message.
    final var type = ctx.getTypeByPath().get(path);
    return Optional.ofNullable(type != null ? type : typesByCode.get(collection.getCollectionTypeCode()));
  }

  /**
   * An element that names no collection type takes the collection's.
   */
  private static boolean sameTypeCode(final DomainTypeCollection collection, final DomainElement element) {
    // Example: element type code "" or null gives true; "product" against a collection typed
    // "product" gives true; "product" against a collection with a null type code gives false.
    return StringUtils.isEmpty(element.getCollectionTypeCode())
        || element.getCollectionTypeCode().equals(collection.getCollectionTypeCode());
  }

  private static void checkCode(final DomainElement element, final DomainImportValidationContext ctx) {
    // The empty-code message is prefixed with the element's name, because there is no code to
    // show.
    if (ValidationUtilities.isEmptyCode(element.getCode())) {
      addError(
          ctx,
          DomainImportValidationContext.ELEMENT_LEVEL,
          element.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(message("domainElement.code")));
    } else if (DomainElementValidator.isInvalidCode(element.getCode())) {
      // Only reached when a code exists; its message is prefixed with the offending code.
      addError(
          ctx,
          DomainImportValidationContext.ELEMENT_LEVEL,
          element.getCode() + " - " + message("common.incorrectCodeCharacter"));
    }
  }

  private static void checkAttributes(
      final DomainElement element, final DomainType type, final DomainImportValidationContext ctx) {
    // Elements without an attributes block are accepted as is.
    if (element.getDomainAttributes() == null) {
      return;
    }
    // A type without declared attributes gives an empty set, so every attribute of its elements is
    // reported.
    final Set<String> known =
        type.getTypeAttributes() == null
            ? Set.of()
            : type.getTypeAttributes().getTypeAttribute().stream()
                .map(DomainTypeAttribute::getCode)
                .collect(Collectors.toSet());
    // Each unknown attribute gets its own message; duplicates among known ones are not checked
    // here.
    for (final DomainAttribute attribute : element.getDomainAttributes().getDomainAttribute()) {
      if (!known.contains(attribute.getAttributeCode())) {
        addError(
            ctx,
            DomainImportValidationContext.ELEMENT_LEVEL,
            message(
                "domain.import.element.notExistingAttribute",
                attribute.getAttributeCode(),
                element.getCode(),
                type.getCode()));
      }
    }
  }

  /**
   * A reference path must have the form "/coll[code]/…/" and sit in a collection of the
   * element's type. Whether the referenced element exists is ReferenceValidator's concern.
   */
  private static void checkReferences(
      final DomainElement element, final DomainType type, final DomainImportValidationContext ctx) {
    // No references block means nothing to check.
    if (element.getReferences() == null) {
      return;
    }
    for (final Reference reference : element.getReferences().getReference()) {
      // A null path is reported as incorrect too, with "null" as the path in the message.
      if (reference.getPath() == null || !REFERENCE.matcher(reference.getPath()).matches()) {
        addError(
            ctx,
            DomainImportValidationContext.REFERENCE_LEVEL,
            message("domain.import.reference.incorrectPath", reference.getPath(), element.getCode()));
      }
      // Checked even when the path form was wrong, so one reference can produce two messages; the
      // reference's collection must belong to the element's own type, and a null code matches only
      // a collection whose code is also null.
      final boolean collectionExists =
          type.getTypeCollections() != null
              && type.getTypeCollections().getTypeCollection().stream()
                  .anyMatch(c -> Objects.equals(c.getCode(), reference.getCollectionCode()));
      if (!collectionExists) {
        addError(
            ctx,
            DomainImportValidationContext.REFERENCE_LEVEL,
            message(
                "domain.import.reference.notExistingCollection",
                reference.getCollectionCode(),
                element.getCode(),
                type.getCode()));
      }
    }
  }

  /**
   * Elements of a file exported from another profile are imported into the configuration's
   * profile; the user is warned.
   */
  protected void checkElementOrigin(final DomainElement element, final DomainImportValidationContext ctx) {
    // A blank or missing profile skips the check entirely.
    final var profile = StringUtils.trimToNull(element.getProfile());
    // Compared ignoring case, so "abc" and "ABC" give no warning; a null configuration profile
    // warns for every element that names a profile.
    if (profile != null && !profile.equalsIgnoreCase(ctx.getConfigurationProfileCode())) {
      ctx.addValidationMessage(
          new ValidationMessage(
              ValidationMessage.Status.WARNING,
              DomainImportValidationContext.ELEMENT_LEVEL,
              message("domain.import.element.otherProfile", element.getCode(), profile, ctx.getConfigurationProfileCode())));
    }
  }

  /**
   * Static so that subclasses and static checks share it; every message it adds has status ERROR.
   */
  protected static void addError(
      final DomainImportValidationContext ctx, final String level, final String text) {
    ctx.addValidationMessage(new ValidationMessage(ValidationMessage.Status.ERROR, level, text));
  }
}
