/*
 * Checks function rights by fetching each function from the function cache by id and passing it to
 * the tag access service. It also reactivates a function's inactive categories through the tag
 * service.
 */
package io.oblevik.core.mp.service.tag.function;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.tag.TagAccessService;
import io.oblevik.core.mp.service.tag.TagService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class FunctionTagServiceImpl implements FunctionTagService{

    private final TagAccessService tagAccessService;
    private final TagService tagService;
    private final FunctionCacheManager functionCacheManager;

    @Override
    public boolean hasWriteAccess(List<Integer> functionIds) {
        // allMatch stops at the first function that lacks the right, and an empty id list yields
        // true.
        return functionIds.stream().map(functionCacheManager::get).allMatch(tagAccessService::checkFunWriteRight);
    }

    @Override
    public boolean hasReadAccess(List<Integer> functionIds) {
        return functionIds.stream().map(functionCacheManager::get).allMatch(tagAccessService::checkFunReadRight);
    }

    @Override
    public void activate(FunctionDto function) {
        // Only categories whose isActive is false are activated, each logged by name first; active
        // ones are left alone.
        for (TagDto c : function.getCategories()) {
            if (!c.isActive()) {
                log.info("reverting inactivation of category: {}", c.getName());
                tagService.activate(c.getId());
            }
        }
    }


}
