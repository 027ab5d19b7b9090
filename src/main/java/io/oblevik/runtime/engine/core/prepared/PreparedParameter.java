package io.oblevik.runtime.engine.core.prepared;

import java.util.List;

import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.parameter.MatchMode;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * A parameter read from the database in the form the engine evaluates: its flags, its levels and
 * its matrix rows (already normalised, external cells resolved).
 */
@Getter
@Builder
public class PreparedParameter {

    private final int id;
    private final String name;
    private final String uid;
    private final boolean nullable;
    private final boolean cacheable;
    private final boolean distinct;
    private final char arraySeparator;
    private final int matrixId;
    @Singular
    private final List<Input> inputs;
    @Singular
    private final List<Output> outputs;
    private final List<String[]> rows;
    private final long loadTime;
    /** Age after which the cached form is stale (auto-refresh parameters); 0: never. */
    private final long refreshPeriodMillis;

    public String[] getOutputNames() {
        return outputs.stream().map(Output::getCode).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return "PreparedParameter[" + uid + " #" + id + ", inputs=" + inputs.size() + ", outputs=" + outputs.size()
                + ", rows=" + (rows != null ? rows.size() : 0) + "]";
    }

    @Getter
    @Builder
    public static class Input {
        private final String code;
        private final String type;
        private final String property;
        private final String levelCreator;
        private final Matcher matcher;
        private final boolean reverseMatcher;
        private final MatchMode matchMode;
    }

    @Getter
    @Builder
    public static class Output {
        private final String code;
        private final String type;
        private final boolean array;
        private final boolean external;
    }
}
