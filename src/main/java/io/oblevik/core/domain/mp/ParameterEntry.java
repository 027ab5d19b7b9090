/*
 * JPA entity for one parameter row: up to eight level columns plus a SHA-1 of the row. Values live
 * in a transient String array. The property-access getters and setters level1 to level8 map array
 * slots to columns, so JPA reads and writes go through that array. Rows with more than eight
 * values are packed into level8, joined by "#col#", and split again when the value is set on load.
 * generateSha1 captures the values present at the time it is called, and Parameter.addEntry calls
 * it.
 */
package io.oblevik.core.domain.mp;

import com.google.common.base.Preconditions;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(indexes = {
		@Index(name = "ix_pe_pid", columnList = "parameter_id") })
@Getter
@Setter
public class ParameterEntry extends BaseEntity implements io.oblevik.runtime.engine.core.parameter.ParameterEntry {

	// Zero-based slots in levelValues. L8 is also the first slot packed into the level8 column.
	public static final int L1 = 0;
	public static final int L2 = 1;
	public static final int L3 = 2;
	public static final int L4 = 3;
	public static final int L5 = 4;
	public static final int L6 = 5;
	public static final int L7 = 6;
	public static final int L8 = 7;

	// Level columns 1 to 4 hold 500 characters and 5 to 8 hold 2000; getColumnCapacity gives the
	// same split.
	private static final int LEVEL_LENGTH_SHORT = 500;
	private static final int LEVEL_LENGTH_LONG = 2000;
	// Shared empty start value. It is never written into, because growing always replaces the
	// array.
	private static final String EMPTY_LEVEL_ARRAY[] = new String[0];
	private static final int MAX_LEVELS = 8;
	public static final String HIGHER_LEVEL_SEPARATOR = "#col#";

	@Id
	@SequenceGenerator(name = "parameterentry_id_generator", sequenceName = "SEQ_PARAMETER_ENTRY")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameterentry_id_generator")
	private int id;

	@Column(length = 64, nullable = false)
	private String sha1Code;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Parameter parameter;

	// Not mapped itself; it is persisted through the level getters below.
	@Transient
	private String levelValues[] = EMPTY_LEVEL_ARRAY;

	@Transient
	private int pid;

	public ParameterEntry() {

	}

	// The given array is kept by reference, so a caller's later writes to it show through. Null
	// becomes the empty array.
	public ParameterEntry(String... levelValues) {
		this.levelValues = levelValues != null ? levelValues : EMPTY_LEVEL_ARRAY;
	}

	public Parameter getParameter() {
		return parameter;
	}

	// Hashes the whole current array through ParamSha1Helper, then stores the result and returns
	// it.
	public String generateSha1() {
		this.sha1Code = ParamSha1Helper.getRowSha1(levelValues);
		return sha1Code;
	}

	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	public String getSha1Code() {
		return sha1Code;
	}

	public void setSha1Code(String sha1Code) {
		this.sha1Code = sha1Code;
	}

	public String getLevelValue(int index) {
		// A negative index throws IllegalArgumentException. An index past the end returns null, so
		// a missing slot looks the same as a null value.
		Preconditions.checkArgument(index >= 0);
		return index < levelValues.length ? levelValues[index] : null;
	}

	// One-based form: getLevelValueNo(1) reads slot 0.
	public String getLevelValueNo(int indexNumber) {
		return getLevelValue(indexNumber - 1);
	}

	public String getColumnValue(int colIndex) {
		// From slot 7 on it returns the packed level8 text. Example: with 10 values, colIndex 7
		// gives slots 7 to 9 joined.
		return colIndex < L8 ? getLevelValue(colIndex) : getLevel8();
	}

	public void setLevelValue(int index, String pattern) {
		Preconditions.checkArgument(index >= 0, "Setting illegal level position");

		// Grows the array to index + 1 first. Example: an empty row with setLevelValue(2, "x")
		// becomes [null, null, "x"].
		increareLevelCapacityIfNecessary(index + 1);
		levelValues[index] = pattern;
	}

