/*
 * Subclasses add only their type code and a copy method. All state handling lives here. Arguments
 * go through withArg or withArgs or are replaced wholesale by setArguments. getDataToDigest folds
 * both the arguments and the body into the digest input.
 */
package io.oblevik.core.mp.api.dto.function;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Common part of the script implementations (Rhino, Groovy, Python): a source text and an ordered
 * list of formal arguments.
 */
public abstract class ScriptFunctionDto extends FunctionImplDto {

    private String body;

    /**
     * This list is mutable and getArguments returns it as is. Changes made to the returned list
     * change this implementation.
     */
    private List<FunctionFormalArgumentDto> arguments = new ArrayList<>();

    protected ScriptFunctionDto(String name, String type) {
        super(name, type);
    }

    /** Copies id, body and (copies of) the arguments into a fresh instance of the same kind. */
    protected <T extends ScriptFunctionDto> T copyInto(T target) {
        copyBasicFields(target);
        target.setBody(body);
        // withArg appends, so the target should be fresh. Any arguments it already holds would
        // stay in front of the copied ones.
        for (FunctionFormalArgumentDto argument : arguments) {
            // Each argument is copied, so later edits to the copy's arguments leave this object
            // untouched.
            target.withArg(argument.copy());
        }
        return target;
    }

    @Override
    public String getInfo() {
        return body;
    }

    @Override
    public FunctionImplDto withArg(FunctionFormalArgumentDto arg) {
        arguments.add(arg);
        return this;
    }

    @Override
    public FunctionImplDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        args.forEach(arguments::add);
        return this;
    }

    /** Each argument as "name:dataType:className", followed by the body. */
    @Override
    public List<String> getDataToDigest() {
        // The capacity is one more than the argument count because the body is added last. For
        // example, two arguments give three entries.
        List<String> data = new ArrayList<>(arguments.size() + 1);
        for (FunctionFormalArgumentDto argument : arguments) {
            // defaultString turns a missing class name into an empty string. An argument named "a"
            // with no specified class therefore yields "a:", its data type, and a trailing ":".
            data.add(argument.getName() + ":" + argument.getDataType() + ":"
                    + StringUtils.defaultString(argument.getSpecifiedClassCanonicalName()));
        }
        data.add(body);
        return data;
    }

    @Override
    public int getArgumentsCount() {
        return arguments.size();
    }

    @Override
    public String body() {
        return body;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void setArguments(String arguments) {
        this.arguments = FunctionFormalArgumentDto.listFromSignature(arguments);
    }

    @Override
    public void setArguments(List<FunctionFormalArgumentDto> args) {
        // A null list becomes an empty list. A given list is copied into a new ArrayList, so later
        // changes to the caller's list do not reach this object.
        this.arguments = args == null ? new ArrayList<>() : new ArrayList<>(args);
    }

    @Override
    public List<FunctionFormalArgumentDto> getArguments() {
        return arguments;
    }
}
