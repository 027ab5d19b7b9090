/*
 * Contract for parameter operations: creating and importing parameters, editing through work
 * sessions, reverting changes and deletions, handling region versions, reading cached or fresh
 * copies, and keeping aliases in step. Many operations take the caller's profile code as an
 * argument. Assigning region versions is a two-step flow: prepareToAssignRegionVersion returns
 * ParamInfoOrigin entries, and submitToAssignRegionVersion takes those entries.
 * updateAliasesLevels takes the level holders captured before an edit together with the edited
 * master parameter.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.mp.api.dto.ExtractedData;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.helper.ParamInfo;
import io.oblevik.core.mp.service.helper.ParamInfoOrigin;
import io.oblevik.core.mp.service.parameter.level.ParameterLevelHolder;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.service.IntegerProgressListener;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Parameter counterpart of FunctionManager: definition changes, work-session edits, region
 * versions and the in-memory index of parameters.
 */
public interface ParameterManager {

	ParameterDto createParameter(ParameterDto param, String currentProfileCode);

	/**
	 * Overload of the method above that adds the syncRegionIfNeeded flag.
	 */
	ParameterDto createParameter(ParameterDto param, boolean syncRegionIfNeeded, String currentProfileCode);

	boolean hasWriteAccess(ParameterDto parameter);

	ImportResult importParameter(ParameterDto p, ImportParameterEntriesExecutor executor, String currentProfileCode);

	/**
	 * Adds a checkContent flag to the executor-based import.
	 */
	ImportResult importParameter(ParameterDto p, ImportParameterEntriesExecutor executor, boolean checkContent,
			String currentProfileCode);

	/**
	 * Imports from an AI model source instead of an entries executor.
	 */
	ImportResult importParameter(ParameterDto parameter, AiModelSourceDto aiModelSource, String currentProfileCode);

	/**
	 * Returns an Optional, so callers must handle the case where no parameter is found.
	 */
	Optional<Parameter> findParameterByNameCaseInsensitive(String name, RegionVersionDto regionVersion);

	/**
	 * Takes a listener that receives integer progress during the copy; the overload below takes
	 * none.
	 */
	ParameterDto updateParameterDefinition(ParameterDto parameterDto, IntegerProgressListener copyProgressListener,
			String currentProfileCode);

	ParameterDto updateParameterDefinition(ParameterDto parameterDto, String currentProfileCode);

	ParameterDto getCurrentParameter(String parameterName);

	/**
	 * Overload with an explicit profile code; the one above takes only the name.
	 */
	ParameterDto getCurrentParameter(String parameterName, String profileCode);

	ParameterDto getParameterFromCache(int pid);

	ParameterDto getFreshParameter(int pid);

	/**
	 * There are three beginEdit forms: by code with a progress listener, by DTO, and by code
	 * without a listener. All three take the emptyMatrix flag.
	 */
	ParameterDto beginEdit(String paramCode, IntegerProgressListener copyProgressListener, boolean emptyMatrix,
			String currentProfileCode);

	ParameterDto beginEdit(ParameterDto parameterDto, boolean emptyMatrix, String currentProfileCode);

	ParameterDto fetchFromHistory(int srcPid, IntegerProgressListener copyProgressListener, String currentProfileCode);

	ParameterDto beginEdit(String paramCode, boolean emptyMatrix, String currentProfileCode);

	/**
	 * Takes the current code, the new code and a copy progress listener.
	 */
	ParameterDto changeCode(String paramCode, String newParamCode, IntegerProgressListener copyProgressListener,
			String currentProfileCode);

	void revertParameterChange(int pid, String currentProfileCode);

	/**
	 * Names the work session explicitly through sessionId.
	 */
	void revertParameterChange(int pid, String profileCode, int sessionId);

	void revert(WorkSessionElement wse, String clientProfile);

	void markParameterToDelete(int pid, String currentProfileCode);

	/**
	 * Works on a set of codes, unlike the single-pid form above.
	 */
	void markParameterToDeleteConsideringAliases(Set<String> codes, String clientProfile);

	void revertParameterDelete(int pid, String clientProfile);

	void revertParameterDelete(int pid, String clientProfile, int sessionId);

	void revertTagsInactivation(String parameterCode, String clientProfile);

	void invalidateInMemoryIndex(ParameterDto p);

	void markParameterAsHead(int pid);

	/**
	 * First step of the region-version assignment; the list it returns is passed to
	 * submitToAssignRegionVersion.
	 */
	List<ParamInfoOrigin> prepareToAssignRegionVersion(List<Integer> pids, List<RegionVersionDto> versions,
			ProcessProgressListener progress, String currentProfileCode);

	List<ParameterDto> submitToAssignRegionVersion(List<ParamInfoOrigin> newpids, String currentProfileCode);

	List<ParamInfo> prepareToCopyRegionVersion(List<ParameterDto> srcParams, RegionVersionDto version,
			ProcessProgressListener progress, String currentProfileCode);

	/**
	 * Takes the source either by id (this overload) or as a DTO (the next one).
	 */
	ParameterDto copyParameter(ParameterDto def, int srcParamId, IntegerProgressListener listener, String profileCode);

	ParameterDto copyParameter(ParameterDto def, ParameterDto src, IntegerProgressListener listener,
			String currentProfileCode);

	void reload(int pid);

	void reloadIfNeeded(int pid);

	void detachFromHead(int pid);

	boolean isAnyParameterWithRegionAssign(List<Integer> parameterIds);

	boolean isDictionary(List<Integer> parameterIds);

	ExtractedData getParameterExtract(int pid);

	boolean isDuplicate(String code);

	ParameterDto cloneParameter(ParameterDto def, ParameterDto src, IntegerProgressListener listener, String client);

	/**
	 * The list form below applies the same detach to several pids.
	 */
	void detachRegion(int pid, ParameterDto replacement, ProcessProgressListener listener,
			ImportParameterEntriesExecutor executor, String currentProfileCode);

	void detachRegion(List<Integer> pids, ParameterDto replacement, ProcessProgressListener listener,
			ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode);

	/**
	 * Region and version are identified by codes and number as strings within a profile; the
	 * result is a long count.
	 */
	long countInVersion(String profileCode, String regionCode, String regionVersionNumber);

	List<RegionVersionDto> getRegionVersions(String parameterName);

	List<ParameterDto> getAliasesInMasterVersion(ParameterDto masterParameterDto);

	/**
	 * levelCodesBeforeEdit must be captured before the master parameter is edited.
	 */
	void updateAliasesLevels(ParameterDto masterParameterDto, List<ParameterLevelHolder> levelCodesBeforeEdit,
			String currentProfileCode);
}
