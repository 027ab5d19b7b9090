/*
 * Reads one flow file into a FunctionModel and returns a FunctionReadingResult for its path. On
 * any failure the result stays ERROR and carries a single explanatory message. It becomes OK only
 * after attributes and body are extracted and the category list is present.
 */
package io.oblevik.core.snapshot.job.imp.parfun.flow;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.dao.FunctionFactory;
import io.oblevik.core.snapshot.job.imp.parfun.function.ElementFileReader;
import io.oblevik.core.snapshot.job.imp.parfun.function.FunctionReadingResult;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.runtime.core.datasource.snapshot.flow.FlowFileExtractor;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionAttributesModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;
import io.oblevik.runtime.function.FunctionType;

import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class FlowFileReader implements ElementFileReader {
    @Override
    public FunctionReadingResult readFlow(String code, Path file, String extension) {
        // Starting as ERROR lets each failure path return early without setting the status.
        FunctionReadingResult result = new FunctionReadingResult(GeneralImportStatus.ERROR, file);

        FunctionResult flowResult;

        // Catch order matters: the two specific exceptions get their own messages before the
        // general Exception catch turns anything else into a file-reading error.
        try {
            flowResult = new FlowFileExtractor().readAttributesFromMatcher(file);
        } catch (IllegalStateException e) {
            log.error("Error parsing Toml String", e);
            result.getMessageComposer().addInvalidFunctionAttrCommentMessage(result.getSourcePath());
            return result;
        } catch (MissingFunctionAttributeException e) {
            result.getMessageComposer().addMissingFunctionAttrCommentMessage(file);
            logReadingError(code, file);
            return result;
        } catch (Exception e) {
            log.error("Error reading file {}", file, e);
            result.getMessageComposer().addFileReadingErrorMessage(file);
            return result;
        }

        List<String> categories = flowResult.getAttributes().getCategories();
        // A null category list is rejected, while an empty list passes and is set on the model.
        if (categories == null) {
            result.getMessageComposer().addMissingFunctionCategoriesMessage(file);
            logReadingError(code, file);
            return result;
        }

        // The body becomes a FLOW implementation via FunctionFactory. The model takes the code as
        // passed by the caller, plus categories, log level and description from the parsed
        // attributes.
        FunctionModel model = getModel(code, flowResult.getAttributes(), flowResult.getBody());
        result.setFunctionModel(model);
        result.setStatus(GeneralImportStatus.OK);

        return result;
    }
    private void logReadingError(String functionCode, Path file) {
        log.debug("reading function {} from file {} failed", functionCode, file);
    }

    private FunctionModel getModel(String code, FunctionAttributesModel attributes, String body) {
        FunctionImplDto flowBody = FunctionFactory.createFunction(FunctionType.FLOW, code, body);
        FunctionModel model = new FunctionModel();
        model.setCode(code);
        model.setCategories(attributes.getCategories());
        model.setImplementation(flowBody);
        model.setLogLevel(attributes.getLogLevel());
        model.setDescription(attributes.getDescription());

        return model;
    }
}
