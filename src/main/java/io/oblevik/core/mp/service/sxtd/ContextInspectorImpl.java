/*
 * Spring service that forwards path queries to ContextTypesDefinitionService and caches
 * isCollection and isSubPath answers per path and profile code. Cached answers stay until the
 * matching invalidate method clears all entries; getType is not cached.
 */
package io.oblevik.core.mp.service.sxtd;

import io.oblevik.core.mp.context.ContextInspector;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ContextInspectorImpl implements ContextInspector {

	private final ContextTypesDefinitionService service;
	
	@Override
	@Cacheable(cacheNames = "context.isCollection")
	public boolean isCollection(String path, String currentProfileCode) {
		return service.isCollection(path, currentProfileCode);
	}

	@Override
	@Cacheable(cacheNames = "context.isSubpath")
	public boolean isSubPath(String path, String currentProfileCode) {
		return service.isSubPath(path, currentProfileCode);
	}

	/**
	 * The empty body is enough, because the annotation evicts when the call passes through the
	 * Spring proxy.
	 */
	@CacheEvict(cacheNames = "context.isCollection", allEntries = true)
	@Override
	public void invalidateIsCollectionCache() {
	}

	@CacheEvict(cacheNames = "context.isSubpath", allEntries = true)
	@Override
	public void invalidateIsSubPathCache() {
	}

	@Override
	public String getType(String path, String currentProfileCode) {
		return service.getType(path, currentProfileCode);
	}

}
