/*
 * Carries a function definition (name, type string, implementation, tags, region and version, log
 * level and session state) and exposes it through the Parameterisable, Trackable, GroupElement and
 * Versionable views. setName keeps a lowercase copy of the name in step, and addTag and
 * removeCategory keep the read and write access-control right sets in step with the tag list. copy
 * builds a deep copy by copying each nested object and re-adding tags, and getDigest passes name,
 * type and the implementation's digest data to Sha1Encryption to produce one string.
 */
package io.oblevik.core.mp.api.dto.function;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.Trackable;
import io.oblevik.core.mp.api.dto.Versionable;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.manager.group.GroupElement;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.core.utils.IntervalFormatter;
import io.oblevik.core.utils.Sha1Encryption;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.helper.StrUtil;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

public class FunctionDto implements Parameterisable, Trackable, GroupElement, Versionable {

    /**
     * Shared by all instances; its unit words are looked up through Messages once, when the class
     * is initialised.
     */
    private static final IntervalFormatter LU_FORMATTER = new IntervalFormatter(Messages.message("lexical.years"),
            Messages.message("lexical.months"), Messages.message("lexical.days"), Messages.message("lexical.hours"),
            Messages.message("lexical.minutes"), Messages.message("lexical.ago"));

    @Setter
    @Getter
    private int id;

    @Getter
    private String name;

    /**
     * Has no setter, and setName is its only writer, so it always follows the name set through
     * setName.
     */
    @Getter
    private String nameLowercase;

    @Setter
    @Getter
    private String type;

    @Getter
    @Setter
    private FunctionImplDto impl;

    @Getter
    @Setter
    private boolean archive;

    @Setter
    private Date lastUpdate;

    @Setter
    private boolean head;

    @Setter
    private int sessionId;

    @Getter
    @Setter
    private String profileCode;

    /**
     * Has no Lombok accessors because setRegion also fills profileCode.
     */
    private RegionDto region;

    @Getter
    @Setter
    private RegionVersionDto regionVersion;

    @Getter
    private List<TagDto> categories = new LinkedList<>();

    @Getter
    @Setter
    private FunctionLogLevel logLevel = FunctionLogLevel.getDefault();

    /**
     * Holds right names derived from access-control tags; both sets are skipped by JSON and are
     * changed only through addTag and removeCategory.
     */
    @JsonIgnore
    @Getter
    private final Set<String> readAccessControlCategories = new LinkedHashSet<>();

    @JsonIgnore
    @Getter
    private final Set<String> writeAccessControlCategories = new LinkedHashSet<>();

    @Getter
    @Setter
    private String description;

    /**
     * Leaves name, nameLowercase and type null and id at 0, so the object counts as new until an
     * id is set.
     */
    public FunctionDto() {
    }

    /**
     * Goes through setName rather than the field so that nameLowercase is filled as well.
     */
    public FunctionDto(int id, String name, String type) {
        setName(name);
        this.id = id;
        this.type = type;
    }

    public FunctionDto(int id, String name, int sid) {
        setName(name);
        this.id = id;
        this.sessionId = sid;
    }

