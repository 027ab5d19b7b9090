/*
 * Converts sandbox type, attribute, data type and suggested-value models into DTOs, and writes DTO
 * provider settings back into a configuration as text. Each convert returns null for null input,
 * and the attribute conversion nests the data type one. Provider settings travel as a string map,
 * parsed and serialized by the ObjectReaderWriter the caller passes in, so this class holds no
 * state.
 */
package io.oblevik.core.mp.service.sxtd;

import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.context.definition.SandboxAttribute;
import io.oblevik.core.mp.context.definition.SandboxAttributeDataType;
import io.oblevik.core.mp.context.definition.SandboxType;
import io.oblevik.core.mp.context.definition.SuggestedValueConfiguration;
import io.oblevik.core.mp.context.definition.TypeDefinitionSource;
import io.oblevik.core.mp.service.util.ObjectReaderWriter;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
class SandboxTypesDefinitionAssembler {

	public ContextTypeDto convert(SandboxType model) {
		if (model == null) {
			return null;
		}
		ContextTypeDto dto = new ContextTypeDto(model.getId(), model.getCreatedDate(), model.getModifiedDate());
		dto.setName(model.getName());
		dto.setDescription(model.getDescription());
		dto.setContextModel(model.isContextModel());
		dto.setGmoTableName(model.getGmoTableName());
		return dto;
	}

	public ContextAttributeDto convert(SandboxAttribute model) {
		if (model == null) {
			return null;
		}
		ContextAttributeDto dto = new ContextAttributeDto(model.getId(), model.getCreatedDate(), model.getModifiedDate());
		dto.setName(model.getName());
		dto.setDescription(model.getDescription());
		dto.setDataType(convert(model.getDataType()));
		dto.setMultivalue(model.isMultivalue());
		dto.setGmoColumnName(model.getGmoColumnName());
		dto.setGmoPersistence(model.getGmoPersistence());
		return dto;
	}

	public SuggestedValueConfigurationDto convert(ObjectReaderWriter readerWriter, Integer attributeId, SuggestedValueConfiguration model) {
		if (model == null) {
			return null;
		}
		SuggestedValueConfigurationDto dto = new SuggestedValueConfigurationDto(attributeId);
		dto.setValueProviderName(model.getValueProviderName());
		// The provider name is copied as it stands, while the settings are parsed from the stored
		// text.
		readValueProviderSettings(readerWriter, model, dto);
		return dto;
	}

	public SuggestedValueConfigurationDto convert(ObjectReaderWriter readerWriter, Integer attributeId, String valueProviderName, String valueProviderSettings) {
		// Needs both name and settings, so a name without settings gives no DTO. Blank settings
		// still give a DTO whose settings are null.
		if (valueProviderName == null || valueProviderSettings == null) {
			return null;
		}
		Map<String,String> settings = readValueProviderSettings(readerWriter, valueProviderSettings);
		SuggestedValueConfigurationDto dto = new SuggestedValueConfigurationDto(attributeId);
		dto.setValueProviderName(valueProviderName);
		dto.setValueProviderSettings(settings);
		return dto;
	}

	public ContextDataTypeDto convert(SandboxAttributeDataType model) {
		if (model == null) {
			return null;
		}
		ContextDataTypeDto dto = null;
		// Sandbox-defined data types carry the type's name and id, and smart-param ones carry only
		// the smart-param type name. Any other source leaves the result null.
		if (model.getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION) {
			SandboxType type = model.getSandboxType();
			dto = new ContextDataTypeDto(type.getName(), type.getId());
		} else if (model.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
			dto = new ContextDataTypeDto(model.getSmartParamTypeName());
		}
		return dto;
	}
	
	private void readValueProviderSettings(ObjectReaderWriter readerWriter, SuggestedValueConfiguration conf, SuggestedValueConfigurationDto confDto) {
		String content = conf.getValueProviderSettings();
		Map<String,String> settings = readValueProviderSettings(readerWriter, content);
		log.debug("Readed ValueProviderSettings({}):{}", conf.getId(), content);
		confDto.setValueProviderSettings(settings);
	}

	private Map<String,String> readValueProviderSettings(ObjectReaderWriter readerWriter, String content) {
		Map<String,String> settings = null;
		// Blank or null text yields null instead of an empty map, so callers must check for null.
		if (StringUtils.isNotBlank(content)) {
			settings = readerWriter.readMap(content);
		}
		return settings;
	}

	void writeValueProviderSettings(ObjectReaderWriter readerWriter, SuggestedValueConfiguration conf, SuggestedValueConfigurationDto confDto) {
		String content = null;
		Map<String,String> map = confDto.getValueProviderSettings();
		// A null or empty map is stored as null content, matching the read side. An empty map
		// therefore comes back as null after a round trip.
		if (MapUtils.isNotEmpty(map)) {
			content = readerWriter.write(map);
		}
		log.debug("Writed ValueProviderSettings({}):{}", conf.getId(), content);
		conf.setValueProviderSettings(content);
	}

}
