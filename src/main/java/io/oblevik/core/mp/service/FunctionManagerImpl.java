/*
 * Keeps function definitions consistent across the database, the function cache and the user's
 * work session. Saves go through functionCrudService, and the saved result is then put into the
 * cache and its runtime cache entry is invalidated. Deletes and renames are recorded as work
 * session elements and mirrored in the cache. Reverts remove the session element, roll back the
 * cache and reactivate the tags of the head function. Import matches an incoming function against
 * an existing one and then skips, saves, replaces or detaches it. RegionService and
 * FunctionRegionDetacher are looked up from the ApplicationContext at call time, so
 * setApplicationContext must have run before any method that uses them.
 */
package io.oblevik.core.mp.service;

import io.oblevik.common.utils.concurrent.ThreadLockerOnEquals;
import io.oblevik.core.exception.ElementInManyProfilesException;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.api.helper.FunctionChecksumHelper;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.FunctionGroup;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.function.FunctionRegionDetacher;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagAccessService;
import io.oblevik.core.mp.service.tag.function.FunctionTagService;
import io.oblevik.core.mp.service.worksession.WorkSessionBinder;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.exception.ImportException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class FunctionManagerImpl implements FunctionManager, ApplicationContextAware {

	@Autowired
	private FunctionCacheManager functionCacheManager;

	@Autowired
	private PerspectiveProvider perspectiveProvider;

	@Autowired
	private MpService mpService;

	@Autowired
	private FunctionCrudService functionCrudService;

	@Autowired
	private WorkSessionService workSessionService;

	@Autowired
	private WorkSessionBinder bindHelperService;

	@Autowired
	private TagAccessService accessService;

	@Autowired
	private FunctionTagService functionTagService;

	@Autowired
	private MpCrudService2 crudService;

	/**
	 * Set by Spring through setApplicationContext and used only to fetch RegionService and
	 * FunctionRegionDetacher when they are needed.
	 */
	@SuppressWarnings("NullAway.Init")
	private ApplicationContext applicationContext;

	// per-function locks used while marking functions to delete
	private final ThreadLockerOnEquals locks = new ThreadLockerOnEquals();

	@Override
	public int createOrUpdateFunction(FunctionDto f, String currentProfileCode) {
		// Defaults: the region is synced when the save would overwrite an existing function, and
		// no default tags are set.
		return createOrUpdateFunction(f, true, currentProfileCode, false);
	}

	@Override
	public int createOrUpdateFunction(FunctionDto f, boolean syncRegionIfNeeded, String currentProfileCode, boolean setDefaultTags) {
		log.debug("enter createOrUpdateFunction, f={}", f);
		// Region syncing must happen before the save, so the persisted row already carries the
		// region and version of the function it overwrites.
		if (syncRegionIfNeeded) {
			updateRegionVersionIfOverwriting(f, currentProfileCode);
		}
		FunctionDto updated = functionCrudService.createOrUpdateFunction(f, currentProfileCode, setDefaultTags);
		// The cache stores the DTO returned by the save, which carries the assigned id, not the
		// caller's input object; the runtime cache is invalidated afterwards so it cannot keep
		// serving the previous definition.
		functionCacheManager.put(updated);
		functionCacheManager.invalidateRuntimeCache(updated);
		log.debug("leave createOrUpdateFunction, f={}", updated);
		return updated.getId();
	}

	/**
	 * Used by import when the region was given only by code. It resolves the full RegionDto in the
	 * profile and sets the region version for that profile. It throws ImportException when the
	 * code does not exist in the profile.
	 */
	private void checkAndSetRegion(FunctionDto f, String profileCode) {
		String regionCode = f.getRegion().getCode();
		RegionService regionService = applicationContext.getBean(RegionService.class);
		RegionDto region = regionService.getByCode(regionCode, profileCode);
		if (region == null) {
			throw new ImportException(Messages.message("parametrization.functions.import.error.regionNotInProfile",
					new Object[]{regionCode}));
		}
		f.setRegion(region);
		f.setRegionVersion(regionService.findVersionForCurrentProfileBy(regionCode, profileCode));
	}

	/**
	 * If this function to save would produce header's overwritting
	 * then its region version will be set to the region version it will overwrite
	 *
	 * @param dto               {@link FunctionDto} to be saved
	 * @param currentProfileCode current profile code
	 */
	private void updateRegionVersionIfOverwriting(FunctionDto dto, String currentProfileCode) {
		// willOverwrite guarantees that one of the two lookups below finds a function, so
		// existingDto is non-null in the else branch.
		if (willOverwrite(dto, currentProfileCode)) {
			log.debug("region version of saved function will be updated to existing function's value");
			FunctionDto existingDto = perspectiveProvider.getFunction(dto.getCode(), currentProfileCode);
			if (existingDto != null) {
				dto.setRegion(existingDto.getRegion());
				dto.setRegionVersion(existingDto.getRegionVersion());
			} else {
				// A match found only in another region supplies the region, but its version is
				// resolved for the current profile instead of copied from the match.
				existingDto = perspectiveProvider.getFunctionInAnyRegion(dto.getCode(), true, currentProfileCode);
				dto.setRegion(existingDto.getRegion());
				dto.setRegionVersion(applicationContext.getBean(RegionService.class).findVersionForCurrentProfileBy(
						existingDto.getRegionCode(), currentProfileCode));
			}
		}
	}

	/**
	 * True only when a function with the same code exists, first searched in the current view and
	 * then in any region, and the new DTO is unsaved (id 0) or has session id -1. Example: a new
	 * DTO with id 0 and an existing code gives true; id 5 with session 3 gives false.
	 */
	private boolean willOverwrite(FunctionDto newDto, String currentProfileCode) {
		FunctionDto existingByName = perspectiveProvider.getFunction(newDto.getCode(), currentProfileCode);
		if (existingByName == null) {
			existingByName = perspectiveProvider.getFunctionInAnyRegion(newDto.getCode(), true, currentProfileCode);
		}
		if (existingByName == null) {
			return false;
		}
		return newDto.getId() == 0 || newDto.getSessionId() == -1;
	}

	@Override
	public void reload(int fid) {
		// Replaces the cache entry with the database state of fid.
		FunctionDto f = mpService.getFunctionDefinitionFromDB(fid);
		functionCacheManager.put(f);
		functionCacheManager.invalidateRuntimeCache(f);
	}

	@Override
	public void publishFunction(int fid) {
		functionCrudService.publishFunction(fid);
	}

	@Override
	public void markFunctionAsHead(int fid) {
		log.debug("enter markFunctionAsHead, fid={}", fid);
		// fid must be in the cache, because curr is dereferenced without a check.
		FunctionDto curr = functionCacheManager.get(fid);
		String code = curr.getCode();
		String regionCode = curr.getRegionCode();

		String versionNumber = curr.getRegionVersionNumber();
		FunctionGroup group = functionCacheManager.getGroup(code);

		// Only earlier heads of the same code, region and region version number lose their head
		// flag, so heads of other regions or versions stay heads.
		group.findPreviousHeads(fid, regionCode, versionNumber)
				.forEach(prev -> {
					prev.setHead(false);
					group.removeHead(prev.getId());
				});
		curr.setHead(true);
		functionCacheManager.put(curr);
		log.debug("leave markFunctionAsHead, group={}", group);
	}

	@Override
	public void markFunctionToDelete(int fid) {
		log.debug("marking function={} to delete", fid);
		// Concurrent callers for the same id run one at a time.
		ThreadLockerOnEquals.Unlocker unlocker = locks.lockOn(fid);
		// The unlock sits in finally, so an exception while marking cannot leave the lock for this
		// id held.
		try {
			doMarkFunctionToDelete(fid);
		} finally {
			unlocker.unlock();
		}
	}

	private void doMarkFunctionToDelete(int fid) {
		WorkSession session = workSessionService.getWorkSession(true);
		// DELETE makes the call a no-op. CREATE removes the newly created function entirely, so
		// there is nothing left to mark. UPDATE reverts the edited copy and switches the target to
		// its base element. Example: fid 42 updating base 17 reverts 42, then marks 17.
		WorkSessionElement wse = session.findElement(getType(fid), fid);
		int baseId = fid;
		if (wse != null) {
			log.debug("function already in session: {}", wse);
			MpOperation operation = wse.getOperation();
			if (operation == MpOperation.DELETE) {
				log.debug("function already marked to delete.");
				return;
			} else if (operation == MpOperation.CREATE) {
				revertFunctionCreateState(fid);
				return;
			} else if (operation == MpOperation.UPDATE) {
				baseId = revertFunctionUpdateState(fid, wse);
			}
		}

		FunctionDto f = functionCacheManager.get(baseId);
		// The base id is passed both as the element id and as the base element id of the DELETE
		// entry.
		workSessionService.addToWorkSession(f.getMpElementType(), MpOperation.DELETE, f.getCode(), baseId, f.getRegionVersionId(),
				baseId, f.getProfileCode());
		functionCacheManager.markFunctionToDelete(baseId, session.getId());
		log.debug("marking function={} to delete finished", fid);
	}

	/**
	 * Expects fid to be cached, since the cached DTO is dereferenced directly.
	 */
	private MpElementType getType(int fid) {
		FunctionDto functionDto = functionCacheManager.get(fid);
		return functionDto.getMpElementType();
	}

	private int revertFunctionUpdateState(int fid, WorkSessionElement wse) {
		log.debug("reverting function:{} in update state", fid);
		// Returns the base element id read from the session element, so the caller marks the
		// original function instead of the reverted copy.
		int baseId = wse.getBaseElementId();
		revertFunctionChange(fid);
		log.debug("function in update state reverted.");
		return baseId;
	}

	private void revertFunctionCreateState(int fid) {
		log.debug("reverting function:{} in create state", fid);
		revertFunctionChange(fid);
		log.debug("function in create state reverted.");
	}

	/**
	 * Reverts deletion -- removes element from session and reverts the delete in cache
	 *
	 * @param fid function id
	 */
	@Override
	public void revertFunctionDelete(int fid) {
		// getWorkSession(false) is dereferenced, so a work session must already exist.
		WorkSession session = workSessionService.getWorkSession(false);
		int sid = session.getId();
		workSessionService.removeElementFromSession(getType(fid), fid, sid);
		functionCacheManager.revertDelete(fid, sid);
		revertInactivationOfCategories(fid);
	}

	@Override
	public void revertFunctionDelete(int fid, int sessionId) {
		workSessionService.removeElementFromSession(getType(fid), fid, sessionId);
		functionCacheManager.revertDelete(fid, sessionId);
		revertInactivationOfCategories(fid);
	}

	/**
	 * Reverts function update and creation -- (removes from db, element from session, reverts update in cache)
	 * Also handles revert function creation
	 *
	 * @param fid function id
	 */
	@Override
	public void revertFunctionChange(int fid) {
		WorkSession session = workSessionService.getWorkSession(false);
		int sid = session.getId();
		// The type is read from the cache before the database delete and the cache rollback that
		// follow.
		MpElementType type = getType(fid);
		crudService.deleteFunction(fid);
		workSessionService.removeElementFromSession(type, fid, sid);
		functionCacheManager.revertUpdate(fid, sid);
		// Runs last; if the rollback has removed fid from the cache,
		// revertInactivationOfCategories finds nothing and does no work.
		revertInactivationOfCategories(fid);
	}

	@Override
	public void revertFunctionChange(int fid, int sessionId) {
		// Same steps as the overload above, but for an explicitly given session instead of the
		// current one.
		MpElementType type = getType(fid);
		crudService.deleteFunction(fid);
		workSessionService.removeElementFromSession(type, fid, sessionId);
		functionCacheManager.revertUpdate(fid, sessionId);
		revertInactivationOfCategories(fid);
	}

	@Override
	public void revert(WorkSessionElement wse) {
		log.debug("reverting: {}", wse);
		int fid = wse.getElementId();
		// Both FUNCTION and FLOW elements are accepted. Operations that are neither a change nor a
		// delete fall through without any action.
		if (wse.getElementType() != MpElementType.FUNCTION && wse.getElementType() != MpElementType.FLOW) {
			throw new OblevikIllegalStateException("Assert failed: expected FUNCTION element");
		}
		if (wse.getOperation().isChange()) {
			revertFunctionChange(fid);
		} else if (wse.getOperation().isDelete()) {
			revertFunctionDelete(fid);
		}
	}

	@Override
	public void revertTagInactivation(String functionCode) {
		// A null profile code is passed on to the head lookup.
		revertTagInactivation(functionCode, null);
	}

	@Override
	public void revertTagInactivation(String functionCode, String profileCode) {
		log.debug("reactivating tags for function:{}", functionCode);
		// Tags are activated on the database definition of the current head, and nothing happens
		// when there is no head or no database row.
		FunctionDto headCached = perspectiveProvider.getHeadFunction(functionCode, profileCode);
		if (headCached != null) {
			FunctionDto fromBase = mpService.getFunctionDefinitionFromDB(headCached.getId());
			if (fromBase != null) {
				functionTagService.activate(fromBase);
			}
		}
	}

	@Override
	public int changeName(int fid, final String newCodeValue, String currentProfileCode) {
		try {
			// The group opened here is closed in finally, so every path through the rename closes
			// it.
			SessionManager.openGroup();
			WorkSession session = workSessionService.getWorkSession(true);

			WorkSessionElement wse = session.findElement(MpElementType.FUNCTION, fid);
			if (wse != null && wse.getOperation() == MpOperation.CREATE) {
				// For a function created in a group, the rename is recorded under that group's id,
				// and the previous current group id is restored afterwards.
				Integer groupId = wse.getGroupId();
				if (groupId != null) {
					Integer currentGroupId = SessionManager.currentGroupId();
					SessionManager.setCurrentGroupId(groupId);
					try {
						return changeNameInternal(fid, newCodeValue, currentProfileCode);
					} finally {
						SessionManager.setCurrentGroupId(currentGroupId);
					}
				}
			}
			return changeNameInternal(fid, newCodeValue, currentProfileCode);
		} finally {
			SessionManager.closeGroup();
		}
	}

	private int changeNameInternal(int fid, final String newCodeValue, String currentProfileCode) {
		log.debug("changeName fid={}, newCodeValue={}", fid, newCodeValue);
		// Renaming retires the old function and creates a new one. A function created in this
		// session is reverted, and any other is marked to delete. Then the result of copy() is
		// saved under the new name.
		FunctionDto f = functionCacheManager.get(fid).copy();
		String newValue = StringUtils.trimToEmpty(newCodeValue);
		// The new value is trimmed first. Example: renaming "calc" to " calc " trims to "calc",
		// matches the current name and throws, as does a blank value.
		if (!StringUtils.equals(f.getName(), newValue) && !StringUtils.isBlank(newValue)) {
			WorkSessionElement curWorkSessionElement = workSessionService.findElement(f.getMpElementType(), fid);
			if (curWorkSessionElement != null && curWorkSessionElement.getOperation() == MpOperation.CREATE) {
				revertFunctionChange(fid);
			} else {
				markFunctionToDelete(fid);
			}
			// With id 0, createOrUpdateFunction may find that the save overwrites, and then syncs
			// the region from the existing function.
			f.setId(0);
			f.setName(newValue);
			f.setHead(false);
			f.setSessionId(0);
			int newFid = createOrUpdateFunction(f, currentProfileCode);
			log.debug("New function created fid={}", newFid);
			return newFid;
		} else {
			throw new OblevikRuntimeException("Can not change name without insert new code value");
		}
	}

	@Override
	public void copyToRegionVersion(FunctionDto src, RegionVersionDto regionVersionDto, boolean assertVersionNotSet,
									String currentProfileCode) {
		log.debug("copyToRegionVersion f={}, rv={}", src, regionVersionDto);
		FunctionDto f = src.copy();
		// When assertVersionNotSet is true, a source that already has a region version is
		// rejected.
		if (assertVersionNotSet && f.getRegionVersion() != null) {
			log.warn("RegionVersion already set {}", f.getRegionVersion());
			throw new OblevikRuntimeException("region version already set for function:" + f);
		}
		f.setId(0); // reset id. must be.
		f.setHead(false); // reset head flag. must be.
		f.setRegionVersion(regionVersionDto); // set new region version
		// The region is rebuilt from the target version's region id and code. The save skips
		// region syncing and default tags.
		f.setRegion(new RegionDto(regionVersionDto.getRegionId(), regionVersionDto.getRegionCode()));

		createOrUpdateFunction(f, false, currentProfileCode, false);
	}

	/**
	 * Calls reverting of function's tags inactivation
	 *
	 * @param fid function id
	 */
	private void revertInactivationOfCategories(int fid) {
		// A null lookup result is tolerated here, because callers may run this after the function
		// left the cache.
		FunctionDto f = functionCacheManager.get(fid);
		if (f != null) {
			revertTagInactivation(f.getCode());
		}
	}

	@Override
	public void markFunctionsToDelete(Collection<Integer> functionIds) {
		// Each id takes its own lock in turn; an exception stops the loop and leaves the ids
		// before it already marked.
		functionIds.forEach(this::markFunctionToDelete);
	}

	@Override
	public FunctionDto getFunction(int fid) {
		return functionCacheManager.get(fid);
	}

	@Override
	public ImportResult importFunction(FunctionDto f, String profileCode) {
		// A region without an id was given only by code and is resolved against the target
		// profile.
		if (f.getRegion() != null && f.getRegion().getId() == null) {
			checkAndSetRegion(f, profileCode);
		}

		// Id and session are cleared so the import is saved as a new function.
		f.setId(0);
		f.setSessionId(0);
		String code = f.getCode();
		String version = f.getRegionVersionNumber();
		int sid = workSessionService.getWorkSessionId();

		// This lookup throws ElementInManyProfilesException when the code has heads in two or more
		// foreign profiles.
		FunctionDto curr = findCurrentFunctionIncludingHeadsOutsideUserView(f, code, profileCode, version, sid);
		log.debug("enter importFunction: \nto-import : {} \ncurrent   : {}", f, curr);
		if (curr != null) {
			return importExistingFunction(f, curr);
		}
		// Checked only when no existing function was found; a copy marked to delete in this
		// session is handled separately.
		boolean functionMarkedToDelete = perspectiveProvider.isFunctionMarkedToDelete(code, version, sid);
		if (functionMarkedToDelete) {
			return importMarkedToDeleteFunction(f, profileCode);
		}
		// A code that is entirely new is created with default tags.
		createOrUpdateFunction(f, false, profileCode, true);
		return ImportResult.DONE;
	}

	private ImportResult importExistingFunction(FunctionDto f, FunctionDto existingFunction) {
		String currProfile = existingFunction.getProfileCode();
		// Objects.equals treats two null profile codes as equal. When the profiles differ, a
		// regionless existing function is marked to delete and recreated in the incoming profile,
		// while a regional one is detached.
		if (!Objects.equals(currProfile, f.getProfileCode())) {
			if (existingFunction.getRegion() == null) {
				markFunctionToDelete(existingFunction.getId());
				createOrUpdateFunction(f, false, f.getProfileCode(), true);
			} else {
				applicationContext.getBean(FunctionRegionDetacher.class).detachRegion(existingFunction.getId(), f, null);
			}
			return ImportResult.DONE;
		}

		// Within the same profile, a regionless function receiving a region is replaced. A
		// regional one that loses its region or changes region code is detached. Identical content
		// gives SKIP, and anything else is saved.
		if (existingFunction.getRegion() == null && f.getRegion() != null) {
			markFunctionToDelete(existingFunction.getId());
			createOrUpdateFunction(f, false, currProfile, true);
			return ImportResult.DONE;
		} else if (existingFunction.getRegion() != null && (f.getRegion() == null || !existingFunction.getRegionCode()
				.equals(f.getRegionCode()))) {
			applicationContext.getBean(FunctionRegionDetacher.class).detachRegion(existingFunction.getId(), f, null);
			return ImportResult.DONE;
		} else if (FunctionChecksumHelper.isTheSameContent(existingFunction, f)) {
			log.debug("there is no diff between new function and current function, skip importing");
			return ImportResult.SKIP;
		}
		createOrUpdateFunction(f, false, currProfile, true);
		return ImportResult.DONE;
	}

	private FunctionDto findInForeignProfile(String code, String targetProfile) {
		// A lookup in the one foreign profile is attempted only when exactly one exists; zero
		// gives null and two or more throw.
		Set<String> foreignProfiles = findForeignProfileCodes(code, targetProfile);
		failIfElementInMultipleProfiles(code, targetProfile, foreignProfiles);
		if (foreignProfiles.size() == 1) {
			return findHeadInProfile(code, foreignProfiles.iterator().next());
		}
		return null;
	}

	private Set<String> findForeignProfileCodes(String code, String targetProfile) {
		// Heads without a profile code are never counted as foreign. Example: heads in profiles
		// {A, B, null} with target A give {B}.
		return functionCacheManager.getGroup(code).getHeads().stream()
			.map(FunctionDto::getProfileCode)
			.filter(Objects::nonNull)
			.filter(profile -> !Objects.equals(profile, targetProfile))
			.collect(Collectors.toSet());
	}

	private void failIfElementInMultipleProfiles(String code, String targetProfile, Set<String> foreignProfiles) {
		if (foreignProfiles.size() < 2) {
			return;
		}
		// The target profile comes first, shown as "<global>" when null, followed by the foreign
		// profiles in set order. Example: target null with {A, B} gives ["<global>", A, B].
		String[] all = new String[foreignProfiles.size() + 1];
		all[0] = targetProfile == null ? "<global>" : targetProfile;
		int i = 1;
		for (String fp : foreignProfiles) {
			all[i++] = fp;
		}
		throw new ElementInManyProfilesException(SnapshotElement.FUNCTION, code, all);
	}

	private FunctionDto findHeadInProfile(String code, String profile) {
		// The first head whose profile code equals the given one is returned, with null matching
		// null.
		return functionCacheManager.getGroup(code).getHeads().stream()
				.filter(head -> Objects.equals(head.getProfileCode(), profile))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Looks up the existing function in the current view first; otherwise takes a head of the same
	 * profile in another region, or the head from the single foreign profile holding this code.
	 * Throws {@link ElementInManyProfilesException} if the code has heads in two or more foreign profiles.
	 *
	 * @param f               the function being imported
	 * @param code            function code
	 * @param profileCode     profile being imported into
	 * @param version         region version number
	 * @param sid             current session id
	 * @return a matching existing function, or {@code null} if none
	 */
	private FunctionDto findCurrentFunctionIncludingHeadsOutsideUserView(
			FunctionDto f, String code, String profileCode, String version, int sid) {
		FunctionDto inCurrentView = perspectiveProvider.findFunctionByCurrentVersion(code, profileCode, version, sid);
		if (inCurrentView != null) {
			return inCurrentView;
		}
		// A head of the same profile that sits in a different region code is returned before any
		// foreign profile is considered.
		FunctionDto staleSameProfile = functionCacheManager.getGroup(code).getHeads().stream()
				.filter(h -> Objects.equals(h.getProfileCode(), f.getProfileCode()))
				.filter(h -> !Objects.equals(h.getRegionCode(), f.getRegionCode()))
				.findFirst()
				.orElse(null);
		if (staleSameProfile != null) {
			return staleSameProfile;
		}
		return findInForeignProfile(code, f.getProfileCode());
	}

	private ImportResult importMarkedToDeleteFunction(FunctionDto f, String profileCode) {
		log.debug("function is marked to delete in user's session: {}", f);
		FunctionDto curr = perspectiveProvider.findFunctionByCurrentVersion(f.getCode(), f.getRegionVersionNumber());
		// When the import equals the version marked to delete, the deletion is undone instead of
		// creating a duplicate.
		if (FunctionChecksumHelper.isTheSameContent(curr, f)) {
			log.debug("there is no diff between new function and version marked to delete, revert function delete");
			revertFunctionDelete(curr.getId());
			return ImportResult.DONE;
		}
		log.debug("new function is different from the version marked to delete, proceed with import");
		createOrUpdateFunction(f, false, profileCode, true);
		return ImportResult.DONE;
	}

	@Override
	public void detachFromHead(int fid) {
		log.debug("enter detachFromHead, fid={}", fid);
		FunctionDto f = mpService.getFunctionDefinitionFromDB(fid);
		// The cached entry is removed before the database copy is put back.
		functionCacheManager.remove(fid);
		functionCacheManager.put(f);
		functionCacheManager.invalidateRuntimeCache(f);
		log.debug("leave detachFromHead, fid={}", fid);
		log.debug("cache after detach: \n{}", functionCacheManager.getGroup(f.getCode()));
	}

	@Override
	public boolean isWriteAccess(FunctionDto function) {

		return accessService.checkFunWriteRight(function);
	}

	@Override
	public boolean isAnyFunctionWithRegionAssign(List<Integer> fids) {
		// Returns on the first function that has a region; every id must be cached, and an empty
		// list gives false.
		for (Integer fid : fids) {
			if (functionCacheManager.get(fid).getRegion() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDuplicate(String newCode) {
		WorkSession workSession = workSessionService.getWorkSession(false);
		// Without a work session, a null session id is passed to the duplicate check.
		return functionCrudService.isDuplicate(newCode, Objects.isNull(workSession) ? null : workSession.getId());
	}

	@Override
	public boolean exists(int fid) {
		return functionCacheManager.get(fid) != null;
	}

	@Override
	public long countInVersion(String profileCode, String regionCode, String regionVersionNumber, Set<String> filterByType) {
		return bindHelperService.computeWithBoundSession(false, () ->
				getFunctionViewByGivenProfileCode(profileCode, regionCode, regionVersionNumber, filterByType).size());
	}

	private List<FunctionDto> getFunctionViewByGivenProfileCode(String profileCode, String regionCode, String regionVersionNumber, Set<String> filterByType) {
		// A null or empty filter returns the whole view. Otherwise each type is lowercased before
		// the lookup, so filter values must be lowercase: type "Script" matches "script" but not
		// "Script".
		if (CollectionUtils.isEmpty(filterByType)) {
			return perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, regionVersionNumber, profileCode);
		}
		return perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, regionVersionNumber, profileCode).stream()
				.filter(f -> filterByType.contains(f.getType().toLowerCase()))
				.toList();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}
