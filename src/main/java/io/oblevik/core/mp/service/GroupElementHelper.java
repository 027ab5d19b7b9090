/*
 * Static checks over group elements and tag lists; the private constructor throws, so the class is
 * never instantiated.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.manager.group.GroupElement;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupElementHelper {

	private GroupElementHelper() {
		throw new UnsupportedOperationException();
	}

	public static <E extends GroupElement> void assertSameRegion(Collection<E> list) {
		// The first element's region is the reference, so an empty collection passes. One mismatch
		// logs the whole group and throws.
		RegionDto region = list.isEmpty() ? null : list.iterator().next().getRegion();
		for (E f : list) {
			RegionDto r = f.getRegion();
			if (!eqRegion(r, region)) {
				log.error("{}", Printer.print(list, "inconsistent parameter/function group"));
				throw new OblevikRuntimeException("Illegal state: inconsistent regions in parameter/function group");
			}
		}
	}

	private static boolean eqRegion(RegionDto r1, RegionDto r2) {
		// Null equals only null. A null id counts as 0, so a region with a null id equals a region
		// with id 0.
		if (r1 == null || r2 == null) {
			return r1 == r2;
		}
		int rid1 = r1.getId() != null ? r1.getId() : 0;
		int rid2 = r2.getId() != null ? r2.getId() : 0;
		return rid1 == rid2;
	}

	public static boolean hasAnyTagsAndContainUpdateTag(int tagId, List<TagDto> tagDtoList) {
		// False for an empty list; otherwise true when any tag has the given id.
		return !tagDtoList.isEmpty() && containsUpdatedTag(tagDtoList, tagId);
	}

	private static boolean containsUpdatedTag(List<TagDto> tagsList, int tagId) {
		return tagsList.stream().anyMatch(tag -> tag.getId() == tagId);
	}

}
