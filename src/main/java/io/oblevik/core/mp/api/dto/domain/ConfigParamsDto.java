/*
 * Holds one configuration parameter identified by area and parameter code, with validation limits
 * on its text fields and audit fields for creation and modification. Equality and hashing look
 * only at area and paramCode, so entries with different ids or values compare equal, and getInfo
 * builds a readable summary.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = false)
public class ConfigParamsDto {

	private static final String EMPTY_CONFIG_PARAMS = "settings.configParams.empty";

	private Integer id;

	@NotNull
	@Size(min = 1, max = 20)
	private String area;

	@NotNull
	@Size(min = 1, max = 100)
	private String paramCode;

	@NotNull
	@Size(max = 150)
	private String paramValue;

	private Date createdDate;

	private String modifiedBy;

	private Date modifiedDate;

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ConfigParamsDto that = (ConfigParamsDto) o;

		if (!Objects.equals(area, that.area)) {
			return false;
		}
		return Objects.equals(paramCode, that.paramCode);
	}

	/**
	 * Uses the same two fields as equals, in the usual 31-multiplier form, so equal objects share
	 * a hash code and null fields contribute 0.
	 */
	@Override
	public int hashCode() {
		int result = area != null ? area.hashCode() : 0;
		result = 31 * result + (paramCode != null ? paramCode.hashCode() : 0);
		return result;
	}

	/**
	 * Each empty or null part is replaced by the resolved EMPTY_CONFIG_PARAMS message, so area
	 * "ui", code "theme" and an empty value give "ui/theme:" followed by that message.
	 */
	public String getInfo() {
		return StringUtils.defaultIfEmpty(getArea(), Messages.message(EMPTY_CONFIG_PARAMS)) + "/"
				+ StringUtils.defaultIfEmpty(getParamCode(), Messages.message(EMPTY_CONFIG_PARAMS)) + ":"
				+ StringUtils.defaultIfEmpty(getParamValue(), Messages.message(EMPTY_CONFIG_PARAMS));
	}
}
