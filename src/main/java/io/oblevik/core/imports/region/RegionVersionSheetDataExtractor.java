/*
 * Reads region version rows from a spreadsheet sheet, links each to a region already present in
 * the given region map, drops region/profile groups with no active version, then saves the rest
 * through the processor and returns their ids keyed by version identifier. The extract method runs
 * three passes in order: reading rows, validating groups and saving. The processor is shared by
 * all of them: failures are reported to it, and its interrupted flag can end both the reading loop
 * and the saving loop early.
 */
package io.oblevik.core.imports.region;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.EXCEPTION;
import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.MISSING_ACTIVE_VERSION;
import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.MISSING_REGION;
import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.MISSING_VERSIONS;

@Slf4j
class RegionVersionSheetDataExtractor extends AbstractDataExtractor {

    /**
     * The processor handed to the superclass is the same one later used to report failures, check
     * for interrupts and save versions.
     */
    RegionVersionSheetDataExtractor(RegionExcelProcessor processor) {
        super(processor);
    }

    /**
     * Row 0 is passed on both sheet-level failures because real rows are numbered from 1. A result
     * is returned only when at least one version was saved.
     */
    Optional<Map<RegionVersionIdentifier, Integer>> extract(XSSFSheet versionSheet, Map<RegionIdentifier, Integer> savedRegions) {
        log.debug("extracting region versions from version sheet");
        Iterator<Row> versionIterator = getDataIterator(versionSheet);
        if (!versionIterator.hasNext()) {
            processor.onFailure(versionSheet.getSheetName(), 0, MISSING_VERSIONS);
            return Optional.empty();
        }
        List<ExtractedRegionVersion> extractedVersions = extractVersions(savedRegions, versionIterator);
        List<ExtractedRegionVersion> validExtractedVersions = getValidVersions(extractedVersions, versionSheet.getSheetName());

        Map<RegionVersionIdentifier, Integer> savedRegionVersionsIds = saveExtractedVersions(validExtractedVersions);
        // The map can be empty because every row missed its region, every group lacked an active
        // version, every save failed, or the saving loop stopped on an interrupt.
        if (savedRegionVersionsIds.isEmpty()) {
            processor.onFailure(versionSheet.getSheetName(), 0, MISSING_VERSIONS);
            return Optional.empty();
        }
        return Optional.of(savedRegionVersionsIds);
    }

    private List<ExtractedRegionVersion> extractVersions(Map<RegionIdentifier, Integer> savedRegions, Iterator<Row> versionIterator) {
        List<ExtractedRegionVersion> extractedVersions = new ArrayList<>();
        // The interrupt check runs before each row, so rows read up to that point are kept. If the
        // flag is still set when saving starts, the save loop stops at once.
        while (!processor.isInterrupted() && versionIterator.hasNext()) {
            extractVersion(processor, versionIterator.next(), savedRegions)
                    .ifPresent(extractedVersions::add);
        }
        return extractedVersions;
    }

    private Map<RegionVersionIdentifier, Integer> saveExtractedVersions(List<ExtractedRegionVersion> correctExtractedVersions) {
        Map<RegionVersionIdentifier, Integer> savedRegionVersionsIds = new HashMap<>();
        for (ExtractedRegionVersion extractedVersion : correctExtractedVersions) {
            if (processor.isInterrupted()) break;
            // The map is a HashMap, so a later save with the same identifier replaces the earlier
            // id.
            saveVersion(extractedVersion).ifPresent(regionVersionExtractInfo ->
                    savedRegionVersionsIds.put(regionVersionExtractInfo.regionVersionIdentifier, regionVersionExtractInfo.id));
        }
        return savedRegionVersionsIds;
    }