	// Copies into a new array of exactly the requested length. The array never shrinks.
	private void increareLevelCapacityIfNecessary(int capacity) {
		int oldCapacity = levelValues.length;
		if (capacity > oldCapacity) {
			String oldLevels[] = levelValues;

			levelValues = new String[capacity];
			System.arraycopy(oldLevels, 0, levelValues, 0, oldCapacity);
		}
	}

	// Property access makes JPA store the column through this getter and load it through the
	// matching setter.
	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_SHORT)
	public String getLevel1() {
		return getLevelValue(L1);
	}

	public void setLevel1(String pattern) {
		setLevelValue(L1, pattern);
	}

	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_SHORT)
	public String getLevel2() {
		return getLevelValue(L2);
	}

	public void setLevel2(String pattern) {
		setLevelValue(L2, pattern);

	}

	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_SHORT)
	public String getLevel3() {
		return getLevelValue(L3);
	}

	public void setLevel3(String pattern) {
		setLevelValue(L3, pattern);
	}

	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_SHORT)
	public String getLevel4() {
		return getLevelValue(L4);
	}

	public void setLevel4(String pattern) {
		setLevelValue(L4, pattern);
	}

	// Levels 5 to 8 use the long column length.
	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_LONG)
	public String getLevel5() {
		return getLevelValue(L5);
	}

	public void setLevel5(String pattern) {
		setLevelValue(L5, pattern);
	}

	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_LONG)
	public String getLevel6() {
		return getLevelValue(L6);
	}

	public void setLevel6(String pattern) {
		setLevelValue(L6, pattern);
	}

	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_LONG)
	public String getLevel7() {
		return getLevelValue(L7);
	}

	public void setLevel7(String pattern) {
		setLevelValue(L7, pattern);
	}

	@Access(AccessType.PROPERTY)
	@Column(length = LEVEL_LENGTH_LONG)
	public String getLevel8() {
		// With more than eight values it joins slot 7 to the end. Example: 10 values give
		// "v8#col#v9#col#v10". StringUtils.join writes null elements as empty text, so after a
		// round trip they come back as "" rather than null.
		if (levelValues.length > MAX_LEVELS) {
			return StringUtils.join(Arrays.copyOfRange(levelValues, L8, levelValues.length), HIGHER_LEVEL_SEPARATOR);
		}
		return getLevelValue(L8);
	}

	public void setLevel8(String pattern) {
		// The separator holds no regex metacharacters, so split matches it literally. The -1 limit
		// keeps trailing empty parts, so "a#col#" yields ["a", ""] and the value count is
		// preserved.
		if (pattern != null && pattern.contains(HIGHER_LEVEL_SEPARATOR)) {
			String ext[] = pattern.split(HIGHER_LEVEL_SEPARATOR, -1);
			// Example: 3 parts need 7 + 3 = 10 slots.
			increareLevelCapacityIfNecessary(L8 + ext.length);
			System.arraycopy(ext, 0, levelValues, L8, ext.length);
		} else {
			// Without the separator only slot 7 is set.
			setLevelValue(L8, pattern);
		}
	}

	@Transient
	public String[] getLevelValues() {
		return levelValues;
	}

	@Transient
	public String[] getLevels() {
		return getLevelValues();
	}

	@Transient
	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	// Null is replaced by the empty array, which keeps the later length checks from failing.
	public void setLevelValues(String[] levelValues) {
		this.levelValues = levelValues != null ? levelValues : EMPTY_LEVEL_ARRAY;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ParameterEntry[#").append(getId());
		sb.append(' ');
		sb.append(Arrays.toString(levelValues));
		sb.append(" sha1=").append(sha1Code);
		sb.append(']');
		return sb.toString();
	}

	public static int getColumnCapacity(int columnIx) {
		// Accepts columns 0 to 7 and throws IllegalArgumentException otherwise. Columns 0 to 3
		// give 500 and columns 4 to 7 give 2000.
		Preconditions.checkArgument(columnIx >= 0 && columnIx <= L8);
		return columnIx < L5 ? LEVEL_LENGTH_SHORT : LEVEL_LENGTH_LONG;
	}

}
