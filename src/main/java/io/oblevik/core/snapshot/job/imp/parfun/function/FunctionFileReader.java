/*
 * Turns one function source file into a FunctionReadingResult. FunctionFileExtractor splits the
 * file into attributes and body, the required attribute parts are checked, and a FunctionModel is
 * built whose implementation type follows the file extension. The result starts as ERROR, and only
 * the last step sets OK together with the model. Every early return therefore hands back ERROR,
 * most of them with a message naming the problem and the path.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.dao.FunctionFactory;
import io.oblevik.core.mp.service.function.FunctionImplementationFilesUtil;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionArgumentModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionAttributesModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionFileExtractor;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;
import io.oblevik.runtime.function.FunctionType;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class FunctionFileReader implements ElementFileReader {

    @Override
    public FunctionReadingResult readFlow(String functionCode, Path sourcePath, String extension) {

        // Starting at ERROR means no early return has to change the status.
        FunctionReadingResult result = new FunctionReadingResult(GeneralImportStatus.ERROR, sourcePath);
        FunctionResult functionResult;
        // Java requires the two specific catches to come before the general Exception handler,
        // which takes every other failure.
        try {
            functionResult = new FunctionFileExtractor().readAttributesFromMatcher(sourcePath);
        } catch (IllegalStateException e) {
            log.error("Error parsing Toml String", e);
            result.getMessageComposer().addInvalidFunctionAttrCommentMessage(result.getSourcePath());
            return result;

        } catch (MissingFunctionAttributeException e) {
            result.getMessageComposer().addMissingFunctionAttrCommentMessage(sourcePath);
            logReadingError(functionCode, sourcePath);
            return result;

        } catch (Exception e) {
            log.error("Error reading file {}", sourcePath, e);
            result.getMessageComposer().addFileReadingErrorMessage(sourcePath);
            return result;
        }

        // Absent attributes return the ERROR result with no message added, only the debug log.
        if (functionResult.getAttributes() == null) {
            logReadingError(functionCode, sourcePath);
            return result;
        }

        List<FunctionArgumentModel> args = functionResult.getAttributes().getArguments();
        // A null argument list is rejected. An empty list passes and yields a function without
        // arguments.
        if (args == null) {
            result.getMessageComposer().addMissingFunctionArgumentsMessage(sourcePath);
            logReadingError(functionCode, sourcePath);
            return result;
        }

        List<String> categories = functionResult.getAttributes().getCategories();
        // The same rule applies to categories: null is rejected, and an empty list passes.
        if (categories == null) {
            result.getMessageComposer().addMissingFunctionCategoriesMessage(sourcePath);
            logReadingError(functionCode, sourcePath);
            return result;
        }

        // The extension chooses the function type handed to FunctionFactory.
        FunctionType functionType = FunctionImplementationFilesUtil.getFunctionType(extension);
        FunctionModel functionModel;
        try {
            functionModel = getFunctionModel(functionCode, functionResult.getAttributes(), functionType,
                    functionResult.getBody(), args);
        } catch (IllegalArgumentException e) {
            log.error("Invalid function argument type in file {}", sourcePath, e);
            result.getMessageComposer().addInvalidFunctionAttrCommentMessage(sourcePath);
            logReadingError(functionCode, sourcePath);
            return result;
        }

        // Reached only after every check passes; this is the only place the status becomes OK.
        result.setFunctionModel(functionModel);
        result.setStatus(GeneralImportStatus.OK);
        return result;
    }

    private void logReadingError(String functionCode, Path sourcePath) {
        log.debug("reading function {} from file {} failed", functionCode, sourcePath);
    }

    /**
     * Maps each argument to a formal argument DTO that also carries the class name given in the
     * file. It then creates the implementation from the type, code and body, and copies
     * categories, log level and description from the attributes.
     */
    private FunctionModel getFunctionModel(String functionCode, FunctionAttributesModel functionAttributes,
                                           FunctionType functionType, String functionBody,
                                           Collection<FunctionArgumentModel> functionArguments) {
        // The collected list keeps the arguments in the order they appear in the file.
        Iterable<FunctionFormalArgumentDto> arguments = functionArguments.stream().map(a -> {
            FunctionFormalArgumentDto result = getFormalArgumentDto(a);
            result.setSpecifiedClassCanonicalName(a.getClassName());
            return result;
        }).collect(Collectors.toList());

        FunctionImplDto function = FunctionFactory.createFunction(functionType, functionCode, functionBody).withArgs(arguments);

        FunctionModel functionModel = new FunctionModel();
        functionModel.setCode(functionCode);
        functionModel.setCategories(functionAttributes.getCategories());
        functionModel.setImplementation(function);
        functionModel.setLogLevel(functionAttributes.getLogLevel());
        functionModel.setDescription(functionAttributes.getDescription());
        return functionModel;
    }

    private static FunctionFormalArgumentDto getFormalArgumentDto(FunctionArgumentModel functionArgumentModel) {
        // An argument without a type gets a name-only DTO. Otherwise the type string must match a
        // FunctionArgumentDataType name through valueOf.
        if (functionArgumentModel.getType() == null) {
            return new FunctionFormalArgumentDto(functionArgumentModel.getName());
        } else {
            return new FunctionFormalArgumentDto(FunctionArgumentDataType.valueOf(functionArgumentModel.getType()),
                    functionArgumentModel.getName());
        }
    }

}
