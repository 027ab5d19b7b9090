/*
 * Finds archived parameters old enough to purge and removes their stored data in separate
 * transactional steps. findToRemove returns archived parameters whose last update falls before the
 * cutoff that safetyPeriod computes from sysdate, with their levels populated. The other public
 * methods delete, for a single parameter, the external values referenced by its entries, a batch
 * of its entry rows, or the parameter row with its links. External values are located by reading
 * the entries and collecting the ids held in output levels that are flagged as external.
 */
package io.oblevik.core.mp.service.job.truncate;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.es.ExternalStorageRepository;
import io.oblevik.core.mp.service.parameter.level.ParameterLevelService;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.system.conf.Period;
import io.oblevik.core.system.conf.PeriodType;
import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ParamRemover {

	/**
	 * Set to two days by the autowired constructor. The second constructor accepts any other
	 * period.
	 */
	private final Period safetyPeriod;
	private ParamTruncateDao dao;
	private ExternalStorageRepository externalStorageRepository;
	private ParameterLevelService levelService;
	
	private static final int MAX_DUMP_SIZE = 200;
	
	@Autowired
	public ParamRemover(
			ParamTruncateDao dao, 
			ParameterLevelService levelService,
			ExternalStorageRepository externalStorageRepository) {
		this.dao = dao;
		this.externalStorageRepository = externalStorageRepository;
		this.levelService = levelService;
		this.safetyPeriod = new Period(PeriodType.DAY, 2);
	}
	
	public ParamRemover(
			ParamTruncateDao dao, 
			ParameterLevelService levelService,
			ExternalStorageRepository externalStorageRepository,
			Period period) {
		this.dao = dao;
		this.externalStorageRepository = externalStorageRepository;
		this.levelService = levelService;
		this.safetyPeriod = period;
	}
	
	public List<ParameterDto> findToRemove(Date sysdate) {
		Date maxLastUpdate = safetyPeriod.before(sysdate);
		log.debug("finding params to remove, maxLastUpdate={}", maxLastUpdate);
		List<ParameterDto> archived = dao.findArchiveParams(maxLastUpdate);
		// Levels are filled in here because RemoveExternalValuesAction later reads them through
		// getLevel to decide which value positions are external.
		levelService.populateParametersLevels(archived);
		log.debug("found params to remove: {}", Printer.print(archived, "to remove", MAX_DUMP_SIZE, null));
		return archived;
	}
	
	@Transactional
	public void removeExternalEntries(ParameterDto parameter, int count) {
		// The progress notifier is given count as its total; its first argument is passed as null.
		IntegerProgressListener.ProgressNotifier progressNotifier = new IntegerProgressListener.ProgressNotifier(null, count);
		IAfterReadRowsAction action = new RemoveExternalValuesAction(parameter);
		dao.removeParamExternalEntries(parameter, progressNotifier , action);
	}
	
	@Transactional
	public int removeEntries(int parameterId, int count) {
		return dao.removeParamEntries(parameterId, count);
	}
	
	@Transactional
	public void removeEmptyParam(int pid) {
		log.debug("removing empty parameter: {}", pid);
		dao.removeEmptyParameter(pid);
	}
	
	/**
	 * Callback run for each batch of rows read. It gathers external ids from the flagged level
	 * positions and deletes them from external storage in groups of at most 200.
	 */
	private class RemoveExternalValuesAction implements IAfterReadRowsAction {
		
		private final int EXTERNAL_ID_BUFFER = 200;
		private boolean[] outputExternalLevels;
		
		RemoveExternalValuesAction(ParameterDto parameterDto) {
			buildExternalLevelsArray(parameterDto);
		}
		
		@Override
		public void rowsRead(List<ParameterEntry> buffer) {
			// A fresh buffer is created for each batch, and the remainder below 200 is deleted at
			// the end, so no ids carry over between calls.
			List<Integer> externalIdBuffer = new ArrayList<>(EXTERNAL_ID_BUFFER);
			for (ParameterEntry entry : buffer) {
				parseLevel(entry.getLevelValues(), externalIdBuffer);
			}
			
			if (!externalIdBuffer.isEmpty())
				externalStorageRepository.delete(externalIdBuffer);
		}
		
		private void parseLevel(String[] levelValues, List<Integer> externalIdBuffer) {
			// Bounded by both lengths, so a row with more values than the parameter has levels, or
			// fewer, never indexes out of range.
			for (int i = 0; (i < levelValues.length) && (i < outputExternalLevels.length); i++) {
				String levelValue = levelValues[i];
				if (outputExternalLevels[i]) {
					externalIdBuffer.add(extractExternalValue(levelValue));
					// Flushing at exactly 200 keeps each delete call to at most 200 ids.
					if (externalIdBuffer.size() == EXTERNAL_ID_BUFFER) {
						externalStorageRepository.delete(externalIdBuffer);
						externalIdBuffer.clear();
					}
				}
			}
		}
		
		private Integer extractExternalValue(String externalId) {
			// Drops the first character and parses the rest as an int. For example, "X123" becomes
			// 123. A null or one-character value ends in a NumberFormatException.
			externalId = StringUtils.substring(externalId, 1);
			return Integer.parseInt(externalId);
		}
		
		private void buildExternalLevelsArray(ParameterDto parameterDto) {
			// Index i becomes true only when level i is an OutputLevelDto marked external; all
			// other positions keep Java's default false.
			int levelsCount = parameterDto.getLevelCount();
			this.outputExternalLevels = new boolean[levelsCount];
			for (int i = 0; i < this.outputExternalLevels.length; i++) {
				ParameterLevelDto levelDto = parameterDto.getLevel(i);
				if (levelDto instanceof OutputLevelDto)
					if (((OutputLevelDto) levelDto).isExternal())
						outputExternalLevels[i] = true;
			}
		}
		
	}
	
}
