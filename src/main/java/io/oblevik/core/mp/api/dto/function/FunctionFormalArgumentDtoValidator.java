/*
 * Spring validator for one FunctionFormalArgumentDto that rejects a blank name and, for
 * SPECIFIED_CLASS arguments, an empty class name. The error codes passed to Errors are message
 * texts already resolved through Messages rather than keys, and each rejection carries the
 * argument's id as its single error argument.
 */
package io.oblevik.core.mp.api.dto.function;

import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class FunctionFormalArgumentDtoValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return FunctionFormalArgumentDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        Objects.requireNonNull(o);
        Objects.requireNonNull(errors);

        FunctionFormalArgumentDto formalArgumentDto = (FunctionFormalArgumentDto) o;
        // A null, empty or whitespace-only name is rejected against the name field.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name",
                Messages.message("function.validation.argument.wrong.datatype"), new Object[] { formalArgumentDto.getId() }, null);
        FunctionArgumentDataType dataType = formalArgumentDto.getDataType();
        // Only SPECIFIED_CLASS needs a class name here; null or "" is rejected, but a
        // whitespace-only name passes this check.
        if(FunctionArgumentDataType.SPECIFIED_CLASS.equals(dataType) &&
                StringUtils.isEmpty(formalArgumentDto.getSpecifiedClassCanonicalName())) {
            // The message text takes the localized name of the SPECIFIED_CLASS type as its
            // parameter.
            errors.rejectValue("specifiedClassCanonicalName",
                    Messages.message("function.validation.argument.empty.className",
                            new Object[] { Messages.enumMessage(FunctionArgumentDataType.SPECIFIED_CLASS) }),
                    new Object[] { formalArgumentDto.getId() }, null);
        }
    }

}
