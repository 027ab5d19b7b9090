/*
 * Checks that each reference path in the imported elements points to an element that exists in the
 * same import. References are collected from the whole element tree, and each path is split into
 * collection[code] segments. The segments are matched level by level, starting at the top-level
 * elements. A failed level adds one ELEMENT_LEVEL warning to the context; nothing is thrown.
 */
package io.oblevik.core.imports.domain.validator;

import io.oblevik.core.imports.ValidationMessage;
import io.oblevik.core.imports.xml.domain.ChildElement;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.Reference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReferenceValidator {

  @Getter
  private static final ReferenceValidator instance = new ReferenceValidator();

  private ReferenceValidator() {}

  public void checkAllReferencedElementsExists(final DomainImportValidationContext ctx) {
    // A definition without a domain elements block is treated as one with no elements.
    final var domainElements =
        Optional.ofNullable(ctx.getDomain().getDomainElements()).orElse(new DomainElements());
    final var foundReferences = findReferences(domainElements.getDomainElement());
    foundReferences.forEach(
        ref ->
            tryFindReferencedElementOrAddWarning(ref, domainElements.getDomainElement(), ctx));
  }

  private void tryFindReferencedElementOrAddWarning(
      final Reference reference,
      final List<DomainElement> domainElements,
      final DomainImportValidationContext ctx) {
    // StringUtils.split drops empty tokens, so "/items[a1]/parts[p2]/" gives items[a1] and
    // parts[p2]; segments lacking either bracket are skipped.
    final var pathSplitted = StringUtils.split(reference.getPath(), "/");
    final Iterator<Element> elementIterator =
        Arrays.stream(pathSplitted).filter(this::isCollection).map(Element::from).iterator();
    tryFindElementInDomainConfiguration(reference, elementIterator, domainElements, ctx);
  }

  private void tryFindElementInDomainConfiguration(
      final Reference reference,
      final Iterator<Element> elementIterator,
      final List<DomainElement> domainElements,
      final DomainImportValidationContext ctx) {
    // Running out of segments means every level matched, so nothing is reported; a path with no
    // bracketed segment is never checked.
    if (!elementIterator.hasNext()) return;
    final var currentElement = elementIterator.next();
    final var matchingDomainElements =
        domainElements.stream().filter(currentElement::isEqual).toList();
    // One unmatched segment is enough for the warning, and the search for this reference stops
    // here.
    if (matchingDomainElements.isEmpty()) {
      addWarningMessage(reference, ctx);
    } else {
      continueSearch(reference, elementIterator, ctx, matchingDomainElements);
    }
  }

  private void continueSearch(
      final Reference reference,
      final Iterator<Element> elementIterator,
      final DomainImportValidationContext ctx,
      final List<DomainElement> elements) {
    // Children of every element that matched the current segment are pooled, so the path passes
    // when any chain of matches exists; elements without a children block add nothing.
    final var childElements =
        elements.stream()
            .map(DomainElement::getChildren)
            .filter(Objects::nonNull)
            .map(ChildElement::getChildElement)
            .flatMap(Collection::stream)
            .toList();
    tryFindElementInDomainConfiguration(reference, elementIterator, childElements, ctx);
  }

  private void addWarningMessage(final Reference reference, final DomainImportValidationContext ctx) {
    final var message =
        "Referenced "
            + reference.getPath()
            + " in collection "
            + reference.getCollectionCode()
            + " does not exists";
    ctx.addValidationMessage(
        new ValidationMessage(
            ValidationMessage.Status.WARNING, DomainImportValidationContext.ELEMENT_LEVEL, message));
  }

  private boolean isCollection(final String path) {
    return path.contains("[") && path.contains("]");
  }

  /**
   * Recursive: this level's references come first, then those found under each element's children,
   * in list order.
   */
  private List<Reference> findReferences(final List<DomainElement> domainElements) {
    final List<Reference> references = new ArrayList<>();
    if (CollectionUtils.isEmpty(domainElements)) return references;
    domainElements.stream()
        .filter(e -> e.getReferences() != null)
        .forEach(e -> references.addAll(e.getReferences().getReference()));
    domainElements.stream()
        .filter(e -> e.getChildren() != null)
        .forEach(e -> references.addAll(findReferences(e.getChildren().getChildElement())));
    return references;
  }

  /**
   * One path segment. The text before the first '[' is the collection code, and the text between
   * that '[' and the next ']' is the element code, so items[a1] gives code a1 in collection items.
   */
  private record Element(String code, String collectionCode) {

    private static Element from(final String path) {
      final var codeBegin = path.indexOf("[");
      final var code = StringUtils.substringBetween(path, "[", "]");
      final var collectionCode = path.substring(0, codeBegin);
      return new Element(code, collectionCode);
    }

    boolean isEqual(final DomainElement element) {
      return this.code.equals(element.getCode())
          && this.collectionCode.equals(element.getCollectionCode());
    }
  }
}
