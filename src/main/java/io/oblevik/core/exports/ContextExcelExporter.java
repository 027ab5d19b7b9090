/*
 * Writes a context model into three sheets (types, attributes and suggested values), each with a
 * header in row 0 and data from row 1. export loads the sandbox from the given service and keeps
 * the service and the sorted entity list in fields for the three writer methods. It then writes
 * the workbook straight to the caller's stream without calling finish. When the profile has no
 * sandbox, the same three sheets are written with headers only, so both outputs share one layout.
 */
package io.oblevik.core.exports;

import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.sandbox.GmoSandbox;
import io.oblevik.runtime.sandbox.GmoSandboxAttribute;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;
import io.oblevik.runtime.sandbox.GmoSandboxSuggestedValue;
import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Responsible for creating empty sandbox EXCEL template or full context model excel
 */
public class ContextExcelExporter extends AbstractExcelExporter {

    /**
     * Used for building suggested value DTOs
     */
    private ContextTypesDefinitionService service;

    /**
     * Set by export after sorting; all three writer methods read it, so they list entities in the
     * same order.
     */
    private List<GmoSandboxEntity> entities;

    @LogExecutionTime
    public void export(ByteArrayOutputStream outputStream, String profileCode,
                       ContextTypesDefinitionService service) throws IOException {
        log.debug("enter export sandbox to excel, profile={}", profileCode);
        // Kept in a field because writeContextSuggestedValue converts settings through it.
        this.service = service;
        GmoSandbox sandbox = service.getContext(profileCode);
        // When the profile has no sandbox, an empty template is written instead and none of the
        // writer methods run.
        if (sandbox == null) {
            log.warn("exporting empty sandbox, profile={}", profileCode);
            createEmptyWorksheet(outputStream);
            return;
        }
        // Sorting happens before the entity list is taken, so every sheet follows the sorted
        // order.
        sandbox.sort();
        entities = sandbox.getEntities();
        // Each writer creates its own sheet, so this call order fixes the sheet order in the
        // workbook, matching createEmptyWorksheet.
        writeContextTypes();
        writeSandboxAttributes();
        writeContextSuggestedValue();

        // The stream is not closed here; the caller owns it.
        this.workBook.write(outputStream);
        log.debug("leave export sandbox to excel, profile={}", profileCode);

    }

    /**
     * Creates the three sheets in the same order as a full export, each with only its header row,
     * then writes the workbook.
     */
    private void createEmptyWorksheet(ByteArrayOutputStream outputStream) throws IOException {
        createTypesSheet();
        createAttributesSheet();
        createSuggestedValuesSheet();
        this.workBook.write(outputStream);
    }

    /**
     * Write to workbook all entities with descriptions
     */
    private void writeContextTypes() {
        Row row;
        Sheet typesSheet = createTypesSheet();
        // Row 0 is the header, so data starts at 1 and grows by one per entity.
        int rowIndex = 1;
        for (GmoSandboxEntity object : this.entities) {
            row = typesSheet.createRow(rowIndex++);
            this.createDataCell(0, object.getName(), row);
            this.createDataCell(1, object.getDesc(), row);
            // The root flag is written as localized yes or no text.
            this.createDataCell(2, object.isRoot() ? Messages.message("common.capital.yes") : Messages.message("common.capital.no"), row);
            // A missing table name becomes null, which the validator lets through as empty.
            this.createDataCell(3, object.getTableName().orElse(null), row);
        }
    }

    /**
     * Create types sheet and header
     */
    private Sheet createTypesSheet() {
        // Sheet and header names are localized message texts.
        Sheet typesSheet = this.workBook.createSheet(Messages.message("context.model.excel.typesSheet"));
        // Four columns, matching the four header cells below.
        this.initColumnsWidth(4, typesSheet);
        Row header = typesSheet.createRow(0);

        this.createHeaderCell(0, Messages.message("context.model.excel.typesSheet.headers.name"), header);
        this.createHeaderCell(1, Messages.message("context.model.excel.typesSheet.headers.description"), header);
        this.createHeaderCell(2, Messages.message("context.model.excel.typesSheet.headers.isContextModel"), header);
        this.createHeaderCell(3, Messages.message("context.model.excel.typesSheet.headers.typeGmoTableName"), header);
        return typesSheet;
    }

    /**
     * Write sandbox attributes of each entity
     */
    private void writeSandboxAttributes() {
        Row row;
        Sheet attributesSheet = createAttributesSheet();
        // One counter spans all entities, so the attributes of every type follow each other on one
        // sheet. For type A with two attributes and type B with one, A fills rows 1 and 2 and B
        // fills row 3. A type without attributes adds no row.
        int rowIndex = 1;
        for (GmoSandboxEntity type : this.entities) {
            for (GmoSandboxAttribute attribute : type.getAttributes()) {
                row = attributesSheet.createRow(rowIndex++);
                this.createDataCell(0, type.getName(), row);
                this.createDataCell(1, attribute.getName(), row);
                // Column 2 takes getDefinedBy's result and column 3 the attribute's own type.
                this.createDataCell(2, getDefinedBy(attribute), row);
                this.createDataCell(3, attribute.getType(), row);
                this.createDataCell(4, attribute.isCollection() ? Messages.message("common.capital.yes") : Messages.message("common.capital.no"), row);
                this.createDataCell(5, attribute.getDescription(), row);
                this.createDataCell(6, gmoPersistenceText(attribute), row);
                this.createDataCell(7, attribute.getColumnName(), row);
            }

        }
    }

