/*
 * Contract for searching parameters by filter and profile code: a total count, one sorted page,
 * the whole filtered list of a given region version, and the slaves linked to a named master.
 */
package io.oblevik.core.mp.service.search;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.filter.ParamFilter;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface ParamSearchService {

   int count(ParamFilter filter, String profileCode);

   List<ParameterDto> find(ParamFilter filter, Pageable page, String profileCode);

   List<ParameterDto> findAllByVersion(String profileCode, String regionCode, String version, ParamFilter filter);

   List<ParameterDto> findAllSlaves(String masterName, String profileCode);
}
