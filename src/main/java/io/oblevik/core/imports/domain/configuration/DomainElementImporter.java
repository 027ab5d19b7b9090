/*
 * Imports a tree of XML domain elements into a profile, one level per recursive call. Each level
 * loads the existing children of its parent into the params and matches each XML element against
 * them. It then runs every configuration importer and writes the element and its references only
 * when something differs. After that it descends with child params. Existing elements that no XML
 * element claimed are passed to deleteUnused once the level's elements are all processed.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.service.domain.DomainElementService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DomainElementImporter {
    private final DomainElementImportParamsFactory domainElementImportParamsFactory;
    private final DomainElementFactory domainElementFactory;
    private final DomainElementImportHelper domainElementImportHelper;
    private final DomainElementService domainElementService;
    private final List<DomainConfigurationImporter> domainElementConfigurationImporters;

    public void importDomainElements(DomainImportContext domainImportContext) {
        DomainElementImportParams params = domainElementImportParamsFactory.create(domainImportContext);
        // The root level has no parent element.
        doImportElements(null, domainImportContext.getDomainElements(), domainImportContext, params);
    }

    private void doImportElements(DomainElementDto parent,
                                  List<DomainElement> domainElements,
                                  DomainImportContext ctx,
                                  DomainElementImportParams params) {
        // Must come first: it replaces the params' element map, which the lookups and removals
        // below work on.
        params.setElements(domainElementImportHelper.findAllChildren(ctx.getProfileCode(), parent));
        String currentProfileCode = ctx.getProfileCode();
        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();
        boolean snapshotImport = ctx.getImportConfiguration().isSnapshotImport();
        // Active versions are loaded once per level and shared by every element of it.
        Map<String, String> regionCodeToActiveVersionMapping = domainElementImportHelper.getActiveVersions(currentProfileCode);

        domainElements.forEach(xmlElement -> {
            ctx.notifyNextElement(xmlElement.getCode());
            domainImportStatus.incrementElement();
            DomainElementDto currentElement = domainElementImportHelper.getCurrentElement(params, xmlElement, currentProfileCode);
            DomainElementDto newElement = domainElementFactory.createBasicElementDto(
                    ctx.getProfileCode(), parent, currentElement, xmlElement
            );

            boolean isCurrentElementPresent = Objects.nonNull(currentElement);
            // Taking the matched element out of params keeps it from being treated as unused at
            // the end of this level.
            if (isCurrentElementPresent) {
                domainElementImportHelper.removeFromImportParameters(currentElement, params,
                        regionCodeToActiveVersionMapping, snapshotImport);
            }
            if (Objects.isNull(xmlElement.getRegionCode()) && Objects.isNull(xmlElement.getVersionNumber())) {
                domainElementImportHelper.deleteFromOtherRegions(xmlElement, currentProfileCode, params,
                        regionCodeToActiveVersionMapping, snapshotImport);
            }
            // This call also sets the child collection path and type id on params, which
            // getTypeAttribute and getParametersForChild read later in this iteration; it throws
            // IllegalStateException when the path cannot be resolved.
            DomainTypeCollectionDto typeCollectionDto =
                    params.getCollection(xmlElement.getCollectionCode(), xmlElement.getCollectionTypeCode());
            var domainElementImportContext = DomainElementImportContext.of(xmlElement, currentElement, ctx, params);
            domainElementConfigurationImporters.forEach(importer -> importer.process(domainElementImportContext));
            // Nothing is written when an existing element compares equal and no configuration
            // importer reported a difference.
            if (isCurrentElementPresent
                    && DomainComparator.isEquals(currentElement, xmlElement)
                    && ! domainElementImportContext.isDifference()
            ) {
                domainImportStatus.incrementElementTheSame();
            } else {
                domainElementImportHelper.fillElementDto(
                        newElement,
                        xmlElement,
                        typeCollectionDto,
                        domainElementImportContext.attributesImportContext(),
                        domainElementImportContext.extraAttributesImportContext(),
                        currentProfileCode
                );
                // Matching code and region updates the element in place; otherwise the complete
                // element is imported, passing the current element's id.
                if (isCurrentElementPresent && DomainComparator.isCodeAndRegionEqual(currentElement, xmlElement)) {
                    currentElement = domainElementService.updateElement(newElement,
                            domainElementImportHelper.getCurrentElementId(currentElement), currentProfileCode);
                } else {
                    currentElement = domainElementService.importCompleteElement(
                            newElement, domainElementImportHelper.getCurrentElementId(currentElement), currentProfileCode);
                }
                DomainConfigurationImportContext<DomainReferenceDto, Reference> referencesImportContext =
                        domainElementImportContext.referencesImportContext();
                // References are imported after the element is saved so they attach to the
                // returned element.
                currentElement = domainElementService.importReferences(referencesImportContext.getElementsAfterImport(),
                        currentElement, params.isDeleteUnused());
                // The argument is true when the element did not exist before.
                domainImportStatus.incrementElementsChanged(! isCurrentElementPresent);
            }
            // Runs before getParametersForChild so the child level already carries the product
            // path.
            params.setProductPath(currentElement);
            // With no children block the element's existing children go to deleteUnusedChild
            // instead of a recursive level.
            if (xmlElement.getChildren() != null) {
                doImportElements(currentElement, xmlElement.getChildren().getChildElement(), ctx,
                        params.getParametersForChild(xmlElement.getCode(), xmlElement.getCollectionCode()));
            } else {
                domainElementImportHelper.deleteUnusedChild(ctx.getProfileCode(), currentElement, params,
                        domainImportStatus, currentProfileCode);
            }
        });
        // By now params holds only the existing elements that no XML element matched.
        domainElementImportHelper.deleteUnused(params, domainImportStatus, currentProfileCode,
                regionCodeToActiveVersionMapping, ctx.getImportConfiguration());
    }


}
