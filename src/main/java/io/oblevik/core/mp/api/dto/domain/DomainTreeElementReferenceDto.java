/*
 * A tree node that points at another type element by a path; it passes false for collection and
 * children to the parent, so it is never shown as either.
 */
package io.oblevik.core.mp.api.dto.domain;

public class DomainTreeElementReferenceDto extends DomainTreeElementDto {

    private final String path;

    public DomainTreeElementReferenceDto(int id, String code, String name, String path, boolean visible,
                                         boolean multiple, String collectionCode,
                                         String collectionParentTypeCode) {
        super(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, false, false);
        this.path = path;
    }

    /**
     * Path to referenced Type element.
     */
    public String getPath() {
        // A negative id marks the reference as broken, and the name is returned in place of the
        // path; for example, id -1 yields the name.
        if (isBroken())
            return name;
        return path;
    }

    /**
     * Returns true if this element is broken reference.
     */
    private boolean isBroken() {
        return id < 0;
    }
}
