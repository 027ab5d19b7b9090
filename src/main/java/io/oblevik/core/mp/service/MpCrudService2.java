package io.oblevik.core.mp.service;

import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.service.IntegerProgressListener;

import java.util.List;
import java.util.Optional;

/**
 * Base CRUD services for data definition
 */
public interface MpCrudService2 {

    ParameterDto createTempParameter(ParameterDto spec, String as);

    /**
     * Unlike the overload above, this takes no user-name argument, only import flags and a package
     * display name.
     */
    ParameterDto createTempParameter(ParameterDto spec, boolean importEntries, String importedPackageDisplayName, boolean importCreatedByIds);

    void importEntries(ParameterDto parameterDto, List<ParameterEntry> entries);

    ParameterDto activateParameter(int id, int version, String as);

    /**
     * Overload without a version argument; the one above takes an explicit version.
     */
    ParameterDto activateParameter(int id, String as);

    int deleteParameter(int id);

    int deleteFunction(int id);

    int detachParameterFromHead(int id);

    int detachFunctionFromHead(int id);

    void copyRows(ParameterDto fromHead,
                  ParameterDto toNew,
                  ParameterEntryTransformer rowTransformer,
                  IntegerProgressListener listener);

    Parameter updateParameterDefinition(ParameterDto parameterDto);

    void publishParameter(int id);

    /**
     * col is a boxed Integer, so callers can pass null, unlike row.
     */
    void updateCell(int id, int row, Integer col, String value, String type);

    ParameterEntry findEntry(int id, int row);

    int addRow(ParameterEntryDto entry);

    void addRows(int parameterId, List<String[]> rows);

    void addRows(WorkSession workSession, int parameterId, List<String[]> rows);

    void addRowsWithBoundSession(int parameterId, List<String[]> rows);

    void truncateRows(int parameterId);

    void truncateRows(WorkSession workSession, int parameterId);

    void deleteRow(int parameterId, int row);

    void deleteRows(int parameterId, List<Integer> rowsIndexes);

    /**
     * An absent function comes back as an empty Optional rather than null.
     */
    Optional<Function> findFunctionByNameCaseInsensitive(String functionName, RegionVersion regionVersion);

    void changeParameterProfile(int parameterId, String name);
}
