package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.ParameterEntry;

import java.util.List;

/**
 * Receives each batch of parameter entries read from the database. The caller clears and reuses
 * the list after the call, so an implementation must copy what it keeps.
 */
@FunctionalInterface
public interface IAfterReadRowsAction {

  void rowsRead(List<ParameterEntry> buffer);
}
