package io.oblevik.core.utils.validation;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.engine.core.type.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks one matrix row of a parameter against its level definitions:
 * <ul>
 * <li>no values beyond the last level (empty trailing cells are ignored);</li>
 * <li>each value decodes as its level type; an array output level and an "in" input level hold
 * comma-separated values, a "between" level a range "from~to" (or "from..to") whose bounds are
 * checked; "like" and "regex" patterns and the "*" wildcard of input levels are not checked;</li>
 * <li>a level whose foreign key names a known dictionary takes only that dictionary's values;</li>
 * <li>each stored column fits its capacity.</li>
 * </ul>
 * External output levels are not checked: their values go to the external storage.
 */
public class ParameterEntryValidator {

    private static final String WILDCARD = "*";

    private final ParameterDto definition;
    /**
     * Dictionary code to allowed values; read at each call, so codes added later are known.
     */
    private final Map<String, Set<String>> dictionaries;

    public ParameterEntryValidator(ParameterDto definition, Map<String, Set<String>> dictionaries) {
        this.definition = definition;
        this.dictionaries = dictionaries;
    }

    /**
     * @param row level values in level order (inputs, then outputs)
     * @return the problems of the row, empty when it is valid
     */
    public List<String> validate(String[] row) {
        List<String> errors = new ArrayList<>();
        int levelCount = definition.getLevelCount();
        int used = usedLength(row);
        if (used > levelCount) {
            errors.add(Messages.message("parametrization.parameters.import.error.row.tooManyValues", used, levelCount));
        }
        for (int i = 0; i < Math.min(used, levelCount); i++) {
            if (StringUtils.isNotEmpty(row[i])) {
                validateValue(definition.getLevel(i), row[i], errors);
            }
        }
        if (errors.isEmpty() && !definition.hasExternalStorage()) {
            validateCapacity(Arrays.copyOf(row, Math.min(row.length, levelCount)), errors);
        }
        return errors;
    }

    private static int usedLength(String[] row) {
        int length = row.length;
        while (length > 0 && StringUtils.isEmpty(row[length - 1])) {
            length--;
        }
        return length;
    }

    private void validateValue(ParameterLevelDto level, String value, List<String> errors) {
        if (level instanceof OutputLevelDto output) {
            if (output.isExternal()) {
                return;
            }
            validateValues(level, output.isArray() ? StringUtils.split(value, ',') : new String[]{value}, true, errors);
            return;
        }
        if (WILDCARD.equals(value.trim())) {
            return;
        }
        String matcher = level instanceof InputLevelDto input && input.getMatcher() != null
                ? input.getMatcher().trim().toLowerCase(Locale.ROOT) : "";
        if (matcher.equals("in")) {
            validateValues(level, StringUtils.split(value, ','), true, errors);
        } else if (matcher.startsWith("between")) {
            String[] bounds = value.contains("~") ? value.split("~", -1) : value.split("\\.\\.", -1);
            validateValues(level, Arrays.stream(bounds).filter(b -> !b.isBlank() && !WILDCARD.equals(b.trim())).toArray(String[]::new),
                    false, errors);
        } else if (!matcher.equals("like") && !matcher.equals("regex")) {
            validateValues(level, new String[]{value}, true, errors);
        }
    }

    private void validateValues(ParameterLevelDto level, String[] values, boolean dictionaryApplies, List<String> errors) {
        Set<String> dictionary = dictionaryApplies && StringUtils.isNotBlank(level.getForeignKey())
                ? dictionaries.get(level.getForeignKey()) : null;
        for (String raw : values) {
            String value = raw.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (!decodes(level.getType(), value)) {
                errors.add(Messages.message("parametrization.parameters.import.error.row.incorrectType",
                        level.getCode(), value, level.getType()));
            } else if (dictionary != null && !dictionary.contains(value)) {
                errors.add(Messages.message("parametrization.parameters.import.error.row.notInDictionary",
                        level.getCode(), value, level.getForeignKey()));
            }
        }
    }

    private static boolean decodes(String type, String value) {
        try {
            Types.decode(type, value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Levels from the eighth on share the last column, joined with the higher level separator.
     */
    private static void validateCapacity(String[] levels, List<String> errors) {
        ParameterEntry entry = new ParameterEntry(levels);
        for (int column = 0; column < Math.min(levels.length, 8); column++) {
            String content = entry.getColumnValue(column);
            int capacity = ParameterEntry.getColumnCapacity(column);
            if (content != null && content.length() > capacity) {
                errors.add(Messages.message("parametrization.parameters.import.error.row.valueTooLong", column + 1, capacity));
            }
        }
    }
}
