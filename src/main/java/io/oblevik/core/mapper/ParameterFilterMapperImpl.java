/*
 * Builds a parameter filter DTO from the entity. It copies the scalar fields directly and reads
 * the owner's login and id through null-safe helpers, so a filter with no owner still maps.
 */
package io.oblevik.core.mapper;

import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.core.domain.mp.ParameterFilter;
import io.oblevik.core.mp.api.dto.ParameterFilterDto;

public class ParameterFilterMapperImpl implements ParameterFilterMapper {

    @Override
    public ParameterFilterDto entityToDto(ParameterFilter entity) {
        if ( entity == null ) {
            return null;
        }

        ParameterFilterDto parameterFilterDto = new ParameterFilterDto();

        parameterFilterDto.setOwner( entityOwnerLogin( entity ) );
        parameterFilterDto.setOwnerId( entityOwnerId( entity ) );
        parameterFilterDto.setDescription( entity.getDescription() );
        parameterFilterDto.setName( entity.getName() );
        parameterFilterDto.setId( entity.getId() );
        parameterFilterDto.setFilter( entity.getFilter() );
        parameterFilterDto.setGlobal( entity.isGlobal() );

        return parameterFilterDto;
    }

    /**
     * Returns the owner's login, or null when the filter has no owner, so entityToDto does not
     * throw on filters without an owner.
     */
    private String entityOwnerLogin(ParameterFilter parameterFilter) {
        SystemUserJPA owner = parameterFilter.getOwner();
        if ( owner == null ) {
            return null;
        }
        return owner.getLogin();
    }

    /**
     * Applies the same null guard as entityOwnerLogin, here for the owner's numeric id.
     */
    private Integer entityOwnerId(ParameterFilter parameterFilter) {
        SystemUserJPA owner = parameterFilter.getOwner();
        if ( owner == null ) {
            return null;
        }
        return owner.getId();
    }
}
