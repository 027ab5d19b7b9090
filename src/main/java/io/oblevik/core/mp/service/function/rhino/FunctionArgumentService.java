/*
 * Builds the positional argument list for calling a named function from per-name value sources,
 * and fills in missing type information on those sources. Formal arguments come from the function
 * definition that the perspective provider returns for a profile. An inner fetcher pairs each
 * formal argument with its value source: simple types are decoded from the source's string value,
 * and complex types come from calling the named mocking function through the parameter service.
 * Progress, warnings and timing go to the context's result, and failures surface as
 * OblevikException.
 */
package io.oblevik.core.mp.service.function.rhino;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.smartparam.proxy.ParamService;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service for extracting arguments for function call. Supports 'decoding' arguments from string values to typed ones
 * as well as calling functions to obtain test data for complex datatypes.
 */
@Slf4j
@Service
@AllArgsConstructor
public class FunctionArgumentService {
    /**
     * Supplies the function definition, including its declared arguments, for a given profile.
     */
    private final PerspectiveProvider perspectiveProvider;
    private final ParamService paramService;

    /**
     * creates list of arguments to call given function, with their corresponding values, decoded according to formal arguments list
     *
     * @param functionName      - name of the function to call
     * @param argumentSources   - (some of) function argument values, defined either by string constant or by calling mocking function
     * @param context           - current context
     * @param profileCode       - profile code for evaluation
     * @return - list of all arguments, decoded (functions called) according to formal arguments list; suitable for calling
     * function - returned list is with exact size and order as function arguments
     */
    public List<Object> createFunctionArgs(String functionName, Collection<FunctionArgumentValueSource> argumentSources, Context context, String profileCode) {

        log.debug("entering createFunctionArgs for function " + functionName);

        List<FunctionFormalArgumentDto> formalArguments = getFormalArguments(functionName, profileCode);
        // Guava's uniqueIndex throws IllegalArgumentException if two sources share an argument
        // name; sources naming no formal argument are never looked up.
        Map<String, FunctionArgumentValueSource> namesToValueSources = Maps.uniqueIndex(argumentSources, FunctionArgumentValueSource::getArgumentName);

        List<Object> ret = new ArrayList<>();
        // Iterating the formal list rather than the sources fixes the result's size and order:
        // formals (a, b) with sources for b, a and c yield the value for a, then the value for b,
        // and c is ignored.
        for (FunctionFormalArgumentDto fa : formalArguments) {
            FunctionArgumentValueSource vs = namesToValueSources.get(fa.getName());
            // A missing source is first recorded in the context result as a missing item, then
            // aborts the whole call, so no partial list is returned.
            if (vs == null) {
                reportMissingArgument(functionName, fa, context);
                throw new OblevikException(Messages.message("parametrization.functions.rhino.arguments.missingArgument", fa.getName(), functionName));
            }
            ret.add(new ArgumentValueFetcher(fa, vs, context).getArgumentValue());
        }

        log.debug("leaving createFunctionArgs for function " + functionName);
        return ret;
    }

