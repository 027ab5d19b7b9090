/*
 * Declares the custom operations that ParameterEntryRepository inherits next to its Spring Data
 * methods: saving and reading entries of one parameter, streaming rows to callbacks, filtered and
 * paged searches, batch deletion by id, and global searches across parameters. setup supplies the
 * ExternalStorageDao that these operations may use.
 */
package io.oblevik.core.mp.dao.parameter.entry;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.parameter.FindRowsBatchAction;
import io.oblevik.core.mp.service.parameter.entry.search.GlobalSearchCriteria;
import io.oblevik.core.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.dao.external.ExternalStorageDao;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;

interface ParameterEntryCustom {

    void save(int parameterId, List<ParameterEntry> entries);

    ParameterEntry get(int id, ParameterDto parameter);

    /**
     * The readRows overloads differ only in whether they take a progress notifier and an explicit
     * ParameterEntryOrder. Each hands rows to readAction and passes runActionWithoutResolvingES
     * through.
     */
    void readRows(ParameterDto parameterDto, ParameterEntryTransformer entryTransformer, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction readAction, boolean runActionWithoutResolvingES);

    void readRows(ParameterDto parameterDto, ParameterEntryTransformer entryTransformer, IAfterReadRowsAction readAction, boolean runActionWithoutResolvingES);

    void readRows(ParameterDto parameterDto, ParameterEntryTransformer entryTransformer, ParameterEntryOrder order, IAfterReadRowsAction readAction, boolean runActionWithoutResolvingES);

    /**
     * Returns one page of a parameter's entries that satisfy the MatrixFilter.
     */
    List<ParameterEntry> find(int parameterId, MatrixFilter matrixFilter, Pageable pageable);

    ParameterEntrySearchResult find(ParameterEntrySearchCriteria criteria);

    /**
     * Unlike the criteria-only find, these variants return nothing and deliver matches to the
     * FindRowsBatchAction batch by batch, optionally reporting progress.
     */
    void find(ParameterDto parameterDto, ParameterEntrySearchCriteria criteria, FindRowsBatchAction action);

    void find(ParameterDto parameterDto, ParameterEntrySearchCriteria criteria, IntegerProgressListener.ProgressNotifier progressNotifier, FindRowsBatchAction action);

    void setup(ExternalStorageDao externalStorageDao);

    void delete(List<Integer> ids);

    /**
     * The three searches differ in which entries they look at: current, historic or all. Each caps
     * its result at queryLimit.
     */
    Collection<ParameterEntryDto> findInCurrentView(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit);

    Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit);

    Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit);
}
