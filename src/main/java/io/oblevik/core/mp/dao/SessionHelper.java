/*
 * Finds the keys of elements published in finished work sessions and caches them per filter. Every
 * element kind is turned into the same "code:rvid" key, so parameters and functions can be looked
 * up directly in the cached set.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.dto.SimpleSessionElement;
import io.oblevik.core.mp.dao.dto.SimpleSessionFilter;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SessionHelper {

    private final SessionJdbcDao dao;

    /**
     * Results are cached under the filter's string form through the named key generator, so equal
     * filters share one cached set.
     */
    @Cacheable(cacheNames = "worksession.publishedInPeriod", keyGenerator = "toStringKeyGenerator")
    public Set<String> findPublishedSessionElements(SimpleSessionFilter filter) {
        List<SimpleSessionElement> sessionItems = dao.findPublishedElements(filter);
        return sessionItems.stream().map(SessionHelper::key).collect(Collectors.toSet());
    }

    /**
     * For example, code "RATE" with region version id 7 gives "RATE:7".
     */
    public static String key(String code, int rvid) {
        return code + ":" + rvid;
    }
    
    public static String key(ParameterDto p) {
    	return key(p.getCode(), p.getRvid());
    }
    
    public static String key(FunctionDto f) {
    	return key(f.getCode(), f.getRvid());
    }

    public static String key(SimpleSessionElement e) {
        return key(e.getElementCode(), e.getRvid());
    }

}
