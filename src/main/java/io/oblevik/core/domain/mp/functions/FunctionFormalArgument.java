package io.oblevik.core.domain.mp.functions;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

/**
 * One formal argument of a script function: a name and a data type, plus the class name for the
 * class kinds. Like its DTO twin, it is compared by name alone.
 */
@Entity
@Getter
@Setter
public class FunctionFormalArgument {

    public static final String DEFAULT_CONTEXT_NAME = "ctx";

    @Id
    @SequenceGenerator(name = "functionformalargument_id_generator", sequenceName = "SEQ_FUNCTION_FORMAL_ARGUMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "functionformalargument_id_generator")
    private int id;

    @Column(nullable = false, length = 40)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private FunctionArgumentDataType dataType;

    @Column(length = 200)
    private String specifiedClassCanonicalName;

    /** The evaluation context argument "ctx" that structured argument lists start with. */
    public static FunctionFormalArgument defaultContext() {
        FunctionFormalArgument ctx = new FunctionFormalArgument();
        ctx.setName(DEFAULT_CONTEXT_NAME);
        ctx.setDataType(FunctionArgumentDataType.SPECIFIED_CLASS);
        ctx.setSpecifiedClassCanonicalName(ParamContext.class.getName());
        return ctx;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FunctionFormalArgument other)) {
            return false;
        }
        return Objects.equals(name, other.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "FunctionFormalArgument[" + name + ", " + dataType
                + (specifiedClassCanonicalName != null ? ", " + specifiedClassCanonicalName : "") + "]";
    }
}
