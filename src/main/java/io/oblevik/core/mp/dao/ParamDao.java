/*
 * Contract for parameter queries used in change tracking (last-update times, digests) and for
 * counting live parameters by code, with or without one work session's view.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.Trackable;

import java.util.Date;
import java.util.List;

public interface ParamDao {

  Date getMaxLastUpdate();

  List<Trackable> getAllLastUpdates();

  List<ParameterDto> getAll();

  boolean updateDigest(int pid, String digest);

  long countActiveByCode(String code);

  long countActiveByCodeIncludingSession(String code, int workSessionId);

  void setLastUpdateInParameterWithGivenId(int id);
}
