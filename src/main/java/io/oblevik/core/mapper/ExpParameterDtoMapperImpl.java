/*
 * Implements ExpParameterDtoMapper with explicit null-safe copies. toExpParam flattens a
 * ParameterDto and its model source into the export DTO, with input and output levels mapped by
 * per-item helpers. toBasicParam rebuilds a ParameterDto from an export, turning the region code
 * into a RegionDto and the names into tags. toAiModelSource assembles the AiModelSourceDto record.
 * Upload dates cross between Date and LocalDateTime at UTC in both directions, so an upload time
 * keeps its instant through export and import.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.mp.api.dto.ExpAiModelSourceDto;
import io.oblevik.core.mp.api.dto.ExpInputLevelDto;
import io.oblevik.core.mp.api.dto.ExpOutputLevelDto;
import io.oblevik.core.mp.api.dto.ExpParameterDto;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ExpParameterDtoMapperImpl implements ExpParameterDtoMapper {

    @Override
    public ExpParameterDto toExpParam(ParameterDto parameterDto, AiModelSourceDto aiModelSourceDto) {
        // Null is returned only when both inputs are null; when just one is present, the other
        // side's fields stay unset.
        if ( parameterDto == null && aiModelSourceDto == null ) {
            return null;
        }

        ExpParameterDto expParameterDto = new ExpParameterDto();

        if ( parameterDto != null ) {
            // The region is flattened to its code by a helper that returns null when the parameter
            // has no region.
            expParameterDto.setRegion( parameterDtoRegionCode( parameterDto ) );
            expParameterDto.setProfileCode( parameterDto.getProfileCode() );
            expParameterDto.setCode( parameterDto.getCode() );
            expParameterDto.setLabel( parameterDto.getLabel() );
            expParameterDto.setDescription( parameterDto.getDescription() );
            expParameterDto.setInputLevels( inputLevelDtoListToExpInputLevelDtoList( parameterDto.getInputLevels() ) );
            expParameterDto.setOutputLevels( outputLevelDtoListToExpOutputLevelDtoList( parameterDto.getOutputLevels() ) );
            expParameterDto.setCategories( categoryDtoToName( parameterDto.getCategories() ) );
            // Flags and external query settings go across one to one, with no validation or
            // defaults.
            expParameterDto.setNullable( parameterDto.isNullable() );
            expParameterDto.setCacheable( parameterDto.isCacheable() );
            expParameterDto.setSort( parameterDto.getSort() );
            expParameterDto.setDictionary( parameterDto.isDictionary() );
            expParameterDto.setSlave( parameterDto.isSlave() );
            expParameterDto.setMasterName( parameterDto.getMasterName() );
            expParameterDto.setDistinct( parameterDto.isDistinct() );
            expParameterDto.setExternalSource( parameterDto.isExternalSource() );
            expParameterDto.setExternalInMemQuery( parameterDto.getExternalInMemQuery() );
            expParameterDto.setExternalNonMemQuery( parameterDto.getExternalNonMemQuery() );
            expParameterDto.setExternalFingerprintQuery( parameterDto.getExternalFingerprintQuery() );
            expParameterDto.setExternalDataSource( parameterDto.getExternalDataSource() );
            expParameterDto.setAutoRefresh( parameterDto.isAutoRefresh() );
            expParameterDto.setAutoRefreshPeriod( parameterDto.getAutoRefreshPeriod() );
            expParameterDto.setEagerReload( parameterDto.isEagerReload() );
            expParameterDto.setHotswapReload( parameterDto.isHotswapReload() );
        }
        // Runs even when parameterDto is null, so the model source can be exported on its own; a
        // null source leaves aiModelSource null.
        expParameterDto.setAiModelSource( aiModelSourceDtoToExpAiModelSourceDto( aiModelSourceDto ) );

        return expParameterDto;
    }

    @Override
    public ParameterDto toBasicParam(ExpParameterDto dto) {
        if ( dto == null ) {
            return null;
        }

        ParameterDto parameterDto = new ParameterDto();

        // The helper builds a RegionDto for any non-null export, so the result has a region object
        // even when the region code is null.
        parameterDto.setRegion( expParameterDtoToRegionDto( dto ) );
        // Categories come back as TagDto objects holding only names; input and output levels are
        // not restored here.
        parameterDto.setCategories( categoryNamesToCategoryDto( dto.getCategories() ) );
        parameterDto.setCode( dto.getCode() );
        parameterDto.setLabel( dto.getLabel() );
        parameterDto.setDescription( dto.getDescription() );
        parameterDto.setNullable( dto.isNullable() );
        parameterDto.setCacheable( dto.isCacheable() );
        parameterDto.setSort( dto.getSort() );
        parameterDto.setSlave( dto.isSlave() );
        parameterDto.setMasterName( dto.getMasterName() );
        parameterDto.setDistinct( dto.isDistinct() );
        parameterDto.setExternalSource( dto.isExternalSource() );
        parameterDto.setExternalInMemQuery( dto.getExternalInMemQuery() );
        parameterDto.setExternalNonMemQuery( dto.getExternalNonMemQuery() );
        parameterDto.setExternalFingerprintQuery( dto.getExternalFingerprintQuery() );
        parameterDto.setAutoRefresh( dto.isAutoRefresh() );
        parameterDto.setAutoRefreshPeriod( dto.getAutoRefreshPeriod() );
        parameterDto.setExternalDataSource( dto.getExternalDataSource() );
        parameterDto.setEagerReload( dto.isEagerReload() );
        parameterDto.setHotswapReload( dto.isHotswapReload() );
        parameterDto.setProfileCode( dto.getProfileCode() );
        parameterDto.setDictionary( dto.isDictionary() );
        // Only presence survives. An export with a model source entry gives true and one without
        // gives false.
        parameterDto.setAiModelSource( dto.getAiModelSource() != null );

        return parameterDto;
    }

    @Override
    public AiModelSourceDto toAiModelSource(ExpAiModelSourceDto dto, ParameterDto parameter, byte[] aiModelContent) {
        // Null only when all three arguments are null; otherwise the record is built from whatever
        // is present.
        if ( dto == null && parameter == null && aiModelContent == null ) {
            return null;
        }

        String fileName = null;
        LocalDateTime uploadDate = null;
        if ( dto != null ) {
            fileName = dto.getFileName();
            if ( dto.getUploadDate() != null ) {
                // The export Date is read as an instant and placed on the UTC clock, so an instant
                // of 12:00Z becomes LocalDateTime 12:00 whatever the JVM default zone is.
                uploadDate = LocalDateTime.ofInstant( dto.getUploadDate().toInstant(), ZoneId.of( "UTC" ) );
            }
        }
        byte[] model = null;
        if ( aiModelContent != null ) {
            // The byte array is copied, so later changes to the caller's array do not reach the
            // record.
            model = Arrays.copyOf( aiModelContent, aiModelContent.length );
        }

        // Constructor order is parameter, file name, upload date, then model bytes.
        AiModelSourceDto aiModelSourceDto = new AiModelSourceDto( parameter, fileName, uploadDate, model );

        return aiModelSourceDto;
    }

    private String parameterDtoRegionCode(ParameterDto parameterDto) {
        RegionDto region = parameterDto.getRegion();
        if ( region == null ) {
            return null;
        }
        return region.getCode();
    }

    /**
     * Only the file name and upload date are exported; the parameter and model bytes of the source
     * record are dropped. The LocalDateTime is read as UTC, the inverse of toAiModelSource, so
     * 12:00 becomes the instant 12:00Z.
     */
    protected ExpAiModelSourceDto aiModelSourceDtoToExpAiModelSourceDto(AiModelSourceDto aiModelSourceDto) {
        if ( aiModelSourceDto == null ) {
            return null;
        }

        ExpAiModelSourceDto expAiModelSourceDto = new ExpAiModelSourceDto();

        expAiModelSourceDto.setFileName( aiModelSourceDto.fileName() );
        if ( aiModelSourceDto.uploadDate() != null ) {
            expAiModelSourceDto.setUploadDate( Date.from( aiModelSourceDto.uploadDate().toInstant( ZoneOffset.UTC ) ) );
        }

        return expAiModelSourceDto;
    }

    protected ExpInputLevelDto inputLevelDtoToExpInputLevelDto(InputLevelDto inputLevelDto) {
        if ( inputLevelDto == null ) {
            return null;
        }

        ExpInputLevelDto expInputLevelDto = new ExpInputLevelDto();

        expInputLevelDto.setCode( inputLevelDto.getCode() );
        expInputLevelDto.setLabel( inputLevelDto.getLabel() );
        expInputLevelDto.setType( inputLevelDto.getType() );
        expInputLevelDto.setForeignKey( inputLevelDto.getForeignKey() );
        expInputLevelDto.setMatcher( inputLevelDto.getMatcher() );
        // Boolean flags are read through is-getters; all nine level fields go across without
        // conversion.
        expInputLevelDto.setReverseMatcher( inputLevelDto.isReverseMatcher() );
        expInputLevelDto.setLevelCreator( inputLevelDto.getLevelCreator() );
        expInputLevelDto.setProperty( inputLevelDto.getProperty() );
        expInputLevelDto.setUnion( inputLevelDto.isUnion() );

        return expInputLevelDto;
    }

    /**
     * A null list gives null, not an empty list. Size and order follow the input, and null items
     * stay null.
     */
    protected List<ExpInputLevelDto> inputLevelDtoListToExpInputLevelDtoList(List<InputLevelDto> list) {
        if ( list == null ) {
            return null;
        }

        List<ExpInputLevelDto> list1 = new ArrayList<ExpInputLevelDto>( list.size() );
        for ( InputLevelDto inputLevelDto : list ) {
            list1.add( inputLevelDtoToExpInputLevelDto( inputLevelDto ) );
        }

        return list1;
    }

    protected ExpOutputLevelDto outputLevelDtoToExpOutputLevelDto(OutputLevelDto outputLevelDto) {
        if ( outputLevelDto == null ) {
            return null;
        }

        ExpOutputLevelDto expOutputLevelDto = new ExpOutputLevelDto();

        expOutputLevelDto.setCode( outputLevelDto.getCode() );
        expOutputLevelDto.setLabel( outputLevelDto.getLabel() );
        expOutputLevelDto.setType( outputLevelDto.getType() );
        expOutputLevelDto.setForeignKey( outputLevelDto.getForeignKey() );
        // Output levels carry array and external flags instead of matcher settings, six fields in
        // all.
        expOutputLevelDto.setArray( outputLevelDto.isArray() );
        expOutputLevelDto.setExternal( outputLevelDto.isExternal() );

        return expOutputLevelDto;
    }

    /**
     * Same null and ordering rules as the input-level list helper.
     */
    protected List<ExpOutputLevelDto> outputLevelDtoListToExpOutputLevelDtoList(List<OutputLevelDto> list) {
        if ( list == null ) {
            return null;
        }

        List<ExpOutputLevelDto> list1 = new ArrayList<ExpOutputLevelDto>( list.size() );
        for ( OutputLevelDto outputLevelDto : list ) {
            list1.add( outputLevelDtoToExpOutputLevelDto( outputLevelDto ) );
        }

        return list1;
    }

    /**
     * The export's region code becomes a RegionDto carrying only that code. The null check matters
     * only for direct calls, because toBasicParam has already returned for a null DTO.
     */
    protected RegionDto expParameterDtoToRegionDto(ExpParameterDto expParameterDto) {
        if ( expParameterDto == null ) {
            return null;
        }

        RegionDto regionDto = new RegionDto();

        regionDto.setCode( expParameterDto.getRegion() );

        return regionDto;
    }
}
