package io.oblevik.core.mp.api.dto;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import java.util.Arrays;

import lombok.Getter;

/**
 * Parameter entry: a row of cell values with an optional id and parameter id.
 */
@Getter
public class ParameterEntryDto implements ParameterEntry {

	/**
	 * Initial StringBuilder capacity for toString.
	 */
	private final static int INIT_LEN = 64;

	private int id;

	/**
	 * Array of cell values that belong to the row.
	 */
	private final String[] row;

	/**
	 * Id of the parameter the row belongs to, if known.
	 */
	private Integer parameterId;

	/**
	 * The array is stored as given, so later changes to it show through this entry.
	 */
	public ParameterEntryDto(int id, String[] row) {
		this.id = id;
		this.row = row;
	}

	public ParameterEntryDto(int id, String[] row, Integer parameterId) {
		this.id = id;
		this.row = row;
		this.parameterId = parameterId;
	}

	/**
	 * id stays 0 and parameterId stays null.
	 */
	public ParameterEntryDto(String... row) {
		this.row = row;
	}

	// Returns null for an index past the end of the row.
	public String getCell(int idx) {
		// An index past the end gives null, but a negative index throws.
		return idx < row.length ? row[idx] : null;
	}

	// Same as getRow().
	public String[] getLevels() {
		return getRow();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(INIT_LEN);
		sb.append("ParameterEntryDto[id=").append(id);
		sb.append(", row=").append(Arrays.toString(row));
		if (parameterId != null)
			sb.append(", parameterId=").append(parameterId);
		sb.append(']');
		return sb.toString();
	}

}
