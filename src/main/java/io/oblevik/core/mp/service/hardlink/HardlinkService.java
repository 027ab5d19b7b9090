/*
 * Finds head parameters with identical entry sets by hashing each one's sorted row SHA-1s, groups
 * equal hashes, and turns each group into hard links to one owner. It also splits an owner's links
 * onto a new owner, reloads changed parameters into the cache, and reports the newest head update
 * time used for staleness checks.
 */
package io.oblevik.core.mp.service.hardlink;

import io.oblevik.core.exception.parameter.ParameterNotFoundException;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.parameter.ParameterProvider;
import io.oblevik.core.utils.Sha1Encryption;
import io.oblevik.runtime.engine.util.Printer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class HardlinkService {

	/**
	 * Groups whose matrix has fewer rows than this are not deduplicated; the default is 100.
	 */
	@Value("${oblevik.studio.deduplication.matrix.min-size:100}")
	private int matrixMinSize;
	
	@Value("${oblevik.studio.deduplication.enabled:false}")
	private boolean enabled;
	
	private final ParamCacheManager paramCacheManager;	
	private final ParameterProvider paramProvider;
	private final ParameterJdbcDao parameterJdbcDao;
	private final MpCrudService2 crudService;

	
	boolean isFeatureEnabled() {
		return enabled;
	}
	
	@Transactional(readOnly = true)
	long getMaxLastUpdate() {
		return parameterJdbcDao.getMaxLastUpdateForHead();
	}
	
	@Transactional(readOnly = true)
	List<DeduplicationGroup> analyze() {
		log.info("enter analyze");
		long t = System.currentTimeMillis();

		List<ParameterDto> ready = getDeduplicationReadyParams();
		Map<String, DeduplicationGroup> groupMap = getDeduplicationGroups(ready);
		
		// A group qualifies only with at least two params and at least matrixMinSize rows; two
		// params sharing a 50-row matrix are dropped under the default of 100.
		List<DeduplicationGroup> toDeduplicate = groupMap
			.values()
			.stream()
			.filter(g -> g.groupSize() > 1)
			.filter(g -> g.getMatrix().size() >= matrixMinSize)
			.toList();
		
		log.info("ready parameters : {}", ready.size());
		log.info("unique matrices  : {}", groupMap.size());
		log.info("unique matrices qualified for deduplication: {}", toDeduplicate.size());
		printQualifiedToDeduplication(toDeduplicate);
		log.info("leave analyze, time={}", System.currentTimeMillis() - t);
		return toDeduplicate;
	}
	
	private void printQualifiedToDeduplication(List<DeduplicationGroup> list) {
		if (log.isDebugEnabled()) {
			for (int i = 0; i < list.size(); i++) {
				DeduplicationGroup group = list.get(i);
				log.debug("qualified group {}: {}{}", i + 1, group, Printer.print(group.getParams(), "group params"));
			}
		}
	}
	
	private Map<String, DeduplicationGroup> getDeduplicationGroups(List<ParameterDto> ready) {
		Map<String, DeduplicationGroup> groupMap = new HashMap<>();
		int cnt = 0;
		
		for (ParameterDto p : ready) {
			Matrix matrix = getMatrixHash(p);
			findGroup(groupMap, matrix).add(p);
			log.info("checked {}/{} {} {}", ++cnt, ready.size(), matrix, p);
		}
		
		return groupMap;
	}
	
	private DeduplicationGroup findGroup(Map<String, DeduplicationGroup> groupMap, Matrix matrix) {
		// The first Matrix seen for a hash is kept for the group, so its size and timing come from
		// that param.
		return groupMap.computeIfAbsent(matrix.hash(), hash -> new DeduplicationGroup(matrix));
	}
	
	/**
	 * Only head parameters from the cache are scanned, and isDeduplicationReady removes kinds that
	 * must not be linked, including existing hard links.
	 */
	private List<ParameterDto> getDeduplicationReadyParams() {
		return paramCacheManager
				.getAll()
				.values()
				.stream()
				.filter(ParameterDto::isHead)
				.filter(this::isDeduplicationReady)
				.toList();
	}
	
	boolean isDeduplicationReady(ParameterDto p) {
		return !p.isSlave()
				&& !p.isDictionary()
				&& !p.isHardLink()
				&& !p.isExternalSource()
				&& !p.isAiModelSource()
				&& !p.isArchive();
	}
	
	boolean isLinkOwner(int pid) {
		return parameterJdbcDao.isLinkOwner(pid);
	}
	
	/**
	 * Sorting makes the hash independent of row order; size counts row hashes, so duplicate rows
	 * count twice.
	 */
	private Matrix getMatrixHash(ParameterDto p) {
		long t = System.currentTimeMillis();
		List<String> rowHashes = parameterJdbcDao.getAllEntrySha1ForParameter(p.getId());
		Collections.sort(rowHashes);
		String hash = Sha1Encryption.hash(rowHashes);
		return new Matrix(hash, rowHashes.size(), System.currentTimeMillis() - t);
	}
	
	void link(ParameterDto param, ParameterDto owner) {
		parameterJdbcDao.link(param.getId(), owner.getId());
	}
	
	void unlink(ParameterDto param) {
		parameterJdbcDao.unlink(param.getId());
	}	
	
	@Transactional
	SplitResult split(ParameterDto owner) {
		// A non-owner yields an empty group, so the facade reloads nothing.
		if (!parameterJdbcDao.isLinkOwner(owner.getId())) {
			log.info("parameter is not an owner, no split needed: {}", owner);
			return new SplitResult(List.of(), owner.getId());
		}
		
		List<Integer> group = parameterJdbcDao.getLinks(owner.getId());
		log.info("all params linked to the owner: {}", group);
		
		// The smallest linked id becomes the new owner; orElseThrow fails if the owner has no
		// links.
		int newOwnerId = group.stream().mapToInt(Integer::intValue).min().orElseThrow();
		log.info("selected new owner candidate: {}", newOwnerId);
		
		ParameterDto newOwner = paramCacheManager.get(newOwnerId);
		// The owner's rows are copied to the new owner before it is unlinked, and the other linked
		// params are then pointed at it; all of this happens in one transaction.
		crudService.copyRows(owner, newOwner, null, null);
		
		parameterJdbcDao.unlink(newOwnerId);
		
		for (Integer pid : group) {
			if (pid != newOwnerId) {
				parameterJdbcDao.relink(pid, newOwnerId);
			}
		}
		
		return new SplitResult(group, newOwnerId);
	}
	
	@Transactional
	void merge(DeduplicationGroup group) {
		Set<Integer> linkOwners = parameterJdbcDao.getLinkOwners();
		ParameterDto owner = selectGroupOwner(group, linkOwners);
		log.info("selected owner: {}", owner);
		
		for (ParameterDto param : group.getParams()) {
			if (canBecomeHardlink(param, owner, linkOwners)) {
				log.info("linking {} to the owner {}", param, owner);
				parameterJdbcDao.link(param.getId(), owner.getId());
				group.linkCreated();
			}
		}
	}
	
	void reloadCache(int pid) {
		// A fresh copy is loaded, and a missing parameter throws ParameterNotFoundException
		// instead of leaving the cache untouched.
		paramCacheManager.putAndInvalidateIndex(loadParameter(pid));
	}
	
	private ParameterDto loadParameter(int pid) {
		return paramProvider
				.getFreshInstance(pid)
				.orElseThrow(() -> new ParameterNotFoundException("no parameter with id:" + pid));
	}
	
	/*
	 * Check that the candidate is not the owner itself and is not an owner of other links
	 */
	private boolean canBecomeHardlink(ParameterDto candidate, ParameterDto owner, Set<Integer> linkOwners) {
		return candidate.getId() != owner.getId()
				&& !linkOwners.contains(candidate.getId());
	}
	
	private ParameterDto selectGroupOwner(DeduplicationGroup group, Set<Integer> currentOwners) {
		for(ParameterDto p : group.getParams()) {
			if (currentOwners.contains(p.getId())) {
				return p;
			}
		}
		return group.getParams().stream().min(Comparator.comparingInt(ParameterDto::getId)).orElseThrow();
	}
	
	public void setMatrixMinSize(int matrixMinSize) {
		this.matrixMinSize = matrixMinSize;
		log.info("matrixMinSize set to: {}", matrixMinSize);
	}
	
	public void setFeatureEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
