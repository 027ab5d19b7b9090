/*
 * Imports a context model (types, attributes and suggested values) from an Excel workbook into the
 * current profile, in two phases. validateData must run first. It parses the bytes, checks that
 * the workbook holds a single context model, and caches the validated rows in fields that
 * getAllErrors and isContextExcelEmpty then read. saveData loads the profile's existing types with
 * their attributes and then saves types, attributes and suggested values in that order. Each step
 * reads an id map filled by the one before: typesIds, then attributesIds. Progress goes per sheet
 * to progressListener and per row to detailProgressListener, and both listeners are optional.
 */
package io.oblevik.core.imports.context;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.context.validation.ContextExcelValidator;
import io.oblevik.core.mp.context.validation.ContextExcelValidator.ValidatedContextAttribute;
import io.oblevik.core.mp.context.validation.ContextExcelValidator.ValidatedContextSuggestedValue;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All import state lives in instance fields that validateData and saveData overwrite, so the calls
 * for one import must run in order on the same instance.
 */
@Slf4j
public class ContextExcelImporter {

    protected ContextTypesDefinitionService service;
    protected ProgressListener progressListener;
    protected IntegerProgressListener detailProgressListener;
    protected XSSFWorkbook workbook;
    private List<ContextTypeDto> importTypes;
    private Set<ValidatedContextAttribute> importAttributes;
    /**
     * Holds keys that are compared against "typeName-attributeName" strings when deciding which
     * stored attributes to keep.
     */
    private Set<String> attributeKeys;
    private Set<ValidatedContextSuggestedValue> importSuggestedValues;
    /**
     * Maps each imported type name to its stored id; saveTypes fills it, and saveAttributes reads
     * it for containing types and SANDBOX data type references.
     */
    private Map<String, Integer> typesIds;
    /**
     * Maps "typeName-attributeName" to the stored attribute id; saveAttributes fills it and
     * saveSuggestedValues reads it.
     */
    private Map<String, Integer> attributesIds;
    /**
     * Holds the types that existed in the profile before saving, each with its attributes, and is
     * used to find types to delete.
     */
    private Map<ContextTypeDto, List<ContextAttributeDto>> existingContextMap;
    private String currentProfileCode;

    /**
     * When true, saveTypes deletes existing types that are absent from the import, together with
     * their attributes.
     */
    protected boolean removeOldTypes;

    /**
     * The profile check comes before any parsing, so a missing profile fails without reading the
     * workbook. A false result from validateContextModel is reported as an IOException.
     */
    protected void validateData(ByteArrayOutputStream baos, String currentProfileCode) throws IOException {
        if (currentProfileCode == null) {
            throw new OblevikException(Messages.message("sandbox.model.import.error.noProfile"));
        }
        this.currentProfileCode = currentProfileCode;
        workbook = new XSSFWorkbook(new ByteArrayInputStream(baos.toByteArray()));
        ContextExcelValidator validator = new ContextExcelValidator(workbook);
        if (!validator.validateContextModel()) {
            throw new IOException("Import file has more than 1 ContextModel");
        }
        importTypes = validator.validateTypes();
        importAttributes = validator.validateAttributes();
        attributeKeys = validator.getAttributeCodes();
        importSuggestedValues = validator.validateSuggestedValue();
    }

    /**
     * Collects the error descriptions of incorrect attribute and suggested value rows; types are
     * not checked here. It requires validateData to have filled both sets.
     */
    protected List<String> getAllErrors() {
        List<String> errors = new ArrayList<>();
        for (ValidatedContextAttribute vsa : importAttributes) {
            if (!vsa.isCorrect()) {
                errors.add(vsa.getErrorDescription());
            }
        }
        for (ValidatedContextSuggestedValue vsv : importSuggestedValues) {
            if (!vsv.isCorrect()) {
                errors.add(vsv.getErrorDescription());
            }
        }
        return errors;
    }

