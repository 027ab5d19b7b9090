/*
 * Implements DomainReferenceMapper with null-safe copies. A list is mapped item by item, and a
 * single reference fills only code, path, collection id, collection code and parent id, reading
 * the nested collection and parent through helpers that allow them to be absent.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainReference;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;

import java.util.ArrayList;
import java.util.List;

public class DomainReferenceMapperImpl implements DomainReferenceMapper {

    @Override
    public List<DomainReferenceDto> toDto(List<DomainReference> model) {
        if ( model == null ) {
            return null;
        }

        // Size and order follow the input, and null elements stay null because toDto returns null
        // for them.
        List<DomainReferenceDto> list = new ArrayList<DomainReferenceDto>( model.size() );
        for ( DomainReference domainReference : model ) {
            list.add( toDto( domainReference ) );
        }

        return list;
    }

    @Override
    public DomainReferenceDto toDto(DomainReference model) {
        if ( model == null ) {
            return null;
        }

        DomainReferenceDto domainReferenceDto = new DomainReferenceDto();

        // The code is cut from the element path by getReferenceCodeFrom, so the path needs the
        // closing bracket that helper looks for.
        domainReferenceDto.setCode( getReferenceCodeFrom( model.getElementPath() ) );
        domainReferenceDto.setCollectionId( modelCollectionId( model ) );
        domainReferenceDto.setCollectionCode( modelCollectionCode( model ) );
        domainReferenceDto.setParentId( modelParentId( model ) );
        domainReferenceDto.setPath( model.getElementPath() );

        return domainReferenceDto;
    }

    /**
     * Returns int, so a missing collection gives a collection id of 0 rather than null, unlike the
     * parent id below.
     */
    private int modelCollectionId(DomainReference domainReference) {
        DomainTypeCollection collection = domainReference.getCollection();
        if ( collection == null ) {
            return 0;
        }
        return collection.getId();
    }

    private String modelCollectionCode(DomainReference domainReference) {
        DomainTypeCollection collection = domainReference.getCollection();
        if ( collection == null ) {
            return null;
        }
        return collection.getCode();
    }

    /**
     * Boxed Integer: a reference with no parent gets a null parent id.
     */
    private Integer modelParentId(DomainReference domainReference) {
        DomainElement parent = domainReference.getParent();
        if ( parent == null ) {
            return null;
        }
        return parent.getId();
    }
}
