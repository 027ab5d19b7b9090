/*
 * Reads the regions sheet in two passes. The first pass turns every data row into a RegionDto
 * tagged with its sheet name and 1-based row number. The second pass imports each one through the
 * processor and collects a map from (profile code, region code) identifier to database id. A
 * failing row is reported as EXCEPTION and skipped, except for MissingProfileRightsException,
 * which aborts the load. An empty map is reported as MISSING_REGIONS and returned as an empty
 * Optional, which stops the later sheets. Both passes stop when the processor reports an
 * interruption.
 */
package io.oblevik.core.imports.region;

import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.EXCEPTION;
import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.MISSING_REGIONS;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

@Slf4j
class RegionSheetDataExtractor extends AbstractDataExtractor {

    RegionSheetDataExtractor(RegionExcelProcessor processor) {
        super(processor);
    }

    Optional<Map<RegionIdentifier, Integer>> extract(XSSFSheet regionSheet) throws MissingProfileRightsException {
        log.debug("extracting regions from region sheet");
        Map<RegionIdentifier, Integer> savedRegionsIds = new HashMap<>();
        List<ExtractedRegion> extractedRegions = extractRegions(regionSheet);

        for (ExtractedRegion extractedRegion: extractedRegions) {
            // If interrupted part-way, the regions saved so far are still returned, unless there
            // are none.
            if (processor.isInterrupted()) {
                break;
            }
            importRegion(extractedRegion)
                    .ifPresent(savedRegion -> savedRegionsIds.put(savedRegion.regionIdentifier, savedRegion.id));
        }

        if (savedRegionsIds.isEmpty()) {
            // Row 0 marks a failure of the whole sheet rather than of a data row.
            processor.onFailure(regionSheet.getSheetName(), 0, MISSING_REGIONS);
            return Optional.empty();
        } else {
            return Optional.of(savedRegionsIds);
        }
    }

    private List<ExtractedRegion> extractRegions(XSSFSheet regionSheet) {
        Iterator<Row> regionIterator = getDataIterator(regionSheet);
        List<ExtractedRegion> extractedRegions = new ArrayList<>();

        while (!processor.isInterrupted() && regionIterator.hasNext()) {
            extractedRegions.add(extractRegion(regionIterator.next()));
        }

        return extractedRegions;
    }

    private ExtractedRegion extractRegion(Row from) {
        // Columns are read in order: profile code, region code, description.
        String[] values = readNValuesFrom(3, from);
        log.debug("extracted region values:{}", (Object) values);
        String profileCode = values[0];
        String regionCode = values[1];
        String description = values[2];
        RegionDto region = createRegion(profileCode, regionCode, description);
        // POI row numbers start at 0; adding 1 gives the number shown in Excel, so getRowNum() 4
        // is reported as row 5.
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();
        return new ExtractedRegion(rowNo, sheetName, region);
    }

    private Optional<SavedRegion> importRegion(ExtractedRegion extractedRegion) throws MissingProfileRightsException {
        RegionDto regionDto = extractedRegion.regionDto;
        String sheetName = extractedRegion.sheetName;
        int rowNumber = extractedRegion.rowNumber;

        try {
            int id = processor.processRegionAndGetId(regionDto, sheetName, rowNumber);
            // The identifier uses the DTO's profile code, which createRegion has already
            // upper-cased.
            return Optional.of(new SavedRegion(id, getRegionIdentifier(regionDto.getProfileCode(), regionDto.getCode())));
        } catch (MissingProfileRightsException e) {
            throw e;
        } catch (Exception e) {
            processor.onFailure(sheetName, rowNumber, EXCEPTION, e);
            return Optional.empty();
        }
    }


    private RegionDto createRegion(String profileCode, String code, String desc) {
        RegionDto region = new RegionDto(code);
        // The profile code is normalised to upper case before import, and the same value feeds the
        // RegionIdentifier key.
        region.setProfileCode(profileCode.toUpperCase());
        region.setDescription(desc);
        region.setDefaultInitialVersion();
        return region;
    }

    @Value
    private class ExtractedRegion {
        private int rowNumber;
        private String sheetName;
        private RegionDto regionDto;
    }

    @Value
    private class SavedRegion {
        private int id;
        private RegionIdentifier regionIdentifier;
    }
}
