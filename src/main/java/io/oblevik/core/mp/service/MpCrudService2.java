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

    ParameterDto createTempParameter(ParameterDto param, String currentProfileCode);

    /**
     * Unlike the overload above, this also takes a flag for syncing the previous region version and
     * a flag for default tags; the overload above passes false for both.
     */
    ParameterDto createTempParameter(ParameterDto sourceParameter, boolean syncRegion, String currentProfileCode, boolean setDefaultTags);

    void importEntries(ParameterDto parameterDto, List<ParameterEntry> entries);

    ParameterDto activateParameter(int sid, int pid, String finalCode);

    /**
     * Overload without a work session id; the one above takes an explicit session id.
     */
    ParameterDto activateParameter(int pid, String finalCode);

    int deleteParameter(int id);

    int deleteFunction(int id);

    int detachParameterFromHead(int id);

    int detachFunctionFromHead(int id);

    void copyRows(ParameterDto srcParam,
                  ParameterDto destParam,
                  ParameterEntryTransformer rowTransformer,
                  IntegerProgressListener listener);

    Parameter updateParameterDefinition(ParameterDto parameterDto);

    void publishParameter(int id);

    /**
     * levelNo is a boxed Integer, so callers can pass null and name the level by levelCode instead.
     */
    void updateCell(int pid, int paramEntryId, Integer levelNo, String levelCode, String value);

    ParameterEntry findEntry(int pid, int paramEntryId);

    int addRow(ParameterEntryDto entry);

    void addRows(int parameterId, List<String[]> rows);

    void addRows(WorkSession workSession, int parameterId, List<String[]> rows);

    void addRowsWithBoundSession(int parameterId, List<String[]> rows);

    void truncateRows(int parameterId);

    void truncateRows(WorkSession workSession, int parameterId);

    void deleteRow(int parameterId, int paramEntryId);

    void deleteRows(int parameterId, List<Integer> paramEntryIds);

    /**
     * An absent function comes back as an empty Optional rather than null.
     */
    Optional<Function> findFunctionByNameCaseInsensitive(String functionName, RegionVersion regionVersion);

    void changeParameterProfile(int parameterId, String newProfileCode);
}
