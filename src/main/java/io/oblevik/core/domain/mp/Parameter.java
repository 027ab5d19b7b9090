/*
 * JPA entity describing one parameter: a table whose columns are input and output levels and whose
 * rows are ParameterEntry records, plus flags for caching, archiving, sessions, external and AI
 * sources and refresh. The varargs level adders link each level back to this parameter and then
 * renumber orderNo across inputs followed by outputs, so inputs always come first in the combined
 * order. addEntry links each row and computes its SHA-1 from the row's current values. archive()
 * touches the timestamp, sets the archive flag and renames the parameter with that fresh
 * timestamp. Region and profile details are read through getters that return null when the
 * relation is absent.
 */
package io.oblevik.core.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import jakarta.annotation.Nullable;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.ListUtils;
import org.hibernate.annotations.BatchSize;
import org.hibernate.type.NumericBooleanConverter;

@Entity
@Getter
@Setter
public class Parameter extends BaseEntity {

	/**
	 * Comma, used as the array separator until another one is set.
	 */
	private static final char DEFAULT_ARRAY_SEPARATOR = ',';

	@Id
	@SequenceGenerator(name = "parameter_id_generator", sequenceName = "SEQ_PARAMETER")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameter_id_generator")
	private int id;

	@Column
	@NotNull
	private String name;

	@Column
	@NotNull
	private String label;

	@Column(length = 4000)
	private String description;

	@Convert(converter = NumericBooleanConverter.class)
	private boolean archive;

	/**
	 * Levels are owned through mappedBy and loaded sorted by orderNo. Because of cascade ALL and
	 * orphanRemoval, dropping a level from this list deletes it when the change is flushed.
	 */
	@OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("orderNo")
	@BatchSize(size = 20)
	private List<InputLevel> inputParameterLevels = new ArrayList<>();

	@OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("orderNo")
	@BatchSize(size = 20)
	private List<OutputLevel> outputParameterLevels = new ArrayList<>();

