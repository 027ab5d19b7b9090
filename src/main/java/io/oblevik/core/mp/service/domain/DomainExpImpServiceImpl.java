/*
 * Serves export data and region lookups for a profile. Element export and type export are passed
 * on to the two exporters inside read-only transactions. Region codes are projected from the
 * region service's DTOs, and the root type code is read through the type DAO.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.exports.domain.element.DomainElementExporter;
import io.oblevik.core.exports.domain.type.DomainTypeExporter;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainTypes;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.service.region.RegionService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class DomainExpImpServiceImpl implements DomainExpImpService {

    private final DomainTypeDao dtDao;
    private final RegionService regionService;
    private final DomainTypeExporter domainTypeExporter;
    private final DomainElementExporter domainElementExporter;


    @Override
    @Transactional(readOnly = true)
    public DomainElements findAllElements(String profile, Integer productId, String currentProfileCode) {
        return domainElementExporter.export(profile, productId, currentProfileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public DomainTypes findTypes(String profile) {
        return domainTypeExporter.export(profile);
    }

    @Override
    public List<String> getRegionCodes(String profileCode, String currentProfileCode) {
        // The mapping keeps every region's code as it is, duplicates included, and adds no
        // filtering of its own.
        return regionService.getAllRegions(profileCode,currentProfileCode)
                .stream()
                .map(RegionDto::getCode)
                .collect(Collectors.toList());
    }

    @Override
    public String getCurrentRootTypeCode(String code, String currentProductProfileCode) {
        // A null or empty code falls back to the second argument. For example, code null with
        // "BASE" resolves to "BASE", while code "X" stays "X".
        String profile = StringUtils.defaultIfEmpty(code, currentProductProfileCode);
        DomainType root = dtDao.findRoot(profile);
        // Null is returned, not thrown, when the DAO finds no root type for the resolved profile.
        if (root != null) {
            return root.getCode();
        }
        return null;
    }
}