    private Optional<ExtractedRegionVersion> extractVersion(RegionExcelProcessor processor, Row from, Map<RegionIdentifier, Integer> savedRegions) {
        // Columns are used by index as profile code, region code, version number, description and
        // active flag.
        String[] values = readNValuesFrom(5, from);
        log.debug("extracted version entry:{}", (Object) values);

        // POI row indexes start at 0, so index 4 is reported as row 5, matching the sheet's
        // visible numbering.
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();
        String profileCode = values[0];
        String regionCode = values[1];
        Integer regionId = savedRegions.get(getRegionIdentifier(profileCode, regionCode));
        // A row whose profile and region pair is not in savedRegions is reported as MISSING_REGION
        // with no exception, and then skipped.
        if (regionId == null) {
            processor.onFailure(sheetName, rowNo, MISSING_REGION, null);
            return Optional.empty();
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case. Values such as
        // "yes", "1" or null become false.
        RegionVersionDto version = createRegionVersion(regionCode, regionId, values[2], values[3], Boolean.parseBoolean(values[4]));
        return Optional.of(new ExtractedRegionVersion(rowNo, profileCode, sheetName, version));
    }

    private Optional<RegionVersionExtractInfo> saveVersion(ExtractedRegionVersion versionInfo) {
        try {
            // An empty result drops the row without a report here. An exception is reported as
            // EXCEPTION for that row, and saving goes on with the next version.
            OptionalInt optionalId = processor.processVersionAndGetId(versionInfo.regionVersionDto, versionInfo.sheetName, versionInfo.rowNumber);
            if (optionalId.isPresent()) {
                // The identifier is built from the same profile code, region code and number that
                // the result map uses as its key.
                return Optional.of(new RegionVersionExtractInfo(optionalId.getAsInt(),
                        createVersionIdentifier(versionInfo.profileCode, versionInfo.regionVersionDto.getRegionCode(), versionInfo.regionVersionDto.getNumber())));
            } else return Optional.empty();
        } catch (Exception e) {
            processor.onFailure(versionInfo.sheetName, versionInfo.rowNumber, EXCEPTION, e);
            return Optional.empty();
        }
    }

    private RegionVersionDto createRegionVersion(String regionCode, Integer regionId, String number, String desc, Boolean active) {
        RegionVersionDto version = new RegionVersionDto();
        version.setRegionId(regionId);
        version.setRegionCode(regionCode);
        version.setNumber(number);
        version.setDescription(desc);
        version.setActive(active);
        return version;
    }

    private RegionVersionIdentifier createVersionIdentifier(String profileCode, String regionCode, String versionNumber) {
        return new RegionVersionIdentifier(profileCode, regionCode, versionNumber);
    }

    // drops every region/profile group that has no active version
    private List<ExtractedRegionVersion> getValidVersions(List<ExtractedRegionVersion> extractedVersions, String versionSheetName) {
        // Lombok equality on the holder puts rows with equal region and profile codes into one
        // group.
        Map<RegionProfileHolder, List<ExtractedRegionVersion>> groupedVersions = extractedVersions.stream()
                .collect(Collectors.groupingBy(info -> new RegionProfileHolder(info.regionVersionDto.getRegionCode(), info.profileCode)));
        List<RegionProfileHolder> notValidHolders = checkNotActiveVersions(groupedVersions.entrySet());
        // Only one failure is reported however many groups are invalid. For example, two groups
        // without an active version give one report and two debug lines.
        if (!notValidHolders.isEmpty()) processor.onFailure(versionSheetName, 0, MISSING_ACTIVE_VERSION);
        for (RegionProfileHolder notValidHolder : notValidHolders) {
            log.debug("removing not valid versions from region:{} and profile:{}", notValidHolder.regionCode, notValidHolder.profileCode);
            groupedVersions.remove(notValidHolder);
        }

        // Values come from a HashMap, so the output does not follow sheet row order.
        return groupedVersions.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * A group whose active flags are [false, false] is returned for removal, while [false, true]
     * is kept.
     */
    private List<RegionProfileHolder> checkNotActiveVersions(Set<Map.Entry<RegionProfileHolder, List<ExtractedRegionVersion>>> entries) {
        return entries.stream().filter(entry ->
                entry.getValue().stream()
                        .noneMatch(info -> info.regionVersionDto.isActive())).
                map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Pairs a saved id with its identifier so that both can go into the result map.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    private class RegionVersionExtractInfo {
        private final int id;
        private final RegionVersionIdentifier regionVersionIdentifier;
    }

    /**
     * Carries the row number and sheet name so that a save failure can still point at its source
     * row.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    private class ExtractedRegionVersion {
        private final int rowNumber;
        private final String profileCode;
        private final String sheetName;
        private final RegionVersionDto regionVersionDto;
    }

    /**
     * Value key for grouping. Equality comes from both codes.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    private class RegionProfileHolder {
        private final String regionCode;
        private final String profileCode;
    }
}
