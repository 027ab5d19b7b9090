/*
 * Contract for searching functions by filter and profile code: a total count, one sorted page, and
 * the whole filtered list from the view of a given region version.
 */
package io.oblevik.core.mp.service.search;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.filter.FunctionFilter;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface FunctionSearchService {

   int count(FunctionFilter filter, String profileCode);

   List<FunctionDto> find(FunctionFilter filter, Pageable page, String profileCode);

   List<FunctionDto> findAllByVersion(String profileCode, String regionCode, String version, FunctionFilter filter);

}
