/*
 * Imports a context model from an xlsx workbook with three sheets (types, attributes, suggested
 * values) into a profile, then checks what ContextTypesDefinitionService returns. Workbooks are
 * built in memory by model, which puts the fixed header row above the test's rows on each sheet.
 * They are fed to Upload, a subclass of the importer that runs validate, read errors and save in
 * one call. The tests cover a first import, a re-import over existing data, refused input, and a
 * round trip through ContextExcelExporter into a second profile with old types removed.
 */
package io.oblevik.jobs.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.imports.context.ContextExcelImporter;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I6: a context model (types, attributes, suggested values) validated from three sheets and saved
 * into a profile.
 */
class ContextExcelImportJobTest extends ExcelJobSupport {

    @Autowired
    ContextTypesDefinitionService contextService;

    /** The importer as an upload screen drives it: validate, read the errors, save. */
    static class Upload extends ContextExcelImporter {
        /**
         * Sets the importer's inherited service and removeOldTypes fields directly; with
         * removeOldTypes true, the last test expects types absent from the file to disappear from
         * the target profile.
         */
        Upload(ContextTypesDefinitionService service, boolean removeOldTypes) {
            this.service = service;
            this.removeOldTypes = removeOldTypes;
        }

        /**
         * getAllErrors and saveData are called only after validateData has read the file. The
         * errors are captured before saving, and saveData runs even when errors were reported, so
         * the re-import test expects the valid rows to be stored. Two context models or a null
         * profile surface as exceptions thrown by this method.
         */
        List<String> run(byte[] xlsx, String profile) throws IOException {
            // validateData takes an output stream, so the upload bytes are copied into a
            // ByteArrayOutputStream first.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(xlsx);
            validateData(baos, profile);
            List<String> errors = getAllErrors();
            saveData();
            return errors;
        }
    }

    static final String[] TYPES = {"Name", "Description", "Context model", "Table name"};
    static final String[] ATTRIBUTES = {"Type", "Attribute", "Defined by", "Attribute type", "Many", "Description", "Persistence", "Column name"};
    static final String[] SUGGESTED = {"Type", "Attribute", "Provider", "Setting", "Value"};

