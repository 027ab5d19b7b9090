/*
 * Supplies suggestions by asking MpService for the distinct values of one level of a parameter,
 * taking both codes from settings and passing the profile code through.
 */
package io.oblevik.core.mp.context.form;

import io.oblevik.core.mp.api.service.MpService;

import java.util.Collection;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("mpEnumSuggestedValuesProvider")
@RequiredArgsConstructor
public class MpEnumSuggestedValuesProvider implements SuggestedValuesProvider {

    public static final String KEY_PARAM_CODE = "param.code";
    public static final String KEY_LEVEL_CODE = "param.level";
    private final MpService mpService;

    @Override
    public Collection<String> getSuggestedValues(Map<String, String> settings, String profileCode) {
        // Unlike the CSV provider, settings is not checked for null here.
        return mpService.findDistinctLevelValues(settings.get(KEY_PARAM_CODE), settings.get(KEY_LEVEL_CODE), profileCode);
    }
}
