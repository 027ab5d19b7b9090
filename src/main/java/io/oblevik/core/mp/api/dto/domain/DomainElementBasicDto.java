/*
 * Transfer object for a domain element that adds collection, parent, region and tag data to the
 * common fields of AbstractCommonDto. Tags are kept in a list, and each access-control tag also
 * yields a read and a write right name in two insertion-ordered sets that are excluded from JSON.
 * setTags and addTag are the paths that keep the list and the sets in step. The copy constructor
 * and copy() transfer the scalar fields only, leaving tags and right sets as they were.
 */
package io.oblevik.core.mp.api.dto.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.core.mp.api.dto.category.TagDto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Simple transfer object to move data between back-end and front-end of the application.
 */
@Getter
@Setter
public class DomainElementBasicDto extends AbstractCommonDto {

	/**
	 * Property-name constants for the id, code, name and description fields.
	 */
	public static final String PROPERTY_ID = "id";

	public static final String PROPERTY_CODE = "code";

	public static final String PROPERTY_NAME = "name";

	public static final String PROPERTY_DESCRIPTION = "description";

	private String description;

	private boolean head;

	protected int collectionId;

	protected Integer parentId;

	protected String collectionCode;

	private Integer regionVersionId;

	private String regionCode;

	@Getter
	private List<TagDto> tags = new ArrayList<>();

	/**
	 * Read right names derived from access-control tags, filled only through addTag and setTags.
	 */
	@JsonIgnore //not serialized to FE
	private final Set<String> readAccessControlTags = new LinkedHashSet<>();

	@JsonIgnore //not serialized to FE
	private final Set<String> writeAccessControlTags = new LinkedHashSet<>();


	public DomainElementBasicDto() {
		super("");
	}

	public DomainElementBasicDto(final String code) {
		super(code);
	}

	/**
	 * Delegates with an empty code, so the element also gets id -1.
	 */
	public DomainElementBasicDto(final int collectionId) {
		this("", collectionId);
	}

	public DomainElementBasicDto(final String code, final int collectionId) {
		super(code);
		// Sets id to -1 explicitly instead of leaving it at the inherited default.
		this.id = -1;
		this.collectionId = collectionId;
	}

	public DomainElementBasicDto(final int id, final String code, final String name, final boolean head) {
		super(code);
		this.id = id;
		this.name = name;
		this.head = head;
	}

	public DomainElementBasicDto(final int id, final String code, final String name, final String description, final boolean head, final Integer regionVersionId,
			final String regionCode) {
		this(id, code, name, head);
		this.regionVersionId = regionVersionId;
		this.regionCode = regionCode;
		this.description = description;
	}

	/**
	 * Acts as simple copy constructor.
	 */
	public DomainElementBasicDto(final DomainElementBasicDto source) {
		super(source);
		this.collectionId = source.collectionId;
		this.head = source.head;
		this.parentId = source.parentId;
		this.collectionCode = source.collectionCode;
		this.regionVersionId = source.regionVersionId;
		this.regionCode = source.regionCode;
		this.description = source.description;
	}

	/**
	 * Overwrites the same scalar fields as the copy constructor on an existing instance, leaving
	 * its tags and right sets unchanged.
	 */
	public void copy(final DomainElementBasicDto previousDto) {
		super.copy(previousDto);
		this.collectionId = previousDto.collectionId;
		this.head = previousDto.head;
		this.parentId = previousDto.parentId;
		this.collectionCode = previousDto.collectionCode;
		this.regionVersionId = previousDto.regionVersionId;
		this.regionCode = previousDto.regionCode;
		this.description = previousDto.description;
	}

	public boolean isNotHead() {
		return !isHead();
	}

	/**
	 * Clears the list and both sets before re-adding, so the right sets match exactly the new
	 * tags; a null argument fails in the loop after the clearing.
	 */
	public void setTags(final List<TagDto> tags) {
		this.tags.clear();
		readAccessControlTags.clear();
		writeAccessControlTags.clear();
		for (final TagDto ac : tags) {
			addTag(ac);
		}
	}

	/**
	 * Adding the same tag twice appends it twice to the list, while the right sets keep a single
	 * entry.
	 */
	public void addTag(final TagDto tagDto) {
		if (tagDto.isAccessControl()) {
			addAccessControlCategory(tagDto);
		}
		this.tags.add(tagDto);
	}

	/**
	 * Registers the read and write rights derived from an access control tag.
	 */
	private void addAccessControlCategory(final TagDto cat) {
		// For a tag named "finance" this adds the PAR_R_CAT_ prefix followed by "FINANCE", and the
		// PAR_W_CAT_ prefix with the same suffix below.
		readAccessControlTags.add(SystemRights.PAR_R_CAT_ + cat.getName().toUpperCase());
		writeAccessControlTags.add(SystemRights.PAR_W_CAT_ + cat.getName().toUpperCase());
	}

	public List<String> getTagsName() {
		return tags.stream().map(t -> t.getName()).collect(Collectors.toList());
	}

	/**
	 * Lists only identity and placement fields, leaving out description, regionCode and tags.
	 */
	@Override
	public String toString() {
		return "DomainElementBasicDto [head=" + head + ", collectionId=" + collectionId + ", parentId=" + parentId
				+ ", collectionCode=" + collectionCode + ", regionVersionId=" + regionVersionId + ", id=" + id
				+ ", code=" + code + ", name=" + name + "]";
	}
}
