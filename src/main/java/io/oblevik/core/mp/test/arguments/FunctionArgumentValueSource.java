/*
 * Identifies one argument of a named function together with its string value, and serves as a test
 * argument whose code joins the function and argument names with "#". Equality and hashing use
 * only the function name, type and argument name, so two sources that differ only in value are
 * equal. Jackson identifies instances by argument name within this class. The formal argument is
 * set only by the constructors that take it or by its setter, and several accessors need it to be
 * present.
 */
package io.oblevik.core.mp.test.arguments;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "argumentName", scope = FunctionArgumentValueSource.class)
public class FunctionArgumentValueSource implements TestArgument {

    private static final String NAME_ARGUMENT_SEPARATOR = "#";

    //function name
    @EqualsAndHashCode.Include
    private String functionName;
    //argument class full name
    @Setter
    @EqualsAndHashCode.Include
    private String type;
    //function's argument name
    @EqualsAndHashCode.Include
    private String argumentName;
    //argument's string value
    @Setter
    private String value;
    //for internal use only
    @Setter
    @JsonIgnore
    private FunctionFormalArgumentDto formalArgument;

    public static FunctionArgumentValueSource fromCode(String code) {
        // Text without "#" is not treated as an argument code and yields null instead of an
        // instance.
        if (!code.contains(NAME_ARGUMENT_SEPARATOR)) {
            return null;
        }
        // The limit of 2 splits at the first "#" only, so "calc#a#b" gives the function "calc" and
        // the argument "a#b".
        String[] functionNameAndArg = code.split(NAME_ARGUMENT_SEPARATOR, 2);
        // The value is left null and the type and formal argument stay unset, so the result is not
        // complete until they are filled in.
        return new FunctionArgumentValueSource(functionNameAndArg[0], functionNameAndArg[1], null);
    }

    public FunctionArgumentValueSource() {
    }

    public FunctionArgumentValueSource(@NotNull String functionName, @NotNull FunctionFormalArgumentDto argument, String value) {
        this.functionName = functionName;
        this.argumentName = argument.getName();
        this.value = value;
        // The type is stored as the canonical class name of the formal argument's type.
        this.type = argument.getType().getCanonicalName();
        this.formalArgument = argument;
    }

    public FunctionArgumentValueSource(@NotNull String functionName, @NotNull FunctionFormalArgumentDto argument) {
        this(functionName, argument, null);
    }

    public FunctionArgumentValueSource(@NotNull String functionName, @NotNull String argumentName, String value) {
        this.functionName = functionName;
        this.argumentName = argumentName;
        this.value = value;
    }

    @Override
    @JsonIgnore
    public String getCode() {
        // Reverses fromCode when the function name has no "#"; for example, "calc" and "rate" give
        // "calc#rate".
        return functionName + NAME_ARGUMENT_SEPARATOR + argumentName;
    }

    @JsonIgnore
    public String getFormalArgumentName() {
        // Despite the method name, this returns the simple class name of the formal argument's
        // type, and it needs formalArgument to be set.
        return formalArgument.getType().getSimpleName();
    }

    @JsonIgnore
    public boolean isComplete(){
        // Sources built from a code or from plain names have no formal argument and report false
        // here.
        return formalArgument != null && getType() != null;
    }

    @JsonIgnore
    public FunctionArgumentDataType getFormalArgumentDataType() {
        return formalArgument.getDataType();
    }
}
