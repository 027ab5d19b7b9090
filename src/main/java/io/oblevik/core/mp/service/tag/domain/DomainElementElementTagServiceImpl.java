/*
 * Decides whether the caller may read or write domain elements by looking at their access-control
 * tags. For an id list, the ids are split into chunks of at most 1000. Each chunk's tags are
 * fetched through the DAO and converted to DTOs, the access service judges each chunk, and the
 * answers are ANDed. A tag list or a whole element DTO goes straight to the access service.
 */
package io.oblevik.core.mp.service.tag.domain;

import com.google.common.collect.Iterables;

import io.oblevik.core.dao.tag.TagManagementDao;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.service.converter.TagConverter;
import io.oblevik.core.mp.service.tag.TagAccessService;

import java.util.List;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DomainElementElementTagServiceImpl implements DomainElementTagService {

    private final TagAccessService tagAccessService;
    private final TagManagementDao tagManagementDao;
    private final TagConverter converter = new TagConverter();

    @Override
    public boolean hasWriteAccessByIds(List<Integer> deIds) {
        // For example, 2500 ids make chunks of 1000, 1000 and 500, so three queries run. One false
        // chunk makes the answer false, yet reduce still evaluates every chunk. An empty list
        // gives no chunks, so the empty Optional falls back to false.
        return StreamSupport.stream(Iterables.partition(deIds, 1000).spliterator(), false)
                .map(this::findTagsByElementIds)
                .map(tagAccessService::checkDomainElementWriteRight)
                .reduce(Boolean::logicalAnd)
                .orElse(false);
    }

    @Override
    public boolean hasReadAccess(List<Integer> deIds) {
        // This is the same chunked AND as the write check, but with the read right.
        return StreamSupport.stream(Iterables.partition(deIds, 1000).spliterator(), false)
                .map(this::findTagsByElementIds)
                .map(tagAccessService::checkDomainElementReadRight)
                .reduce(Boolean::logicalAnd)
                .orElse(false);
    }

    @Override
    public boolean hasWriteAccess(List<TagDto> deTags) {
        return tagAccessService.checkDomainElementWriteRight(deTags);
    }

    @Override
    public boolean hasReadAccess(DomainElementDto domainElementDto) {
        return tagAccessService.checkDomainElementReadRight(domainElementDto);
    }

    private List<TagDto> findTagsByElementIds(List<Integer> deIds) {
        return converter.toDto(tagManagementDao.findAccessControlTagsByDomainElementIds(deIds));
    }
}
