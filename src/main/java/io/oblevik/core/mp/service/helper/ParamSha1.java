/*
 * Immutable value holding a parameter's id, code, last update date and digest, built either from
 * the four values or from a digest DTO.
 */
package io.oblevik.core.mp.service.helper;

import io.oblevik.core.mp.api.dto.extract.ParamDigestDto;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

/**
 * Digest (SHA-1 of header digest and matrix digest) of one parameter.
 */
@Getter
@ToString
public class ParamSha1 {

    private final int pid;
    private final String code;
    private final Date lastUpdate;
    private final String sha1;

    public ParamSha1(int pid, String code, Date lastUpdate, String sha1) {
        this.pid = pid;
        this.code = code;
        this.lastUpdate = lastUpdate;
        this.sha1 = sha1;
    }

    /**
     * Copies the DTO's lastupdate into lastUpdate and its digest into sha1; the other two values
     * keep their names.
     */
    public ParamSha1(ParamDigestDto dto) {
        this(dto.getPid(), dto.getCode(), dto.getLastupdate(), dto.getDigest());
    }
}