    /**
     * Create attributes sheet and header
     */
    private Sheet createAttributesSheet() {
        Sheet attributesSheet;
        Row header;
        attributesSheet = this.workBook.createSheet(Messages.message("context.model.excel.attributesSheet"));
        this.initColumnsWidth(8, attributesSheet);

        header = attributesSheet.createRow(0);
        this.createHeaderCell(0, Messages.message("context.model.excel.attributesSheet.headers.typeName"), header);
        this.createHeaderCell(1, Messages.message("context.model.excel.attributesSheet.headers.attributeName"), header);
        this.createHeaderCell(2, Messages.message("context.model.excel.attributesSheet.headers.attributeType"), header);
        this.createHeaderCell(3, Messages.message("context.model.excel.attributesSheet.headers.attributeTypeName"), header);
        this.createHeaderCell(4, Messages.message("context.model.excel.attributesSheet.headers.many"), header);
        this.createHeaderCell(5, Messages.message("context.model.excel.attributesSheet.headers.description"), header);
        this.createHeaderCell(6, Messages.message("context.model.excel.attributesSheet.headers.isGmoPersistent"), header);
        this.createHeaderCell(7, Messages.message("context.model.excel.attributesSheet.headers.attributeGmoColName"), header);

        return attributesSheet;
    }

    /**
     * @param attr attribute to describe
     * @return a text for gmo persistence property
     */
    private String gmoPersistenceText(GmoSandboxAttribute attr) {
        // A null binding is written as NO, the name of SandboxAttrGmoPersistence.NO.
        return attr.getGmoBinding() != null ? attr.getGmoBinding() : SandboxAttrGmoPersistence.NO.name();
    }

    /**
     * @param attribute attribute to describe
     * @return SMART_PARAM for simple types, SANDBOX otherwise
     */
    private String getDefinedBy(GmoSandboxAttribute attribute) {
        return attribute.isSimpleType() ? "SMART_PARAM" : "SANDBOX";
    }

    /**
     * Write all suggested value, of each attributes and entities
     */
    private void writeContextSuggestedValue() {
        Row row;
        Sheet suggestedValuesSheet = createSuggestedValuesSheet();
        int rowIndex = 1;
        for (GmoSandboxEntity type : this.entities) {

            for (GmoSandboxAttribute attr : type.getAttributes()) {
                GmoSandboxSuggestedValue suggestedValue = attr.getSuggestedValue();
                // Attributes without a suggested value add no rows.
                if (suggestedValue == null) {
                    continue;
                }
                // The service turns the raw provider name and settings into a DTO, and the rows
                // come from the DTO's settings map.
                SuggestedValueConfigurationDto dto = service.toDto(attr.getId(), suggestedValue.getValueProviderName(),
                        suggestedValue.getValueProviderSettings());

                // Writes one row per settings key, in the map's key order, holding the provider
                // name, the key and the key's value. A provider with keys min and max gives two
                // rows, and one with no settings gives none.
                for (String value : dto.getValueProviderSettings().keySet()) {
                    row = suggestedValuesSheet.createRow(rowIndex++);
                    this.createDataCell(0, type.getName(), row);
                    this.createDataCell(1, attr.getName(), row);
                    this.createDataCell(2, dto.getValueProviderName(), row);
                    this.createDataCell(3, value, row);
                    this.createDataCell(4, dto.getValueProviderSettings().get(value), row);
                }
            }
        }
    }

    /**
     * Create suggested values header and sheet
     */
    private Sheet createSuggestedValuesSheet() {
        Sheet suggestedValuesSheet;
        Row header;
        suggestedValuesSheet = this.workBook.createSheet(Messages.message("context.model.excel.suggestedValuesSheet"));
        // Five columns, one per header cell.
        this.initColumnsWidth(5, suggestedValuesSheet);

        header = suggestedValuesSheet.createRow(0);
        this.createHeaderCell(0, Messages.message("context.model.excel.suggestedValuesSheet.headers.typeName"), header);
        this.createHeaderCell(1, Messages.message("context.model.excel.suggestedValuesSheet.attributeName"), header);
        this.createHeaderCell(2, Messages.message("context.model.excel.suggestedValuesSheet.parameterName"), header);
        this.createHeaderCell(3, Messages.message("context.model.excel.suggestedValuesSheet.valueName"), header);
        this.createHeaderCell(4, Messages.message("context.model.excel.suggestedValuesSheet.value"), header);
        return suggestedValuesSheet;
    }
}
