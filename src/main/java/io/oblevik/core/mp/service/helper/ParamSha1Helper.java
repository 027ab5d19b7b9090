package io.oblevik.core.mp.service.helper;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.utils.Sha1Encryption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * SHA-1 digests of parameters. A parameter's digest is getSha1(header digest, matrix digest); the
 * matrix digest folds the sorted row digests exactly like ParamSha1Service.calculateRowsSha1, so
 * an import's digest can be compared with the stored one.
 */
public final class ParamSha1Helper {

    private static final char FIELD_SEPARATOR = '|';
    private static final char LEVEL_SEPARATOR = ';';

    private ParamSha1Helper() {
    }

    /**
     * Digest of one matrix row. A null cell counts as empty, and trailing empty cells are ignored,
     * so a row read back with all its levels padded gives the same digest.
     */
    public static String getRowSha1(String... levelValues) {
        if (levelValues == null) {
            return Sha1Encryption.encrypt();
        }
        int length = levelValues.length;
        while (length > 0 && (levelValues[length - 1] == null || levelValues[length - 1].isEmpty())) {
            length--;
        }
        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            values[i] = Objects.toString(levelValues[i], "");
        }
        return Sha1Encryption.encrypt(values);
    }

    /**
     * Digest of a whole matrix from its row digests, independent of row order: the sorted digests
     * folded as sha = encode(sha + row), starting from "" (an empty matrix gives "").
     */
    public static String getMatrixSha1(List<String> rowSha1s) {
        List<String> sorted = new ArrayList<>(rowSha1s);
        Collections.sort(sorted);
        String sha = "";
        for (String row : sorted) {
            sha = Sha1Encryption.encode(sha + row);
        }
        return sha;
    }

    public static String getHeaderSha1(ParameterDto p) {
        return Sha1Encryption.encode(serializeParamMetadata(p));
    }

    /**
     * Header digest of a parameter extract: the same definition without the owning profile, so
     * equal definitions of different profiles give one digest.
     */
    public static String getHeaderSha1ForExtract(ParameterDto p) {
        return Sha1Encryption.encode(serialize(p, false));
    }

    public static String getSha1(String headerSha1, String matrixSha1) {
        return Sha1Encryption.encode(Objects.toString(headerSha1, "") + Objects.toString(matrixSha1, ""));
    }

    /**
     * Text of everything that defines a parameter's content (code, flags, queries, region, tags,
     * levels), leaving out identity and bookkeeping (ids, dates, digest, session, head, archive).
     */
    public static String serializeParamMetadata(ParameterDto p) {
        return serialize(p, true);
    }

    private static String serialize(ParameterDto p, boolean withProfile) {
        StringBuilder sb = new StringBuilder(256);
        field(sb, p.getCode());
        field(sb, p.getLabel());
        field(sb, p.getDescription());
        field(sb, p.getSort());
        field(sb, p.isNullable());
        field(sb, p.isCacheable());
        field(sb, p.isDistinct());
        field(sb, p.isDictionary());
        field(sb, p.isSlave());
        field(sb, p.getMasterName());
        field(sb, p.isExternalSource());
        field(sb, p.getExternalDataSource());
        field(sb, p.getExternalInMemQuery());
        field(sb, p.getExternalNonMemQuery());
        field(sb, p.getExternalFingerprintQuery());
        field(sb, p.isAutoRefresh());
        field(sb, p.getAutoRefreshPeriod());
        field(sb, p.isAiModelSource());
        field(sb, p.isEagerReload());
        field(sb, p.isHotswapReload());
        if (withProfile) {
            field(sb, p.getProfileCode());
        }
        field(sb, p.getRegionCode());
        field(sb, p.getRegionVersionNumber());
        List<String> tags = new ArrayList<>();
        for (String name : p.getCategoriesNames()) {
            tags.add(Objects.toString(name, ""));
        }
        Collections.sort(tags);
        field(sb, String.join(",", tags));
        for (InputLevelDto in : p.getInputLevels()) {
            sb.append(LEVEL_SEPARATOR).append("in");
            field(sb, in.getCode());
            field(sb, in.getLabel());
            field(sb, in.getType());
            field(sb, in.getForeignKey());
            field(sb, in.getMatcher());
            field(sb, in.isReverseMatcher());
            field(sb, in.getLevelCreator());
            field(sb, in.getProperty());
            field(sb, in.getSource());
            field(sb, in.isUnion());
        }
        for (OutputLevelDto out : p.getOutputLevels()) {
            sb.append(LEVEL_SEPARATOR).append("out");
            field(sb, out.getCode());
            field(sb, out.getLabel());
            field(sb, out.getType());
            field(sb, out.getForeignKey());
            field(sb, out.isArray());
            field(sb, out.isExternal());
        }
        return sb.toString();
    }

    private static void field(StringBuilder sb, Object value) {
        sb.append(FIELD_SEPARATOR).append(value == null ? "" : value);
    }
}