    /**
     * howMany is the number of sheet steps (types, attributes, suggested values) reported with
     * each nextFile call. The order is required: attributes need typesIds and suggested values
     * need attributesIds.
     */
    protected void saveData() {
        int howMany = 3;

        prepareContextMap();

        updateProgressListener(Messages.message("context.model.excel.typesSheet"), howMany);
        saveTypes();

        updateProgressListener(Messages.message("context.model.excel.attributesSheet"), howMany);
        saveAttributes();

        updateProgressListener(Messages.message("context.model.excel.suggestedValuesSheet"), howMany);
        saveSuggestedValues();
    }

    /**
     * Makes one getAllAttributes service call per existing type.
     */
    private void prepareContextMap() {
        List<ContextTypeDto> existingTypes = service.getAllTypes(currentProfileCode);
        this.existingContextMap = new HashMap<>();
        for (ContextTypeDto existingType : existingTypes) {
            List<ContextAttributeDto> existingAttr = service.getAllAttributes(existingType.getId());
            existingContextMap.put(existingType, existingAttr);
        }
    }


    private void updateProgressListener(String message, int howMany) {
        if (progressListener != null) {
            progressListener.nextFile(message, howMany);
        }
    }

    /**
     * typesIds is keyed by the name as written in the import, even when an existing type matched
     * with different letter case.
     */
    private void saveTypes() {
        this.typesIds = new HashMap<>();
        int stepNo = 1;
        if (removeOldTypes) {
            List<ContextTypeDto> deleteTypes = new ArrayList<>(existingContextMap.keySet());
            // Keeps any existing type equal to an imported one, under whatever equality
            // ContextTypeDto defines; all remaining types are deleted.
            deleteTypes.removeAll(importTypes);
            for (ContextTypeDto delType : deleteTypes) {
                service.deleteTypeAndItsAttributes(delType.getId(), currentProfileCode);
                log.debug("type {} is going to be deleted", delType);
                existingContextMap.remove(delType);
            }
        }

        for (ContextTypeDto type : importTypes) {
            updateDetailProgress(stepNo++, importTypes.size());
            // Because the lookup ignores case, an imported "Customer" updates a stored "customer"
            // instead of creating a second type.
            ContextTypeDto existingContextType = service.getTypeByNameCaseInsensitive(type.getName(), currentProfileCode);
            if (existingContextType == null) {
                typesIds.put(type.getName(), service.defineType(currentProfileCode, type));
            } else {
                updateExistingContextType(type, existingContextType);
            }
        }
    }

    /**
     * Copies the stored id onto the imported DTO so that changeType updates the existing record.
     */
    private void updateExistingContextType(ContextTypeDto type, ContextTypeDto existingContextType) {
        type.setId(existingContextType.getId());
        service.changeType(type, currentProfileCode);
        typesIds.put(type.getName(), existingContextType.getId());
    }

    private void updateDetailProgress(int current, int overall) {
        if (detailProgressListener != null) {
            detailProgressListener.nextStep(current, overall);
        }
    }

