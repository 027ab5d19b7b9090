package io.oblevik.core.mp.api.dto.function;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Implementation of a function: its body and formal arguments, and the code of its kind
 * ("rhino", "groovy", "python", "flow"). The first formal argument of a function is the evaluation
 * context the engine passes; the others are the extra arguments a caller supplies.
 */
@Getter
public abstract class FunctionImplDto implements Serializable {

    /** Id of the stored implementation row (0 for a new one). */
    @Setter
    private int id;

    private final String name;

    private final String type;

    protected FunctionImplDto(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /** Short description shown in function lists. */
    public abstract String getInfo();

    public abstract FunctionImplDto copy();

    /** Appends one formal argument and returns this implementation. */
    public abstract FunctionImplDto withArg(FunctionFormalArgumentDto arg);

    /** Appends the formal arguments in iteration order and returns this implementation. */
    public abstract FunctionImplDto withArgs(Iterable<FunctionFormalArgumentDto> args);

    /** The implementation data the function digest is computed from. */
    public abstract List<String> getDataToDigest();

    public abstract int getArgumentsCount();

    public abstract String body();

    public abstract String getBody();

    public abstract void setBody(String body);

    /** Replaces the formal arguments with those of a signature string such as "ctx, java.lang.String a". */
    public abstract void setArguments(String arguments);

    public abstract void setArguments(List<FunctionFormalArgumentDto> args);

    /** The formal arguments in declared order. */
    public abstract List<FunctionFormalArgumentDto> getArguments();

    /** The argument names in declared order, e.g. "ctx, a" (the legacy argument string). */
    public String getArgumentsAsString() {
        return FunctionFormalArgumentDto.toLegacyArgs(getArguments());
    }

    /** The formal arguments after the context argument, in call order. */
    public List<FunctionFormalArgumentDto> getExtraArguments() {
        List<FunctionFormalArgumentDto> arguments = getArguments();
        return arguments.size() <= 1 ? List.of() : List.copyOf(arguments.subList(1, arguments.size()));
    }

    protected void copyBasicFields(FunctionImplDto target) {
        target.setId(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name + ", type=" + type
                + ", args=" + getArgumentsAsString() + "]";
    }
}
