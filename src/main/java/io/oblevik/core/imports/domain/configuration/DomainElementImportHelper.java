/*
 * Supports importing XML domain elements over stored ones. It copies XML values onto a DTO, finds
 * the stored element an XML element corresponds to, and removes stored elements. Candidate stored
 * elements live in DomainElementImportParams, keyed by code and collection. getCurrentElement
 * reads them, and removeFromImportParameters strikes entries from them. deleteUnused later removes
 * whatever getElementsToDelete returns. Region lookups go through RegionService, tag lookups
 * through TagService, and removals and descendant counts through DomainElementService.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.ImportConfiguration;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
class DomainElementImportHelper {

  private final TagService tagService;
  private final RegionService regionService;
  private final DomainElementService domainElementService;

  /**
   * Overwrites code, name, description and collection id from the XML. The region version id is
   * only set when the XML names a region, so a blank region code keeps whatever the DTO already
   * had. Attributes and extra attributes take the merged lists produced by the comparison
   * contexts.
   */
  void fillElementDto(DomainElementDto elementDto,
                      DomainElement xmlElement,
                      DomainTypeCollectionDto typeCollectionDto,
                      DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> attributeStats,
                      DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> extraAttributeStats,
                      String currentProfileCode) {
    elementDto.setCode(xmlElement.getCode());
    elementDto.setName(xmlElement.getName());
    elementDto.setDescription(xmlElement.getDescription());
    elementDto.setCollectionId(typeCollectionDto.getId());

    if (StringUtils.isNotBlank(xmlElement.getRegionCode())) {
      RegionVersionDto region = getRegionVersionDto(xmlElement, currentProfileCode);
      // An unresolved region version clears the version id instead of keeping the old one.
      elementDto.setRegionVersionId(region == null ? null : region.getId());
    }

    elementDto.setAttributes(attributeStats.getElementsAfterImport());
    elementDto.setExtraAttributes(extraAttributeStats.getElementsAfterImport());

    // A missing tags block keeps the stored tags, matching isTagChanged. Any present block, even
    // an empty one, replaces them with the result of getExistingTagDtos.
    if (xmlElement.getTags() == null) {
      return;
    }
    DomainTagsHelper domainTagsHelper = new DomainTagsHelper(tagService);
    elementDto.setTags(domainTagsHelper.getExistingTagDtos(xmlElement));
  }

  Integer getCurrentElementId(DomainElementDto element) {
    return Objects.isNull(element) ? null : element.getId();
  }

  /**
   * Maps region code to active version number. Collectors.toMap throws IllegalStateException if
   * two versions share a region code, and NullPointerException if a version number is null.
   */
  Map<String, String> getActiveVersions(String currentProfileCode) {
    return regionService.getUserActiveVersions(currentProfileCode).stream()
        .collect(Collectors.toMap(RegionVersionDto::getRegionCode, RegionVersionDto::getNumber));
  }

  /**
   * Global elements are struck by code and collection. Regional ones are struck under their own
   * version number and, outside snapshot imports, also under the region's active version when that
   * differs. Example: an element in version 2 with active version 3 strikes both the version 2 and
   * version 3 entries.
   */
  void removeFromImportParameters(DomainElementDto element,
                                  DomainElementImportParams importParameters,
                                  Map<String, String> regionCodeToActiveVersionMapping,
                                  boolean snapshotImport) {
    if (element.isGlobal()) {
      importParameters.removeElement(element.getCode(), element.getCollectionCode());
    } else {
      importParameters.removeElement(element.getCode(), element.getCollectionCode(), element.getRegionNumber());
      String activeVersionNumber = regionCodeToActiveVersionMapping.get(element.getRegionCode());

      if (!snapshotImport && !isElementAttachedToActiveVersion(activeVersionNumber, element.getRegionNumber())) {
        importParameters.removeElement(element.getCode(), element.getCollectionCode(), activeVersionNumber);
      }
    }
  }

  /**
   * Keys the candidates by version number, with global candidates under a fixed marker. It then
   * tries the XML's version, or the marker when the XML has no region, and falls back to
   * getCurrentActiveElement on a miss.
   */
  DomainElementDto getCurrentElement(DomainElementImportParams importParameters, DomainElement xmlElement, String currentProfileCode) {
    String noRegionVersionIdentifier = "noVersion";

    Map<String, DomainElementDto> versionToElementMapping = createElementMapping(importParameters, xmlElement, noRegionVersionIdentifier);

    String elementIdentifier = getElementIdentifier(xmlElement, noRegionVersionIdentifier);

    if (versionToElementMapping.containsKey(elementIdentifier)) {
      return versionToElementMapping.get(elementIdentifier);
    }
    return getCurrentActiveElement(xmlElement, noRegionVersionIdentifier, versionToElementMapping, currentProfileCode);
  }

  private Map<String, DomainElementDto> createElementMapping(DomainElementImportParams importParameters,
                                                             DomainElement xmlElement,
                                                             String noRegionVersionIdentifier) {
    return importParameters.getElement(xmlElement.getCode(), xmlElement.getCollectionCode())
        .stream()
        .collect(Collectors.toMap(element -> element.isGlobal() ? noRegionVersionIdentifier : element.getRegionNumber(), Function.identity()));
  }

  private String getElementIdentifier(DomainElement xmlElement, String noRegionVersionIdentifier) {
    return StringUtils.isEmpty(xmlElement.getRegionCode()) ? noRegionVersionIdentifier : xmlElement.getVersionNumber();
  }

  private DomainElementDto getCurrentActiveElement(DomainElement xmlElement,
                                                   String noRegionVersionIdentifier,
                                                   Map<String, DomainElementDto> versionToElementMapping,
                                                   String currentProfileCode) {
    // On this path a regionless XML element found no global candidate, so it takes the candidate
    // in the active version of a region found among the candidates. A regional XML element without
    // a version takes its own region's active version. A regional XML element whose version missed
    // falls back to the global candidate. Example: no region in the XML, candidates in versions 1
    // and 2, active version 2, so the version 2 element is returned.
    if (StringUtils.isEmpty(xmlElement.getRegionCode())) {
      if (versionToElementMapping.isEmpty()) {
        return null;
      }
      return versionToElementMapping.get(getActiveVersionNumber(getRegionCode(versionToElementMapping), currentProfileCode));
    } else if (StringUtils.isEmpty(xmlElement.getVersionNumber())) {
      return versionToElementMapping.get(getActiveVersionNumber(xmlElement.getRegionCode(), currentProfileCode));
    }
    return versionToElementMapping.get(noRegionVersionIdentifier);
  }

  /**
   * When several candidates have a version number, HashMap iteration order decides which candidate
   * supplies the region code.
   */
  private String getRegionCode(Map<String, DomainElementDto> versionToElementMapping) {
    return versionToElementMapping.entrySet()
        .stream()
        .filter(entry -> Objects.nonNull(entry.getValue().getRegionNumber()))
        .findFirst()
        .map(entry -> entry.getValue().getRegionCode())
        .orElseThrow(() -> new IllegalStateException("there are no elements attached to region"));
  }

  private String getActiveVersionNumber(String regionCode, String currentProfileCode) {
    RegionVersionDto activeVersion = getActiveVersion(regionCode, currentProfileCode);
    return activeVersion == null ? null : activeVersion.getNumber();
  }

  /**
   * With an explicit version number, the version is looked up under the XML element's own profile.
   * Without one, the current profile's version of that region is used.
   */
  private RegionVersionDto getRegionVersionDto(DomainElement xmlElement, String currentProfileCode) {
    RegionVersionDto region;
    if (StringUtils.isNotBlank(xmlElement.getVersionNumber())) {
      region = regionService.findExistingVersionBy(xmlElement.getProfile(), xmlElement.getRegionCode(),
          xmlElement.getVersionNumber());
    } else {
      region = regionService.findVersionForCurrentProfileBy(xmlElement.getRegionCode(), currentProfileCode);
    }
    return region;
  }

  /**
   * Does nothing unless deleteUnused is set. Each element returned by findAllChildren has its
   * descendants counted into the status before it is removed, since the count must be taken while
   * they still exist. Head elements pass a null copy-from id.
   */
  void deleteUnusedChild(String profileCode,
                         DomainElementDto element,
                         DomainElementImportParams importParameters,
                         DomainImportStatus status,
                         String currentProfileCode) {
    if (!importParameters.isDeleteUnused()) {
      return;
    }
    for (DomainElementDto children : findAllChildren(profileCode, element)) {
      status.incrementElementDeleted(domainElementService.countAllDescendant(children.getId(),
          children.isHead() ? null : children.getCopyFromId(), currentProfileCode));
      domainElementService.remove(children, currentProfileCode);
    }
  }

  /**
   * Simple-XML and snapshot imports remove every listed element. Other imports only remove global
   * or active-version elements, and for a one-product import only those under the imported
   * product. Example: in a normal import, an element in version 1 of a region whose active version
   * is 2 is kept.
   */
  void deleteUnused(DomainElementImportParams importParameters,
                    DomainImportStatus status,
                    String currentProfileCode,
                    Map<String, String> regionCodeToActiveVersionMapping,
                    ImportConfiguration importConfiguration
  ) {
    if (importParameters.isDeleteUnused()) {
      for (DomainElementDto elementToDelete : importParameters.getElementsToDelete()) {
        if (importConfiguration.isSimpleXml() || importConfiguration.isSnapshotImport() ||
            isElementToDelete(importParameters, regionCodeToActiveVersionMapping, elementToDelete)) {
          status.incrementElementDeleted(
              domainElementService.countAllDescendant(elementToDelete.getId(), elementToDelete.isHead() ? null : elementToDelete.getCopyFromId(),
                  currentProfileCode));
          domainElementService.remove(elementToDelete, currentProfileCode);
        }
      }
    }
  }

  Collection<DomainElementDto> findAllChildren(String profileCode,
                                               DomainElementDto parent) {
    return domainElementService.findAllChildren(profileCode, parent);
  }

  private boolean isElementToDelete(DomainElementImportParams importParameters,
                                    Map<String, String> regionCodeToActiveVersionMapping,
                                    DomainElementDto elementToDelete) {
    return isGlobalOrAttachedToActiveVersion(regionCodeToActiveVersionMapping, elementToDelete)
        && (!importParameters.isOneProduct() || importParameters.isChildOfImportedProduct(elementToDelete));
  }

  private boolean isGlobalOrAttachedToActiveVersion(Map<String, String> regionCodeToActiveVersionMapping, DomainElementDto elementToDelete) {
    return isGlobalElement(elementToDelete)
        || isElementAttachedToActiveVersion(regionCodeToActiveVersionMapping.get(elementToDelete.getRegionCode()), elementToDelete.getRegionNumber());
  }

  /**
   * StringUtils.equals treats two nulls as equal, so an element with no version number matches a
   * region that has no active version.
   */
  private boolean isElementAttachedToActiveVersion(String activeVersionNumber, String number) {
    return StringUtils.equals(activeVersionNumber, number);
  }

  private boolean isGlobalElement(DomainElementDto element) {
    return Objects.isNull(element.getRegionNumber());
  }

  private RegionVersionDto getActiveVersion(String regionCode, String currentProfileCode) {
    return regionService.findVersionForCurrentProfileBy(regionCode, currentProfileCode);
  }

  /**
   * Each same-code element from another region is struck from the params before it is removed, so
   * later lookups in params no longer return it.
   */
  void deleteFromOtherRegions(DomainElement xmlElement, String currentProfileCode, DomainElementImportParams params,
                              Map<String, String> regionCodeToActiveVersionMapping, boolean snapshotImport) {
    List<DomainElementDto> elementsFromOtherRegions = params.getElementsFromOtherRegions(xmlElement);
    for (DomainElementDto domainElement : elementsFromOtherRegions) {

      removeFromImportParameters(domainElement, params, regionCodeToActiveVersionMapping, snapshotImport);
      domainElementService.remove(domainElement, currentProfileCode);
    }
  }

}
