/*
 * Runs a configurable set of checks on a FunctionDto before import and collects every problem as
 * an ERROR message in one ValidationResult instead of throwing. validate calls the enabled checks
 * in a fixed order: code, categories, region, then implementation. Each check wraps the target in
 * a Spring Errors object, runs a validator on it and turns the errors into messages through
 * addErrors and text. The checks share no state between calls apart from the injected validators
 * and services.
 */
package io.oblevik.core.imports.function;

import io.oblevik.core.imports.ValidationResult;
import io.oblevik.core.mp.api.dto.ParFunCodeValidator;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDtoValidator;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDtoValidator;
import io.oblevik.core.mp.api.dto.validator.TagsValidator;
import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.flow.FlowPrefix;

import java.text.MessageFormat;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;

/**
 * Checks a function (or flow) before it is imported and reports problems as messages. The
 * Configuration says which checks run: code, categories, region, implementation (arguments and
 * body).
 */
@Component
@RequiredArgsConstructor
public class FunctionValidator {

    private final FunctionDtoValidator functionDtoValidator;
    private final FunctionFormalArgumentDtoValidator argumentValidator;
    private final TagService tagService;
    private final RegionService regionService;

    /**
     * @param profileCode profile the function is imported into (null for a global function)
     */
    public ValidationResult validate(FunctionDto function, Configuration configuration, String profileCode) {
        ValidationResult result = new ValidationResult();
        // The checks do not stop each other, so one call can report problems of several kinds.
        if (configuration.isCode()) {
            validateCode(function, result);
        }
        if (configuration.isCategories()) {
            validateCategories(function, result);
        }
        // The region check runs only when the function carries a region object, even if the
        // configuration asks for it.
        if (configuration.isRegion() && function.getRegion() != null) {
            validateRegion(function, profileCode, result);
        }
        if (configuration.isImplementation()) {
            validateImplementation(function, result);
        }
        return result;
    }

    private void validateCode(FunctionDto function, ValidationResult result) {
        // An empty name gives a single message and skips the code rules, which would only report
        // the same problem again.
        if (StringUtils.isEmpty(function.getName())) {
            result.addValidationMessage(ValidationMessageType.ERROR, Messages.message("function.name.nullValue"));
            return;
        }
        // a flow is stored as "flow:<name>"; only the name follows the code rules
        String code = FlowPrefix.withoutPrefix(function.getName());
        Errors errors = new BeanPropertyBindingResult(code, "code");
        ValidationUtils.invokeValidator(new ParFunCodeValidator(), code, errors);
        addErrors(errors, result);
    }

    /**
     * Every category must be an existing active tag (name in any case, same flags).
     */
    private void validateCategories(FunctionDto function, ValidationResult result) {
        // With no categories, the active tags are not loaded at all.
        if (function.getCategories().isEmpty()) {
            return;
        }
        // The active tags are fetched once and shared by the checks of every category of this
        // function.
        List<TagDto> activeTags = tagService.getAllActiveTags();
        TagsValidator tagsValidator = new TagsValidator(activeTags);
        Errors errors = new BeanPropertyBindingResult(function, "function");
        for (TagDto tag : function.getCategories()) {
            ValidationUtils.invokeValidator(tagsValidator, tag, errors);
        }
        // All unknown categories end up in one message that names the function, not one message
        // per tag.
        if (errors.hasErrors()) {
            result.addValidationMessage(ValidationMessageType.ERROR, Messages.message(
                    "parametrization.functions.import.error.tagsNotExist", function.getName(), tagsValidator.getMessage(errors)));
        }
    }

    private void validateRegion(FunctionDto function, String profileCode, ValidationResult result) {
        // The function's own profile wins over the import target. For example, a function whose
        // profile is empty, imported with "P1", is checked in "P1".
        String profile = StringUtils.defaultIfEmpty(function.getProfileCode(), profileCode);
        String regionCode = function.getRegionCode();
        // An unknown region ends this check, so its version is not looked at.
        if (regionService.getByCode(regionCode, profile) == null) {
            result.addValidationMessage(ValidationMessageType.ERROR,
                    Messages.message("parametrization.functions.import.error.regionNotInProfile", regionCode));
            return;
        }
        String version = function.getRegionVersionNumber();
        // A null version means any version of the region is accepted.
        if (version != null && regionService.findExistingVersionBy(profile, regionCode, version) == null) {
            result.addValidationMessage(ValidationMessageType.ERROR,
                    Messages.message("parametrization.functions.import.versionNotFound", function.getName(), version, regionCode));
        }
    }

    private void validateImplementation(FunctionDto function, ValidationResult result) {
        // Without an implementation, neither the arguments nor the whole function are validated.
        if (function.getImpl() == null) {
            result.addValidationMessage(ValidationMessageType.ERROR,
                    Messages.message("parametrization.functions.import.error.noImplementation", function.getName()));
            return;
        }
        // Each argument gets its own Errors object and is checked on its own; after that the whole
        // function is checked.
        for (FunctionFormalArgumentDto argument : function.getImpl().getArguments()) {
            Errors errors = new BeanPropertyBindingResult(argument, "argument");
            ValidationUtils.invokeValidator(argumentValidator, argument, errors);
            addErrors(errors, result);
        }
        Errors errors = new BeanPropertyBindingResult(function, "function");
        ValidationUtils.invokeValidator(functionDtoValidator, function, errors);
        addErrors(errors, result);
    }

    /**
     * Every error becomes a separate ERROR message; field and object errors are treated alike.
     */
    private static void addErrors(Errors errors, ValidationResult result) {
        for (ObjectError error : errors.getAllErrors()) {
            result.addValidationMessage(ValidationMessageType.ERROR, text(error));
        }
    }

    /**
     * The default message when given; otherwise the code, which is either a message key or an
     * already resolved text (possibly with {0} placeholders), filled with the error arguments.
     */
    static String text(ObjectError error) {
        // A default message is already final text and is taken as it is.
        if (error.getDefaultMessage() != null) {
            return error.getDefaultMessage();
        }
        String code = error.getCode();
        Object[] args = error.getArguments();
        // Without arguments the code is resolved as a key and nothing needs to be filled in.
        if (args == null || args.length == 0) {
            return Messages.message(code);
        }
        // If resolving the code gives back something other than the code itself, it was a known
        // key and is resolved with the arguments.
        if (!Messages.message(code).equals(code)) {
            return Messages.message(code, args);
        }
        // Otherwise the code is treated as a pattern. For example, "Value {0} too long" with
        // ["abc"] gives "Value abc too long". A pattern that MessageFormat rejects, such as one
        // with an unbalanced brace, is returned unchanged.
        try {
            return MessageFormat.format(code, args);
        } catch (IllegalArgumentException e) {
            return code;
        }
    }

    /**
     * Which checks run; a new configuration has none switched on.
     */
    @Getter
    public static class Configuration {
        /**
         * All four flags start as false; they are switched on only through the methods below.
         */
        private boolean code;
        private boolean categories;
        private boolean region;
        private boolean implementation;

        public Configuration withAllValidations() {
            code = true;
            categories = true;
            region = true;
            implementation = true;
            return this;
        }

        /**
         * Only turns the region check off, so it must be called after withAllValidations to take
         * effect.
         */
        public Configuration exceptRegion() {
            region = false;
            return this;
        }

        public Configuration withCategories() {
            categories = true;
            return this;
        }

        public Configuration withCode() {
            code = true;
            return this;
        }
    }
}