    /**
     * Each correct row's type name must be a key of typesIds, meaning it is spelled exactly like
     * an imported type, or intValue fails on a null. Stale attributes of a type are deleted before
     * the row's correctness is checked, so an incorrect row still triggers that cleanup.
     */
    private void saveAttributes() {
        this.attributesIds = new HashMap<>();
        int stepNo = 1;
        Set<String> typeForWhichDeleteRun = new HashSet<>();
        for (ValidatedContextAttribute contextAttribute : importAttributes) {

            updateDetailProgress(stepNo++, importAttributes.size());
            deleteExistingNotIncludedInImport(typeForWhichDeleteRun, contextAttribute);

            if (!contextAttribute.isCorrect()) continue;
            int typeId = typesIds.get(contextAttribute.getTypeName()).intValue();
            // When no attribute of that name exists under the type, a new DTO is built. It has no
            // id, so it is created further down.
            ContextAttributeDto attribute = service.getAttributeByTypeIdAndName(typeId,
                    contextAttribute.getAttributeName());

            if (attribute == null) {
                attribute = new ContextAttributeDto();
                attribute.setName(contextAttribute.getAttributeName());
                attribute.setContainingTypeId(typeId);
            }
            attribute.setMultivalue(contextAttribute.isMulti());
            attribute.setDescription(contextAttribute.getDescription());


            ContextDataTypeDto typeDto;
            // A SANDBOX data type points to another imported type, so its id comes from typesIds
            // and is null if that type was not imported. Any other value becomes SMART_PARAM with
            // no id.
            if ("SANDBOX".equals(contextAttribute.getAttributeType())) {
                typeDto = new ContextDataTypeDto("SANDBOX", contextAttribute.getAttributeTypeName(), typesIds.get(contextAttribute.getAttributeTypeName()));
            } else {
                typeDto = new ContextDataTypeDto("SMART_PARAM", contextAttribute.getAttributeTypeName(), null);
            }
            attribute.setDataType(typeDto);
            attribute.setGmoColumnName(contextAttribute.getGmoColumn());
            // The text must match a SandboxAttrGmoPersistence constant name exactly, or valueOf
            // throws IllegalArgumentException. A null value stays null.
            attribute.setGmoPersistence(contextAttribute.getGmoPersistence() != null ? SandboxAttrGmoPersistence.valueOf(contextAttribute.getGmoPersistence()) : null);
            // For type "Customer" and attribute "age" the key is "Customer-age", the same form
            // used in deleteExistingNotIncludedInImport and saveSuggestedValues.
            String mapKey = contextAttribute.getTypeName() + "-" + contextAttribute.getAttributeName();

            if (attribute.getId() == null) {
                // new attributes
                attributesIds.put(mapKey, service.defineAttribute(attribute, currentProfileCode));
            } else {
                // edit attributes
                attributesIds.put(mapKey, attribute.getId());
                service.changeAttribute(attribute, currentProfileCode);
            }
        }
    }

    /**
     * Runs at most once per type name, tracked in typeForWhichDeleteRun. For example, if
     * "Customer" has stored attributes age and name and the import keys hold only "Customer-age",
     * it deletes name. Types with no attribute rows in the import keep all their attributes.
     */
    private void deleteExistingNotIncludedInImport(Set<String> typeForWhichDeleteRun, ValidatedContextAttribute contextAttribute) {
        if (!typeForWhichDeleteRun.contains(contextAttribute.getTypeName())) {
            for (ContextAttributeDto attr : service.getAllAttributes(typesIds.get(contextAttribute.getTypeName()))) {
                if (!attributeKeys.contains(contextAttribute.getTypeName() + "-" + attr.getName())) {
                    service.deleteAttribute(attr.getId());
                }
            }
            typeForWhichDeleteRun.add(contextAttribute.getTypeName());
        }
    }

    /**
     * Every correct row must name an attribute saved in this run, or the attributesIds lookup
     * fails on null. The existing configuration for the attribute is overwritten, or a new one is
     * created, and both cases are saved with the same change call.
     */
    private void saveSuggestedValues() {
        int stepNo = 1;
        for (ValidatedContextSuggestedValue value : importSuggestedValues) {
            updateDetailProgress(stepNo++, importSuggestedValues.size());
            if (!value.isCorrect()) continue;
            int attributeId = attributesIds.get(value.getTypeName() + "-" + value.getAttributeName()).intValue();
            SuggestedValueConfigurationDto existing = service.getAttributeSuggestedValueConfigurationById(attributeId);
            if (existing == null) {
                existing = new SuggestedValueConfigurationDto();
            }
            existing.setAttributeId(attributeId);
            existing.setValueProviderName(value.getParameterName());
            existing.setValueProviderSettings(value.getValues());
            service.changeAttributeSuggestedValuesConfiguration(existing);
        }
    }

    /**
     * True only when the types, attributes and suggested values sets are all empty.
     */
    protected boolean isContextExcelEmpty() {
        return importTypes.isEmpty() && importAttributes.isEmpty() && importSuggestedValues.isEmpty();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setDetailProgressListener(IntegerProgressListener detailProgressListener) {
        this.detailProgressListener = detailProgressListener;
    }
}
