/*
 * Post-import visitor that archives the domain type attributes collected for deletion during
 * import, instead of removing their rows. DomainTypeAttributeImporter queues the leftovers when
 * delete-unused is set. Each attribute is marked archived, merged into the persistence context,
 * and counted as deleted on the import status. Because findAllByTypeAndArchiveFalse skips archived
 * rows, later imports no longer match these attributes.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.DomainPostImportVisitor;

import jakarta.persistence.EntityManager;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(2)
@Component
@Slf4j
@AllArgsConstructor
public class DomainTypeAttributeDeletePostImportVisitor implements DomainPostImportVisitor {

    private final EntityManager entityManager;

    @Override
    public void visit(DomainImportContext domainImportContext) {
        List<DomainTypeAttribute> domainTypeAttributesToDelete = domainImportContext.getDomainTypeAttributesToDelete();

        // CollectionUtils.isEmpty treats both a null list and an empty list as nothing to do.
        if (CollectionUtils.isEmpty(domainTypeAttributesToDelete)) {
            log.debug("No domain type attributes to delete. skipping");
            return;
        }

        for (DomainTypeAttribute domainTypeAttribute : domainTypeAttributesToDelete) {
            deleteDomainTypeAttribute(domainTypeAttribute, domainImportContext);
        }
    }

    private void deleteDomainTypeAttribute(DomainTypeAttribute domainTypeAttribute, DomainImportContext domainImportContext) {
        // archive runs before merge so that the merged state carries the archive flag.
        domainTypeAttribute.archive();
        entityManager.merge(domainTypeAttribute);
        domainImportContext.getDomainImportStatus().incrementTypeAttributeDeleted();
    }

}
