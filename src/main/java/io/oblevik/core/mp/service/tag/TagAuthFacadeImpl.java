/*
 * Works out which write rights the current user lacks to modify a parameter or a function. Each
 * public method asks TagAccessService for the element's tags that the user cannot write, then maps
 * that result to right names. Each access-controlled tag gives its own PAR_W_CAT_ right, and any
 * other case gives one basic write right. The basic right is "PROD_W_" plus the profile code, or
 * the name of SystemRights.PAR_W when there is no profile code. An empty set is returned when
 * nothing is missing.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TagAuthFacadeImpl implements TagAuthFacade {

    private final TagAccessService tagAccessService;

    @Autowired
    public TagAuthFacadeImpl(TagAccessService tagAccessService) {
        this.tagAccessService = tagAccessService;
    }

    @Override
    public Set<String> getUserMissingRightsToModifyParameter(ParameterDto parameter) {
        // The user name comes from LoginHelper, so the result is specific to whoever is logged in
        // for this call.
        Collection<TagDto> missingParamTags = tagAccessService.getUserMissingParWriteRights(
                LoginHelper.getCurrentUserName(),
                parameter);

        // With no missing tags, the outcome depends only on whether the element carries any tags
        // at all.
        if (missingParamTags.isEmpty()) {
            return resolveNoMissingParamTags(parameter.getCategories(), parameter.getProfileCode());
        }
        return resolveMissingRightsFromMissingTags(missingParamTags, parameter.getProfileCode());
    }

    @Override
    public Set<String> getUserMissingRightsToModifyFunction(FunctionDto function) {
        Collection<TagDto> missingParamTags = tagAccessService.getUserMissingFunWriteRights(
                LoginHelper.getCurrentUserName(),
                function);

        if (missingParamTags.isEmpty()) {
            return resolveNoMissingParamTags(function.getCategories(), function.getProfileCode());
        }
        return resolveMissingRightsFromMissingTags(missingParamTags, function.getProfileCode());
    }

    /**
     * An untagged element still needs the basic write right, so with profile code "X" and no tags
     * the set holds just "PROD_W_X". A tagged element with nothing missing gets the immutable
     * empty set, so callers must not add to it.
     */
    private Set<String> resolveNoMissingParamTags(List<TagDto> paramTags, String profileCode) {
        if (paramTags.isEmpty()) {
            Set<String> missingRights = new HashSet<>();
            missingRights.add(basicWriteRight(profileCode));
            return missingRights;
        }
        return Collections.emptySet();
    }

    private Set<String> resolveMissingRightsFromMissingTags(
            Collection<TagDto> missingParamTags,
            String profileCode) {
        Set<String> missingRights = new HashSet<>();
        for (TagDto missingTag : missingParamTags) {
            // Each access-controlled tag adds its own right, PAR_W_CAT_ plus the upper-cased tag name. Any
            // other tag adds the single basic right, and the set keeps only one copy of it.
            if (missingTag.isAccessControl()) {
                missingRights.add(SystemRights.PAR_W_CAT_ + missingTag.getName().toUpperCase());
                continue;
            }
            missingRights.add(basicWriteRight(profileCode));
        }
        return missingRights;
    }

    /**
     * For example, profile code "X" gives "PROD_W_X", while a null profile code gives the name of
     * SystemRights.PAR_W.
     */
    private String basicWriteRight(String profileCode) {
        if (profileCode != null) {
            return "PROD_W_" + profileCode;
        }
        return SystemRights.PAR_W.name();
    }
}
