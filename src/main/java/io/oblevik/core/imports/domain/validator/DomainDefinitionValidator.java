/*
 * Validates an imported domain type definition and then maps its collection tree from the root
 * type. checkDefinition counts each type in the context, flags any second root type, and checks
 * codes for duplicates and emptiness: type and collection codes are also checked for bad
 * characters, attribute codes are not. After all types are seen, exactly one root is required.
 * Only if no error has been recorded so far are the root's collections then walked recursively to
 * fill the context's collectionPaths, collectionByPath and typeByPath. Findings go into the shared
 * context as "TYP" messages; nothing is thrown or returned.
 */
package io.oblevik.core.imports.domain.validator;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.imports.ValidationMessage;
import io.oblevik.core.imports.domain.xml.CollectionPathBuilder;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttribute;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.mp.api.dto.domain.validator.DomainElementValidator;
import io.oblevik.core.mp.api.dto.domain.validator.ValidationUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DomainDefinitionValidator {

  /**
   * Singleton with no state, exposed through the generated getInstance(), so one instance serves
   * every caller.
   */
  @Getter
  private static final DomainDefinitionValidator instance = new DomainDefinitionValidator();

  private DomainDefinitionValidator() {}

  public void checkDefinition(
      final List<DomainType> domainTypes, final DomainImportValidationContext ctx) {
    // Reset first so that running again on the same context counts each type once instead of
    // adding to the earlier total.
    ctx.resetTotalTypes();

    // With several root types, root ends up as the last one and rootError stays true, which later
    // stops the collection walk.
    DomainType root = null;
    var rootError = false;
    // One set for all types, so type codes must be unique across the whole definition, while
    // collection and attribute codes only need to be unique within their own type.
    final var defCodes = new HashSet<String>();
    for (final DomainType type : domainTypes) {
      ctx.incrementTotalTypes();
      if (type.isRootType()) {
        if (root != null) {
          ctx.addValidationMessage(
              new ValidationMessage(
                  "TYP", message("domain.import.type.multipleRootType", type.getCode())));
          rootError = true;
        }
        root = type;
      }
      checkCode(defCodes, type, ctx);
      checkCollections(type, ctx);
      checkAttributes(type, ctx);
    }
    // An empty list skips the root checks, so an empty definition gets no missing-root message.
    if (!domainTypes.isEmpty()) validateTypes(domainTypes, root, rootError, ctx);
  }

  private static void checkCode(
      final Set<String> codes, final DomainType type, final DomainImportValidationContext ctx) {
    // The code is added to the set only after these checks, so only repeats are reported: for
    // codes A, B, A only the third type gets the multipleType message.
    if (codes.contains(type.getCode())) {
      ctx.addValidationMessage(
          new ValidationMessage("TYP", message("domain.import.type.multipleType", type.getCode())));
    }
    if (DomainElementValidator.isInvalidCode(type.getCode())) {
      ctx.addValidationMessage(
          new ValidationMessage(
              "TYP", type.getCode() + " - " + message("common.incorrectCodeCharacter")));
    }
    if (ValidationUtilities.isEmptyCode(type.getCode())) {
      ctx.addValidationMessage(
          new ValidationMessage(
              "TYP",
              type.getName()
                  + " - "
                  + ValidationUtilities.getEmptyCodeMessage(message("domainType.code"))));
    }
    codes.add(type.getCode());
  }

  private static void checkCollections(
      final DomainType type, final DomainImportValidationContext ctx) {
    if (type.getTypeCollections() != null) {
      checkCollections(type.getTypeCollections().getTypeCollection(), type.getCode(), ctx);
    }
  }

  private static void checkAttributes(
      final DomainType type, final DomainImportValidationContext ctx) {
    if (type.getTypeAttributes() != null) {
      checkAttributes(type.getTypeAttributes().getTypeAttribute(), type.getCode(), ctx);
    }
  }

  private static void checkAttributes(
      final List<DomainTypeAttribute> typeAttributes,
      final String typeCode,
      final DomainImportValidationContext ctx) {
    final var codes = new HashSet<String>();
    for (final DomainTypeAttribute attr : typeAttributes) {
      if (codes.contains(attr.getCode())) {
        ctx.addValidationMessage(
            new ValidationMessage(
                "TYP", message("domain.import.type.multipleAttr", attr.getCode(), typeCode)));
      }
      if (ValidationUtilities.isEmptyCode(attr.getCode())) {
        ctx.addValidationMessage(
            new ValidationMessage(
                "TYP",
                attr.getName()
                    + " - "
                    + ValidationUtilities.getEmptyCodeMessage(
                        message("domainTypeAttribute.code"))));
      }
      codes.add(attr.getCode());
    }
  }

  private static void checkCollections(
      final List<DomainTypeCollection> typeCollection,
      final String typeCode,
      final DomainImportValidationContext ctx) {
    final var codes = new HashSet<String>();
    for (final DomainTypeCollection collection : typeCollection) {
      if (codes.contains(collection.getCode())) {
        ctx.addValidationMessage(
            new ValidationMessage(
                "TYP",
                message(
                    "domain.import.type.multipleCollection", collection.getCode(), typeCode)));
      }
      if (DomainElementValidator.isInvalidCode(collection.getCode())) {
        ctx.addValidationMessage(
            new ValidationMessage(
                "TYP", collection.getCode() + " - " + message("common.incorrectCodeCharacter")));
      }
      if (ValidationUtilities.isEmptyCode(collection.getCode())) {
        ctx.addValidationMessage(
            new ValidationMessage(
                "TYP",
                collection.getName()
                    + " - "
                    + ValidationUtilities.getEmptyCodeMessage(message("domainTypeCollection.code"))));
      }
      codes.add(collection.getCode());
    }
  }

  private static void validateTypes(
      final List<DomainType> domainTypes,
      final DomainType root,
      final boolean rootError,
      final DomainImportValidationContext ctx) {
    // No root at all means there is nothing to walk, so path building is skipped.
    if (root == null) {
      ctx.addValidationMessage(
          new ValidationMessage("TYP", DomainImportValidationContext.NO_ROOT_MSG));
      return;
    }
    findCollectionPaths(domainTypes, rootError, root, ctx);
  }

  private static void findCollectionPaths(
      final List<DomainType> domainTypes,
      final boolean rootError,
      final DomainType rootType,
      final DomainImportValidationContext ctx) {
    // A root without collections leaves the path maps empty.
    if (rootType.getTypeCollections() == null) {
      return;
    }
    // hasCriticalErrors also sees messages added earlier in this run, so any error-level message
    // blocks the walk; paths start from the empty string.
    if (!rootError && !ctx.hasCriticalErrors()) {
      checkCollectionsAndAddToPaths(domainTypes, rootType, "", ctx);
    }
  }

  /**
   * Depth-first walk that builds each collection's full path by appending its own segment to its
   * parent's path. Example: root collection c of type T gives segment p, and T's collection d
   * gives q; the paths are p and pq, collectionByPath maps them to c and d, and typeByPath maps p
   * to T.
   */
  private static void checkCollectionsAndAddToPaths(
      final List<DomainType> domainTypes,
      final DomainType parentType,
      final String parentPath,
      final DomainImportValidationContext ctx) {
    log.trace("parentType {}, parentPath {}", parentType.getCode(), parentPath);
    for (final var collection : parentType.getTypeCollections().getTypeCollection()) {
      final var path =
          CollectionPathBuilder.getCollectionPath(
              collection.getCode(), collection.getCollectionTypeCode());
      log.trace("collection {}, path {}", collection.getCode(), path);
      // a collection already on the parent path is recursive: mark the parent path as multiple
      if (parentPath.contains(path.toString()) || parentPath.endsWith(path.toString())) {
        // The plain entry is replaced by the marked one: with parent path p and a repeat of p, the
        // set goes from p to p#, and continue ends that branch so recursive types don't loop
        // forever.
        ctx.getCollectionPaths().remove(parentPath);
        ctx.getCollectionPaths().add(parentPath + DomainImportValidationContext.MULTIPLE_IDENT);
        continue;
      }
      // If the same full path is produced twice, this map keeps the last collection, while
      // typeByPath keeps the first type.
      ctx.getCollectionByPath().put(parentPath + path, collection);
      ctx.getCollectionPaths().add(parentPath + path);
      checkTypeAndFindChildCollection(
          collection.getCollectionTypeCode(), parentPath + path, domainTypes, ctx);
    }
  }

  private static void checkTypeAndFindChildCollection(
      final String collectionTypeCode,
      final String parentPath,
      final List<DomainType> domainTypes,
      final DomainImportValidationContext ctx) {
    // Types are matched by code in list order and the first match wins; the walk then goes on into
    // that type's collections with the extended path.
    for (final DomainType domainType : domainTypes) {
      if (collectionTypeCode.equals(domainType.getCode())) {
        if (!ctx.getTypeByPath().containsKey(parentPath)) {
          ctx.getTypeByPath().put(parentPath, domainType);
        }
        if (domainType.getTypeCollections() != null) {
          checkCollectionsAndAddToPaths(domainTypes, domainType, parentPath, ctx);
        }
        return;
      }
    }
    // Reached only when no type has the collection's type code; the message names that code and
    // the path where it was used, and this branch is not walked further.
    ctx.addValidationMessage(
        new ValidationMessage(
            "TYP",
            message(
                "domain.import.type.notExistingCollectionType", collectionTypeCode, parentPath)));
  }
}
