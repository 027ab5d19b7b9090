/*
 * Describes one formal argument of a function: its name, a FunctionArgumentDataType and, for
 * class-based types, the class's canonical name. Arguments are built from signature strings such
 * as "java.util.Date d" or bare legacy names such as "ctx" through fromSignature and
 * listFromSignature, and are turned back into text by getSignature or toLegacyArgs. The old
 * ParamContext class name is mapped to the current ParamContext both on the way in and when the
 * class is resolved or printed. Equality and hash code depend only on the name.
 */
package io.oblevik.core.mp.api.dto.function;

import com.google.common.collect.Collections2;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.runtime.engine.core.context.ParamContext;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FunctionFormalArgumentDto {

    /**
     * Old fully qualified ParamContext name, rewritten to ParamContext.class.getName() wherever it
     * is met.
     */
    private static final String OLD_CTX_CLASS = "org.smartparam.engine.core.context.ParamContext";

    /**
     * Needs at least one dotted segment before the last identifier, so "java.util.Date" matches
     * but a bare "Date" does not.
     */
    private static final String REGEXP_JAVA_CLASS
            = "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)+"
            + "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*"; // Works for inner classes...

    /**
     * Allows one arbitrary leading character before an identifier made of letters, digits, "_" and
     * "$", so both "x" and ".x" match.
     */
    private static final String REGEXP_JAVASCRIPT_VARIABLE = ".?[a-zA-Z_\\$][0-9a-zA-Z_\\$]*";

    /**
     * Anchored form "TYPE whitespace NAME"; "java.util.Date d" gives TYPE "java.util.Date" and
     * NAME "d".
     */
    private static final Pattern PATTERN_ARGUMENT_SIGNATURE
            = Pattern.compile("^(?<TYPE>" + REGEXP_JAVA_CLASS + ""
                                      + ")\\s+(?<NAME>" + REGEXP_JAVASCRIPT_VARIABLE + ")$");

    /**
     * A signature that is only a name, as used by legacy functions.
     */
    private static final Pattern PATTERN_LEGACY_ARG
            = Pattern.compile("^(?<NAME>" + REGEXP_JAVASCRIPT_VARIABLE + ")$");

    @Getter
    @Setter
    private int id;

    @Getter
    @NotBlank
    @Size(max = 40)
    private String name;

    @Getter
    @NotNull
    private FunctionArgumentDataType dataType;

    @Getter
    @Setter
    @Size(max = 200)
    private String specifiedClassCanonicalName;

    /**
     * A class name the lookup rejects with OblevikException is kept as EXTERNAL_CLASS with its name
     * stored. SPECIFIED_CLASS also stores the resolved name.
     */
    public FunctionFormalArgumentDto(String dataType, String name) {
        this.name = name;
        // The old context name is replaced before lookup, so it resolves like the current
        // ParamContext class.
        String resolvedType = OLD_CTX_CLASS.equals(dataType) ? ParamContext.class.getName() : dataType;
        try {
            this.dataType = FunctionArgumentDataType.getByClassName(resolvedType);
            if (this.dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
                setSpecifiedClassCanonicalName(resolvedType);
            }
        } catch (OblevikException e) {
            log.error("treat class as external ", e);
            setSpecifiedClassCanonicalName(resolvedType);
            this.dataType = FunctionArgumentDataType.EXTERNAL_CLASS;
        }
    }

    public FunctionFormalArgumentDto(Class dataType, String name) {
        // the order is important!!!
        this.name = name;
        // dataType must be set before changeToExternal, which acts only on SPECIFIED_CLASS and
        // resolves the stored class name through getType.
        this.dataType = FunctionArgumentDataType.getByClass(dataType);
        changeToExternal(dataType.getCanonicalName());
    }

    public FunctionFormalArgumentDto(FunctionArgumentDataType dataType, String name) {
        this.dataType = dataType;
        this.name = name;
    }

    /**
     * Leaves the type null, so setDataType must be called before getType or getSignature, which
     * read the type's argumentClass.
     */
    public FunctionFormalArgumentDto(String name) {
        this.dataType = null;
        this.name = name;
    }

    public static FunctionFormalArgumentDto newDefaultContext() {
        // The default context argument is the legacy "ctx" name, which maps to the ParamContext
        // class.
        return fromLegacyArg("ctx");
    }

    /**
     * Creates list of formal arguments representation from string with arguments signatures in format:
     *      [type1 arg1, type2 arg2,...].
     *
     * @param argumentsSignaturesList list of arguments signatures used in function source code
     */
    public static List<FunctionFormalArgumentDto> listFromSignature(String argumentsSignaturesList) {
        // A null or blank input gives an empty list, while an empty token as in "a,,b" is kept and
        // makes fromSignature throw. "java.util.Date d, ctx" yields a Date-based argument and the
        // context argument.
        String[] args = StringUtils.splitPreserveAllTokens(StringUtils.trimToEmpty(argumentsSignaturesList), ",");
        List<FunctionFormalArgumentDto> formalArgs = new ArrayList<>(args.length);
        for(String argSignature : args) {
            formalArgs.add(fromSignature(argSignature));
        }
        return formalArgs;
    }

    public static FunctionFormalArgumentDto fromSignature(String signature) {
        String signatureTrimmed = StringUtils.trimToEmpty(signature);
        // legacy arg
        Matcher legacyArgMatcher = PATTERN_LEGACY_ARG.matcher(signatureTrimmed);
        // The legacy form is tried first, so a bare name never reaches the typed pattern.
        if(legacyArgMatcher.find()) {
            return fromLegacyArg(legacyArgMatcher.group("NAME"));
        }

        Matcher matcher = PATTERN_ARGUMENT_SIGNATURE.matcher(signatureTrimmed);
        if(matcher.find()) {
            String type = matcher.group("TYPE");
            String name = matcher.group("NAME");

            // The type string goes through the String constructor, so a class the lookup rejects
            // becomes EXTERNAL_CLASS instead of failing here.
            return new FunctionFormalArgumentDto(type, name);
        }

        // Reports the untrimmed input.
        throw new IllegalArgumentException("Illegal argument signature passed in: " + signature);
    }

    private static FunctionFormalArgumentDto fromLegacyArg(String name) {
        // Only the exact name "ctx" gets the ParamContext type; any other bare name becomes an
        // OBJECT argument.
        if("ctx".equals(name)) {
            return new FunctionFormalArgumentDto(ParamContext.class, "ctx");
        } else {
            return new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, name);
        }
    }

    public static String toLegacyArgs(List<FunctionFormalArgumentDto> formalArguments) {
        // Names are read in list order from a lazy view: arguments named "a" and "b" give "a, b".
        Collection<String> argsNames = Collections2.transform(formalArguments, FunctionFormalArgumentDto::getName);
        return StringUtils.join(argsNames, ", ");
    }

    /**
     * Stores the class name, then falls back to EXTERNAL_CLASS if resolving the type throws
     * OblevikException.
     */
    protected void changeToExternal(String type) {
        if(dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
            setSpecifiedClassCanonicalName(type);
            try {
                // Called only for the exception it may throw; the returned class is discarded.
                getType();
            } catch (OblevikException e) {
                log.error("treat class as external ", e);
                setDataType(FunctionArgumentDataType.EXTERNAL_CLASS);
            }
        }
    }

    public String getSignature() {
        // EXTERNAL_CLASS prints the stored name unchanged, SPECIFIED_CLASS prints it after the old
        // context name is mapped, and other types print their argument class's canonical name, as
        // in "java.util.Date d".
        if (getDataType() == FunctionArgumentDataType.EXTERNAL_CLASS) {
            return specifiedClassCanonicalName + " " + getName();
        } else if (getDataType() == FunctionArgumentDataType.SPECIFIED_CLASS) {
            return resolveSpecifiedClassName() + " " + getName();
        } else {
            return getType().getCanonicalName() + " " + getName();
        }
    }

    private String resolveSpecifiedClassName() {
        if (OLD_CTX_CLASS.equals(specifiedClassCanonicalName)) {
            // map the old ParamContext class name to the current one
            return ParamContext.class.getName();
        } else {
            return specifiedClassCanonicalName;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Class getType() {
        if(FunctionArgumentDataType.SPECIFIED_CLASS.equals(getDataType())) {
            try {
                // A class that cannot be loaded is logged and falls back to the data type's own
                // argument class instead of failing.
                return Class.forName(resolveSpecifiedClassName());
            } catch (ClassNotFoundException e) {
                log.info("unable to resolve argument class: {}", specifiedClassCanonicalName);
                return getDataType().argumentClass;
            }
        }
        return getDataType().argumentClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FunctionFormalArgumentDto that = (FunctionFormalArgumentDto) o;
        // Two arguments with the same name but different types are equal, which affects set
        // membership and list lookups.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Uses only the name, matching equals.
        return name != null ? name.hashCode() : 0;
    }

    public FunctionFormalArgumentDto copy() {
        // Goes through the constructor taking the enum type, so no class lookup or external
        // conversion runs again on copy.
        FunctionFormalArgumentDto ret = new FunctionFormalArgumentDto(getDataType(), getName());
        ret.setId(getId());
        ret.setSpecifiedClassCanonicalName(getSpecifiedClassCanonicalName());
        return ret;
    }

    /**
     * Field names as strings, for code that refers to the argument's properties by name.
     */
    public static final class PROPERTIES {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DATA_TYPE = "dataType";
        public static final String CLASS_NAME = "specifiedClassCanonicalName";

        private PROPERTIES() {
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataType(FunctionArgumentDataType dataType) {
        this.dataType = dataType;
    }
}
