/*
 * Declares custom external storage operations: moving a parameter's external level values out of
 * its entries, deleting stored values by id and inserting one value.
 */
package io.oblevik.core.mp.dao.es;

import io.oblevik.core.domain.mp.ExternalStorage;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.Collection;

public interface ExternalStorageCustom {
    void writeExternalValues(ParameterDto parameterDto, Collection<ParameterEntry> entryList);

    void delete(Collection<Integer> idSet);

    void persist(ExternalStorage storage);
}
