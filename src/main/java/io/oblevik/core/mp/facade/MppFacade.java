package io.oblevik.core.mp.facade;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionCohesionVerificationResult;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.facade.task.CloneRegionVersionTask;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ChangedElementController;

import java.util.List;

/**
 * Фасад для взаимодействия с МПП.
 */
public interface MppFacade {

    /**
     * Управляющий метод для отмены изменений в массиве элементов рабочей
     * сессии, в соответствии с типом объекта.
     *
     * @param element элементы.
     */
    void revertSessionElements(List<WorkSessionElement> element, String userCode);

    /**
     * Применение изменений из рабочей сессии, в соответствии с типом объекта.
     *
     * @param id идентификатор рабочей сессии.
     */
    void publishWorkSession(int id);


    /**
     * Publishes the work session with the given id and records the comment with it. Unlike the
     * overloads taking a code, no change controller or progress listener is passed, so the caller
     * gets no progress reporting.
     */
    void publishWorkSession(int id, String comment);

    /**
     * Применение изменений из рабочей сессии, в соответствии с типом объекта.
     *
     * @param id           идентификатор рабочей сессии.
     * @param controller   контроллер изменений.
     */
    void publishWorkSession(String code, int id, ChangedElementController controller);

    /**
     * Применение изменений из рабочей сессии, в соответствии с типом объекта.
     *
     * @param id           идентификатор рабочей сессии.
     * @param comment      комментарий.
     * @param controller   контроллер изменений.
     * @param progress     отображение прогресса применения.
     */
    void publishWorkSession(String code, int id, String comment, ChangedElementController controller,
                            ProcessProgressListener progress);

    /**
     * Assign or replace region version for given parameters.
     *
     * @param parameterIds   parameters
     * @param regionVersions region versions
     * @param progress       progress
     */
    @Deprecated
    void assignRegionVersionsToParameters(List<Integer> parameterIds,
                                          List<RegionVersionDto> regionVersions,
                                          ProcessProgressListener progress,
                                          String userCode);

    /**
     * Counterpart of the deprecated assignRegionVersionsToParameters with the same parameter ids,
     * region versions and progress listener. The acting user is passed as user instead of
     * userCode. Ids and versions are given as lists, so one call covers many parameters.
     */
    void assignRegionVersionsToParametersConsideringAliases(List<Integer> parameterIds,
                                                            List<RegionVersionDto> regionVersions,
                                                            ProcessProgressListener progress,
                                                            String user);

    /**
     * Assign or replace region version for given functions.
     *
     * @param functionIds    functions
     * @param regionVersions region versions
     * @param progress       progress
     */
    void assignRegionVersionsToFunctions(List<Integer> functionIds,
                                         List<RegionVersionDto> regionVersions,
                                         ProcessProgressListener progress,
                                         String userCode);

    /**
     * Assign or replace region version for given flows.
     *
     * @param flowIds        flows
     * @param regionVersions region versions
     * @param progress       progress
     */
    void assignRegionVersionsToFlows(List<Integer> flowIds,
                                     List<RegionVersionDto> regionVersions,
                                     ProcessProgressListener progress,
                                     String userCode);

    /**
     * Clone given region version. Clone all parameters in this version and in all includes.
     * If any clone for exists in some available region - then use this exist clone.
     * All references to all parameters from exists includes in this version would relink
     * to cloned parameter in target region version.
     * <p>
     * Note: target region version can't contain any includes. If target region version, contain
     * any referenced parameters - report this to progress handler.
     *
     * @param source   source region version
     * @param progress progress report
     */
    CloneRegionVersionTask cloneRegionVersion(RegionVersionDto source,
                                              ProcessProgressListener progress,
                                              String userCode);

    /**
     * Detach region version from a parameter.
     *
     * @param parameterId parameter id
     * @param progress    progress handler
     */
    void detachRegionFromParameter(int parameterId,
                                   ParameterDto parameter,
                                   ProcessProgressListener progress,
                                   ImportParameterEntriesExecutor callback,
                                   String userCode);

    /**
     * Detach region version from a parameter.
     * <p>
     * Note: this method is not recommended for use over UI because calling callback must check
     * the availability of the session or the existence of the parameter.
     *
     * @param parameterId parameter id
     * @param progress    progress handler
     */
    void detachRegionFromParameter(int parameterId, ProcessProgressListener progress, String userCode);

    /**
     * Detach region from a parameter list.
     *
     * @param parameterIds parameter identifiers
     * @param progress     progress handler
     */
    int detachRegionFromParameters(List<Integer> parameterIds, ProcessProgressListener progress, String userCode);

    /**
     * Проверка сохранности слинкованных сущностей с рабочей сессией.
     *
     * @param id рабочей сессии;
     * @return результат проверки.
     */
    WorkSessionCohesionVerificationResult verifyWorkSessionCohesion(int id);

    /**
     * Counterpart of detachRegionFromParameters taking the same parameter ids and progress
     * listener, with the acting user as user instead of userCode. Unlike that method, it returns
     * no count of detached parameters.
     */
    void detachRegionFromParametersConsideringAliases(List<Integer> parameterIds,
                                                      ProcessProgressListener progress,
                                                      String user);
}
