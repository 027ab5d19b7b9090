/*
 * Defines a context model through ContextTypesDefinitionService and writes it with
 * ContextExcelExporter into memory. It then reads the bytes back as a workbook to check cell text.
 * One test defines a type, one attribute and a suggested-value provider, and checks row 1 of each
 * of the three sheets. The other exports a profile with nothing defined and checks that the
 * header-only template still has all its sheets.
 */
package io.oblevik.jobs.exports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.exports.ContextExcelExporter;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.jobs.imports.ExcelJobSupport;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * E2: the context model of a profile written to three sheets (or an empty template).
 */
class ContextExcelExportJobTest extends ExcelJobSupport {

    @Autowired
    ContextTypesDefinitionService contextService;

    /**
     * The workbook is built in a byte buffer and parsed straight back, so no file is involved.
     */
    private XSSFWorkbook export(String profile) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContextExcelExporter().export(out, profile, contextService);
        return read(out.toByteArray());
    }

    @Test
    void writesTypesAttributesAndSuggestedValues() throws Exception {
        String profile = unique("CTXE");
        signIn("ctx-admin", profile);
        ContextTypeDto policy = new ContextTypeDto();
        policy.setName("Policy");
        policy.setDescription("the policy");
        // The context-model flag shows as "YES" in column 2 of the Types sheet.
        policy.setContextModel(true);
        int policyId = contextService.defineType(profile, policy);
        ContextAttributeDto product = new ContextAttributeDto();
        product.setName("product");
        product.setContainingTypeId(policyId);
        // The two data type strings land in columns 2 and 3 of the attribute sheet, next to the
        // type and attribute names, and column 4 reads "NO".
        product.setDataType(new ContextDataTypeDto("SMART_PARAM", "string", null));
        int productId = contextService.defineAttribute(product, profile);
        SuggestedValueConfigurationDto suggestions = new SuggestedValueConfigurationDto(productId);
        suggestions.setValueProviderName("enumSuggestedValuesProvider");
        // The provider name and its one setting's key and value appear in columns 2 to 4 of the
        // third sheet, after the attribute name in column 1.
        suggestions.setValueProviderSettings(Map.of("values", "CAR,HOME"));
        contextService.changeAttributeSuggestedValuesConfiguration(suggestions);

        XSSFWorkbook wb = export(profile);

        assertThat(wb.getSheetAt(0).getSheetName()).isEqualTo("Types");
        assertThat(text(wb.getSheetAt(0), 1, 0)).isEqualTo("Policy");
        assertThat(text(wb.getSheetAt(0), 1, 2)).isEqualTo("YES");
        assertThat(new String[] {text(wb.getSheetAt(1), 1, 0), text(wb.getSheetAt(1), 1, 1), text(wb.getSheetAt(1), 1, 2),
                text(wb.getSheetAt(1), 1, 3), text(wb.getSheetAt(1), 1, 4)})
                .containsExactly("Policy", "product", "SMART_PARAM", "string", "NO");
        assertThat(new String[] {text(wb.getSheetAt(2), 1, 1), text(wb.getSheetAt(2), 1, 2), text(wb.getSheetAt(2), 1, 3),
                text(wb.getSheetAt(2), 1, 4)})
                .containsExactly("product", "enumSuggestedValuesProvider", "values", "CAR,HOME");
    }

    @Test
    void profileWithoutContextGivesTheEmptyTemplate() throws Exception {
        String profile = unique("CTXE");
        signIn("ctx-admin", profile);

        XSSFWorkbook wb = export(profile);

        // With nothing defined, all three sheets still exist.
        assertThat(wb.getNumberOfSheets()).isEqualTo(3);
        assertThat(wb.getSheetAt(2).getSheetName()).isEqualTo("Suggested values");
        // The attribute sheet's last row index is 0, so only its header row is written, and that
        // row has "Column name" in column 7.
        assertThat(wb.getSheetAt(1).getLastRowNum()).isZero();
        assertThat(text(wb.getSheetAt(1), 0, 7)).isEqualTo("Column name");
    }
}
