/*
 * Computes and stores parameter-level sha1 digests. A parameter's digest combines a header hash
 * from ParamSha1Helper with a chained hash over the sorted entry hashes of its matrix.
 * getParamSha1 returns the stored digest when there is one and otherwise computes and saves it.
 * calculateAndUpdateParamSha1 recomputes each listed parameter and, when the digest write
 * succeeds, also bumps its last-update timestamp.
 */
package io.oblevik.core.mp.service.job.digest;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.extract.ParamDigestDto;
import io.oblevik.core.mp.api.exception.MissingParameterException;
import io.oblevik.core.mp.dao.ParamDao;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.service.converter.ParameterConverter;
import io.oblevik.core.mp.service.helper.ParamSha1;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;
import io.oblevik.core.utils.Sha1Encryption;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@AllArgsConstructor
public class ParamSha1ServiceImpl implements ParamSha1Service {

	private final ParameterRepository parameterRepository;
	private final ParameterConverter paramConverter;
	private final ParamDao paramDao;
	private final ParameterJdbcDao parameterJdbcDao;

	/**
	 * Builds {@link ParamSha1} object from values from database
	 */
	@Override
	@Transactional(readOnly = true)
	public ParamSha1 calculateParamSha1(int pid) {
		log.debug("calculating sha1 for parameter id:{}", pid);
		ParameterDto p = getParameter(pid);
		String headerSha1 = ParamSha1Helper.getHeaderSha1(p);
		String matrixSha1 = calculateRowsSha1(p);
		String sha1 = ParamSha1Helper.getSha1(headerSha1, matrixSha1);

		return new ParamSha1(p.getId(), p.getCode(), p.getLastUpdate(), sha1);
	}

	private ParameterDto getParameter(int pid) {
		// An id with no row raises MissingParameterException instead of returning null.
		return parameterRepository.findById(pid).map(paramConverter::toDto).orElseThrow(() -> new MissingParameterException(pid));
	}

	/**
	 * Gets sha1 of specified param
	 */
	@Override
	@Transactional
	public ParamSha1 getParamSha1(int pid) {
		ParamDigestDto p = parameterJdbcDao.getParamSha1Info(pid);

		if (p.getDigest() != null) {
			return new ParamSha1(p);
		} else {
			// Reached only when no digest is stored. The computed value is written back so the
			// next call takes the stored path, and the update's result is only logged.
			ParamSha1 result = calculateParamSha1(pid);
			boolean success = paramDao.updateDigest(pid, result.getSha1());
			log.debug("updated parameter: {} with digest: {}", success, result);
			return result;
		}
	}

	/**
	 * Calculates SHA1 values of all entries of parameter grouped by it's matrix.
	 * 
	 * If there are two or more parameters that use the same matrix they will have the same entry SHA1 values.
	 * 
	 * @return SHA1 value of parameter's entries
	 */
	@Override
	@Transactional(readOnly = true)
	public String calculateRowsSha1(ParameterDto parameterDto) {
		List<String> shaStore = parameterJdbcDao.getAllEntrySha1ForParameter(parameterDto.getMatrixId());
		// Sorting makes the result independent of the order the DAO returns rows in. Each step
		// hashes the running digest joined with the next value: for entry hashes a and b, the
		// first step hashes a alone and the second hashes that result followed by b. A matrix
		// without entries returns the initial value unchanged.
		Collections.sort(shaStore);
		String sha = "";
		for (String s : shaStore) {
			sha = Sha1Encryption.encode(sha + s);
		}

		return sha;
	}

	@Override
	@Transactional
	public void calculateAndUpdateParamSha1(Set<Integer> parametersId) {
		// Parameters are handled one at a time in the set's iteration order, each computed and
		// written before the next.
		for (Integer parameterId : parametersId) {
			ParamSha1 result = calculateParamSha1(parameterId);
			processParameterUpdate(parameterId, result);
		}
	}

	private void processParameterUpdate(Integer parameterId, ParamSha1 result) {
		boolean success = paramDao.updateDigest(parameterId, result.getSha1());
		log.debug("updated parameter: {} with digest: {}", success, result);
		if (success) {
			paramDao.setLastUpdateInParameterWithGivenId(parameterId);
			log.debug("set parameter lastUpdated to current timestamp");
		}
	}
}
