/*
 * Holds per-level text filters for a matrix search, plus a like-search flag and an optional matrix
 * id to compare changes against. The constructor splits its arguments into up to seven normal
 * levels and any further vararg levels. Helpers report which groups are present and join the
 * vararg values into one string. equals and hashCode depend only on the two filter arrays.
 */
package io.oblevik.core.mp.dao.filter;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class MatrixFilter {

	/**
	 * Trailing blank levels are removed, so the length is the index of the last non-blank level
	 * plus one.
	 */
	private final String[] normalFilters;
	/**
	 * Holds levels eight and up, with nulls replaced by "", so equals can call equals on elements
	 * directly.
	 */
	private final String[] varargFilters;
	private boolean likeSearch = true;
	private Integer onlyChangedAgainstMatrixId;

	private final static String[] EMPTY_ARRAY = new String[0];

	/**
	 * Example: nine arguments give normal levels 1-7 (trailing blanks trimmed) and two varargs.
	 * Exactly eight already moves level 8 into varargs. Seven or fewer are all normal.
	 */
	public MatrixFilter(String... levelFilters) {
		// the first 7 levels are normal, the rest are varargs
		if (levelFilters.length >= 8) {
			this.normalFilters = trimRight(Arrays.copyOfRange(levelFilters, 0, 7));
			this.varargFilters = notnull(Arrays.copyOfRange(levelFilters, 7, levelFilters.length));
		} else {
			this.normalFilters = trimRight(levelFilters);
			this.varargFilters = EMPTY_ARRAY;
		}
	}

	public MatrixFilter withLikeSearch(boolean likeSearch) {
		this.likeSearch = likeSearch;
		return this;
	}

	public MatrixFilter withOnlyChangedAgainstMatrixId(Integer onlyChangedAgainstMatrixId) {
		this.onlyChangedAgainstMatrixId = onlyChangedAgainstMatrixId;
		return this;
	}

	public boolean hasNormalFilters() {
		return normalFilters.length > 0;
	}

	public boolean hasVarargFilters() {
		return varargFilters.length > 0;
	}

	public boolean isAllVarargBlank() {
		for (String f : varargFilters) {
			if (!StringUtils.isBlank(f)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * E.g. ["a", "", null] gives ["a"]. When nothing is trimmed, the same array instance comes
	 * back, which can be the caller's varargs array.
	 */
	private String[] trimRight(String[] array) {
		if (array == null) {
			return EMPTY_ARRAY;
		}
		int len = array.length;
		while (len > 0 && StringUtils.isBlank(array[len - 1])) {
			len--;
		}
		return len < array.length ? Arrays.copyOf(array, len) : array;
	}

	/**
	 * Copies first, so the caller's array is never altered.
	 */
	private String[] notnull(String[] array) {
		if (array == null) {
			return EMPTY_ARRAY;
		}
		String[] result = new String[array.length];
		System.arraycopy(array, 0, result, 0, array.length);
		for (int i = 0; i < result.length; i++) {
			if (result[i] == null) result[i] = "";
		}
		return result;
	}

	/**
	 * Returns null when every vararg is blank, or when there are none, so callers can skip the
	 * vararg condition. Otherwise the values are joined with the "%#col#%" separator, blanks
	 * included, so positions are kept.
	 */
	public String getVarargsFilterJoinedValues() {
		if (!isAllVarargBlank()) {
			return StringUtils.join(varargFilters, "%#col#%");
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("MatrixFilter[");
		if (hasNormalFilters()) {
			appendFilters(sb, 0, normalFilters);
		}
		if (hasVarargFilters()) {
			// A base of 7 numbers the vararg labels from L8, matching their level positions.
			appendFilters(sb, 7, varargFilters);
		}
		sb.append(']');
		return sb.toString();
	}

	private void appendFilters(StringBuilder sb, int base, String[] filters) {
		for (int i=0; i<filters.length; i++) {
			sb.append("L").append(base + i + 1).append('=').append(filters[i]).append(' ');
		}
	}

	/**
	 * Only the filter arrays are compared; likeSearch and onlyChangedAgainstMatrixId take no part.
	 * Normal levels may hold null and use the null-safe StringUtils.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MatrixFilter) {
			MatrixFilter matrixIn = (MatrixFilter) obj;
			if (matrixIn.normalFilters.length != normalFilters.length ||
					matrixIn.varargFilters.length != varargFilters.length) {
				return false;
			}
			for (int i = 0; i < normalFilters.length; i++) {
				if (!StringUtils.equals(matrixIn.normalFilters[i], normalFilters[i])) {
					return false;
				}
			}
			for (int i = 0; i < varargFilters.length; i++) {
				if (!matrixIn.varargFilters[i].equals(this.varargFilters[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = result * 31 + Arrays.hashCode(this.normalFilters);
		if (this.varargFilters.length > 0) {
			result = result * 31 + Arrays.hashCode(this.varargFilters);
		}
		return result;
	}
}
