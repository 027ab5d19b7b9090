package io.oblevik.runtime.function;

import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A function (or flow) as the engine hands it to an invoker: identity, language, body and formal arguments.
 */
@Value
@Builder
public class FunctionDefinition {

    /**
     * Cache key of the compiled body, e.g. {@code code@version:sid}.
     */
    String uid;
    String name;
    /**
     * A {@link FunctionType} code.
     */
    String type;
    String body;
    /**
     * Formal arguments as stored: bare names ({@code "ctx, a, b"}) or typed ({@code "java.lang.String a"}).
     */
    String arguments;
    FunctionLogLevel logLevel;

    public String cacheKey() {
        return uid != null ? uid : name;
    }

    public List<FormalArgument> formalArguments() {
        return FormalArgument.parse(arguments);
    }

    /**
     * One formal argument; {@code className} is null for a bare name.
     */
    @Value
    public static class FormalArgument {

        private static final String CONTEXT_NAME = "ctx";

        String name;
        String className;

        public boolean isContext() {
            return className == null ? CONTEXT_NAME.equals(name) : className.endsWith(".ParamContext");
        }

        public static List<FormalArgument> parse(String arguments) {
            List<FormalArgument> result = new ArrayList<>();
            if (arguments == null || arguments.isBlank()) {
                return result;
            }
            for (String token : arguments.split(",")) {
                String arg = token.trim();
                if (arg.isEmpty()) {
                    continue;
                }
                String[] parts = arg.split("\\s+");
                result.add(parts.length == 1
                        ? new FormalArgument(parts[0], null)
                        : new FormalArgument(parts[parts.length - 1], parts[0]));
            }
            return result;
        }
    }
}