    /**
     * fills out missing type information for function arguments
     */
    public void fillArgumentsTypes(String functionName, List<FunctionArgumentValueSource> valueSources, String profileCode) {
        List<FunctionFormalArgumentDto> formalArguments = getFormalArguments(functionName, profileCode);
        // Indexing by name throws IllegalArgumentException if the definition declares two
        // arguments with the same name.
        ImmutableMap<String, FunctionFormalArgumentDto> namesToFormalArgs =
                Maps.uniqueIndex(formalArguments, FunctionFormalArgumentDto::getName);

        for (FunctionArgumentValueSource vs : valueSources) {
            if (!vs.isComplete()) {
                FunctionFormalArgumentDto formal = namesToFormalArgs.get(vs.getArgumentName());
                // An argument that the function does not declare is still typed, as OBJECT, rather
                // than rejected.
                if (formal == null) {
                    log.warn("fillArgumentsTypes: formal argument {} not found in function {}, using FunctionArgumentDataType.OBJECT", vs.getArgumentName(), functionName);
                    formal = new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, vs.getArgumentName());
                }
                // A null context is fine here because enrichment only reads the formal argument
                // and writes to the value source.
                new ArgumentValueFetcher(formal, vs, null).enrichValueSourceIfNeeded();
            }
        }
    }

    /**
     * Throws OblevikRuntimeException when the provider returns no function for this profile, so
     * both public methods fail the same way.
     */
    private List<FunctionFormalArgumentDto> getFormalArguments(String functionName, String profileCode) {
        final FunctionDto f = perspectiveProvider.getFunction(functionName, profileCode);
        if (f == null) {
            throw new OblevikRuntimeException("Function not found or unavailable for user: " + functionName);
        }
        return f.getImpl().getExtraArguments();
    }


    private void reportMissingArgument(String functionName, FunctionFormalArgumentDto arg, Context context) {
        String message = Messages.message("parametrization.functions.rhino.arguments.errorMissingArgument",
                arg.getName(), functionName);
        log.debug(message);
        // The missing item is keyed by the code of a value source built for this function and
        // argument, and carries the argument's canonical Java type name.
        context.getResult().markMissing(new FunctionArgumentValueSource(functionName, arg).getCode(), arg.getType().getCanonicalName());
    }

    /**
     * helper to encapsulate fetching and decoding argument value
     */
    class ArgumentValueFetcher {
        private final FunctionFormalArgumentDto formalArgument;
        private final FunctionArgumentValueSource valueSource;
        /**
         * Null when fillArgumentsTypes uses the fetcher only for enrichment; the mocking-function
         * path reads it.
         */
        private final Context context;

        ArgumentValueFetcher(FunctionFormalArgumentDto formalArgument, FunctionArgumentValueSource valueSource, Context context) {
            this.formalArgument = formalArgument;
            this.valueSource = valueSource;
            this.context = context;
        }

        /**
         * Complex types are produced by running the mocking function named in the source value.
         * Every other type is decoded from that string, and decoding errors are rethrown naming
         * the value, the target type and the source code.
         */
        Object getArgumentValue() {
            enrichValueSourceIfNeeded();
            Object ret;
            if (FunctionArgumentDataType.getComplexTypes().contains(formalArgument.getDataType())) {
                ret = callFunctionForMockValue();
            } else {
                try {
                    ret = formalArgument.getDataType().decode(valueSource.getValue());
                } catch (RuntimeException e) {
                    throw new OblevikException(Messages.message("parametrization.functions.rhino.arguments.errorDecodingArgument", valueSource.getValue(), formalArgument.getType().getCanonicalName(), valueSource.getCode()), e);
                }
            }
            return ret;
        }

        void enrichValueSourceIfNeeded() {
            // Each field is filled only when null, so values the caller set explicitly are kept.
            if (valueSource.getFormalArgument() == null) {
                valueSource.setFormalArgument(formalArgument);
            }
            if (valueSource.getType() == null) {
                valueSource.setType(formalArgument.getType().getCanonicalName());
            }
        }


        private Object callFunctionForMockValue() {

            final String mockingFunctionName = valueSource.getValue();
            Object ret;

            context.getResult().addDebug(Messages.message("parametrization.functions.rhino.arguments.callingMockingFunction", mockingFunctionName, valueSource.getCode()));

            // Timing starts before the call, and the finally block logs the elapsed milliseconds
            // whether the call succeeds or throws.
            long t = System.currentTimeMillis();
            try {
                ret = paramService.call(mockingFunctionName, context);
                verifyReturnType(ret);
            } catch (RuntimeException e) {
                throw new OblevikException(Messages.message("parametrization.functions.rhino.arguments.errorCallingMockingFunction", mockingFunctionName, valueSource.getCode()), e);
            } finally {
                context.getResult().addDebug(Messages.message("parametrization.functions.rhino.arguments.mockingFunctionRunningTime", mockingFunctionName, System.currentTimeMillis() - t));
            }
            return ret;
        }

        void verifyReturnType(Object returnedValue) {
            final String mockingFunctionName = valueSource.getValue();
            // A null return is accepted with only a warning. Any non-null value must be an
            // instance of the formal argument's Java type, so returning a String for an Integer
            // argument throws.
            if (returnedValue == null) {
                context.getResult().addWarning(Messages.message("parametrization.functions.rhino.arguments.mockingFunctionReturnedNull", mockingFunctionName));
            } else {
                context.getResult().addDebug(Messages.message("parametrization.functions.rhino.arguments.returnedValue", returnedValue.toString()));
            }
            if (returnedValue != null && !formalArgument.getType().isInstance(returnedValue)) {
                throw new OblevikException(Messages.message("parametrization.functions.rhino.arguments.incorrectTypeReturned",
                        mockingFunctionName, valueSource.getCode(), returnedValue.getClass().getCanonicalName(), formalArgument.getType().getCanonicalName()));
            }
        }
    }
}
