/*
 * Output-side parameter level, stored with discriminator value "output" and linked to its
 * Parameter through parameter_id_out, a column separate from the input side's parameter_id_in. It
 * adds two flags, array support and external, each stored as 0 or 1, and fixes its level type to
 * OUTPUT.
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
@DiscriminatorValue("output")
public class OutputLevel extends ParameterLevel {

    /**
     * Атрибут, который определяет подерживаемость массивов как параметра
     */
    @Column(name = "ARRAY_FLAG")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean array;

    /**
     * Column EXTERNAL_FLAG, stored as 0 or 1.
     */
    @Column(name = "EXTERNAL_FLAG")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean external;

    /**
     * Lazy and hidden from Jackson, like the input side's link.
     */
    @JsonIgnore
    @Getter(AccessLevel.PUBLIC)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parameter_id_out")
    private Parameter parameter;

    /**
     * Always OUTPUT, whatever is stored in the row.
     */
    @Override
    public Type getLevelType() {
        return Type.OUTPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("OutputLevel[").append(getCode());
        sb.append(", type=").append(getType());
        sb.append(", orderNo=").append(getOrderNo());
        sb.append(", type=").append(getLevelType());
        // Both flags are printed only when true, so a level with neither shows just its code,
        // type, order number and level type.
        if (array)
            sb.append(", array");
        if (external)
            sb.append(", external");
        sb.append(']');
        return sb.toString();
    }
}
