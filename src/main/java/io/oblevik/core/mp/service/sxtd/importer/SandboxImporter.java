/*
 * Loads a profile's stored context types, prepares the queue of changes needed to match an
 * imported bundle definition, and writes that queue through ContextTypesDefinitionService. prepare
 * falls back to an empty sandbox when the profile has no stored context. save applies the queue in
 * a fixed order: new types, then their attributes, then updates to existing types, then deletions.
 * Type ids are resolved by name from the service at each step, which makes types written earlier
 * in save visible to later steps.
 */
package io.oblevik.core.mp.service.sxtd.importer;

import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;
import io.oblevik.runtime.sandbox.GmoSandbox;
import io.oblevik.runtime.sandbox.GmoSandboxAttribute;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;
import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import java.util.Collection;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class SandboxImporter {

    private final ContextTypesDefinitionService service;
    
    private final ContextActionQueuePreparer preparer;

    @Autowired
    public SandboxImporter(ContextTypesDefinitionService service) {
        this.service = service;
        preparer = new ContextActionQueuePreparer();
    }
    
    public ContextActionQueue prepare(BundleDef def, String profile) {
        log.debug("enter prepare, profile={}", profile);
        
        GmoSandbox current = service.getContext(profile);
        if (current == null) {
            current = createEmptySandbox();
        }
        
        return preparer.prepare(current, def, profile);
    }
    
    private GmoSandbox createEmptySandbox() {
        Collection<GmoSandboxEntity> emptyList = Collections.emptyList();
        // Id 0 and no entities: with nothing to match, the preparer queues every imported entity
        // for creation and nothing for update or deletion.
        return new GmoSandbox(0, emptyList);
    }

    /**
     * Runs in one Spring transaction, so by default a runtime exception from any step rolls back
     * the writes made before it.
     */
    @Transactional
    public void save(ContextActionQueue queue) {
        log.debug("enter save, persisting sandbox action queue: \n{}", queue);
        long t = System.currentTimeMillis();
        
        String profile = queue.getProfile();
        BundleDef def = queue.getDef(); // table mapping data for new types

        // new types
        for (GmoSandboxEntity type : queue.getTypesToCreate()) {
            log.debug(" creating new type: {}", type);
            ContextTypeDto typeDto = convertToType(type, def);
            service.defineType(profile, typeDto);
        }
        // Attributes are added in a second pass, after every new type exists. An attribute of
        // non-simple type is resolved to a type id by name, and that name may point at another
        // type created in this same save.
        for (GmoSandboxEntity type : queue.getTypesToCreate()) {
            log.debug(" filling new type: {}", type);
            ContextTypeDto dbType = service.getTypeByName(type.getName(), profile);
            int typeId = dbType.getId();
            for (GmoSandboxAttribute attr : type.getAttributes()) {
                ContextAttributeDto dto = toDto(attr, typeId, null, profile);
                log.debug("   creating attr: {}", dto);
                service.defineAttribute(dto, profile);
            }
        }
        
        // updating types and attrs
        for (ContextTypeDiff diff : queue.getTypesToUpdate()) {
            log.debug(" updating: {}", diff.getTypeName());
            ContextTypeDto typeDto = service.getTypeByName(diff.getTypeName(), profile);
            updateType(diff, typeDto, queue);
        }
        
        // deleting types
        for (GmoSandboxEntity type : queue.getTypesToDelete()) {
            log.debug(" deleting: {}", type.getName());
            // The id comes from the current entity, because types queued for deletion exist only
            // on the stored side.
            service.deleteTypeFull(type.getId(), profile);
        }
        
        log.debug("leave save, time={}", System.currentTimeMillis() - t);
    }

    private void updateType(ContextTypeDiff diff, ContextTypeDto typeDto, ContextActionQueue queue) {
        
        String profileCode = queue.getProfile();

        // Metadata is rewritten from the imported entity but keeps the stored type id, so the
        // change targets the existing type.
        if (diff.isMetadataChanged()) {
            log.debug("   updating metadata to: {}", diff.getNext());
            ContextTypeDto nextDto = convertToType(diff.getNext(), queue.getDef());
            nextDto.setId(typeDto.getId());
            service.changeType(nextDto, profileCode);
        }
        
        for (GmoSandboxAttribute attr : diff.getAttrsToCreate()) {
            ContextAttributeDto dto = toDto(attr, typeDto.getId(), null, profileCode);
            log.debug("   creating attr: {}", dto);
            service.defineAttribute(dto, profileCode);
        }

        for (GmoSandboxAttribute attr : diff.getAttrsToUpdate()) {
            // A queued update carries the imported attribute, so the stored attribute's id is
            // looked up by type id and name before changing it.
            ContextAttributeDto currAttr = service.getAttributeByTypeIdAndName(typeDto.getId(), attr.getName());
            ContextAttributeDto dto = toDto(attr, typeDto.getId(), currAttr.getId(), profileCode);
            log.debug("   updating attr: {}", dto);
            service.changeAttribute(dto, profileCode);
        }

        for (GmoSandboxAttribute attr : diff.getAttrsToDelete()) {
            log.debug("   deleting attr: {}", attr);
            service.deleteAttribute(attr.getId());
        }
    }

    private ContextAttributeDto toDto(GmoSandboxAttribute attr, int typeId, Integer attrId, String profileCode) {
        ContextAttributeDto dto = new ContextAttributeDto();
        dto.setId(attrId);
        dto.setName(attr.getName());
        dto.setContainingTypeId(typeId);
        dto.setMultivalue(attr.isCollection());
        dto.setDescription(attr.getDescription());
        ContextDataTypeDto dataType;
        // Simple types map to a SMART_PARAM data type with no reference id. Any other type is
        // treated as a sandbox type whose id is looked up by name in the same profile, so that
        // type must already be stored.
        if (attr.isSimpleType()) {
            dataType = new ContextDataTypeDto("SMART_PARAM", attr.getType(), null);
        } else {
            dataType = new ContextDataTypeDto("SANDBOX", attr.getType(), service.getTypeByName(attr.getType(), profileCode).getId());
        }
        dto.setDataType(dataType);
        dto.setGmoColumnName(attr.getColumnName());
        // valueOf needs the binding to match an enum constant name exactly: an unknown value
        // throws IllegalArgumentException, and a null value throws NullPointerException.
        dto.setGmoPersistence(SandboxAttrGmoPersistence.valueOf(attr.getGmoBinding()));
        return dto;
    }

    private ContextTypeDto convertToType(GmoSandboxEntity type, BundleDef def) {
        ContextTypeDto dto = new ContextTypeDto();
        dto.setName(type.getName());
        dto.setDescription(type.getDesc());
        dto.setContextModel(type.isRoot());
        
        // The table name comes from the bundle definition's tuple for this type name; when there
        // is no such tuple, the table name stays unset.
        TupleDef mapping = def.getTupleDef(type.getName(), true);
        if (mapping != null) {
            dto.setGmoTableName(mapping.getTableName());
        }
        
        return dto;
    }    
 
}
