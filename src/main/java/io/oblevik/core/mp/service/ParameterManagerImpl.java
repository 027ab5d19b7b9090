/*
 * Manages the life cycle of parameters inside a work session: creating, importing, editing,
 * renaming, copying, deleting and reverting them, and moving them between regions, region versions
 * and profiles. Most write paths follow the same sequence. crudService.createTempParameter builds
 * a temporary parameter, rows are filled by copyRows or an import executor, any AI model source is
 * copied, and activateParameter makes the result current. The activated DTO then gets its SHA1
 * digest and is put into ParamCacheManager with its index invalidated. Work-session elements
 * (CREATE, UPDATE, DELETE) record each change and decide whether a later operation reverts a
 * pending change or marks a head for deletion. Multi-parameter changes run between
 * SessionManager.openGroup and closeGroup, and several paths temporarily switch the current group
 * id to the group of an existing CREATE element.
 */
package io.oblevik.core.mp.service;

import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.common.utils.concurrent.ThreadLockerOnEquals;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.exception.ElementInManyProfilesException;
import io.oblevik.core.exception.parameter.ParameterNotFoundException;
import io.oblevik.core.imports.parameter.entry.executor.CopyEntriesImportExecutor;
import io.oblevik.core.imports.parameter.entry.executor.EmptyEntriesImportExecutor;
import io.oblevik.core.mp.api.dto.ExtractedData;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.dao.ParamDao;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.helper.RegionVersionHelper;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.ParameterGroup;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.aimodelsource.AiModelSourceService;
import io.oblevik.core.mp.service.converter.ParameterConverter;
import io.oblevik.core.mp.service.hardlink.HardlinkFacade;
import io.oblevik.core.mp.service.helper.AiModelSourceSerializer;
import io.oblevik.core.mp.service.helper.ParamInfo;
import io.oblevik.core.mp.service.helper.ParamInfoOrigin;
import io.oblevik.core.mp.service.helper.ParamSha1;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;
import io.oblevik.core.mp.service.parameter.ParameterProvider;
import io.oblevik.core.mp.service.parameter.alias.AliasUpdateVisitor;
import io.oblevik.core.mp.service.parameter.alias.AliasUpdateVisitorContext;
import io.oblevik.core.mp.service.parameter.level.ParameterLevelHolder;
import io.oblevik.core.mp.service.parameter.validator.ParameterValidator;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.search.ParamSearchService;
import io.oblevik.core.mp.service.tag.TagAccessChecker;
import io.oblevik.core.mp.service.tag.TagAccessService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.service.tag.param.ParamTagService;
import io.oblevik.core.mp.service.util.LoggingProgressListener;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.WorkSessionBinder;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.service.IntegerProgressListenerFromSub;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.exception.ImportException;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static io.oblevik.core.mp.api.dto.worksession.MpElementType.PARAMETER;
import static io.oblevik.core.mp.api.dto.worksession.MpOperation.CREATE;
import static io.oblevik.core.mp.service.FilterFromSessionOrHead.filter;
import static io.oblevik.core.mp.service.GroupElementHelper.assertSameRegion;
import static io.oblevik.core.snapshot.SnapshotElement.PARAM;
import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;
import static java.util.Objects.isNull;
import static org.springframework.transaction.annotation.Propagation.NEVER;

/**
 * Spring service bean named "parameterManagerImpl". The ApplicationContext stored by
 * setApplicationContext is used only by checkAndSetRegion, which fetches RegionService from it on
 * demand.
 */
@Service("parameterManagerImpl")
@Slf4j
public class ParameterManagerImpl implements ParameterManager, ApplicationContextAware {

	/**
	 * In-memory cache of parameter DTOs by id, with groups by code that hold heads and aliases.
	 * Most reads go through it, and every activation path writes back to it with
	 * putAndInvalidateIndex.
	 */
	@Autowired
	private ParamCacheManager paramCacheManager;

	@Autowired
	private ParameterConverter parameterConverter;

	@Autowired
	private WorkSessionService workSessionService;

	@Autowired
	private WorkSessionBinder sessionBinder;

	@Autowired
	private TagService tagService;

	@Autowired
	private PerspectiveProvider perspectiveProvider;

	@Autowired
	private AiModelSourceService aiModelSourceService;

	@Autowired
	private ParamDao paramDao;

	@Autowired
	private HardlinkFacade hardlinkFacade;

	@Autowired
	private ParamSha1Service sha1Service;

	@Autowired
	private ParamSearchService paramSearchService;

	@Autowired
	private TagAccessService tagAccessService;

	@Autowired
	private ParamTagService paramTagService;

	@Autowired
	private ParameterProvider paramProvider;

	@Autowired
	private ParameterRepository parameterRepository;

	/**
	 * Every AliasUpdateVisitor bean is injected here. updateAliasesLevels first asks whether any
	 * visitor needs to run on an alias, and updateLevels then lets all of them visit the edited
	 * alias copy.
	 */
	@Autowired
	private List<AliasUpdateVisitor> aliasUpdateVisitors;

	/**
	 * Each validator runs on the DTO before anything is persisted in internalImport and
	 * validateBeforeUpdate. A throwing validator aborts the operation with no temporary parameter
	 * created.
	 */
	@Autowired
	private List<ParameterValidator> parameterValidators;

	private ApplicationContext applicationContext;

	/**
	 * Performs the persistence steps shared by all flows: temporary creation, row copying,
	 * activation and deletion.
	 */
	@Autowired
	private MpCrudService2 crudService;

	@Autowired
	private TagAccessChecker tagAccessChecker;

	/**
	 * A master without a region version accepts aliases of every region version. Otherwise the
	 * alias must carry an equal RegionVersionDto. For example, a master at version R1/2 matches
	 * only aliases at R1/2.
	 */
	private static boolean isRegionVersionEqual(ParameterDto masterParameterDto, ParameterDto parameterDto) {
		return masterParameterDto.getRegionVersion() == null
				|| masterParameterDto.getRegionVersion().equals(parameterDto.getRegionVersion());
	}

	/**
	 * The existing parameter passed in was found by a case-insensitive lookup. A stored name that
	 * differs only in letter case, such as "Rate" against a requested "RATE", rejects the
	 * creation. An identical name passes and creation continues as a new version.
	 */
	private static void checkIfParameterChanged(ParameterDto p, Parameter oldParam) {
		boolean caseChanged = !p.getName().equals(oldParam.getName());
		if (caseChanged) {
			throw new OblevikPersistenceException(
					"Parameter with name " + p.getName() + " already exists in case " + oldParam.getName());
		}
	}

	@Override
	public ParameterDto createParameter(ParameterDto param, String currentProfileCode) {
		// Defaults syncRegionIfNeeded to true.
		return createParameter(param, true, currentProfileCode);
	}

	@Override
	public ParameterDto createParameter(ParameterDto param, boolean syncRegionIfNeeded, String currentProfileCode) {
		findParameterByNameCaseInsensitive(param.getName(), param.getRegionVersion())
			.ifPresent(existing -> checkIfParameterChanged(param, existing));

		return internalImport(param, null, syncRegionIfNeeded, currentProfileCode, tagAccessChecker.canUseTagForNewParameterInProfile(currentProfileCode));
	}

	@Override
	public boolean hasWriteAccess(ParameterDto parameter) {
		return tagAccessService.checkParWriteRight(parameter);
	}

	@Override
	public ImportResult importParameter(ParameterDto p, final ImportParameterEntriesExecutor executor, String currentProfileCode) {
		// Defaults checkContent to true, so an import whose content is unchanged is skipped.
		return importParameter(p, executor, true, currentProfileCode);
	}

	/**
	 * @return DONE if imported, SKIP if skipped due to equivalent content. 
	 */
	@Override
	public ImportResult importParameter(ParameterDto p, final ImportParameterEntriesExecutor executor, boolean checkContent, String currentProfileCode) {
		// Code, region version number and session id identify which existing parameter the import
		// replaces.
		final String code = p.getCode();
		final String version = p.getRegionVersionNumber();
		final int sid = workSessionService.getWorkSessionId();
				
		// find current parameter for that name and region version (or no region)
		ParameterDto curr = findCurrentParameterIncludingHeadsOutsideUserView(p, code, currentProfileCode, version, sid);
		
		log.debug("enter importParameter, checkContent={}: \nto-import : {} \ncurrent   : {}", checkContent, p, curr);

		// Decision tree for an existing parameter. If the profile differs, a region-less current
		// is transferred (delete plus import), and a regional one is detached to no region. If the
		// profile is the same, a region-less current with an incoming region is transferred. A
		// regional current with an incoming different or absent region is detached. Otherwise the
		// import is skipped when checkContent is set and the content is identical. All paths that
		// return DONE early never reach the creation below.
		if (curr != null) {
			if (!Objects.equals(curr.getProfileCode(), p.getProfileCode())) {
				if (curr.getRegion() == null) {
					transferConsideringAliases(curr, p, executor, currentProfileCode);
				} else {
					// Save categories, even parameter import requires transaction on commit save categories
					List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(p.getCategories());
					p.setCategories(persistedCategories);

					sessionBinder.executeWithBoundSession(true,
							() -> detachRegionConsideringAliases(curr, p, executor, currentProfileCode)); // 0->NULL
				}
				return ImportResult.DONE;
			}
			// NULL->0 case: the current version has no region and the incoming one has a region,
			// so the old parameter is marked deleted and the new one imported, together with any
			// aliases.
			if (curr.getRegion() == null && p.getRegion() != null) {
				sessionBinder.executeWithBoundSession(true, () -> transferConsideringAliases(curr, p, executor, currentProfileCode)); // NULL->0
				return ImportResult.DONE;
			}
			if (curr.getRegion() != null) {
				if (p.getRegion() == null || !Objects.equals(curr.getRegion().getCode(), p.getRegion().getCode())) {
					// Save categories, even parameter import requires transaction on commit save categories
					List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(p.getCategories());
					p.setCategories(persistedCategories);

					sessionBinder.executeWithBoundSession(true,
							() -> detachRegionConsideringAliases(curr, p, executor, currentProfileCode)); // 0->NULL
					return ImportResult.DONE;
				}
			}
			// Only reached when profiles match and the region codes are equal or both absent.
			if (checkContent && isTheSameContent(curr, p, executor)) {
				log.debug("there is no diff between new parameter and current parameter, skip importing");
				return ImportResult.SKIP;
			}
		}

		// create new parameter

		ParameterDto createdParameter = internalImport(p, executor, false, currentProfileCode, true);
		
		// Copies the generated id back onto the caller's DTO so the caller can refer to the stored
		// parameter.
		p.setId(createdParameter.getId());

		return ImportResult.DONE;
	}

