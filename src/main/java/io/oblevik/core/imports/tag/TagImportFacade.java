/*
 * Imports one tag, with allowUpdate deciding whether an existing tag may be overwritten.
 */
package io.oblevik.core.imports.tag;

import io.oblevik.core.mp.api.dto.category.TagDto;

@FunctionalInterface
public interface TagImportFacade {
    TagImportResult importTag(TagDto category, boolean allowUpdate);
}