    static byte[] model(String[][] types, String[][] attributes, String[][] suggested) throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, "Types", concat(TYPES, types));
        sheet(wb, "Attributes", concat(ATTRIBUTES, attributes));
        sheet(wb, "Suggested values", concat(SUGGESTED, suggested));
        return bytes(wb);
    }

    /**
     * Returns a new array with the header at index 0 and the rows shifted down by one; two type
     * rows give three rows, and an empty rows array leaves only the header.
     */
    private static String[][] concat(String[] header, String[][] rows) {
        String[][] all = new String[rows.length + 1][];
        all[0] = header;
        System.arraycopy(rows, 0, all, 1, rows.length);
        return all;
    }

    @Test
    void savesTypesAttributesAndSuggestedValues() throws Exception {
        String profile = unique("CTX");
        signIn("ctx-admin", profile);
        // Policy is marked YES as the context model. Its vehicles attribute is a SANDBOX reference
        // to the Vehicle type with Many set to YES, and Vehicle.make gets an enum suggested-value
        // provider with the setting values=AUDI,FIAT.
        byte[] xlsx = model(
                new String[][] {{"Policy", "the policy", "YES", ""}, {"Vehicle", "a car", "NO", ""}},
                new String[][] {
                        {"Policy", "startDate", "SMART_PARAM", "date", "NO", "start", "NO", ""},
                        {"Policy", "vehicles", "SANDBOX", "Vehicle", "YES", "cars", "NO", ""},
                        {"Vehicle", "make", "SMART_PARAM", "string", "NO", "", "NO", ""}},
                new String[][] {{"Vehicle", "make", "enumSuggestedValuesProvider", "values", "AUDI,FIAT"}});

        List<String> errors = new Upload(contextService, false).run(xlsx, profile);

        assertThat(errors).isEmpty();
        assertThat(contextService.getAllTypes(profile)).extracting(ContextTypeDto::getName)
                .containsExactlyInAnyOrder("Policy", "Vehicle");
        ContextTypeDto policy = contextService.getTypeByName("Policy", profile);
        assertThat(policy.isContextModel()).isTrue();
        ContextTypeDto vehicle = contextService.getTypeByName("Vehicle", profile);
        ContextAttributeDto vehicles = contextService.getAttributeByTypeIdAndName(policy.getId(), "vehicles");
        assertThat(vehicles.isMultivalue()).isTrue();
        // The sandbox data type named Vehicle in the sheet must resolve to the id of the saved
        // Vehicle type.
        assertThat(vehicles.getDataType().getSandboxTypeId()).isEqualTo(vehicle.getId());
        ContextAttributeDto make = contextService.getAttributeByTypeIdAndName(vehicle.getId(), "make");
        assertThat(contextService.getAttributeSuggestedValueConfigurationById(make.getId()).getValueProviderSettings())
                .containsEntry("values", "AUDI,FIAT");
    }

    @Test
    void reimportDropsAttributesMissingFromTheFileAndReportsBadRows() throws Exception {
        String profile = unique("CTX");
        signIn("ctx-admin", profile);
        new Upload(contextService, false).run(model(
                new String[][] {{"Policy", "", "YES", ""}},
                new String[][] {{"Policy", "a", "SMART_PARAM", "string", "NO", "", "NO", ""},
                        {"Policy", "b", "SMART_PARAM", "string", "NO", "", "NO", ""}},
                new String[][] {}), profile);

        // The second import keeps a but retypes it as integer, omits b, and adds a row for the
        // undefined type Ghost, which is the second data row of the sheet.
        List<String> errors = new Upload(contextService, false).run(model(
                new String[][] {{"Policy", "", "YES", ""}},
                new String[][] {{"Policy", "a", "SMART_PARAM", "integer", "NO", "", "NO", ""},
                        {"Ghost", "x", "SMART_PARAM", "string", "NO", "", "NO", ""}},
                new String[][] {}), profile);

        ContextTypeDto policy = contextService.getTypeByName("Policy", profile);
        // b is removed although removeOldTypes is false, so attributes missing from the file are
        // dropped for a type the file lists; the Ghost row only produces the one error checked
        // below.
        assertThat(contextService.getAllAttributes(policy.getId())).extracting(ContextAttributeDto::getName).containsExactly("a");
        assertThat(contextService.getAttributeByTypeIdAndName(policy.getId(), "a").getDataType().getName()).isEqualTo("integer");
        assertThat(errors).singleElement().asString().startsWith("Row 2: unknown type of attribute");
    }

    @Test
    void refusesTwoContextModelsAndAMissingProfile() throws Exception {
        String profile = unique("CTX");
        signIn("ctx-admin", profile);
        // Both A and B are marked as the context model, once as YES and once as yes, so the flag
        // is read without regard to case.
        byte[] twoRoots = model(new String[][] {{"A", "", "YES", ""}, {"B", "", "yes", ""}}, new String[][] {}, new String[][] {});

        // The two-roots file is refused with an IOException and a null profile with "No profile
        // selected", and neither attempt leaves any type in the profile.
        assertThatThrownBy(() -> new Upload(contextService, false).run(twoRoots, profile)).isInstanceOf(IOException.class);
        assertThatThrownBy(() -> new Upload(contextService, false).run(twoRoots, null)).hasMessage("No profile selected");
        assertThat(contextService.getAllTypes(profile)).isEmpty();
    }

    @Test
    void exportedModelImportsIntoAnotherProfileAndRemovesOldTypes() throws Exception {
        String source = unique("CTX");
        String target = unique("CTX");
        signIn("ctx-admin", source);
        new Upload(contextService, false).run(model(
                new String[][] {{"Policy", "the policy", "YES", "POLICY_TAB"}, {"Vehicle", "a car", "NO", ""}},
                new String[][] {{"Policy", "vehicles", "SANDBOX", "Vehicle", "YES", "cars", "NO", ""},
                        {"Vehicle", "make", "SMART_PARAM", "string", "NO", "", "NO", ""}},
                new String[][] {{"Vehicle", "make", "enumSuggestedValuesProvider", "values", "AUDI,FIAT"}}), source);
        // The target starts with a type Old, which the later import with removeOldTypes true must
        // remove.
        new Upload(contextService, false).run(model(new String[][] {{"Old", "", "NO", ""}}, new String[][] {}, new String[][] {}), target);
        java.io.ByteArrayOutputStream exported = new java.io.ByteArrayOutputStream();
        // The exporter writes the source profile's model as workbook bytes, which go straight into
        // Upload for the target profile.
        new io.oblevik.core.exports.ContextExcelExporter().export(exported, source, contextService);

        List<String> errors = new Upload(contextService, true).run(exported.toByteArray(), target);

        assertThat(errors).isEmpty();
        assertThat(contextService.getAllTypes(target)).extracting(ContextTypeDto::getName).containsExactlyInAnyOrder("Policy", "Vehicle");
        ContextTypeDto policy = contextService.getTypeByName("Policy", target);
        assertThat(policy.isContextModel()).isTrue();
        ContextAttributeDto vehicles = contextService.getAttributeByTypeIdAndName(policy.getId(), "vehicles");
        // Ids are not carried over from the source: the sandbox reference must point at the
        // Vehicle type created in the target.
        assertThat(vehicles.getDataType().getSandboxTypeId()).isEqualTo(contextService.getTypeByName("Vehicle", target).getId());
        ContextAttributeDto make = contextService.getAttributeByTypeIdAndName(contextService.getTypeByName("Vehicle", target).getId(), "make");
        assertThat(contextService.getAttributeSuggestedValueConfigurationById(make.getId()).getValueProviderSettings())
                .containsEntry("values", "AUDI,FIAT");
    }
}
