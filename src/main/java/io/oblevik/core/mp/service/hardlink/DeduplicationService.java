/*
 * Wraps analysis and merging with a staleness check.
 */
package io.oblevik.core.mp.service.hardlink;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Scans parameters (aka matrices aka tables) to find duplicates.
 * Matrices are encoded with their hashes and mapped to groups of params containing them
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DeduplicationService {
	
	private final HardlinkFacade facade;
		
	/**
	 * NEVER makes Spring refuse to call this inside an existing transaction, so each facade call
	 * runs in its own. The update time is read before and after analyze, and if it moved, the
	 * scanned hashes may be stale and nothing is merged.
	 */
	@Transactional(propagation = Propagation.NEVER)
	public DeduplicationResult runDeduplication() {
		log.info("starting deduplication scanner");
		
		long timestampBefore = facade.getMaxLastUpdate();
		List<DeduplicationGroup> groups = facade.analyze();
		long timestampAfter = facade.getMaxLastUpdate();
		
		if (timestampAfter != timestampBefore) {
			log.info("the parameter max LU has changed - aborting this deduplication run");
			return DeduplicationResult.aborted();
		}
		
		DeduplicationResult result = deduplicate(groups);		
		
		log.info("leaving deduplication scanner: {}", result);
		return result;
	}
	
	public long getMaxLastUpdate() {
		return facade.getMaxLastUpdate();
	}

	/**
	 * Groups are merged one by one and counted only after their merge succeeds. An exception stops
	 * the loop and reaches the job, and groups merged before it stay merged.
	 */
	private DeduplicationResult deduplicate(List<DeduplicationGroup> groups) {
		DeduplicationResult result = new DeduplicationResult();
		log.info("start deduplicating, number of groups: {}", groups.size());

		int counter = 0;
		int total = groups.size();
		for (DeduplicationGroup group : groups) {
			log.info("deduplicating group {}/{}", ++counter, total);
			facade.merge(group);
			result.groupDeduplicated(group);
		}
		
		return result;
	}
}
