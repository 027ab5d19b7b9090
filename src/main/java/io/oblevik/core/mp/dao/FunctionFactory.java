/*
 * Static factory for FunctionImplDto instances of four function types: Rhino, Groovy, Python and
 * Flow. Two lookup tables map each type to a constructor, one that takes a function name and one
 * that takes no arguments. The creation methods pick a constructor from these tables and then fill
 * in the body, id and arguments. An unmapped type fails with IllegalStateException on the
 * no-argument path and with UnknownFunctionTypeException on the named path.
 */
package io.oblevik.core.mp.dao;

import com.google.common.collect.ImmutableMap;

import io.oblevik.core.exception.function.UnknownFunctionTypeException;
import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.function.GroovyFunctionDto;
import io.oblevik.core.mp.api.dto.function.PythonFunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.runtime.function.FunctionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FunctionFactory {

    /**
     * Throwing here blocks instantiation even through reflection, so the class is usable only
     * through its static methods.
     */
    private FunctionFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Constructors that take the function name, used by createFunction(type, fname).
     */
    private static final Map<FunctionType, Function<String, FunctionImplDto>> FUNCTION_TYPES_AND_IMPL_MAPPING
            = ImmutableMap.of(
            FunctionType.RHINO, RhinoFunctionDto::new,
            FunctionType.GROOVY, GroovyFunctionDto::new,
            FunctionType.PYTHON, PythonFunctionDto::new,
            FunctionType.FLOW, FlowFunctionDto::new
    );

    /**
     * No-argument constructors used by createEmptyFunctionImpl, keyed by the same four types as
     * the map above.
     */
    private static final Map<FunctionType, Supplier<FunctionImplDto>> FUNCTION_TYPES_AND_DEFAULT_IMPL_MAPPING
            = ImmutableMap.of(
            FunctionType.RHINO, RhinoFunctionDto::new,
            FunctionType.GROOVY, GroovyFunctionDto::new,
            FunctionType.PYTHON, PythonFunctionDto::new,
            FunctionType.FLOW, FlowFunctionDto::new
    );

    /**
     * Sets the body and the given argument DTOs on a fresh empty instance; unlike createFunction,
     * no name is set here.
     */
    public static FunctionImplDto createFunctionBody(FunctionType type, List<FunctionFormalArgumentDto> arguments, String body) {

        FunctionImplDto functionImpl = createEmptyFunctionImpl(type);
        functionImpl.setBody(body);
        functionImpl.setArguments(arguments);

        return functionImpl;
    }

    /**
     * Takes argument signatures as strings, and each one is converted through
     * FunctionFormalArgumentDto.fromSignature in iteration order.
     */
    public static FunctionImplDto createFunctionBody(FunctionType type, Collection<String> args, String body) {

        FunctionImplDto functionImpl = createEmptyFunctionImpl(type);
        functionImpl.setBody(body);
        functionImpl.setArguments(getArgumentsDtos(args));

        return functionImpl;
    }

    private static List<FunctionFormalArgumentDto> getArgumentsDtos(Collection<String> argNames) {
        return argNames.stream()
                .map(FunctionFormalArgumentDto::fromSignature)
                .collect(Collectors.toList());
    }

    /**
     * Builds a named function with a body and an id. It uses the structured formalArgs when they
     * are non-empty and otherwise falls back to the args string, so an empty collection behaves
     * like null.
     */
    static FunctionImplDto createFunction(FunctionType type, String fname, int implId, String body, String args, Collection<FunctionFormalArgumentDto> formalArgs) {
        FunctionImplDto function = createFunction(type, fname, body);
        function.setId(implId);
        if (formalArgs != null && !formalArgs.isEmpty()) {
            function.withArgs(new ArrayList<>(formalArgs));
        } else {
            function.setArguments(args);
        }
        return function;
    }

    public static FunctionImplDto createEmptyFunctionImpl(FunctionType functionType) {
        Supplier<FunctionImplDto> supplier = FUNCTION_TYPES_AND_DEFAULT_IMPL_MAPPING.get(functionType);
        // Guava's ImmutableMap.get returns null for a type that is not in the table, including a
        // null type, so both cases fail here.
        if (supplier == null) {
            throw new IllegalStateException("unknown function impl type: "+functionType);
        }
        return supplier.get();
    }

    public static FunctionImplDto createFunctionWithDefaultArgument(FunctionType functionType) {
        FunctionImplDto functionImplDto = createEmptyFunctionImpl(functionType);
        // Adds the default context argument from FunctionFormalArgumentDto.newDefaultContext to an
        // otherwise empty instance.
        functionImplDto.withArg(FunctionFormalArgumentDto.newDefaultContext());
        return functionImplDto;
    }

    public static FunctionImplDto createFunction(FunctionType type, String fname, String body) {
        FunctionImplDto function = createFunction(type, fname);
        function.setBody(body);
        return function;
    }

    private static FunctionImplDto createFunction(FunctionType type, String fname) {
        Function<String, FunctionImplDto> implDtoFunction = FUNCTION_TYPES_AND_IMPL_MAPPING.get(type);
        if (implDtoFunction == null) {
            log.error("Unknown function type: {}. Known function types are: {}, {}, {}",
                    type, FunctionType.GROOVY, FunctionType.RHINO, FunctionType.PYTHON);
            throw new UnknownFunctionTypeException(type);
        }
        // The constructor receives the function name; the public overload sets the body
        // afterwards.
        return implDtoFunction.apply(fname);
    }
}
