/*
 * Builds a work session element DTO from its stored form. The element's code and type are renamed,
 * and the session id, region version id and region code are read through null-safe helpers. The
 * remaining fields are copied as they are.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

public class WorkSessionElementMapperImpl implements WorkSessionElementMapper {

    @Override
    public WorkSessionElement toDto(WorkSessionElementJPA model) {
        if ( model == null ) {
            return null;
        }

        WorkSessionElement workSessionElement = new WorkSessionElement();

        workSessionElement.setElementCode( model.getCode() );
        workSessionElement.setElementType( model.getType() );
        // sessionId is set only when a session id was found, and otherwise the DTO keeps its own
        // value. The region fields below are set even when null.
        Integer id = modelWorkSessionId( model );
        if ( id != null ) {
            workSessionElement.setSessionId( id );
        }
        workSessionElement.setRegionVersionId( modelRegionVersionId( model ) );
        workSessionElement.setRegion( modelRegionVersionRegionCode( model ) );
        // The id follows the same rule: a null entity id leaves the DTO's id unchanged.
        if ( model.getId() != null ) {
            workSessionElement.setId( model.getId() );
        }
        workSessionElement.setCreateDate( model.getCreateDate() );
        workSessionElement.setOperationDate( model.getOperationDate() );
        workSessionElement.setOperation( model.getOperation() );
        workSessionElement.setElementId( model.getElementId() );
        workSessionElement.setBaseElementId( model.getBaseElementId() );
        workSessionElement.setGroupId( model.getGroupId() );
        workSessionElement.setProfileCode( model.getProfileCode() );

        return workSessionElement;
    }

    private Integer modelWorkSessionId(WorkSessionElementJPA workSessionElementJPA) {
        WorkSessionJPA workSession = workSessionElementJPA.getWorkSession();
        if ( workSession == null ) {
            return null;
        }
        return workSession.getId();
    }

    private Integer modelRegionVersionId(WorkSessionElementJPA workSessionElementJPA) {
        RegionVersion regionVersion = workSessionElementJPA.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        return regionVersion.getId();
    }

    /**
     * The region code comes straight from the region version, not from a nested region object, and
     * is null when the element has no region version.
     */
    private String modelRegionVersionRegionCode(WorkSessionElementJPA workSessionElementJPA) {
        RegionVersion regionVersion = workSessionElementJPA.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        return regionVersion.getRegionCode();
    }
}
