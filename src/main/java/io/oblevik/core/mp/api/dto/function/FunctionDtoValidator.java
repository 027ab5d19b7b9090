/*
 * Spring validator for FunctionDto that hands the implementation check to each injected
 * FunctionImplValidator whose supports method accepts the implementation's runtime class. Their
 * errors are gathered in a separate BindException bound to the implementation, and then each field
 * error is re-reported on this object's impl field with its code and arguments but no default
 * message.
 */
package io.oblevik.core.mp.api.dto.function;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class FunctionDtoValidator implements Validator {

	@Autowired
	private List<FunctionImplValidator> functionImplValidators;

	@Override
	public boolean supports(Class<?> aClass) {
		return FunctionDto.class.equals(aClass);
	}

	@Override
	public void validate(Object o, Errors errors) {
		Objects.requireNonNull(o);
		Objects.requireNonNull(errors);

		FunctionDto functionDto = (FunctionDto) o;
		// The implementation must be non-null, since its runtime class is used to pick validators.
		BindException implErrors = validateFunctionImplementation(functionDto.getImpl());
		// Only field errors are carried over; object-level errors recorded against the
		// implementation are not copied.
		for(FieldError fieldError : implErrors.getFieldErrors()) {
			errors.rejectValue("impl", fieldError.getCode(), fieldError.getArguments(), null);
		}
	}

	private BindException validateFunctionImplementation(FunctionImplDto impl) {
		BindException errors = new BindException(impl, "functionImpl");
		for(FunctionImplValidator functionImplValidator : this.functionImplValidators) {
			// Several validators may accept the same class; all of them run, in list order, into
			// the same errors object.
			if (functionImplValidator.supports(impl.getClass())) {
				ValidationUtils.invokeValidator(functionImplValidator, impl, errors);
			}
		}
		return errors;
	}

}
