package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.common.utils.Messages;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * If a parameter with the same code ignoring case, but not exactly the same code, exists
 * it throws {@link ParameterCodeNotUniqueException} exception.
 * For example:
 * There is parameter with name: OBLEVIK.TEST.CALLS
 * If a user add a parameter with name oblevik.test.calls this will throw ParameterCodeNotUniqueException
 * If a user add a parameter with name oblevik.test.calls1 this will not throw anything
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
class ParameterUniqueNameIgnoreCaseValidator implements ParameterValidator{

    private final ParamCacheManager paramCacheManager;
    private final PerspectiveProvider perspectiveProvider;

    @Override
    public void validate(ParameterDto parameterDto) {
        // A code already in the cache exactly as given is accepted. Only variants that differ in
        // case are looked for below.
        if (existsExactlySameCode(parameterDto)) {
            return;
        }

        // A case-insensitive match blocks only if the perspective provider also resolves it. A
        // cached code that resolves to null is ignored.
        getExistingCodeIgnoreCase(parameterDto)
                .filter(code -> perspectiveProvider.getParameter(code) != null)
                .ifPresent(code -> {
                            throw new ParameterCodeNotUniqueException(Messages.message("parameter.not.uniques.code.ignore.case.exception", code));
                        }
                );
    }

    private boolean existsExactlySameCode(ParameterDto parameterDto) {
        return paramCacheManager.exists(parameterDto.getCode());
    }

    /**
     * Returns the first cached code that equals the given code ignoring case and still exists,
     * e.g. OBLEVIK.TEST.CALLS for oblevik.test.calls.
     */
    private Optional<String> getExistingCodeIgnoreCase(ParameterDto parameterDto) {
        return paramCacheManager.getCodes().stream()
                .filter(s -> s.equalsIgnoreCase(parameterDto.getCode()))
                .filter(paramCacheManager::exists)
                .findFirst();
    }

}
