package io.oblevik.core.mp.api.dto.domain;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Id, code and name shared by all domain configuration DTOs (types, collections, attributes,
 * elements). Equality covers these three fields.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class AbstractCommonDto implements Serializable {

    protected Integer id;

    protected String code;

    protected String name;

    protected AbstractCommonDto(String code) {
        this.code = code;
    }

    protected AbstractCommonDto(AbstractCommonDto source) {
        this.id = source.id;
        this.code = source.code;
        this.name = source.name;
    }

    public void copy(AbstractCommonDto previous) {
        this.id = previous.id;
        this.code = previous.code;
        this.name = previous.name;
    }
}
