package io.oblevik.core.mp.service.hardlink;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.manager.ParamCacheManager;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class HardlinkFacade {

	private final HardlinkService hardlinkService;
	private final ParamCacheManager paramCacheManager;
  
	public boolean isFeatureEnabled() {
		return hardlinkService.isFeatureEnabled();
	}
	
	/**
	 * Unify a group of params to a single link owner, which is selected automatically.
	 * 
	 * @param group group of params to be merged. Those param entities will have to be reloaded afterwards in the cache
	 */
	public void merge(DeduplicationGroup group) {
		log.info("enter merge: {}", group);
		
		// The group's params are reloaded after the merge, including the owner and any params that
		// were not linked.
		hardlinkService.merge(group);
		reloadCache(group.getParams());
	}
	
	/**
	 * Revert link relationship: select a new link owner, move all the entries there and relink all the params
	 * that used to be linked to the previous owner.
	 * 
	 * @param owner currently set owner, which needs a split
	 */
	public void split(ParameterDto owner) {
		log.info("enter split: owner={}", owner);
		
		SplitResult result = hardlinkService.split(owner);
		// When the param is not an owner, the group is empty and nothing is reloaded.
		result.group().forEach(this::reloadCache);
		
		log.info("performed split \n prev owner: {} \n curr owner: {}",
				owner, paramCacheManager.get(result.newOwnerId()));
	}
	
    public void link(ParameterDto param, ParameterDto owner) {
		hardlinkService.link(param, owner);
		reloadCache(param);
    }
    
	public void unlink(ParameterDto param) {
		hardlinkService.unlink(param);
		reloadCache(param);
	}

	public List<DeduplicationGroup> analyze() {
		return hardlinkService.analyze();
	}
	
	public long getMaxLastUpdate() {
		return hardlinkService.getMaxLastUpdate();
	}
	
	public boolean isDeduplicationReady(ParameterDto p) {
		return hardlinkService.isDeduplicationReady(p);
	}
	
	public boolean isLinkOwner(int pid) {
		return hardlinkService.isLinkOwner(pid);
	}
	
	// After the links have been changed, the params' meta data need to be reloaded in the cache.
	
	private void reloadCache(List<ParameterDto> params) {
		params.forEach(this::reloadCache);
	}
	
	private void reloadCache(ParameterDto p) {
		reloadCache(p.getId());
	}
	
	private void reloadCache(int pid) {
		hardlinkService.reloadCache(pid);
	}
}
