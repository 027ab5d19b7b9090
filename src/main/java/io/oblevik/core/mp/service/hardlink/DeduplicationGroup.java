/*
 * Collects the parameters whose entries hash to one Matrix, and counts the links made during a
 * merge and the entries those links spare.
 */
package io.oblevik.core.mp.service.hardlink;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Stores params that contain identical entries
 */
@Getter
public class DeduplicationGroup {	
	
	private final List<ParameterDto> params = new ArrayList<>(1);
	private final Matrix matrix;
	private int numberOfParamsDeduplicated;
	private int numberOfEntriesDeduplicated;
	
	public DeduplicationGroup(Matrix matrix) {
		this.matrix = matrix;
	}
	
	public void add(ParameterDto p) {
		params.add(p);
	}
	
	/**
	 * Each link adds the whole matrix row count, so three links on a 200-row matrix give 3 params
	 * and 600 entries.
	 */
	public void linkCreated() {
		numberOfParamsDeduplicated ++;
		numberOfEntriesDeduplicated += matrix.size();
	}
	
	public int groupSize() {
		return params.size();
	}
	
	public int matrixSize() {
		return matrix.size();
	}
	
	@Override
	public String toString() {
		return "Group[" + matrix.hash() + ", rows=" + matrixSize() + ", params=" + groupSize() + "]";
	}
}
