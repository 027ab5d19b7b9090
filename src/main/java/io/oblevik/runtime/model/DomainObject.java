package io.oblevik.runtime.model;

import java.util.List;

/**
 * A node of a domain tree, addressed by its path ("/" is the root, "/policy[P1]/risk[R2]" a
 * nested element).
 */
public interface DomainObject {

    String getPath();

    String getCode();

    String getName();

    /**
     * True when the attribute is defined on this node itself, not by its type.
     */
    boolean isLocalAttr(String attrCode);

    /**
     * The local attribute of that code, else the type-defined one, else null.
     */
    DomainAttribute getAttribute(String attrCode);

    List<DomainObject> getChildren(String collectionCode);

    DomainObject getChild(String collectionCode, String code);
}