	@Override
	public ImportResult importParameter(ParameterDto parameter, AiModelSourceDto aiModelSource, String currentProfileCode) {
		final String code = parameter.getCode();
		final String version = parameter.getRegionVersionNumber();
		final int sid = workSessionService.getWorkSessionId();

		// find current parameter for that name and region version (or no region)
		ParameterDto currentParameter = findCurrentParameterIncludingHeadsOutsideUserView(parameter, code,
				currentProfileCode, version, sid);

		if (currentParameter != null) {
			Optional<AiModelSourceDto> currentAiModelSource = aiModelSourceService.getAiModelSource(currentParameter.getId());

			log.debug("enter import AI model source parameter\nimport parameter: {}\nimport AI model source: {}\ncurrent parameter: {}\ncurrent AI model source: {}\n",
					parameter, aiModelSource, currentParameter, currentAiModelSource);

			if (!Objects.equals(currentParameter.getProfileCode(), parameter.getProfileCode())) {
				if (currentParameter.getRegion() == null) {
					transferConsideringAliases(currentParameter, parameter, aiModelSource, currentProfileCode);
				} else {
					// Save categories, even parameter import requires transaction on commit save categories
					List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(parameter.getCategories());
					parameter.setCategories(persistedCategories);

					sessionBinder.executeWithBoundSession(true,
							() -> detachRegionConsideringAliases(
									currentParameter,
									parameter,
									new EmptyEntriesImportExecutor(),
									currentProfileCode)); // 0->NULL
				}
				return ImportResult.DONE;
			}
			if (currentParameter.getRegion() == null && parameter.getRegion() != null) {
				sessionBinder.executeWithBoundSession(true, () -> {
					transferConsideringAliases(currentParameter, parameter, aiModelSource, currentProfileCode);
				}); // NULL->0
				return ImportResult.DONE;
			}
			if (currentParameter.getRegion() != null) {
				if (parameter.getRegion() == null || !Objects.equals(currentParameter.getRegion().getCode(), parameter.getRegion().getCode())) {
					// Save categories, even parameter import requires transaction on commit save categories
					List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(parameter.getCategories());
					parameter.setCategories(persistedCategories);

					sessionBinder.executeWithBoundSession(true,
							() -> detachRegionConsideringAliases(
									currentParameter,
									parameter,
									new EmptyEntriesImportExecutor(),
									currentProfileCode)); // 0->NULL
					return ImportResult.DONE;
				}
			}
			// When the current parameter has no stored AI model source, the import is never
			// skipped.
			if (currentAiModelSource.isPresent() && isTheSameContent(currentParameter, parameter, currentAiModelSource.get(), aiModelSource)) {
				log.debug("there is no diff between new AI model source parameter and current AI model source parameter, skip importing");
				return ImportResult.SKIP;
			}
		}

		// create new parameter

		internalImport(parameter, aiModelSource, currentProfileCode);
		
		return ImportResult.DONE;
	}

	/**
	 * Returns the head held by the single other profile that has this code, or null when no other
	 * profile has one. If two or more other profiles hold it, failIfElementInMultipleProfiles
	 * throws first.
	 */
	private ParameterDto findInForeignProfile(String code, String targetProfile) {
		Set<String> foreignProfiles = findForeignProfileCodes(code, targetProfile);
		failIfElementInMultipleProfiles(code, targetProfile, foreignProfiles);

		if (foreignProfiles.size() == 1) {
			return findHeadInProfile(code, foreignProfiles.iterator().next());
		}
		return null;
	}

	/**
	 * Collects the profile codes of all heads in the code's group. Global heads (null profile) and
	 * the target profile itself are excluded, so the result only counts other named profiles.
	 */
	private Set<String> findForeignProfileCodes(String code, String targetProfile) {
		return paramCacheManager.getGroup(code).getHeads().stream()
				.map(ParameterDto::getProfileCode)
				.filter(Objects::nonNull)
				.filter(profile -> !Objects.equals(profile, targetProfile))
				.collect(Collectors.toSet());
	}

	/**
	 * Builds the message argument list with the target first, written "<global>" when it is null,
	 * followed by the foreign profiles in set iteration order. For example, target null with
	 * foreign {A, B} gives ["<global>", A, B].
	 */
	private void failIfElementInMultipleProfiles(String code, String targetProfile, Set<String> foreignProfiles) {
		if (foreignProfiles.size() < 2) {
			return;
		}
		String[] all = new String[foreignProfiles.size() + 1];
		all[0] = targetProfile == null ? "<global>" : targetProfile;
		int i = 1;
		for (String fp : foreignProfiles) {
			all[i++] = fp;
		}
		throw new ElementInManyProfilesException(PARAM, code, all);
	}