    public FunctionDto(int id, String name, int sid, String ver) {
        setName(name);
        this.id = id;
        this.sessionId = sid;
        // A null version leaves regionVersion null; otherwise a RegionVersionDto is created with
        // only its number set.
        if (ver != null) {
            this.regionVersion = new RegionVersionDto();
            this.regionVersion.setNumber(ver);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @NotBlank(message = "{function.name.nullValue}")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.nameLowercase = StrUtil.lowercase(name);
    }

    @NotNull(message = "{function.type.nullValue}")
    public String getType() {
        return type;
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public int getSessionId() {
        return sessionId;
    }

    @Override
    public String getCode() {
        return getName();
    }

    /**
     * Access-control tags also register read and write right names built from the upper-cased tag
     * name. A duplicate tag is added twice to categories, but each right set keeps one entry.
     */
    public void addTag(TagDto tagDto) {
        if (tagDto.isAccessControl()) {
            addAccessControlTag(tagDto);
        }
        this.categories.add(tagDto);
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

    @Override
    public boolean isHead() {
        return head;
    }

    @Override
    public RegionDto getRegion() {
        return region;
    }

    @Override
    public void setRegion(RegionDto region) {
        this.region = region;
        // An already set profileCode wins: with profileCode "A", setRegion of a region whose
        // profile code is "B" keeps "A", and a later setRegion with another region keeps the first
        // region's value.
        if (this.profileCode == null && region != null) {
            this.profileCode = region.getProfileCode();
        }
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
        // Returns null without a version, while getRvid below returns 0 for the same case for
        // callers that need an int.
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public int getRvid() {
        return regionVersion != null ? regionVersion.getId() : 0;
    }

    public String getRegionString() {
        // Needs both parts; region code "R" with version number "3" gives "R/3", and either part
        // missing gives null.
        if (region != null && regionVersion != null) {
            return region.getCode() + "/" + regionVersion.getNumber();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("FunctionDto#").append(id);
        sb.append('[');
        sb.append(name);
        sb.append(", type=").append(type);
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", impl=").append(impl);
        sb.append(", sessId=").append(sessionId);
        sb.append(", logLevel=").append(logLevel);
        sb.append(", ").append(head ? "head" : "session");
        if (regionVersion != null) {
            // A version present without a region prints "?" in place of the region code.
            sb.append(", ver=").append(region != null ? region.getCode() : "?")
                    .append('/').append(regionVersion.getNumber());
        }
        if (archive) {
            sb.append(", archived");
        }
        sb.append(']');
        return sb.toString();
    }

    public FunctionDto copy() {
        // The constructor calls setName, so the lowercase name is rebuilt rather than copied.
        FunctionDto dto = new FunctionDto(id, name, type);
        dto.setLastUpdate(lastUpdate);
        dto.setArchive(archive);
        dto.setHead(head);
        dto.setSessionId(sessionId);
        dto.setLogLevel(logLevel);
        dto.setDescription(this.description);
        dto.setProfileCode(this.profileCode);

        if (impl != null) {
            dto.setImpl(impl.copy());
        }
        for (TagDto cat : categories) {
            // Tags are re-added through addTag so the access-control right sets are rebuilt from
            // the copied tags instead of being copied directly.
            dto.addTag(cat.copy());
        }
        if (region != null) {
            // profileCode was set just before, so setRegion keeps it unless it is null, in which
            // case the copied region's profile code is taken.
            dto.setRegion(region.copy());
        }
        if (regionVersion != null) {
            dto.setRegionVersion(regionVersion.copy());
        }
        return dto;
    }

    public boolean isNewObject() {
        // An id of zero counts as new; the int field is 0 whenever no id has been assigned.
        return id == 0;
    }

    public void clearRegion() {
        region = null;
        regionVersion = null;
    }

    public String getInfo() {
        // Returns a fixed placeholder instead of failing when no implementation is attached.
        return impl != null ? impl.getInfo() : "<no impl>";
    }

    public void trimCode() {
        // Trims through setName so the lowercase copy follows; a null name stays null.
        setName(StringUtils.trim(name));
    }

    /**
     * Requires a non-null impl; the order name, type, then the implementation's entries is part of
     * the input, so reordering it changes every digest.
     */
    public String getDigest() {
        List<String> data = new ArrayList<>();
        data.add(name);
        data.add(type);
        data.addAll(impl.getDataToDigest());
        return Sha1Encryption.encrypt(data.toArray(new String[]{}));
    }

    public void addCategories(Set<TagDto> categories) {
        for (TagDto cat : categories) {
            addTag(cat);
        }
    }

    public void removeCategories(Set<TagDto> categoriesToRemove) {
        for (TagDto cat : categoriesToRemove) {
            removeCategory(cat);
        }
    }

    public void removeCategory(TagDto category) {
        // Builds the same right names as addAccessControlTag, so removing a non-access-control tag
        // leaves the sets unchanged. A tag added twice keeps one entry in categories after one
        // removal, because List.remove drops only the first equal element, while both right names
        // are already gone.
        String catNameUpperCase = category.getName().toUpperCase();
        String readRightCatName = SystemRights.PAR_R_CAT_ + catNameUpperCase;
        String writeRightCatName = SystemRights.PAR_W_CAT_ + catNameUpperCase;

        this.readAccessControlCategories.remove(readRightCatName);
        this.writeAccessControlCategories.remove(writeRightCatName);
        this.categories.remove(category);

    }


    public String getLastChange() {
        // Requires lastUpdate to be set; the elapsed milliseconds since it are formatted into
        // localized units with the "ago" word.
        return LU_FORMATTER.format(System.currentTimeMillis() - lastUpdate.getTime());
    }

    private void addAccessControlTag(TagDto tagDto) {
        readAccessControlCategories.add(SystemRights.PAR_R_CAT_ + tagDto.getName().toUpperCase());
        writeAccessControlCategories.add(SystemRights.PAR_W_CAT_ + tagDto.getName().toUpperCase());
    }

    public List<FunctionFormalArgumentDto> getFormalArguments() {
        // Requires a non-null impl; flow implementations always give an empty list here.
        return impl.getArguments();
    }

    @Override
    public List<String> getCategoriesNames() {
        // Maps tags to their names in insertion order, keeping duplicates.
        return categories == null ? Collections.emptyList() : categories.stream().map(TagDto::getName).collect(Collectors.toList());
    }

    public MpElementType getMpElementType() {
        // Only a type that FunctionType.FLOW recognises maps to FLOW; every other type maps to
        // FUNCTION.
        return FunctionType.FLOW.isEqualTo(type) ? MpElementType.FLOW : MpElementType.FUNCTION;
    }
}
