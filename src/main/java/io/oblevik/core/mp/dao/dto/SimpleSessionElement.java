/*
 * Carries one element of a work session: session id, element type, code and id, operation and
 * rvid, with user and publication date added afterwards through chainable setters; toString leaves
 * out user and date.
 */
package io.oblevik.core.mp.dao.dto;

import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString(exclude = {"user", "publicationDate"})
public class SimpleSessionElement {
    private int sid;
    private MpElementType elementType;
    private MpOperation operation;
    private String elementCode;
    private int elementId;
    private int rvid;
    private String user;
    private Date publicationDate;

    public SimpleSessionElement(
            int sid, String elementCode, int elementId, MpElementType elementType, MpOperation operation, int rvid) {
        this.sid = sid;
        this.elementCode = elementCode;
        this.elementId = elementId;
        this.elementType = elementType;
        this.operation = operation;
        this.rvid = rvid;
    }

    // Returns this so user and date chain onto construction, e.g. new
    // SimpleSessionElement(...).withUser(u).withPublicationDate(d).
    public SimpleSessionElement withUser(String user) {
        this.user = user;
        return this;
    }

    public SimpleSessionElement withPublicationDate(Date date) {
        this.publicationDate = date;
        return this;
    }

}
