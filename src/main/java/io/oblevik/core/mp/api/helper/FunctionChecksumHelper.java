/*
 * Turns a function definition into a canonical semicolon-separated text and MD5-hashes it, so
 * definitions with equal content get equal checksums. serialize fixes the field order: code, type,
 * region id and version, then profile and description only when not blank, the category names
 * sorted, each formal argument in list order, and finally the trimmed body. isTheSameContent
 * compares the serialized texts directly rather than their hashes.
 */
package io.oblevik.core.mp.api.helper;

import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.runtime.utils.hash.DigestAlgorithm;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class FunctionChecksumHelper {

    private static final String SEP = ";";

    private FunctionChecksumHelper() {
        throw new UnsupportedOperationException("Utility class, should not be instantiated");
    }

    public static String checksum(FunctionDto f) {
        return HashUtils.hashText(DigestAlgorithm.MD5, serialize(f));
    }

    public static String serialize(FunctionDto f) {
        StringBuilder buf = new StringBuilder();
        // Each value is followed by a separator even when it is null, so a function without a
        // region still writes "region;;" before the version.
        write(buf, "code", f.getCode(), "type", f.getType(), "region", regionId(f), "version", f.getRegionVersionNumber());
        if (StringUtils.isNotBlank(f.getProfileCode())){
            write(buf, "profile", f.getProfileCode());
        }
        if (StringUtils.isNotBlank(f.getDescription())) {
            write(buf, "desc", f.getDescription());
        }

        // The TreeSet sorts and de-duplicates the names, so category order in the DTO does not
        // change the checksum and two tags with the same name count once.
        Set<String> catCodes = new TreeSet<>();
        for (TagDto cat : f.getCategories()) {
            catCodes.add(cat.getName());
        }

        for (String catName : catCodes) {
            write(buf, "cat", catName);
        }

        for (FunctionFormalArgumentDto arg : f.getImpl().getArguments()) {
            writeArgumentSpec(buf, arg);
        }

        String body = getFunctionBody(f.getImpl());
        write(buf, "body", body);

        return buf.toString();
    }

    private static String getFunctionBody(FunctionImplDto impl) {
        // Leading and trailing whitespace is ignored, and a null or blank body becomes an empty
        // string.
        return StringUtils.isNotBlank(impl.getBody()) ? impl.getBody().trim() : "";
    }

    private static void writeArgumentSpec(StringBuilder buf, FunctionFormalArgumentDto argument) {
        write(buf, "arg");
        FunctionArgumentDataType dataType = argument.getDataType();
        write(buf, argument.getName());
        write(buf, dataType);
        // Only these two data types add a class name; any other argument is written as just
        // "arg;", its name and its type.
        if (dataType == FunctionArgumentDataType.SPECIFIED_CLASS || dataType == FunctionArgumentDataType.EXTERNAL_CLASS) {
            write(buf, argument.getSpecifiedClassCanonicalName());
        }
    }

    public static boolean isTheSameContent(FunctionDto f1, FunctionDto f2) {
        return serialize(f1).equals(serialize(f2));
    }

    private static void write(StringBuilder buf, Object... elements) {
        for (Object e : elements) {
            // A null element leaves an empty field, for example write(buf, "a", null) appends
            // "a;;".
            if (e != null)
                buf.append(e);
            buf.append(SEP);
        }
    }

    private static Integer regionId(FunctionDto f) {
        return f.getRegion() != null ? f.getRegion().getId() : null;
    }
}
