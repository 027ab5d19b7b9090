/*
 * Input-side parameter level, stored in its parent's hierarchy with discriminator value "input"
 * and linked to its Parameter through the parameter_id_in column. It adds matching settings (a
 * matcher code, a reverse flag, a property, a level creator and a union flag) to what
 * ParameterLevel holds, and fixes its level type to INPUT for callers that branch on it.
 */
package io.oblevik.core.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.type.NumericBooleanConverter;

@Entity
@Getter
@Setter
@DiscriminatorValue("input")
public class InputLevel extends ParameterLevel {

    @Column(length = 30)
    private String matcher;

    /**
     * Stored as 0 or 1 in reverse_matcher.
     */
    @Column(name = "reverse_matcher")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean reverseMatcher;

    private String property;

    @Column(length = 100)
    private String levelCreator;

    /**
     * The Java name union maps to the column union_flag, stored as 0 or 1.
     */
    @Column(name = "union_flag")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean union;

    /**
     * Loaded lazily and left out of Jackson output, so serializing a level does not pull in the
     * Parameter.
     */
    @JsonIgnore
    @Getter(AccessLevel.PUBLIC)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parameter_id_in")
    private Parameter parameter;

    /**
     * Constant, so the level type follows from the subclass rather than from a stored value.
     */
    @Override
    public Type getLevelType() {
        return Type.INPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("InputLevel[").append(getCode());
        sb.append(", type=").append(getType());
        sb.append(", orderNo=").append(getOrderNo());
        sb.append(", type=").append(getLevelType());
        sb.append(", prop=").append(getProperty());
        // levelCreator appears only when set, while union is always printed.
        if (levelCreator != null)
            sb.append(", levelCreator=").append(levelCreator);
        sb.append(", union=").append(isUnion());
        sb.append(']');
        return sb.toString();
    }
}