	/**
	 * Has no initializer, so it stays null until addEntry or a load sets it. JsonIgnore keeps
	 * serialization from walking this lazy set of rows.
	 */
	@OneToMany(mappedBy = "parameter", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JsonIgnore
	private Set<ParameterEntry> entries;

	@ManyToMany
	@BatchSize(size = 20)
	private Set<Tag> categories = new HashSet<>();

	@Convert(converter = NumericBooleanConverter.class)
	private boolean nullable;

	@Convert(converter = NumericBooleanConverter.class)
	private boolean cacheable = true;

	@Column(name = "distinct_flag")
	@Convert(converter = NumericBooleanConverter.class)
	private boolean distinct;

	private char arraySeparator = DEFAULT_ARRAY_SEPARATOR;

	@Column(nullable = false)
	private Date lastUpdate = new Date();

	@Column(length = 40)
	private String digest;

	private int workSessionId;

	@Convert(converter = NumericBooleanConverter.class)
	private boolean head;

	@Column(length = 100)
	private String sort;

	@ManyToOne
	private DomainProfile profile;

	@ManyToOne(fetch = FetchType.LAZY)
	private RegionVersion regionVersion;

	@Convert(converter = NumericBooleanConverter.class)
	private boolean slave;

	@Column(length = 500)
	private String masterName;

	@Column(name = "external_source")
	@Convert(converter = NumericBooleanConverter.class)
	private boolean externalSource;

	@Column(name = "ai_model_source")
	@Convert(converter = NumericBooleanConverter.class)
	private boolean aiModelSource;

	@Lob
	@Column(name = "external_inmem_query", length = 1048576)
	private String externalInMemQuery;

	@Lob
	@Column(name = "external_nonmem_query", length = 1048576)
	private String externalNonMemQuery;

	@Lob
	@Column(name = "external_fingerprint_query", length = 1048576)
	private String externalFingerprintQuery;

	@Column(name = "external_datasource")
	private String externalDataSource;

	@Column(name = "auto_refresh")
	@Convert(converter = NumericBooleanConverter.class)
	private boolean autoRefresh;

	@Column(name = "auto_refresh_period", length = 20)
	private String autoRefreshPeriod;

	@Convert(converter = NumericBooleanConverter.class)
	private boolean dictionary;

	@Column(name = "eager_reload")
	@Convert(converter = NumericBooleanConverter.class)
	private boolean eagerReload;

	@Column(name = "hotswap_reload")
	@Convert(converter = NumericBooleanConverter.class)
	private boolean hotswapReload;

	@Column(name = "linked_param_id")
	private Integer linkedParamId;

	/**
	 * Always throws for a dictionary parameter, which may only gain output levels. Each level gets
	 * this parameter as its owner, and then every level's orderNo is rebuilt.
	 */
	public void addInputLevel(InputLevel... array) {
		if (this.dictionary) {
			throw new OblevikRuntimeException("Action forbidden for dictionary");
		}
		for (InputLevel parameterLevel : array) {
			parameterLevel.setParameter(this);
			inputParameterLevels.add(parameterLevel);
		}
		setupLevelOrdering();
	}

	public void addOutputLevel(OutputLevel... array) {
		// A dictionary may take output levels only while it has none at all. Example: with 0
		// levels, one call may add several outputs; once any level exists, every later call
		// throws.
		if (this.dictionary && this.getLevelCount() > 0) {
			throw new OblevikRuntimeException("Action forbidden for dictionary");
		}

		for (OutputLevel parameterLevel : array) {
			parameterLevel.setParameter(this);
			outputParameterLevels.add(parameterLevel);
		}
		setupLevelOrdering();
	}

	/**
	 * Assigns orderNo by position in the combined list, inputs first. Example: 2 inputs and 1
	 * output give the inputs 0 and 1 and the output 2. The combined list holds the same level
	 * objects, so setting orderNo on them changes the real levels.
	 */
	public void setupLevelOrdering() {
		List<ParameterLevel> levels = getAllParameterLevels();

		for (int i = 0; i < levels.size(); i++) {
			levels.get(i).setOrderNo(i);
		}
	}

	@JsonIgnore
	@Transient
	public int getLevelCount() {
		return inputParameterLevels.size() + outputParameterLevels.size();
	}

	/**
	 * generateSha1 hashes the values set so far, so fill the row before adding it. Values changed
	 * afterwards leave the stored hash unchanged.
	 */
	public void addEntry(ParameterEntry e) {
		if (entries == null) {
			entries = new HashSet<>();
		}
		e.setParameter(this);
		e.generateSha1();
		entries.add(e);
	}

	/**
	 * touch must run first so that the archive name takes the new lastUpdate; touch() also clears
	 * the digest to null. The name becomes "_arch_<yyyyMMdd.HHmmss.SSS>_<old name>".
	 */
	public void archive() {
		touch();
		setArchive(true);
		setName(createArchCode(getLastUpdate()));
	}

	/**
	 * A call with exactly one level resolves to this overload, not the varargs one. It therefore
	 * skips the dictionary check and does not renumber orderNo; call setupLevelOrdering afterwards
	 * if the order matters. A null list is replaced by a LinkedList.
	 */
	public void addInputLevel(InputLevel level) {
		if (inputParameterLevels == null) {
			inputParameterLevels = new LinkedList<>();
		}
		level.setParameter(this);
		inputParameterLevels.add(level);
	}

	/**
	 * Same as the single input adder: no dictionary check and no renumbering.
	 */
	public void addOutputLevel(OutputLevel level) {
		if (outputParameterLevels == null) {
			outputParameterLevels = new LinkedList<>();
		}
		level.setParameter(this);
		outputParameterLevels.add(level);
	}

	@JsonIgnore
	public List<ParameterLevel> getAllParameterLevels() {
		return ListUtils.union(inputParameterLevels, outputParameterLevels);
	}

	public void touch() {
		touch(null);
	}

	/**
	 * Replaces lastUpdate with the result of DateUtil.touch and overwrites the digest, so touch()
	 * leaves it null.
	 */
	public void touch(String digest) {
		lastUpdate = DateUtil.touch(lastUpdate);
		setDigest(digest);
	}

	public void addCategory(Tag cat) {
		if (categories == null) {
			categories = new HashSet<>();
		}
		categories.add(cat);
	}

	/**
	 * These region getters return null when no region version is attached, and they read through
	 * the lazy relation.
	 */
	public Integer getRegionVersionId() {
		return regionVersion != null ? regionVersion.getId() : null;
	}

	public String getRegionCode() {
		return regionVersion != null ? regionVersion.getRegionCode() : null;
	}

	public String getRegionVersionNumber() {
		return regionVersion != null ? regionVersion.getNumber() : null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Parameter#").append(getId());
		sb.append('[').append(name);
		sb.append(", levels=").append(getLevelCount());
		sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
		sb.append(", sessid=").append(workSessionId);
		sb.append(nullable ? ", nullable" : ", notnull");
		if (archive) {
			sb.append(", archive");
		}
		if (!cacheable) {
			sb.append(", nocache");
		}
		if (distinct) {
			sb.append(", distinct");
		}
		if (slave) {
			sb.append(", slave, master=").append(masterName);
		}
		if (externalSource) {
			sb.append(", ext source=");
			// Prints "std" when no data source is named.
			sb.append(externalDataSource != null ? externalDataSource : "std");
		}
		if (aiModelSource) {
			sb.append(", ai model source");
		}
		if (eagerReload) {
			sb.append(", eager");
		}
		if (hotswapReload) {
			sb.append(", hotswap");
		}
		if (linkedParamId != null) {
			sb.append(", link=").append(linkedParamId);
		}
		if (autoRefresh) {
			sb.append(", refresh=").append(autoRefreshPeriod);
		}
		sb.append(head ? ", head" : ", session");
		if (regionVersion != null) {
			sb.append(", rv=").append(print(regionVersion));
		}

		sb.append(']');
		return sb.toString();
	}

	/**
	 * Reads the current name field, so it must run before setName replaces that name.
	 */
	private String createArchCode(Date timestamp) {
		String timeStr = dateToString(timestamp);

		return createArchCode(name, timeStr);
	}

	private String createArchCode(String originalCode, String timeStr) {
		return String.format("_arch_%s_%s", timeStr, originalCode);
	}

	private String dateToString(Date date) {
		// Formats through a pooled formatter for the fixed pattern, to millisecond precision.
		return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
	}

	private String print(RegionVersion rv) {
		// Gives code/number, with "?" as the code when the region version has no region.
		Region r = rv.getRegion();
		return (r != null ? r.getCode() : "?") + "/" + rv.getNumber();
	}

	@Nullable
	public String getProfileCode() {
		return profile != null ? profile.getCode() : null;
	}

}
