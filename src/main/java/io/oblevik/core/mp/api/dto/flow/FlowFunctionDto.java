/*
 * Holds a flow function's implementation as one body string, and getDtoBody and setDtoBody convert
 * between that string and a FlowDto through FlowDtoConverter. getInfo, body, getBody and the
 * digest data all return that same string. Arguments are inert: both setArguments overloads do
 * nothing, withArg and withArgs return this unchanged, and the argument list is always empty with
 * a count of zero.
 */
package io.oblevik.core.mp.api.dto.flow;

import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowDtoConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowFunctionDto extends FunctionImplDto {

    private String bodyString;

    public FlowFunctionDto(String name) {
        super(name, "flow");
    }

    public FlowFunctionDto() {
        // The no-argument constructor leaves the name null.
        this(null);

    }

    @Override
    public String getInfo() {
        return bodyString;
    }

    @Override
    public FunctionImplDto copy() {
        // The name goes through the constructor, so the copy gets the same "flow" type before the
        // shared fields and the body string are copied onto it.
        FlowFunctionDto dto = new FlowFunctionDto(getName());
        copyBasicFields(dto);
        dto.setBody(bodyString);
        return dto;
    }

    @Override
    public FunctionImplDto withArg(FunctionFormalArgumentDto arg) {
        return this;
    }

    @Override
    public FunctionImplDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        return this;
    }


    @Override
    public List<String> getDataToDigest() {
        List<String> data = new ArrayList<>();
        // The digest input has exactly one entry, the body, so two flows with equal bodies give
        // equal digest data; a null body is added as a null entry.
        data.add(bodyString);
        return data;
    }

    @Override
    public int getArgumentsCount() {
        return 0;
    }

    @Override
    public String body() {
        return bodyString;
    }

    @Override
    public String getBody() {
        return bodyString;
    }

    public FlowDto getDtoBody() {
        // The stored string is parsed again on every call, so edits to the returned FlowDto reach
        // this object only when passed back through setDtoBody.
        return  FlowDtoConverter.convertToDto(bodyString);
    }

    @Override
    public void setBody(String body) {
        this.bodyString = body;
    }

    public void setDtoBody(FlowDto flowDto) {
        // Replaces the body with the serialized form of the given FlowDto.
        this.bodyString = FlowDtoConverter.convertToString(flowDto);
    }

    @Override
    public void setArguments(String arguments) {

    }

    @Override
    public void setArguments(List<FunctionFormalArgumentDto> args) {

    }

    @Override
    public List<FunctionFormalArgumentDto> getArguments() {
        return Collections.emptyList();
    }
}
