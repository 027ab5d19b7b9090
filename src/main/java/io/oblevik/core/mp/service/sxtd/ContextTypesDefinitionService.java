/*
 * Declares the context type service, covering types, attributes and suggested-value settings. Most
 * methods take a profile code string; those that take only an id or name have no profile argument.
 * isCollection, isSubPath and getType are the three queries ContextInspectorImpl delegates to.
 */
package io.oblevik.core.mp.service.sxtd;

import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.context.definition.SandboxAttribute;
import io.oblevik.core.mp.context.form.FormProperty;
import io.oblevik.core.mp.context.form.SuggestedValuesProvider;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.sandbox.GmoSandbox;

import java.util.List;
import java.util.Map;

public interface ContextTypesDefinitionService {

	ContextTypeDto getContextModelForDefinition(String currentProfileCode);

	Integer defineType(String currentProfileCode, ContextTypeDto type);

	List<SandboxAttribute> checkTypeForAvailability(int typeId);

	String showTypesThatUsesType(int typeId);

	void changeType(ContextTypeDto type, String currentProfileCode) ;

	void deleteType(Integer typeId, String currentProfileCode) ;
	
	void deleteTypeFull(Integer typeId, String currentProfileCode);
	
	void deleteTypeAndItsAttributes(Integer typeId, String currentProfileCode);

	Integer defineAttribute(ContextAttributeDto attribute, String currentProfileCode);

	void changeAttribute(ContextAttributeDto attribute, String currentProfileCode) ;

	void deleteAttribute(Integer attributeId) ;

	void changeAttributeSuggestedValuesConfiguration(SuggestedValueConfigurationDto configuration);

	void removeAll(String currentProfileCode);

	void removeAllExceptRoot(String currentProfileCode);

	ContextTypeDto getTypeById(Integer typeId);

	ContextAttributeDto getAttributeById(Integer attributeId);

	SuggestedValueConfigurationDto getAttributeSuggestedValueConfigurationById(Integer attributeId);

	/**
	 * Takes the same attribute id, provider name and settings text as the four-argument convert of
	 * SandboxTypesDefinitionAssembler. That convert returns null when the name or the settings are
	 * null.
	 */
	SuggestedValueConfigurationDto toDto(Integer attributeId, String valueProviderName, String valueProviderSettings);

	List<ContextTypeDto> getAllTypes(String currentProfileCode);

	List<ContextAttributeDto> getAllAttributes(Integer typeId);

	List<ContextDataTypeDto> getAvailableDataTypes(String currentProfileCode);

	boolean existsSmartParamTypeWithName(String typeName);

	boolean existsValueProviderTypeWithName(String providerName);

	List<String> getAvailableSuggestedValuesProvidersNames();

	Map<String, SuggestedValuesProvider> getAvailableSuggestedValuesProviders();

	FormProperty getFormProperty(String path, String currentProfileCode);

	FormProperty getFormPropertyOrDefault(String path, String currentProfileCode, String defaultValue);

	List<String> getFullPathForAllAttributes(String currentProfileCode);

	/**
	 * ContextInspectorImpl caches this per path and profile code, so answers served through it
	 * keep old values until its invalidate method runs.
	 */
	boolean isCollection(String path, String currentProfileCode);

	/**
	 * Cached the same way as isCollection, under a separate cache with its own invalidate method.
	 */
	boolean isSubPath(String path, String currentProfileCode);

	ContextTypeDto getTypeByName(String name, String currentProfileCode);

	ContextTypeDto getTypeByNameCaseInsensitive(String name, String currentProfileCode);

	ContextAttributeDto getAttributeByTypeIdAndName(int typeId, String attrName);

	void deleteSuggestedValue(Integer suggestedValueId);


	/**
	 * Returns a GmoSandbox, the type whose entities CtxModel builds its node graph from.
	 */
	GmoSandbox getContext(String currentProfileCode);

	BundleDef getBundleDef(String bundleCurrentProfileCode);

	/**
	 * ContextInspectorImpl does not cache this, so each call through it reaches the
	 * implementation.
	 */
	String getType(String path, String currentProfileCode);

}
