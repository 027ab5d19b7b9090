package io.oblevik.runtime.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter.Input;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter.Output;
import io.oblevik.runtime.engine.core.type.Types;
import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * The matching rules of a parameter matrix.
 * <ul>
 * <li>A row matches when every input cell matches the input value of its level.</li>
 * <li>A cell "*" matches any value, null included. An empty cell matches only a null or empty value.
 * Any other cell is handed to the level's matcher with the value (reverse matcher: the cell is the
 * value and the input value is the pattern). A null value matches no such cell.</li>
 * <li>UNION levels take a collection of values (array, Collection, or a text split on commas) and
 * match when any of them matches; STANDARD levels take the value as one.</li>
 * <li>Of the matching rows, those with the most specific cells win: a cell other than "*" outranks
 * "*", earlier levels first. All rows of that rank are returned in matrix order; a distinct parameter
 * returns only the first.</li>
 * </ul>
 */
public final class MatrixEvaluator {

    public static final String WILDCARD = "*";

    private MatrixEvaluator() {
    }

    public static List<String[]> match(PreparedParameter p, Object[] inputValues) {
        List<Input> inputs = p.getInputs();
        List<String[]> best = new ArrayList<>();
        boolean[] bestRank = null;
        for (String[] row : p.getRows()) {
            boolean[] rank = new boolean[inputs.size()];
            boolean ok = true;
            for (int i = 0; i < inputs.size() && ok; i++) {
                String cell = i < row.length ? row[i] : null;
                ok = matches(inputs.get(i), cell, i < inputValues.length ? inputValues[i] : null);
                rank[i] = !WILDCARD.equals(cell);
            }
            if (!ok) {
                continue;
            }
            int c = bestRank == null ? 1 : compare(rank, bestRank);
            if (c > 0) {
                best.clear();
                bestRank = rank;
            }
            if (c >= 0) {
                best.add(row);
            }
        }
        if (p.isDistinct() && best.size() > 1) {
            return java.util.Collections.singletonList(best.get(0));
        }
        return best;
    }

    public static boolean matches(Input level, String cell, Object value) {
        if (WILDCARD.equals(cell)) {
            return true;
        }
        if (level.getMatchMode() == MatchMode.UNION) {
            for (Object v : expand(value)) {
                if (matchesOne(level, cell, v)) {
                    return true;
                }
            }
            return false;
        }
        return matchesOne(level, cell, value);
    }

    private static boolean matchesOne(Input level, String cell, Object value) {
        boolean emptyValue = value == null || value.toString().isEmpty();
        if (cell == null || cell.isEmpty()) {
            return emptyValue;
        }
        if (value == null) {
            return false;
        }
        if (level.isReverseMatcher()) {
            return level.getMatcher().matches(Types.decode(level.getType(), cell), text(value), level.getType());
        }
        return level.getMatcher().matches(Types.wrap(value), cell, level.getType());
    }

    private static String text(Object value) {
        return value instanceof ValueHolder h ? h.getString() : Types.wrap(value).getString();
    }

    static List<Object> expand(Object value) {
        if (value == null) {
            return java.util.Collections.singletonList(null);
        }
        if (value instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        if (value instanceof Object[] a) {
            return Arrays.asList(a);
        }
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
            return out;
        }
        if (value instanceof String s && s.indexOf(',') >= 0) {
            return Arrays.stream(s.split(",")).map(String::trim).map(t -> (Object) t).toList();
        }
        return List.of(value);
    }

    private static int compare(boolean[] a, boolean[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return a[i] ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Builds the result row from the output cells of a matrix row: each cell decoded with its level
     * type; an array level split on the parameter's array separator.
     */
    public static MultiValue toMultiValue(PreparedParameter p, String[] row) {
        int in = p.getInputs().size();
        List<Output> outputs = p.getOutputs();
        Object[] cells = new Object[outputs.size()];
        for (int j = 0; j < outputs.size(); j++) {
            Output out = outputs.get(j);
            String text = in + j < row.length ? row[in + j] : null;
            try {
                if (out.isArray()) {
                    cells[j] = decodeArray(out.getType(), text, p.getArraySeparator());
                } else {
                    cells[j] = Types.decode(out.getType(), text);
                }
            } catch (RuntimeException e) {
                throw new IllegalStateException("parameter " + p.getName() + ": cannot decode output " + out.getCode() + " value '" + text
                        + "' as " + out.getType(), e);
            }
        }
        return new MultiValue(cells, p.getOutputNames());
    }

    static ValueHolder[] decodeArray(String type, String text, char separator) {
        if (text == null || text.isBlank()) {
            return new ValueHolder[0];
        }
        List<ValueHolder> items = new ArrayList<>();
        int from = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                items.add(Types.decode(type, text.substring(from, i).trim()));
                from = i + 1;
            }
        }
        return items.toArray(new ValueHolder[0]);
    }
}
