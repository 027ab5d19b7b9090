/*
 * Validates a DomainElementBasicDto for Spring's Errors. Code and name must be non-empty, code
 * must be at most 100 characters, non-blank and made only of allowed characters, and name must be
 * at most 255 characters. Every check runs, so one bad code can collect several errors at once.
 */
package io.oblevik.core.mp.api.dto.domain.validator;

import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Deprecated
public class DomainElementValidator implements Validator {

    /**
     * One or more word characters, dots, hyphens, underscores or plus signs: "a.b-c+1" matches,
     * while "a b" and "" do not.
     */
    private static final String CODE_REGEX = "[\\w.\\-_+]+";

    private static final Pattern CODE_PATTERN = Pattern.compile(CODE_REGEX);

    @Override
    public boolean supports(Class<?> clazz) {
        return DomainElementBasicDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String code = Messages.message("domainElement.code");
        String name = Messages.message("domainElement.name");

        ValidationUtils.rejectIfEmpty(
                errors,
                "code",
                ValidationUtilities.NOT_NULL_MESSAGE,
                ValidationUtilities.getEmptyCodeMessage(code)
        );

        ValidationUtils.rejectIfEmpty(
                errors,
                "name",
                ValidationUtilities.NOT_NULL_MESSAGE,
                ValidationUtilities.getEmptyCodeMessage(name)
        );

        // The cast throws ClassCastException for any other type; supports admits only
        // DomainElementBasicDto.
        final DomainElementBasicDto dto = (DomainElementBasicDto) target;
        if(dto.getCode() != null && dto.getCode().length() > 100) {
            errors.rejectValue("code", Messages.message(ValidationUtilities.INCORRECT_CODE_LENGTH_MESSAGE_KEY, 1, 100));
        }
        // Blank covers whitespace-only codes such as "  ", which pass rejectIfEmpty but are caught
        // here.
        if (ValidationUtilities.isEmptyCode(dto.getCode()))
            errors.rejectValue("code", "emptyCode", ValidationUtilities.getEmptyCodeMessage(Messages.message("domainElement.code")));
        if (isInvalidCode(dto.getCode())) errors.rejectValue("code", "invalidCharacter", ValidationUtilities.INCORRECT_CODE_CHARACTER_MESSAGE_KEY);
        if(dto.getName() != null && dto.getName().length() > 255) {
            errors.rejectValue("name", Messages.message(ValidationUtilities.INCORRECT_NAME_LENGTH_MESSAGE_KEY, 1, 255));
        }
    }

    /**
     * A null code counts as valid here, leaving null to the emptiness checks, while an empty
     * string fails the pattern and is reported as invalid.
     */
    public static boolean isInvalidCode(String code){
        return code != null && !CODE_PATTERN.matcher(code).matches();
    }

    public static boolean isValidCode(String code){
        return !isInvalidCode(code);
    }

}
