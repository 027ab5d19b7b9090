package io.oblevik.core.mp.service.job.digest;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.helper.ParamSha1;

import java.util.Set;

public interface ParamSha1Service {
	/**
	 * Builds {@link ParamSha1} object from values from database
	 */
	ParamSha1 calculateParamSha1(int pid);
	/**
	 * Gets sha1 of specified param
	 */
	ParamSha1 getParamSha1(int pid);


	/**
	 * Parameters that share a matrix get the same value here.
	 */
	String calculateRowsSha1(ParameterDto parameterDto);

	/**
	 * Calculates and updates param sha1 values for given parameters
	 * @param parametersId -id of parameters which sha1 value need to be updates
	 */
	void calculateAndUpdateParamSha1(Set<Integer> parametersId);
	
}