	/**
	 * Returns the first head whose profile equals the given one, or null. A null profile matches
	 * global heads.
	 */
	private ParameterDto findHeadInProfile(String code, String profile) {
		return paramCacheManager.getGroup(code).getHeads().stream()
				.filter(head -> Objects.equals(head.getProfileCode(), profile))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Lookup order: first the parameter visible in the current perspective for code, profile,
	 * region version and session. If none, a head in the incoming profile whose region code
	 * differs from the incoming one. If none, the head of the single foreign profile. The result
	 * is null only when all three find nothing.
	 */
	private ParameterDto findCurrentParameterIncludingHeadsOutsideUserView(ParameterDto p, final String code, String currentProfileCode, final String version, final int sid) {
		ParameterDto inCurrentView = perspectiveProvider.findParameterByCurrentVersion(code, currentProfileCode, version, sid);
		if (inCurrentView != null) {
			return inCurrentView;
		}
		// current version -> null, delete + import expected
		ParameterDto staleSameProfile = paramCacheManager.getGroup(code).getHeads().stream()
				.filter(h -> Objects.equals(h.getProfileCode(), p.getProfileCode()))
				.filter(h -> !Objects.equals(h.getRegionCode(), p.getRegionCode()))
				.findFirst()
				.orElse(null);
		if (staleSameProfile != null) {
			return staleSameProfile;
		}
		return findInForeignProfile(code, p.getProfileCode());
	}

	/**
	 * Compares the serialized metadata first and returns false on any header difference without
	 * touching digests. Only equal headers lead to comparing the stored SHA1 of the current
	 * parameter with a SHA1 built from the new header SHA1 and the executor's entries digest. The
	 * executor must therefore provide its digest before its entries are imported.
	 */
	private boolean isTheSameContent(ParameterDto curr, ParameterDto next, final ImportParameterEntriesExecutor executor) {
		String currHeader = ParamSha1Helper.serializeParamMetadata(curr);
		String nextHeader = ParamSha1Helper.serializeParamMetadata(next);
		if (!currHeader.equals(nextHeader)) {
			log.debug("header diff: \n curr: {}\n next: {}", currHeader, nextHeader);
			return false;
		}
		
		String currSha1 = sha1Service.getParamSha1(curr.getId()).getSha1();

		String nextHeaderSha1 = ParamSha1Helper.getHeaderSha1(next);
		String nextMatrixSha1 = executor.getEntriesDigest();
		String nextSha1 = ParamSha1Helper.getSha1(nextHeaderSha1, nextMatrixSha1);
		
		log.debug("curr sha1: {}", currSha1);
		log.debug("next sha1: {}", nextSha1);
		
		return currSha1.equals(nextSha1);
	}

	/**
	 * Unlike the row-based check, no row digest is involved. Equal metadata serializations plus
	 * equal AI model source serializations make the content the same.
	 */
	private boolean isTheSameContent(
			ParameterDto currentParameter,
			ParameterDto parameter,
			AiModelSourceDto currentAiModelSource,
			AiModelSourceDto aiModelSource
	) {
		String currentParameterHash = ParamSha1Helper.serializeParamMetadata(currentParameter);
		String nextParameterHash = ParamSha1Helper.serializeParamMetadata(parameter);

		if (!currentParameterHash.equals(nextParameterHash)) {
			log.debug("header diff: \n curr: {}\n next: {}", currentParameterHash, nextParameterHash);
			return false;
		}

		String currentAiModelSourceHash = AiModelSourceSerializer.serialize(currentAiModelSource);
		String nextAiModelSourceHash = AiModelSourceSerializer.serialize(aiModelSource);

		return currentAiModelSourceHash.equals(nextAiModelSourceHash);
	}

	@LogExecutionTime
	private ParameterDto internalImport(ParameterDto param,
			final ImportParameterEntriesExecutor importEntriesExecutor,
			boolean syncRegionIfNeeded, String currentProfileCode, boolean setDefaultTags) {

		if (log.isDebugEnabled()) {
			log.debug("enter internalImport code={}, def={}", param.getCode(), param.toString(true));
		}
		
		// A throwing validator stops the import before any tag or parameter is written.
		for (ParameterValidator validator: parameterValidators) {
			validator.validate(param);
		}

		// Save categories, even parameter import requires transaction on commit save categories
		List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(param.getCategories());
		param.setCategories(persistedCategories);
		// Must run before createTempParameter, because it fills the region version that the
		// temporary parameter is created with.
		checkAndSetRegion(param);

		// create temp parameter
		ParameterDto tempParameter = crudService.createTempParameter(param, syncRegionIfNeeded, currentProfileCode, setDefaultTags);
		
		// import data rows
		if (param.isMaster() && importEntriesExecutor != null) {
			importEntriesExecutor.importEntries(tempParameter.getId());
		}
		
		// activate parameter
		param = crudService.activateParameter(tempParameter.getId(), param.getCode());
		
		// The digest is read after activation, so it reflects the rows imported above and is
		// stored on the DTO that goes into the cache.
		ParamSha1 paramSha1 = sha1Service.getParamSha1(param.getId());
		param.setDigest(paramSha1.getSha1());
		
		paramCacheManager.putAndInvalidateIndex(param);
		
		log.debug("leave internalImport code={}", param.getCode());
		
		return param;
	}

	@LogExecutionTime
	private void internalImport(ParameterDto parameter, AiModelSourceDto aiModelSource, String currentProfileCode) {

		log.debug("enter internal import ai model source parameter code={}, def={}", parameter.getCode(), parameter.toString(true));

		for (ParameterValidator validator: parameterValidators) {
			validator.validate(parameter);
		}

		// Save categories, even parameter import requires transaction on commit save categories
		List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(parameter.getCategories());
		parameter.setCategories(persistedCategories);
		checkAndSetRegion(parameter);

		// create temp parameter
		ParameterDto tempParameter = crudService.createTempParameter(parameter, false, currentProfileCode, true);

		// An unfilled AI model source is not stored, so the activated parameter has none.
		if (aiModelSource.isFilled()) {
			// Points the source at the temporary parameter's id, so the model is stored against
			// the new parameter rather than the one it came from.
			aiModelSource.parameter().setId(tempParameter.getId());
			aiModelSourceService.updateAiModelSource(aiModelSource);
		}

		// activate parameter
		parameter = crudService.activateParameter(tempParameter.getId(), parameter.getCode());

		ParamSha1 paramSha1 = sha1Service.getParamSha1(parameter.getId());
		parameter.setDigest(paramSha1.getSha1());

		paramCacheManager.putAndInvalidateIndex(parameter);

		log.debug("leave internal import ai model source parameter code={}", parameter.getCode());
	}

	@Override
	public Optional<Parameter> findParameterByNameCaseInsensitive(String name, RegionVersionDto regionVersion) {
		if (regionVersion == null) {
			return parameterRepository.findByNameLikeIgnoreCase(name)
					.stream()
					.findAny();
		} else {
			return parameterRepository.findByNameLikeIgnoreCaseWithRegion(
					name,
					regionVersion.getRegionCode(),
					regionVersion.getNumber());
		}
	}

	/**
	 * Leaves the DTO untouched when a region version id is already set or no region is given.
	 * Otherwise it resolves the region's version within the parameter's profile. It fails when the
	 * profile has no version of that region, or when the parameter is a dictionary, which cannot
	 * carry a region.
	 */
	private void checkAndSetRegion(ParameterDto param) {
		if (param.getRegionVersionId() != null) {
			return;
		}
		if (param.getRegion() != null && param.getRegionCode() != null) {
			RegionVersionDto version = applicationContext.getBean(RegionService.class)
					.findVersionBy(param.getRegionCode(), param.getProfileCode());
			if (version == null) {
				throw new ImportException(
						message("parametrization.parameters.import.error.regionNotInProfile",
								param.getRegion().getCode())
				);
			}
			if (param.isDictionary()) {
				throw new ImportException(
						message("parametrization.parameters.import.error.regionAssignedToDictionary",
								param.getCode()));
			}
			param.setRegionVersion(version);
		}
	}

	@Override
	public ParameterDto updateParameterDefinition(ParameterDto parameterDto,
			final IntegerProgressListener copyProgressListener, String currentProfileCode) {
		log.debug("enter updateParameterDefinition: {}", parameterDto);
		final int pid = parameterDto.getId();
		
		validateBeforeUpdate(parameterDto, pid);
		
		ParameterDto curParam = paramCacheManager.get(pid);
		boolean restructRequired = checkRestructRequired(curParam.getAllLevels(), parameterDto.getAllLevels());
		
		log.debug("RestructRequired: {}", restructRequired);
		
		// A slave always takes the in-place branch, even when its levels changed.
		if (restructRequired && !parameterDto.isSlave()) {
			parameterDto = restructParameter(parameterDto, copyProgressListener, curParam, currentProfileCode);
		} else {
			// update parameter
			ParamSha1 paramSha1 = sha1Service.getParamSha1(parameterDto.getId());
			parameterDto.setDigest(paramSha1.getSha1());

			Parameter paramJPA = crudService.updateParameterDefinition(parameterDto);
			
			parameterDto = parameterConverter.toDto(paramJPA);
		}
		
		paramCacheManager.putAndInvalidateIndex(parameterDto);
		
		return parameterDto;
	}

	/**
	 * Requires a work-session element for this pid whose element id equals the pid and whose
	 * operation is in MpOperation.OP_CHANGES, so only a parameter already opened for editing in
	 * this session can be updated.
	 */
	private void validateBeforeUpdate(ParameterDto parameterDto, int pid) {
		final String code = parameterDto.getCode();
		
		for (ParameterValidator v : parameterValidators) {
			v.validate(parameterDto);
		}
		WorkSessionElement curElement = workSessionService.findElement(MpElementType.PARAMETER, pid);
				
		if (curElement == null) {
			throw new OblevikRuntimeException(message("parametrization.parameters.import.error.parameter0NotFoundInSession", pid));
		}
		if (curElement.getElementId() != pid) {
			throw new OblevikRuntimeException(message("parametrization.parameters.import.error.pid0MismatchWithSession", pid, curElement.getElementId()));
		}
		if (!MpOperation.OP_CHANGES.contains(curElement.getOperation())) {
			throw new OblevikRuntimeException(message("parametrization.parameters.import.error.parameter0HasIncorrectOperation1", code, curElement.getOperation()));
		}
	}

	/**
	 * Builds a new temporary parameter from the edited definition, copies the rows of the current
	 * parameter through a transformer that re-maps columns to the new level list, and activates it
	 * under the same code. The digest is not set here; updateParameterDefinition caches the
	 * result.
	 */
	private ParameterDto restructParameter(ParameterDto parameterDto, IntegerProgressListener copyProgressListener,
			ParameterDto curParam, String currentProfileCode) {
		ParameterDto tempParameter = crudService.createTempParameter(parameterDto, currentProfileCode);
		
		ParameterEntryTransformer transformer = prepareEntryTransformer(curParam.getAllLevels(), parameterDto.getAllLevels());
		
		crudService.copyRows(curParam, tempParameter, transformer, copyProgressListener);
		
		parameterDto = crudService.activateParameter(tempParameter.getId(), parameterDto.getCode());
		
		return parameterDto;
	}

	@Override
	public ParameterDto updateParameterDefinition(ParameterDto parameterDto, String currentProfileCode) {
		return updateParameterDefinition(parameterDto, null, currentProfileCode);
	}

	@Override
	public ParameterDto getCurrentParameter(String parameterName) {
		return getCurrentParameter(parameterName, null);
	}

	@Override
	public ParameterDto getCurrentParameter(String parameterName, String profileCode) {
		// A null profile code is passed through unchanged by the one-argument overload.
		return perspectiveProvider.getParameter(parameterName, profileCode);
	}

	@Override
	public ParameterDto getParameterFromCache(final int pid) {
		return paramCacheManager.get(pid);
	}

	@Override
	public ParameterDto getFreshParameter(int pid) {
		return paramProvider.getFreshInstance(pid)
					.orElseThrow(() -> new ParameterNotFoundException("no parameter with id:" + pid));
	}

	/**
	 * Maps each current level id to its column index, then builds each output row by walking the
	 * new level list. A level with a positive newTmpId is new and gets an empty string; any other
	 * level takes the cell from its old column. Example: old [A id 5, B id 7] gives {5→0, 7→1};
	 * new [B, added, A] turns row ["x","y"] into ["y","","x"].
	 */
	private ParameterEntryTransformer prepareEntryTransformer(List<ParameterLevelDto> curList,
			List<ParameterLevelDto> newList) {
		
		Map<Integer,Integer> curCols = new HashMap<>();
		
		int idx = 0;
		for (ParameterLevelDto lev : curList) {
			curCols.put(lev.getId(), idx++);
		}

		final int newColCount = newList.size();
		
		return inputRow -> {
			String[] result = new String[newColCount];
			for (int i = 0; i < newColCount; i++) {
				ParameterLevelDto newCol = newList.get(i);
				result[i] = newCol.getNewTmpId() > 0 ? "" : getCell(inputRow, curCols.get(newCol.getId()));
			}
			return result;
		};
	}

	/**
	 * Returns null when the row is null or shorter than the index, so a short input row yields
	 * null cells instead of an index error.
	 */
	private String getCell(String[] levels, int index) {
		return levels != null && index < levels.length ? levels[index] : null;
	}

	/**
	 * True when the level count differs, a new level is present, the ids at the same position
	 * differ, the level class changed, or an output level switched its external flag. Reordering
	 * alone also counts: [5,7] against [7,5] returns true at the first position.
	 */
	boolean checkRestructRequired(List<ParameterLevelDto> curList, List<ParameterLevelDto> newList) {
		if (curList.size() != newList.size()) {
			return true;
		}

		for (int i = 0; i < curList.size(); i++) {
			ParameterLevelDto curLevel = curList.get(i);
			ParameterLevelDto newLevel = newList.get(i);

			if (newLevel.getNewTmpId() > 0) {
				return true;
			}
			
			if (curLevel.getId() != newLevel.getId()) {
				return true;
			}
			
			if (!Objects.equals(curLevel.getClass().getName(), newLevel.getClass().getName())) {
				return true;
			}
			
			if (newLevel instanceof OutputLevelDto) {
				OutputLevelDto newOutputLevel = (OutputLevelDto) newLevel;
				OutputLevelDto curOutputLevel = (OutputLevelDto) curLevel;
				if (curOutputLevel.isExternal() != newOutputLevel.isExternal()) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public ParameterDto beginEdit(final String paramCode, final IntegerProgressListener copyProgressListener,
			final boolean emptyMatrix, String currentProfileCode) {
		log.debug("enter beginParameterEdit code={}, empty={}", paramCode, emptyMatrix);
		
		return sessionBinder.computeWithBoundSession(true, () -> {
			return beginEditWithBoundSession(paramCode, copyProgressListener, emptyMatrix, currentProfileCode);
		});
	}

	/**
	 * Resolves the source from the current perspective for the profile before opening the edit.
	 * Runtime exceptions are logged and rethrown unchanged.
	 */
	private ParameterDto beginEditWithBoundSession(String paramCode,
			IntegerProgressListener copyProgressListener, boolean emptyMatrix, String currentProfileCode) {
		
		try {
			long t = System.currentTimeMillis();
			log.debug("using worksession: {}", SessionManager.current());
			ParameterDto srcParam = perspectiveProvider.getParameter(paramCode, currentProfileCode);
			log.debug("source param for beginParameterEdit: {}", srcParam);
			
			ParameterDto param = beginParameterEdit(paramCode, copyProgressListener, emptyMatrix, srcParam, currentProfileCode);
			
			log.debug("leave beginParameterEdit code={}, time={}", paramCode, System.currentTimeMillis()-t);
			return param;
		} catch (RuntimeException ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Variant for callers that already hold the source DTO. It uses no progress listener and
	 * performs no perspective lookup.
	 */
	private ParameterDto beginEditWithBoundSession(String paramCode,
			boolean emptyMatrix, ParameterDto srcParam, String currentProfileCode) {

		try {
			long t = System.currentTimeMillis();
			log.debug("using worksession: {}", SessionManager.current());

			ParameterDto param = beginParameterEdit(paramCode, null, emptyMatrix, srcParam, currentProfileCode);

			log.debug("leave beginParameterEdit code={}, time={}", paramCode, System.currentTimeMillis() - t);
			return param;
		} catch (RuntimeException ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * If the source is already in the session under a change operation, the existing copy is
	 * returned. A hardlink copy first gets its own rows and is unlinked, and a link owner is split
	 * first. Any other session operation is an error. Otherwise a fresh editable copy is built: a
	 * temporary parameter from a copy without the link, rows copied unless emptyMatrix is set, the
	 * AI model source copied, activation under the same code, digest set and cache updated.
	 */
	private ParameterDto beginParameterEdit(String paramCode, IntegerProgressListener copyProgressListener,
			boolean emptyMatrix, ParameterDto srcParam, String currentProfileCode) {
		WorkSessionElement wsElement = workSessionService.findElement(MpElementType.PARAMETER, srcParam.getId());

		if (wsElement != null) {
			if (!MpOperation.OP_CHANGES.contains(wsElement.getOperation())) {
				log.debug("Parametr in session, but operaion incorrect: {}", wsElement.getOperation());
				throw new OblevikRuntimeException(message("parametrization.parameters.import.error.parameter0InSessionButIncorrectOperation1", paramCode, wsElement.getOperation()));
			} else {
				if (srcParam.isHardLink()) {
					return beginEditHardlinkParameter(srcParam, copyProgressListener);
				} else if (hardlinkFacade.isLinkOwner(srcParam.getId())) {
					return beginEditLinkOwnerParameter(srcParam);
				}
				
				return getParameterFromCache(wsElement.getElementId());
			}
		}

		ParameterDto tempParameter = crudService.createTempParameter(srcParam.noLinkCopy(), currentProfileCode);
		log.debug("created temp parameter: {}", tempParameter);

		if (!emptyMatrix) {
			crudService.copyRows(srcParam, tempParameter, null, copyProgressListener);
		}

		copyAiModelSource(srcParam, tempParameter);

		ParameterDto param = crudService.activateParameter(tempParameter.getId(), paramCode);

		ParamSha1 paramSha1 = sha1Service.getParamSha1(param.getId());
		param.setDigest(paramSha1.getSha1());

		paramCacheManager.putAndInvalidateIndex(param); // invalidate in-memory search index
		return param;
	}

	@Override
	public ParameterDto beginEdit(@NotNull final ParameterDto parameterDto, final boolean emptyMatrix, String currentProfileCode) {
		final String paramCode = parameterDto.getCode();
		log.debug("enter beginParameterEdit code={}, empty={}", paramCode, emptyMatrix);

		return sessionBinder.computeWithBoundSession(true, () -> (
				beginEditWithBoundSession(paramCode, emptyMatrix, parameterDto, currentProfileCode)));
	}

	@Override
	public ParameterDto fetchFromHistory(int srcPid, final IntegerProgressListener copyProgressListener, String currentProfileCode) {
		log.debug("enter fetchFromHistory srcPid={}", srcPid);
		
		try {
			ParameterDto parameterDto = paramCacheManager.get(srcPid);

			return internalImport(parameterDto,
					new CopyEntriesImportExecutor(parameterDto, copyProgressListener, this, crudService),
					true, currentProfileCode, false);
		} finally {
			log.debug("leave fetchFromHistory");
		}
	}

	@Override
	public ParameterDto beginEdit(final String paramCode, final boolean emptyMatrix, String currentProfileCode) {
		return beginEdit(paramCode, null, emptyMatrix, currentProfileCode);
	}

	/*
	 * paramCode - param code to change
	 * newParamCode - new param code to set
	 */
	@Override
	public ParameterDto changeCode(final String paramCode, final String newParamCode, final IntegerProgressListener copyProgressListener, String currentProfileCode) {
		// Opens a session group before anything else and closes it in finally, so the group is
		// closed even when argument validation throws.
		try {
			SessionManager.openGroup();
			log.debug("enter changeCode paramCode={}, newParamCode={}", paramCode, newParamCode);
			long t = System.currentTimeMillis();

			final String trimmedNewParamCode = StringUtils.trimToEmpty(newParamCode);
			
			// The new code is trimmed first. For example, a new code of "  " becomes "" and is
			// rejected as blank, and " ABC " for code "ABC" becomes "ABC" and is rejected as
			// unchanged.
			if (Objects.equals(paramCode, trimmedNewParamCode) || StringUtils.isBlank(trimmedNewParamCode)) {
				throw new IllegalArgumentException(message("parametrization.parameters.newNameMustBeProvided"));
			}

			return sessionBinder.computeWithBoundSession(false, () -> {
				ParameterDto srcParam = perspectiveProvider.getParameter(paramCode, currentProfileCode);
				WorkSession session = workSessionService.getWorkSession(true);
				WorkSessionElement wse = session.findElement(PARAMETER, srcParam.getId());
				// When the source was created in this session and belongs to a group, the rename
				// joins that group. The previous current group id is restored in finally, even
				// when it was null.
				if (wse != null && wse.getOperation() == CREATE) {
					Integer groupId = wse.getGroupId();
					if (groupId != null) {
						Integer currentGroupId = SessionManager.currentGroupId();
						SessionManager.setCurrentGroupId(groupId);
						try {
							return changeCodeWithBoundSession(paramCode, trimmedNewParamCode, copyProgressListener, t, currentProfileCode);
						} finally {
							SessionManager.setCurrentGroupId(currentGroupId);
						}
					}
				}
				return changeCodeWithBoundSession(paramCode, trimmedNewParamCode, copyProgressListener, t, currentProfileCode);
			});
		} finally {
			SessionManager.closeGroup();
		}
	}

	/**
	 * Used when a session parameter is a hardlink. The owner's rows (found by linkedParamId) are
	 * copied into the parameter itself before unlinking, so it keeps its data once independent.
	 * The unlinked state is then re-read from the cache.
	 */
	private ParameterDto beginEditHardlinkParameter(ParameterDto param, IntegerProgressListener copyProgressListener) {
		log.info("enter beginEdit for session hardlink parameter: {}", param);
		ParameterDto owner = paramCacheManager.get(param.getLinkedParamId());
		
		log.info("copying matrix from the owner: {}", owner);
		crudService.copyRows(owner, param, null, copyProgressListener);
		
		hardlinkFacade.unlink(param);
		
		ParameterDto result = paramCacheManager.get(param.getId());
		
		log.info("parameter unlinked: {}", result);
		
		return result;
	}

	/**
	 * The owner of links is split by HardlinkFacade before editing, and its cached state after the
	 * split is returned.
	 */
	private ParameterDto beginEditLinkOwnerParameter(ParameterDto param) {
		log.info("enter beginEdit for session link owner, split is required: {}", param);
		hardlinkFacade.split(param);
		
		return paramCacheManager.get(param.getId());
	}

	private boolean hardLinkEnabled() {
		return hardlinkFacade.isFeatureEnabled();
	}

	/**
	 * Only plain parameters can share rows through hardlinks: slaves, dictionaries,
	 * external-source and AI model source parameters are excluded.
	 */
	private boolean isLinkable(ParameterDto p) {
		return !p.isSlave() && !p.isDictionary() && !p.isExternalSource() && !p.isAiModelSource();
	}

	private ParameterDto changeCodeWithBoundSession(final String paramCode, final String newParamCode,
			final IntegerProgressListener copyProgressListener, long startTimeMillis, String currentProfileCode) {
		try {
			ParameterDto srcParam = perspectiveProvider.getParameter(paramCode, currentProfileCode);
			
			log.debug("source param to change code: {}", srcParam);
			
			if (srcParam == null) {
				throw new ParameterNotFoundException(paramCode);
			}

			ParameterDto tempParameter = crudService.createTempParameter(srcParam, true, currentProfileCode, false);
			
			log.debug("created temp parameter: {}", tempParameter);

			crudService.copyRows(srcParam, tempParameter, null, copyProgressListener);

			WorkSessionElement curWorkSessionElement = workSessionService.findElement(MpElementType.PARAMETER, srcParam.getId());
			if (curWorkSessionElement != null && curWorkSessionElement.getOperation() == MpOperation.CREATE) {
				revertParameterChange(srcParam.getId(), currentProfileCode);
			} else {
				markParameterToDelete(srcParam.getId(), currentProfileCode);
			}

			copyAiModelSource(srcParam, tempParameter);

			ParameterDto param = crudService.activateParameter(tempParameter.getId(), newParamCode);

			//add new parameter to cache
			paramCacheManager.putAndInvalidateIndex(param);

			// Slaves still refer to the master by its old code, so they are looked up with
			// paramCode and re-pointed to the new code.
			if (param.isMaster() && hasSlaves(paramCode, currentProfileCode)) {
				updateMasterCodeInSlaves(paramCode, newParamCode, currentProfileCode);
			}

			log.debug("leave changeCode newParamCode={}, time={}", newParamCode, System.currentTimeMillis()-startTimeMillis);
			return param;
		} catch (RuntimeException ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Does nothing for parameters that are not AI model sources or have no stored source.
	 * Otherwise it stores a new source with the same file name, upload date and model, bound to
	 * the target parameter.
	 */
	private void copyAiModelSource(ParameterDto srcParam, ParameterDto tempParameter) {
		if (srcParam.isAiModelSource()) {
			aiModelSourceService.getAiModelSource(srcParam.getId())
					.map(aiModelSource -> new AiModelSourceDto(
							tempParameter, aiModelSource.fileName(), aiModelSource.uploadDate(), aiModelSource.model()))
					.ifPresent(aiModelSourceService::updateAiModelSource);
		}
	}

	private boolean hasSlaves(String masterCode, String profileCode) {
		return !paramSearchService.findAllSlaves(masterCode, profileCode).isEmpty();
	}

	/**
	 * Each slave is opened for editing with an empty matrix, given the new master name and
	 * updated. It is then recorded in the work session with the original slave id as its base
	 * element.
	 */
	private void updateMasterCodeInSlaves(final String masterCode, final String newMasterCode, String currentProfileCode) {
		for (ParameterDto slave : getSlaves(masterCode, currentProfileCode)) {
			ParameterDto editedSlave = beginEdit(slave.getCode(), true, currentProfileCode);
			editedSlave.setMasterName(newMasterCode);
			updateParameterDefinition(editedSlave, currentProfileCode);
			workSessionService.addParameterIntoWorkSession(
					editedSlave.getId(), editedSlave.getCode(), editedSlave.getRegionVersionId(), slave.getId(), currentProfileCode
			);
		}
	}

	private Collection<ParameterDto> getSlaves(final String masterCode, String profileCode) {
		return paramSearchService.findAllSlaves(masterCode, profileCode);
	}

	// method is for reverting created/updated parameter, only in the current session
	@Override
	public void revertParameterChange(final int pid, String currentProfileCode) {
		// Deletes the parameter, removes its element from the current session, rolls back the
		// cache update for the pid and reactivates the tags of the head with the same code. Used
		// for both created and edited parameters.
		WorkSession session = workSessionService.getWorkSession(false);
		final int sid = session.getId();

		crudService.deleteParameter(pid);
		workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sid);
		paramCacheManager.revertUpdate(pid);
		revertInactivationOfCategories(pid, currentProfileCode);
	}

	@Override
	public void revertParameterChange(int pid, String profileCode, int sessionId) {
		// Same steps as the two-argument revert, but for an explicitly given session id instead of
		// the current session.
		crudService.deleteParameter(pid);
		workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sessionId);
		paramCacheManager.revertUpdate(pid);
		revertInactivationOfCategories(pid, profileCode);
	}

	@Override
	public void revert(WorkSessionElement wse, String clientProfile) {
		// Only parameter elements are accepted. Change operations are reverted as edits and delete
		// operations as deletions; any other operation leaves the element as it is.
		log.debug("reverting: {}", wse);
		int pid = wse.getElementId();
		
		if (wse.getElementType() != MpElementType.PARAMETER) {
			throw new OblevikIllegalStateException("Assert failed: expected parameter element");
		}

		if (wse.getOperation().isChange()) {
			revertParameterChange(pid, clientProfile);
		} else if (wse.getOperation().isDelete()) {
			revertParameterDelete(pid, clientProfile);
		}
	}

	/**
	 * One lock per pid being marked, so concurrent marks of the same pid run one at a time.
	 */
	private final ThreadLockerOnEquals locks = new ThreadLockerOnEquals();

	@Override
	public void markParameterToDelete(final int pid, String currentProfileCode) {
		// The per-pid lock covers the lookup of the session element and the marking, so two
		// threads marking the same pid do not both add a DELETE element. The lock is released in
		// finally.
		ThreadLockerOnEquals.Unlocker unlocker = locks.lockOn(pid);
		try {
			WorkSession session = workSessionService.getWorkSession(true);
			markParameterToDelete(pid, currentProfileCode, session);
		} finally {
			unlocker.unlock();
		}
	}

	@Override
	public void markParameterToDeleteConsideringAliases(Set<String> codes, String clientProfile) {
		// Masters are processed before other parameters, since the boolean comparator is reversed
		// and true sorts first. Marking a master also marks its aliases, and their ids are
		// collected so that those aliases are skipped when their own codes come up. Sorting
		// completes before the filter runs, so each later element sees ids added by earlier ones.
		// Example: codes {M, A} with A an alias of M marks A and M once.
		sessionBinder.executeWithBoundSession(true, () -> {
			WorkSession session = workSessionService.getWorkSession(false);
			Set<Integer> markedAliasesToDelete = new HashSet<>();
			codes.stream()
					.map(code -> getCurrentParameter(code, clientProfile))
					.sorted(Comparator.comparing(ParameterDto::isMaster).reversed()) // master first
					.filter(param -> !markedAliasesToDelete.contains(param.getId())) // aliases to delete are mark as slaves, so after masters
					.forEach(param -> {
						markedAliasesToDelete.addAll(
								markParameterToDeleteConsideringAliases(clientProfile, session, param)
						);
					});
		});
	}

	/**
	 * A master with aliases has all aliases marked first and the master last, all inside one
	 * session group; the alias ids are returned. A master without aliases, or a non-master, is
	 * marked alone and an empty set is returned.
	 */
	private Set<Integer> markParameterToDeleteConsideringAliases(String clientProfile,
			WorkSession session, ParameterDto parameter) {
		Set<Integer> markedAliasesToDelete = new HashSet<>();
		if (parameter.isMaster()) {
			Set<Integer> aliases = filter(getAliasesInMasterVersion(parameter));
			if (!aliases.isEmpty()) {
				SessionManager.openGroup();
				try {
					aliases.forEach(it -> {
						markParameterToDelete(it, clientProfile, session);
						markedAliasesToDelete.add(it);
					});
					markParameterToDelete(parameter.getId(), clientProfile, session);
				} finally {
					SessionManager.closeGroup();
				}
				return markedAliasesToDelete;
			}
		}
		markParameterToDelete(parameter.getId(), clientProfile, session);
		return markedAliasesToDelete;
	}

	/**
	 * Acts on the parameter's session state. Already DELETE does nothing. CREATE is simply
	 * reverted, so nothing new is recorded. UPDATE reverts the edit copy and marks its base
	 * element instead. Not in session marks the pid itself. Example: edit copy 42 with base 17
	 * reverts 42 and adds a DELETE element for 17.
	 */
	private void markParameterToDelete(int pid, String clientProfile, WorkSession session) {
		log.debug("marking parameter={} in profile:{}", pid, clientProfile);
		WorkSessionElement wse = session.findElement(MpElementType.PARAMETER, pid);
		int baseId = pid;
		if (wse != null) {
			log.debug("parameter already in session: {}", wse);
			MpOperation operation = wse.getOperation();
			if (operation == MpOperation.DELETE) {
				log.debug("parameter already marked to delete.");
				return;
			} else if (operation == MpOperation.CREATE) {
				revertCreateState(pid, clientProfile);
				return;
			} else if (operation == MpOperation.UPDATE) {
				baseId = revertUpdateState(pid, clientProfile, wse);
			}
		}
		ParameterDto p = paramCacheManager.get(baseId);
		// The DELETE element uses the marked id as both element id and base id, with code, region
		// version and profile taken from the cached base parameter.
		workSessionService.addToWorkSession(
				MpElementType.PARAMETER,
				MpOperation.DELETE,
				p.getCode(),
				baseId,
				p.getRegionVersionId(),
				baseId,
				p.getProfileCode()
		);
		paramCacheManager.markParameterToDelete(baseId, session.getId());
		log.debug("marking parameter={} in profile:{} finished", pid, clientProfile);
	}

	private int revertUpdateState(int pid, String clientProfile, WorkSessionElement wse) {
		log.debug("reverting parameter:{} in update state", pid);
		// The base id is read before revertParameterChange, because that call removes the session
		// element holding it.
		int baseId = wse.getBaseElementId();
		revertParameterChange(pid, clientProfile);
		log.debug("parameter in update state reverted");
		return baseId;
	}

	private void revertCreateState(int pid, String clientProfile) {
		log.debug("reverting parameter:{} in create state", pid);
		revertParameterChange(pid, clientProfile);
		log.debug("parameter in create state reverted");
	}

	@Override
	public void revertParameterDelete(int pid, String clientProfile) {
		WorkSession session = workSessionService.getWorkSession(false);
		int sid = session.getId();

		workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sid);
		paramCacheManager.revertDelete(pid, sid);

		revertInactivationOfCategories(pid, clientProfile);
	}

	@Override
	public void revertParameterDelete(int pid, String clientProfile, int sessionId) {
		workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sessionId);
		paramCacheManager.revertDelete(pid, sessionId);

		revertInactivationOfCategories(pid, clientProfile);
	}

	/**
	 * Reactivates the tags of the head parameter, using its fresh instance instead of the cached one.
	 */
	@Override
	public void revertTagsInactivation(String parameterCode, String clientProfile) {
		log.debug("reactivating tags for parameter:{}", parameterCode);
		ParameterDto headCached = perspectiveProvider.getHeadParameter(parameterCode, clientProfile);
		
		if (headCached != null) {
			ParameterDto fromBase = getFreshParameter(headCached.getId());
			if (fromBase != null) {
				paramTagService.activate(fromBase);
			}
		}
	}

	/**
	 * The parameter's code is looked up in the cache; a pid missing from the cache leaves tags
	 * unchanged.
	 */
	private void revertInactivationOfCategories(int pid, String clientProfile) {
		ParameterDto p = paramCacheManager.get(pid);
		if (p != null) {
			revertTagsInactivation(p.getCode(), clientProfile);
		}
	}

	@Override
	public void invalidateInMemoryIndex(ParameterDto p) {
		paramCacheManager.invalidateIndex(p);
	}

	@Override
	public void markParameterAsHead(int pid) {
		log.debug("enter markParameterAsHead, pid={}", pid);
		ParameterDto curr = paramCacheManager.get(pid);
		String code = curr.getCode();
		String regionCode = curr.getRegionCode();
		String versionNumber = curr.getRegionVersionNumber();

		ParameterGroup group = paramCacheManager.getGroup(code);
		group.findPreviousHeads(pid, regionCode, versionNumber).forEach(prev -> {
			// mark previous head as false
			prev.setHead(false);
			// remove it from group
			group.removeHead(prev.getId());
		});
		// mark current as head
		curr.setHead(true);
		paramCacheManager.put(curr);
		
		log.debug("leave markParameterAsHead, group={}", group);
	}

	@Override
	@Transactional(propagation = Propagation.NEVER)
	public List<ParamInfoOrigin> prepareToAssignRegionVersion(List<Integer> pids, List<RegionVersionDto> versions,
			ProcessProgressListener progress, String currentProfileCode) {
		log.debug("enter prepareToAssignRegionVersion: \n param pids  : {}\n to versions : {}", pids, versions);
		
		final List<RegionVersionDto> sortedVersions = RegionVersionHelper.sortVersionsByNumber(versions);

		int all = pids.size() * versions.size();
		int cnt = 0;
		// list of new pids
		List<ParamInfoOrigin> newPids = new ArrayList<>();

		if (progress != null) {
			progress.setHeadTotal(all); // process heads total
		}

		for (Integer pid : pids) {
			// get source parameter
			ParameterDto p1 = paramCacheManager.get(pid);
			String code = p1.getCode();
			log.debug("preparing parameter {}", p1);

			// A source already bound to a region version cannot be assigned again and stops the
			// whole preparation.
			if (p1.getRegionVersion() != null) {
				throw new RuntimeException("region version already set for parameter: " + p1);
			}

			Integer matrixOwnerId = null;
			boolean linkable = hardLinkEnabled() && isLinkable(p1);

			for (RegionVersionDto rv : sortedVersions) {
				if (progress != null) {
					cnt++;
					progress.processHeadPosition(cnt, message("parametrization.region.add_object", p1.getCode(), rv.getRegionCode() + "/" + rv.getNumber()));
				}

				// copy parameter def
				ParameterDto p2 = p1.copy();
				p2.setId(0);
				p2.setHead(false);
				p2.setRegionVersion(rv);
				p2.setRegion(new RegionDto(rv.getRegionId(), rv.getRegionCode()));
				p2.setLinkedParamId(matrixOwnerId);

				// create temp parameter
				ParameterDto param = crudService.createTempParameter(p2, currentProfileCode);

				// get fresh copy
				p2 = getFreshParameter(param.getId());
				log.debug("created temp parameter: {}", p2);

				IntegerProgressListener subListener = null;
				if (progress != null) {
					subListener = new IntegerProgressListenerFromSub(progress, null);
				}

				if (linkable && matrixOwnerId == null) {
					crudService.copyRows(p1, p2, null, subListener);
					matrixOwnerId = p2.getId();
				}

				if (!linkable) {
					crudService.copyRows(p1, p2, null, subListener);
				}

				copyAiModelSource(p1, p2);

				log.debug("parameter successfully prepared: pid={}, code={}", p2.getId(), param.getName());

				newPids.add(new ParamInfoOrigin(p2.getId(), code, pid));
			}
		}

		log.debug("leave prepareToAssignRegionVersion");
		return newPids;
	}

	@Transactional
	@Override
	public List<ParameterDto> submitToAssignRegionVersion(List<ParamInfoOrigin> newpids, String currentProfileCode) {
		log.debug("enter submitToAssignRegionVersion: \n new pids : {}", newpids);
		Map<Integer, List<ParamInfoOrigin>> collect = newpids.stream().collect(Collectors.groupingBy(ParamInfoOrigin::pidOrigin));
		List<ParameterDto> newParams = new ArrayList<>();
		for (Map.Entry<Integer, List<ParamInfoOrigin>> entry : collect.entrySet()) {
			submitToAssignRegionVersionInternal(currentProfileCode, entry, newParams);
		}
		if (log.isDebugEnabled()) {
			log.debug("leave submitToAssignRegionVersion: {}", Printer.print(newParams, "new params", 10, null));	
		}
		return newParams;
	}

	private void submitToAssignRegionVersionInternal(String clientProfile, Map.Entry<Integer, List<ParamInfoOrigin>> entry,
			List<ParameterDto> newParams) {
		// When the origin was created in this session within a group, the assignment joins that
		// group; the previous group id is restored in finally.
		WorkSession session = workSessionService.getWorkSession(true);
		WorkSessionElement wse = session.findElement(MpElementType.PARAMETER, entry.getKey());
		if (wse != null && wse.getOperation() == CREATE) {
			Integer groupId = wse.getGroupId();
			if (groupId != null) {
				Integer currentGroupId = SessionManager.currentGroupId();
				SessionManager.setCurrentGroupId(groupId);
				try {
					assign(clientProfile, entry, newParams);
				} finally {
					SessionManager.setCurrentGroupId(currentGroupId);
				}
				return;
			}
		}
		assign(clientProfile, entry, newParams);
	}

	private void assign(String clientProfile, Map.Entry<Integer, List<ParamInfoOrigin>> entry,
			List<ParameterDto> newParams) {
		markParameterToDelete(entry.getKey(), clientProfile);
		for (ParamInfoOrigin pi : entry.getValue()) {
			ParameterDto param = crudService.activateParameter(pi.pid(), pi.code());
			newParams.add(param);
		}
	}

	@Override
	public List<ParamInfo> prepareToCopyRegionVersion(List<ParameterDto> srcParams, RegionVersionDto version,
			ProcessProgressListener progress, String currentProfileCode) {
		log.debug("enter prepareToCopyRegionVersion, size={}, target version={}", srcParams.size(), version);

		List<ParamInfo> dstParams = new ArrayList<>();

		int progIdx = 0;
		for (ParameterDto src : srcParams) {
			log.debug("preparing parameter {}", src);
			// notify progress listener
			if (progress != null) {
				progIdx++;
				progress.processHeadPosition(progIdx,
						message("regionVersion.clone.parameter.prepare", src.getCode()));
			}

			// copy def
			ParameterDto dst = src.copy();
			dst.setId(0);
			dst.setHead(false);
			dst.setRegionVersion(version);
			dst.setRegion(new RegionDto(version.getRegionId(), version.getRegionCode()));
			
			if (hardLinkEnabled() && hardlinkFacade.isDeduplicationReady(dst)) {
				log.info("creating hardlink: {} -> {}", dst.getId(), src.getId());
				dst.setLinkedParamId(src.getId());
			}

			// create temp parameter
			ParameterDto param = crudService.createTempParameter(dst, currentProfileCode);
			
			dst = getFreshParameter(param.getId());

			log.debug("created temp parameter: {}", dst);

			IntegerProgressListener matrixProgressListener = null;
			if (progress != null) {
				matrixProgressListener = new IntegerProgressListenerFromSub(progress, null);
			}

			// copy matrix (unless it is a hardlink)
			if (!dst.isHardLink()) {
				crudService.copyRows(src, dst, null, matrixProgressListener);
			}

			log.debug("parameter successfully prepared: pid={}, code={}", dst.getId(), param.getName());

			dstParams.add(new ParamInfo(dst.getId(), src.getCode()));
		}

		log.debug("leave prepareToCopyRegionVersion");
		
		return dstParams;
	}

	@Override
	public ParameterDto copyParameter(ParameterDto def, int srcParamId, final IntegerProgressListener listener, String profileCode) {
		ParameterDto src = paramCacheManager.get(srcParamId);
		return copyParameter(def, src, listener, profileCode);
	}

	@Override
	public ParameterDto copyParameter(ParameterDto def, ParameterDto src, final IntegerProgressListener listener, String currentProfileCode) {
		return makeCopy(def, src, listener, src.getCode(), currentProfileCode);
	}

	/**
	 * Creates the temporary parameter from the definition, re-reads it, copies rows and AI model
	 * source from the source, and activates it under the given code before caching it.
	 */
	private ParameterDto makeCopy(ParameterDto def, ParameterDto src, final IntegerProgressListener listener, String code,
			String currentProfileCode) {
		ParameterDto param = crudService.createTempParameter(def, currentProfileCode);
		ParameterDto copy = getFreshParameter(param.getId());
		
		log.debug("created temp parameter: {}", copy);
		
		crudService.copyRows(src, copy, null, listener);
		copyAiModelSource(src, copy);
		copy = crudService.activateParameter(copy.getId(), code);

		paramCacheManager.putAndInvalidateIndex(copy);
		
		return copy;
	}
	
	@Override
	public void reload(int pid) {
		ParameterDto param = getFreshParameter(pid);
		paramCacheManager.put(param);
		invalidateInMemoryIndex(param);
	}
	
	@Override
	public void reloadIfNeeded(final int pid) {
		Date lastUpdate = parameterRepository.getLastUpdate(pid);
		
		ParameterDto p = paramCacheManager.get(pid);
		
		if (p == null && lastUpdate != null) {
			if (log.isDebugEnabled()) {
				log.debug("new parameter found in db, pid={}, lastupdate={}", pid, DateUtil.printTimestamp(lastUpdate));
			}
			reload(pid);
		}
		
		if (p != null && lastUpdate != null && lastUpdate.getTime() > p.getLastUpdate().getTime()) {
			if (log.isDebugEnabled()) {
				log.debug("parameter {} have to be reloaded, pcm lastupdate={}, db lastupdate={}", pid, DateUtil.printTimestamp(p.getLastUpdate()), DateUtil.printTimestamp(lastUpdate));
			}
			reload(pid);
		}
	}

	@Override
	public void detachFromHead(int pid) {
		log.debug("enter detachFromHead, pid={}", pid);

		ParameterDto param = getFreshParameter(pid);
		paramCacheManager.remove(pid);
		paramCacheManager.put(param);
		invalidateInMemoryIndex(param);
		
		log.debug("leave detachFromHead, pid={}", pid);
		log.debug("cache after detach: \n{}", paramCacheManager.getGroup(param.getCode()));
	}

	public void setParamCacheManager(ParamCacheManager paramCacheManager) {
		this.paramCacheManager = paramCacheManager;
	}

	@Override
	public boolean isAnyParameterWithRegionAssign(List<Integer> parameterIds) {
		for (Integer pid : parameterIds) {
			if (paramCacheManager.get(pid).getRegion() != null) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isDictionary(List<Integer> parameterIds) {
		return parameterIds.stream().anyMatch(pid -> paramCacheManager.get(pid).isDictionary());
	}

	@Override
	public ExtractedData getParameterExtract(int pid) {
		ParameterDto param = paramCacheManager.get(pid);
		RegionDto region = param.getRegion();
		return new ExtractedData(param.getCode(), calculateExtractSha(param), region == null ? null : region.getCode(), param.getProfileCode());
	}

	@Override
	public boolean isDuplicate(String code) {
		WorkSession workSession = workSessionService.getWorkSession(false);
		long parameterCounter = isNull(workSession)
				? paramDao.countActiveByCode(code)
                : paramDao.countActiveByCodeIncludingSession(code, workSession.getId());
		return parameterCounter > 0;
	}

	@Override
	public ParameterDto cloneParameter(ParameterDto def, ParameterDto src, IntegerProgressListener listener, String client) {
		return makeCopy(def, src, listener, def.getCode(), client);
	}

	/**
	 * The alias list is taken before anything is marked. Without aliases, the current parameter is
	 * marked deleted and the new one imported. With aliases, the same happens inside one session
	 * group, and each alias is then moved too: a copy gets the new profile, region and region
	 * version, the old alias is marked deleted, and the copy is imported without rows.
	 */
	private void transferConsideringAliases(ParameterDto curr, ParameterDto p, ImportParameterEntriesExecutor executor, String currentProfileCode) {
		List<ParameterDto> aliases = curr.isMaster() ? getAliasesInMasterVersion(curr) : Collections.emptyList();
		if (aliases.isEmpty()) {
			markParameterToDelete(curr.getId(), currentProfileCode);
			internalImport(p, executor, false, currentProfileCode, true);
			return;
		}
		try {
			SessionManager.openGroup();
			markParameterToDelete(curr.getId(), currentProfileCode);
			internalImport(p, executor, false, currentProfileCode, true);
			for (ParameterDto alias : aliases) {
				ParameterDto aliasCopy = alias.copy();
				aliasCopy.setProfileCode(p.getProfileCode());
				aliasCopy.setRegion(p.getRegion());
				aliasCopy.setRegionVersion(p.getRegionVersion());
				markParameterToDelete(alias.getId(), currentProfileCode);
				internalImport(aliasCopy, new EmptyEntriesImportExecutor(), false, currentProfileCode, true);
			}
		} finally {
			SessionManager.closeGroup();
		}
	}

	/**
	 * AI model source counterpart of the executor-based transfer. The master is imported with its
	 * AI model source, while aliases are still imported with an EmptyEntriesImportExecutor.
	 */
	private void transferConsideringAliases(ParameterDto curr, ParameterDto p, AiModelSourceDto aiModelSource,
			String currentProfileCode) {
		List<ParameterDto> aliases = curr.isMaster() ? getAliasesInMasterVersion(curr) : Collections.emptyList();

		if (aliases.isEmpty()) {
			markParameterToDelete(curr.getId(), currentProfileCode);
			internalImport(p, aiModelSource, currentProfileCode);
			return;
		}

		try {
			SessionManager.openGroup();
			markParameterToDelete(curr.getId(), currentProfileCode);
			internalImport(p, aiModelSource, currentProfileCode);

			for (ParameterDto alias : aliases) {
				ParameterDto aliasCopy = alias.copy();
				aliasCopy.setProfileCode(p.getProfileCode());
				aliasCopy.setRegion(p.getRegion());
				aliasCopy.setRegionVersion(p.getRegionVersion());
				markParameterToDelete(alias.getId(), currentProfileCode);
				internalImport(aliasCopy, new EmptyEntriesImportExecutor(), false, currentProfileCode, true);
			}
		} finally {
			SessionManager.closeGroup();
		}
	}

	/**
	 * For a master whose aliases remain after filtering, each alias is detached first, with a
	 * replacement derived from the master's, and the master last with the executor, all inside one
	 * group. Otherwise detachRegion detaches the parameter alone in its own group.
	 */
	private void detachRegionConsideringAliases(ParameterDto curr, ParameterDto replacement,
			ImportParameterEntriesExecutor executor, String currentProfileCode) {
		if (curr.isMaster()) {
			List<ParameterDto> aliases = getAliasesInMasterVersion(curr);
			Set<Integer> aliasIds = filter(aliases);
			if (!aliasIds.isEmpty()) {
				try {
					SessionManager.openGroup();
					for (ParameterDto alias : aliases) {
						detachRegionInternal(alias.getId(), aliasReplacementFor(alias, replacement), null, null, currentProfileCode);
					}
					detachRegionInternal(curr.getId(), replacement, null, executor, currentProfileCode);
				} finally {
					SessionManager.closeGroup();
				}
				return;
			}
		}
		detachRegion(curr.getId(), replacement, null, executor, currentProfileCode);
	}

	/**
	 * A null master replacement gives null, which lets detach build its own region-less
	 * replacement from the alias.
	 */
	private ParameterDto aliasReplacementFor(ParameterDto alias, ParameterDto masterReplacement) {
		if (masterReplacement == null) {
			return null;
		}
		ParameterDto copy = alias.copy();
		copy.setProfileCode(masterReplacement.getProfileCode());
		copy.setRegion(masterReplacement.getRegion());
		copy.setRegionVersion(masterReplacement.getRegionVersion());
		return copy;
	}

	@Override
	@Transactional(propagation = NEVER)
	public void detachRegion(final int pid, ParameterDto replacement, ProcessProgressListener listener,
			ImportParameterEntriesExecutor executor, String currentProfileCode) {
		try {
			SessionManager.openGroup();
			detachRegionInternal(pid, replacement, listener, executor, currentProfileCode);
		} finally {
			SessionManager.closeGroup();
		}
	}

	@Override
	@Transactional(propagation = NEVER)
	public void detachRegion(List<Integer> pids, ParameterDto replacement, ProcessProgressListener listener,
			ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode) {
		try {
			SessionManager.openGroup();
			pids.forEach(it -> detachRegionInternal(it, replacement, listener, entriesExecutor, currentProfileCode));
		} finally {
			SessionManager.closeGroup();
		}
	}

	private void detachRegionInternal(final int pid, ParameterDto replacement, ProcessProgressListener listener,
			ImportParameterEntriesExecutor executor, String currentProfileCode) {
		// When the parameter was created in this session within a group, the detach joins that
		// group; the previous group id is restored in finally.
		WorkSession session = workSessionService.getWorkSession(true);
		WorkSessionElement wse = session.findElement(PARAMETER, pid);
		if (wse != null && wse.getOperation() == CREATE) {
			Integer groupId = wse.getGroupId();
			if (groupId != null) {
				Integer currentGroupId = SessionManager.currentGroupId();
				SessionManager.setCurrentGroupId(groupId);
				try {
					detach(pid, replacement, listener, executor, currentProfileCode);
				} finally {
					SessionManager.setCurrentGroupId(currentGroupId);
				}
				return;
			}
		}
		detach(pid, replacement, listener, executor, currentProfileCode);
	}

	/**
	 * Requires a region on the cached parameter and all heads of its code in the same region. It
	 * reverts the session elements of that code, marks every head deleted, then creates the
	 * region-less replacement. Progress counts heads plus one: with 3 heads, deletions are steps
	 * 1–3 and creation step 4. With an executor the replacement's rows come from it; otherwise
	 * copyParameter copies the selected parameter's rows.
	 */
	private void detach(final int pid, ParameterDto replacement, ProcessProgressListener listener, ImportParameterEntriesExecutor executor, String currentProfileCode) {
		log.info("starting region detach, pid={}", pid);
		ParameterDto selected = paramCacheManager.get(pid);
		log.debug("selected parameter: {}", selected);
		assertRegionIsSet(pid, selected.getRegion());

		Collection<ParameterDto> heads = getHeads(selected);
		assertSameRegion(heads);
		List<WorkSessionElement> locals = getParametersFromSession(selected.getSessionId(), selected.getCode());

		if (listener == null) {
			listener = new LoggingProgressListener();
		}
		listener.setHeadTotal(heads.size() + 1); // (delete heads + create temporary parameter)

		// revert from session
		revertFromSession(locals, currentProfileCode);

		// delete heads
		int current = deleteHeads(listener, heads, currentProfileCode);

		// create temporary parameter without region
		ParameterDto p = replacement;
		if (isNull(p)) { // 0 -> null
			p = createReplacementForDetach(selected);
		}

		current++;
		listener.processHeadPosition(current,
				message("parametrization.region.add_object", p.getCode(),
						message("parametrization.region.no_region")));

		if (executor != null) {
			p = internalImport(p, executor, false, currentProfileCode, false);
		} else {
			p = copyParameter(p, selected, new IntegerProgressListenerFromSub(listener, null), currentProfileCode);
		}
		listener.processIsFinished(message("parametrization.region.detach_finished"));

		log.info("region detach finished, new pid={}", p.getId());
	}

	@Override
	public long countInVersion(String profileCode, String regionCode, String regionVersionNumber) {
		// Counts the parameters in the perspective view for that region version and profile,
		// computed inside a bound session with flag false.
		return sessionBinder.computeWithBoundSession(
					false,
					() -> (perspectiveProvider.getParameterViewByGivenProfileCode(
							regionCode, regionVersionNumber, profileCode
					)).size());
	}

	/**
	 * Returns the number of heads processed, so the caller can continue the progress numbering
	 * after it.
	 */
	private int deleteHeads(ProcessProgressListener listener, Collection<ParameterDto> heads, String currentProfileCode) {
		int current = 0;
		for (ParameterDto head : heads) {
			current++;
			listener.processHeadPosition(current,
					message("parametrization.region.delete_object", head.getCode(), head.getRegionString()));
			markParameterToDelete(head.getId(), currentProfileCode);
		}
		return current;
	}

	private void assertRegionIsSet(final int pid, RegionDto region) {
		if (isNull(region)) {
			throw new OblevikRuntimeException("Illegal state: parameter without region passed to detach: " + pid);
		}
	}

	private Collection<ParameterDto> getHeads(ParameterDto selected) {
		ParameterGroup group = paramCacheManager.getGroup(selected.getCode());
		Collection<ParameterDto> heads = group.getHeads();
		if (log.isDebugEnabled()) {
			log.debug("found heads: {}", Printer.print(heads, "heads"));
		}
		return heads;
	}

	/**
	 * Returns an empty list when the session id is not positive, the session is missing or it is
	 * not OPEN. Otherwise it returns all parameter elements with that code.
	 */
	private List<WorkSessionElement> getParametersFromSession(int sessionId, String parameterCode) {
		List<WorkSessionElement> sessionParameters = new LinkedList<>();
		if (sessionId > 0) {
			WorkSession session = workSessionService.get(sessionId);
			if (session != null && session.getStatus() == WorkSessionStatus.OPEN) {
				sessionParameters = session.findElements(MpElementType.PARAMETER, null, parameterCode);
				if (log.isDebugEnabled()) {
					log.debug("already found in session: {}", Printer.print(sessionParameters, "in session"));
				}
			}
		}
		return sessionParameters;
	}

	private void revertFromSession(List<WorkSessionElement> locals, String currentProfileCode) {
		for (WorkSessionElement wse : locals) {
			revert(wse, currentProfileCode);
		}
	}

	/**
	 * The replacement is a copy with its region cleared, id 0 and no link, so it is created as a
	 * new parameter with its own rows.
	 */
	private ParameterDto createReplacementForDetach(ParameterDto selected) {
		ParameterDto p = selected.copy();
		p.clearRegion();
		p.setId(0);
		p.setLinkedParamId(null);
		return p;
	}

	// get regions' version that have this parameter
	// 1. get all versions for that parameter
	// 2. filter out not used versions
	@Override
	@Transactional(readOnly = true)
	public List<RegionVersionDto> getRegionVersions(String parameterName) {
		// Scans the whole cache and keeps parameters whose name matches exactly, including case,
		// that are not archived, have a region version, and are in the current session or are
		// heads.
		return paramCacheManager.getAll().values().stream()
				.filter(parameterDto -> isEqualWithParameterName(parameterDto, parameterName))
				.filter(this::isNotArchive)
				.filter(this::containsRegionVersion)
				.filter(this::isInSessionOrIsHeadParameter)
				.map(ParameterDto::getRegionVersion)
				.collect(Collectors.toList());
	}

	private boolean isEqualWithParameterName(ParameterDto parameterDto, String parameterName) {
		return parameterName.equals(parameterDto.getName());
	}

	private boolean isNotArchive(ParameterDto parameterDto) {
		return !parameterDto.isArchive();
	}

	private boolean containsRegionVersion(ParameterDto parameterDto) {
		return parameterDto.getRegionVersion() != null;
	}

	/**
	 * A parameter counts when it belongs to the current work session or is a head.
	 */
	private boolean isInSessionOrIsHeadParameter(ParameterDto parameterDto) {
		return workSessionService.getWorkSessionId() == parameterDto.getSessionId() || parameterDto.isHead();
	}

	@Override
	public List<ParameterDto> getAliasesInMasterVersion(ParameterDto masterParameterDto) {
		return paramCacheManager.getAliases().stream()
				.filter(p -> isEqualWithMasterName(p, masterParameterDto))
				.filter(p -> isRegionVersionEqual(masterParameterDto, p))
				.filter(this::isNotArchive)
				.filter(this::isInSessionOrIsHeadParameter)
				.collect(Collectors.toList());
	}

	private boolean isEqualWithMasterName(ParameterDto parameterDto, ParameterDto masterParameterDto) {
		return masterParameterDto.getName().equals(parameterDto.getMasterName());
	}

	private boolean isSlaveParameter(ParameterDto parameterDto) {
		return parameterDto.isSlave();
	}

	@Override
	public void updateAliasesLevels(ParameterDto masterParameterDto,
			List<ParameterLevelHolder> levelCodesBeforeEdit, String currentProfileCode) {
		AliasUpdateVisitorContext aliasUpdateVisitorContext = AliasUpdateVisitorContext.of(masterParameterDto, levelCodesBeforeEdit);

		getAliasesInMasterVersion(masterParameterDto).stream()
				.filter(alias -> isUpdateOfAnyLevelNeeded(aliasUpdateVisitorContext, alias))
				.map(alias -> this.beginEdit(alias, false, currentProfileCode))
				.forEach(copiedAlias -> updateLevels(aliasUpdateVisitorContext, copiedAlias));
	}

	private boolean isUpdateOfAnyLevelNeeded(AliasUpdateVisitorContext aliasUpdateVisitorContext, ParameterDto alias) {
		return aliasUpdateVisitors.stream().anyMatch(visitor -> visitor.isVisitRequired(alias, aliasUpdateVisitorContext));
	}

	/**
	 * The edited copy must pass session validation first. Every visitor then visits it, not only
	 * those that reported a needed change, before the definition is persisted and the cache
	 * refreshed.
	 */
	private void updateLevels(AliasUpdateVisitorContext aliasUpdateVisitorContext, ParameterDto alias) {
		log.debug("start update levels code for alias parameter: {}", alias);

		validateBeforeUpdate(alias, alias.getId());
		aliasUpdateVisitors.forEach(visitor -> visitor.visit(alias, aliasUpdateVisitorContext));

		Parameter paramJPA = crudService.updateParameterDefinition(alias);
		ParameterDto updatedAliasDto = parameterConverter.toDto(paramJPA);
		paramCacheManager.putAndInvalidateIndex(updatedAliasDto);

		log.debug("end update levels code for alias parameter: {}", alias);
	}

	/**
	 * A global parameter (null profile) uses its stored SHA1. A profile-scoped one recomputes the
	 * digest from an extract-specific header SHA1 and a freshly calculated rows SHA1.
	 */
	private String calculateExtractSha(ParameterDto param) {
		if (param.getProfileCode() == null) {
			return sha1Service.getParamSha1(param.getId()).getSha1();
		}
		String headerSha = ParamSha1Helper.getHeaderSha1ForExtract(param);
		String matrixSha = sha1Service.calculateRowsSha1(param);

		return ParamSha1Helper.getSha1(headerSha, matrixSha);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
