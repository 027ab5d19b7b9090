/*
 * Unchecked not-found error for a domain element, looked up either by numeric id or by path within
 * a profile.
 */
package io.oblevik.core.exception.domain;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.Getter;

@Getter
public class DomainElementNotFoundException extends OblevikRuntimeException {

    private static final String MISSING_DOMAIN_ID_EXCEPTION = "Missing domain element for id: %d";
    private static final String MISSING_DOMAIN_NAME_EXCEPTION = "Missing domain element for path: %s in profile: %s";
    /**
     * Each constructor sets only one of path and id, so the other stays null; the profile appears
     * only in the message.
     */
    private String path;
    private Integer id;

    public DomainElementNotFoundException(Integer id) {
        super(String.format(MISSING_DOMAIN_ID_EXCEPTION, id));
        this.id = id;
    }

    public DomainElementNotFoundException(String path, String profile) {
        super(String.format(MISSING_DOMAIN_NAME_EXCEPTION, path, profile));
        this.path = path;
    }
}
