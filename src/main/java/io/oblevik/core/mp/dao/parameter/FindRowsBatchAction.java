/*
 * Callback that receives a batch of found ParameterEntry rows together with an Integer-to-Integer
 * id multimap.
 */
package io.oblevik.core.mp.dao.parameter;

import com.google.common.collect.Multimap;

import io.oblevik.core.domain.mp.ParameterEntry;

import java.util.List;

@FunctionalInterface
public interface FindRowsBatchAction {

    void rowsFoundAction(List<ParameterEntry> entryBatch, Multimap<Integer, Integer> idsByKey);

}
