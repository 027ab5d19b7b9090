/*
 * Serializable summary of an element: its id, full path, region version and a growing
 * comma-separated list of session ids. The constants spell out the names of the path,
 * regionVersion and sessions properties.
 */
package io.oblevik.core.mp.api.dto.domain;

import java.io.Serial;
import java.io.Serializable;

import lombok.Getter;

@Getter
public class DomainElementInfo implements Serializable {

    public static final String PATH_PROP = "path";
    public static final String REGION_PROP = "regionVersion";
    public static final String SESSION_PROP = "sessions";

    @Serial
    private static final long serialVersionUID = 636512327809258561L;

    private int id;
    private String path;
    private String regionVersion;
    private StringBuilder sessions = new StringBuilder();

    public DomainElementInfo(int id, String fullPathToElement, String regionVersion) {
        this.id = id;
        this.path = fullPathToElement;
        this.regionVersion = regionVersion;
    }

    /**
     * Returns a new String snapshot, so later addSession calls don't change the returned value.
     */
    public String getSessions() {
        return sessions.toString();
    }

    /**
     * Puts a comma only between ids: adding "7" then "9" gives "7,9". Duplicates are not filtered
     * out.
     */
    public void addSession(String sessionId) {
        if (sessions.length() != 0) {
            sessions.append(",");
        }
        sessions.append(sessionId);
    }
}
