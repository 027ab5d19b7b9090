/*
 * Checks parameter rights by looking each parameter up in the parameter cache and asking the tag
 * access service about it. It also turns inactive categories of a parameter back on through the
 * tag service.
 */
package io.oblevik.core.mp.service.tag.param;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.tag.TagAccessService;
import io.oblevik.core.mp.service.tag.TagService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ParamTagServiceImpl implements ParamTagService {

    private final TagAccessService tagAccessService;
    private final TagService tagService;
    private final ParamCacheManager paramCacheManager;

    @Override
    public boolean hasWriteAccess(List<Integer> paramIds) {
        // allMatch returns false at the first parameter without the right, and true for an empty
        // list.
        return paramIds.stream().map(paramCacheManager::get).allMatch(tagAccessService::checkParWriteRight);
    }

    @Override
    public boolean hasReadAccess(List<Integer> paramIds) {
        return paramIds.stream().map(paramCacheManager::get).allMatch(tagAccessService::checkParReadRight);
    }

    @Override
    public void activate(ParameterDto parameter) {
        // Each category that reports inactive is logged and activated by id; already active ones
        // cause no call.
        for (TagDto c : parameter.getCategories()) {
            if (!c.isActive()) {
                log.info("reverting inactivation of category: {}", c.getName());
                tagService.activate(c.getId());
            }
        }
    }


}
