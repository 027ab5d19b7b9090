package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.util.PrettyPrinter;
import io.oblevik.core.mp.manager.group.GroupElement;
import io.oblevik.core.utils.IntervalFormatter;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.helper.StrUtil;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Parameter data transfer object.
 * <p>
 * A parameter is a chain of input levels followed by output levels, together with its tags, region
 * and external source settings.
 * <p>
 * Parameters may be profile dependent (global, if not). Profile property holds the profile the parameter is
 * attached to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterDto implements Parameterisable, Trackable, GroupElement, Versionable {

	/**
	 * Built once from the message bundle and shared by all instances; getLastChange uses it to
	 * render elapsed time with localized unit words.
	 */
	private static final IntervalFormatter LU_FORMATTER = new IntervalFormatter(Messages.message("lexical.years"), Messages.message("lexical.months"),
			Messages.message("lexical.days"), Messages.message("lexical.hours"), Messages.message("lexical.minutes"), Messages.message("lexical.ago"));

	@Getter
	private final List<InputLevelDto> inputLevels = new ArrayList<InputLevelDto>(); // Collect all basic input levels
	@Getter
	private final List<OutputLevelDto> outputLevels = new ArrayList<OutputLevelDto>(); // Collect all basic output levels
	private final List<TagDto> categories = new ArrayList<>();

	// ACCESS_CONTROL_BEGIN
	@Getter
	@JsonIgnore
	private final Set<String> readAccessControlCategories = new LinkedHashSet<>();
	@Getter
	@JsonIgnore
	private final Set<String> writeAccessControlCategories = new LinkedHashSet<>();
	// ACCESS_CONTROL_END

	@Setter
	private int id;

	/**
	 * Assign the code only through setCode, which also keeps codeLowercase in step.
	 */
	@NotBlank(message = "{common.notNull}")
	private String code;
	@Getter
	private String codeLowercase; // lowercase copy of the code

	@Getter
	@Setter
	private String label; // parameter label

	@Getter
	@Setter
	private String description; // parameter description

	@Getter
	@Setter
	private boolean nullable; // if true, no match is required

	@Getter
	@Setter
	private boolean cacheable = true; // tells if values of this parameter may be cached

	@Getter
	@Setter
	private boolean archive; // internal flag not for client

	@Getter
	@Setter
	private Date lastUpdate; // last update time

	@Getter
	@Setter
	private String digest; // parameter digest

	@Getter
	@Setter
	private boolean head; // internal flag not for client
	@Getter
	@Setter
	private int sessionId; // internal value not for client

	// Sorting
	@Getter
	@Setter
	private String sort; // sort order

	private RegionDto region;

	@Setter
	@Getter
	private RegionVersionDto regionVersion;

	@Getter
	@Setter
	private boolean slave; // if true then parameter is slave.
	@Getter
	@Setter
	private String masterName; // name of the master parameter
	@Getter
	@Setter
	private boolean distinct;

	// External data source
	@Getter
	@Setter
	private boolean externalSource;
	@Getter
	@Setter
	private String externalInMemQuery;
	@Getter
	@Setter
	private String externalNonMemQuery;
	@Getter
	@Setter
	private String externalFingerprintQuery;
	@Getter
	@Setter
	private boolean autoRefresh;
	@Getter
	@Setter
	private String autoRefreshPeriod;
	@Getter
	@Setter
	private String externalDataSource;
	@Getter
	@Setter
	private boolean aiModelSource; // flag set when this is an "AI model" parameter
	@Getter
	@Setter
	private boolean eagerReload;
	@Getter
	@Setter
	private boolean hotswapReload;
	@Getter
	@Setter
	private Integer linkedParamId; // id of the linked parameter
	@Getter
	@Setter
	private String profileCode;
	@Getter
	@Setter
	private boolean dictionary; // tells if parameter is used as a dictionary

	public ParameterDto() {
	}

	/**
	 * Goes through setCode so that codeLowercase is filled as well.
	 */
	public ParameterDto(int id, String code, int sid) {
		setCode(code);
		this.id = id;
		this.sessionId = sid;
	}

	@Override
	@JsonIgnore
	public int getId() {
		return id;
	}

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
		this.codeLowercase = StrUtil.lowercase(code);
	}

	@JsonIgnore
	public String getName() {
		return getCode();
	}

	public void addInputLevel(InputLevelDto level) {
		inputLevels.add(level);
	}

	public void addOutputLevel(OutputLevelDto level) {
		outputLevels.add(level);
	}

	public int getInputLevelCount() {
		return inputLevels.size();
	}

	public int getOutputLevelCount() {
		return outputLevels.size();
	}

	public int getLevelCount() {
		return getInputLevelCount() + getOutputLevelCount();
	}

	@Override
	public List<TagDto> getCategories() {
		return getCategories(false);
	}

	/**
	 * Both access-control right sets are cleared and rebuilt from the new list, so they always
	 * match the current access-control tags. A null list throws.
	 */
	public void setCategories(List<TagDto> categories) {
		this.categories.clear();
		this.readAccessControlCategories.clear();
		this.writeAccessControlCategories.clear();
		for (TagDto category : categories) {
			addCategory(category);
		}
	}

	/**
	 * With sort true the stored list itself is reordered by name, so later calls without sorting
	 * also see the sorted order.
	 */
	public List<TagDto> getCategories(boolean sort) {
		if (sort) {
			categories.sort(Comparator.comparing(TagDto::getName));
		}
		return categories;
	}

	/**
	 * Access-control tags also add one read right and one write right, built from the upper-cased
	 * tag name.
	 */
	public void addCategory(TagDto cat) {
		if (cat.isAccessControl()) {
			addAccessControlTag(cat);
		}
		categories.add(cat);
	}

	public boolean isMatchRequired() {
		return !nullable;
	}

	/**
	 * This is stored as the inverse of nullable. Setting true makes nullable false.
	 */
	public void setMatchRequired(boolean matchRequired) {
		this.nullable = !matchRequired;
	}

	// The following properties are for internal use only.

	@JsonIgnore
	public boolean isArchive() {
		return archive;
	}

	@Override
	@JsonIgnore
	public Date getLastUpdate() {
		return lastUpdate;
	}

	@Override
	@JsonIgnore
	public int getSessionId() {
		return sessionId;
	}

	@Override
	public int getElementId() {
		return getId();
	}

	@Override
	public String getElementCode() {
		return getCode();
	}

	@Override
	public int getElementSid() {
		return getSessionId();
	}

	@JsonIgnore
	@Override
	public boolean isHead() {
		return head;
	}

	// MATRIX MANIPULATION -----------------------------------------

	@JsonIgnore
	public List<ParameterLevelDto> getAllLevels() {
		// Returns a new list on each call, with inputs before outputs. Changing it does not change
		// the parameter.
		List<ParameterLevelDto> result = new ArrayList<>(inputLevels.size() + outputLevels.size());
		result.addAll(inputLevels);
		result.addAll(outputLevels);
		return result;
	}

	/**
	 * Gives a 1-based position across the whole chain, matching codes case-insensitively. With 2
	 * inputs, the first output is no 3. Returns null when nothing matches.
	 */
	public Integer getLevelNo(String levelCode) {
		int no = 1;
		for (ParameterLevelDto lev : getAllLevels()) {
			if (lev.getCode().equalsIgnoreCase(levelCode))
				return no;
			no++;
		}
		return null;
	}

	/**
	 * A positive selectedId matches a saved level id. Zero matches on tmpSelectedId instead. A
	 * negative selectedId matches nothing, and the call returns false.
	 */
	public boolean deleteLevelBasedOnId(int selectedId, int tmpSelectedId) {
		List<ParameterLevelDto> levels = getAllLevels();
		return deleteLevels(levels, selectedId, tmpSelectedId);
	}

	public List<String> getUniqueCodesFromAllLevels() {
		List<ParameterLevelDto> levels = getAllLevels();
		List<String> uniqueCodes = new ArrayList<>(inputLevels.size() + outputLevels.size());
		for (ParameterLevelDto level : levels) {
			uniqueCodes.add(level.getCode());
		}
		return uniqueCodes;
	}

	/**
	 * Input levels are searched first and the first match wins. searchByReal picks between the
	 * saved id and the temporary id.
	 */
	public ParameterLevelDto findLevelById(int sourceItemId, boolean searchByReal) {
		ParameterLevelDto selectedLevel = null;
		for (InputLevelDto level : inputLevels) {
			int value = searchByReal ? level.getId() : level.getNewTmpId();
			if (value == sourceItemId) {
				selectedLevel = level;
				break;
			}
		}

		if (selectedLevel == null) {
			for (OutputLevelDto level : outputLevels) {
				int value = searchByReal ? level.getId() : level.getNewTmpId();
				if (value == sourceItemId) {
					selectedLevel = level;
					break;
				}
			}
		}
		return selectedLevel;
	}

	/**
	 * Only the first matching level is removed. Its type decides which list it is taken from.
	 */
	private boolean deleteLevels(List<ParameterLevelDto> parameterLevels, int selectedId, int tmpSelectedId) {
		ParameterLevelDto deletedParameter = null;
		for (ParameterLevelDto parameter : parameterLevels) {
			if (isSelectedParameterLevel(selectedId, tmpSelectedId, parameter)) {
				deletedParameter = parameter;
				break;
			}
		}
		if (deletedParameter != null) {
			if (deletedParameter instanceof InputLevelDto) {
				inputLevels.remove(deletedParameter);
			} else {
				outputLevels.remove(deletedParameter);
			}
			return true;
		}
		return false;
	}

	public ParameterLevelDto findLevelByCode(String code) {
		for (ParameterLevelDto level : getAllLevels()) {
			if (level.getCode().equals(code))
				return level;
		}
		return null;
	}

	private boolean isSelectedParameterLevel(int selectedId, int tmpSelectedId, ParameterLevelDto parameterLevel) {
		return ((selectedId > 0) && (parameterLevel.getId() == selectedId))
				|| (((selectedId == 0) && (parameterLevel.getNewTmpId() == tmpSelectedId)));
	}

	// END OF MATRIX MANIPULATION -----------------------------------------

	@Override
	public String toString() {
		return toString(false);
	}

	public String toString(boolean full) {
		return PrettyPrinter.print(this, full);
	}

	/**
	 * Levels, tags and region objects are copied, but the lastUpdate Date object is shared. Tags
	 * go through addCategory, so the copy's access-control sets are rebuilt. setProfileCode runs
	 * before setRegion, so the region can only supply a profile when the source had none.
	 */
	public ParameterDto copy() {
		ParameterDto p = new ParameterDto();
		p.setId(id);
		p.setCode(code);
		p.setLabel(label);
		p.setDescription(description);
		p.setSort(sort);
		for (InputLevelDto lev : inputLevels)
			p.addInputLevel(lev.copy());
		for (OutputLevelDto lev : outputLevels)
			p.addOutputLevel(lev.copy());
		for (TagDto cat : categories)
			p.addCategory(cat.copy());
		p.setNullable(nullable);
		p.setDictionary(dictionary);
		p.setCacheable(cacheable);
		p.setArchive(archive);
		p.setLastUpdate(lastUpdate);
		p.setDigest(digest);
		p.setHead(head);
		p.setSessionId(sessionId);

		p.setSlave(slave);
		p.setMasterName(masterName);
		p.setDistinct(distinct);
		p.setExternalSource(externalSource);
		p.setExternalInMemQuery(externalInMemQuery);
		p.setExternalNonMemQuery(externalNonMemQuery);
		p.setExternalFingerprintQuery(externalFingerprintQuery);
		p.setExternalDataSource(externalDataSource);
		p.setAutoRefresh(autoRefresh);
		p.setAutoRefreshPeriod(autoRefreshPeriod);
		p.setAiModelSource(aiModelSource);
		p.setEagerReload(eagerReload);
		p.setHotswapReload(hotswapReload);
		p.setLinkedParamId(linkedParamId);
		p.setProfileCode(profileCode);

		if (region != null) {
			p.setRegion(region.copy());
		}

		if (regionVersion != null) {
			p.setRegionVersion(regionVersion.copy());
		}
		return p;
	}

	/**
	 * Clearing the link makes the copy report isHardLink false and use its own id as matrix id.
	 */
	public ParameterDto noLinkCopy() {
		ParameterDto copy = this.copy();
		copy.setLinkedParamId(null);
		return copy;
	}

	/**
	 * Requires a non-null code and lastUpdate on this instance. Region, tags access sets and
	 * external-source settings take no part in the comparison.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ParameterDto))
			return false;

		ParameterDto that = (ParameterDto) o;

		if (id != that.id)
			return false;
		if (!code.equals(that.code))
			return false;
		if (!(archive == that.archive))
			return false;
		if (cacheable != that.cacheable)
			return false;
		if (nullable != that.nullable)
			return false;
		if (!(head == that.head))
			return false;
		if (!(sessionId == that.sessionId))
			return false;
		if (!Objects.equals(description, that.description))
			return false;
		if (!Objects.equals(label, that.label))
			return false;

		if (!(categories.equals(that.categories)))
			return false;

		if (!(inputLevels.equals(that.inputLevels)))
			return false;
		if (!(outputLevels.equals(that.outputLevels)))
			return false;
		return lastUpdate.equals(that.lastUpdate);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal objects hash alike. Throws when
		// code or lastUpdate is null.
		int result = id;
		result = 31 * result + code.hashCode();
		result = 31 * result + lastUpdate.hashCode();
		result = 31 * result + (head ? 1 : 0);
		result = 31 * result + sessionId;
		result = 31 * result + (archive ? 1 : 0);
		return result;
	}

	/**
	 * Same numbering as getLevelNo, but codes must match exactly, including case.
	 */
	public Integer findLevelNo(String levelCode) {
		int no = 1;
		for (InputLevelDto input : inputLevels) {
			if (input.getCode().equals(levelCode))
				return no;
			no++;
		}
		for (OutputLevelDto output : outputLevels) {
			if (output.getCode().equals(levelCode))
				return no;
			no++;
		}
		return null;
	}

	/**
	 * Tells if parameter has an external output level.
	 *
	 * @return true if external output is present.
	 */
	public boolean hasExternalStorage() {
		for (OutputLevelDto level : outputLevels) {
			if (level.isExternal())
				return true;
		}
		return false;
	}

	/**
	 * Tells if parameter has any input level or non-external output level.
	 *
	 * @return true if any basic level is present, false otherwise.
	 */
	public boolean hasBasicLevels() {
		if (!inputLevels.isEmpty())
			return true;
		for (OutputLevelDto level : outputLevels) {
			if (!level.isExternal())
				return true;
		}
		return false;
	}

	/**
	 * Gets a parameter level based on its index in the entire chain of input and output levels.
	 *
	 * @param ix zero or positive integer num.
	 * @return a level based on index.
	 */
	public ParameterLevelDto getLevel(int ix) {
		// The index runs across inputs, then outputs. With 2 inputs and 3 outputs, ix 3 gives
		// outputLevels[1]. Negative or too-large indexes throw from the list.
		if (ix < getInputLevelCount()) {
			return getInputLevels().get(ix);
		}
		return getOutputLevels().get(ix - getInputLevelCount());
	}

	/**
	 * Gets a parameter level based on its no in the entire chain of input and output levels. First level is no 1, so no ranges from 1 to n
	 *
	 * @param no number of level from 1 to n, where n is the no of last output level of parameter
	 * @return a level based on its no.
	 */
	public ParameterLevelDto getLevelByNo(int no) {
		return getLevel(no - 1);
	}


	/**
	 * Tells if level on index ix is external.
	 *
	 * @param ix index from range 0 .. count of input levels + count of output levels - 1.
	 * @return true if level on given index is external level, false otherwise.
	 */
	public boolean isExternalLevel(int ix) {
		ParameterLevelDto level = getLevel(ix);
		// Only output levels can be external, so an input index always gives false.
		return level instanceof OutputLevelDto && ((OutputLevelDto) level).isExternal();
	}

	@Override
	public RegionDto getRegion() {
		return region;
	}

	public void clearRegion() {
		this.region = null;
		this.regionVersion = null;
	}

	@Override
	public RegionVersionDto getRegionVersion() {
		return regionVersion;
	}

	@Override
	public String getRegionVersionNumber() {
		return regionVersion != null ? regionVersion.getNumber() : null;
	}

	@Override
	public String getRegionCode() {
		return region != null ? region.getCode() : null;
	}

	public Integer getRegionVersionId() {
		return regionVersion != null ? regionVersion.getId() : null;
	}

	/**
	 * Uses 0 for a missing region version, where getRegionVersionId uses null.
	 */
	public int getRvid() {
		return regionVersion != null ? regionVersion.getId() : 0;
	}

	public String getRegionString() {
		// Gives "code/number" only when both region and version are set. Otherwise it returns
		// null.
		return region != null && regionVersion != null ? region.getCode() + "/" + regionVersion.getNumber() : null;
	}

	public void trimCode() {
		setCode(StringUtils.trim(code));
	}

	public void removeTags(Set<TagDto> remove) {
		for (TagDto cat : remove)
			removeTag(cat);
	}

	private void removeTag(TagDto category) {
		String categoryNameUpperCase = category.getName().toUpperCase();
		String readCatName = SystemRights.PAR_R_CAT_ + categoryNameUpperCase;
		String writeCatName = SystemRights.PAR_W_CAT_ + categoryNameUpperCase;
		this.readAccessControlCategories.remove(readCatName);
		this.writeAccessControlCategories.remove(writeCatName);
		this.categories.remove(category);
	}

	public void addCategories(Set<TagDto> toAdd) {
		for (TagDto cat : toAdd)
			addCategory(cat);
	}

	public boolean isMaster() {
		return !slave;
	}

	public boolean isHardLink() {
		return linkedParamId != null;
	}

	// Id of the parameter holding the matrix: the linked one if present, otherwise this one.
	public int getMatrixId() {
		// Example: with linkedParamId 7 and id 3, the result is 7.
		return linkedParamId != null ? linkedParamId : id;
	}

	public String getLastChange() {
		// Passes the milliseconds elapsed since lastUpdate. Throws when lastUpdate is null.
		return LU_FORMATTER.format(System.currentTimeMillis() - lastUpdate.getTime());
	}

	private void addAccessControlTag(TagDto cat) {
		this.readAccessControlCategories.add(SystemRights.PAR_R_CAT_ + cat.getName().toUpperCase());
		this.writeAccessControlCategories.add(SystemRights.PAR_W_CAT_ + cat.getName().toUpperCase());
	}

	public boolean isGlobalParameter() {
		return profileCode == null;
	}

	/**
	 * The profile is taken from the region only while none is set. Clearing the region leaves
	 * profileCode unchanged.
	 */
	@Override
	public void setRegion(RegionDto region) {
		this.region = region;
		if (profileCode == null) {
			if (region != null) {
				profileCode = region.getProfileCode();
			}
		}
	}

	@Override
	public List<String> getCategoriesNames() {
		return categories == null ? Collections.emptyList() : categories.stream().map(TagDto::getName).toList();
	}

}
