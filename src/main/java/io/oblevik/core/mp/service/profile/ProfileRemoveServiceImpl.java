/*
 * Removes a profile and everything tied to it in two phases inside one transaction. The first
 * phase takes a work session, marks the profile's head parameters and functions for deletion, and
 * removes its domain element children with their references. It then publishes the session with a
 * localized message. A RuntimeException in that phase rejects the session with a formatted reason
 * and is rethrown, so the second phase never runs. The second phase deletes domain types with
 * their collections, context types and regions, clears the profile from related objects, and last
 * deletes the profile or throws if it is still used.
 */
package io.oblevik.core.mp.service.profile;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainProfileService;
import io.oblevik.core.mp.service.domain.DomainProfileUtils;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class ProfileRemoveServiceImpl implements ProfileRemoveService {

  /**
   * Filled with the exception's simple class name and message: an IllegalStateException with
   * message "busy" gives "...Type: IllegalStateException . Message: busy".
   */
  private static final String REJECT_SESSION_MSG_TEMPLATE =
      "Session was rejected due to an error. Type: %s . Message: %s";

  private final MppFacade mppFacade;
  private final RegionService regionService;
  private final ParameterManager parameterManager;
  private final FunctionManager functionManager;
  private final ParamCacheManager paramCacheManager;
  private final FunctionCacheManager functionCacheManager;
  private final DomainElementService domainElementService;
  private final DomainProfileUtils domainProfileUtils;
  private final DomainTypeService domainTypeService;
  private final DomainProfileService profileService;
  private final WorkSessionService workSessionService;
  private final ContextTypesDefinitionService contextTypesDefinitionService;

  /**
   * Both phases run in this transaction. Under Spring's default rule, a RuntimeException leaving
   * this method rolls the transaction back.
   */
  @Override
  @Transactional
  public void removeProfileWithAllRelatedElements(String profileCode) {
    log.debug("entering delete DomainProfile with code: {}", profileCode);

    tryToRemoveElementsViaSession(profileCode);
    removeElementsWithoutSession(profileCode);

    log.debug("DomainProfile with code: {} deleted successfully", profileCode);
  }

  private void tryToRemoveElementsViaSession(String profileCode) {
    // Fetched before the try block so its id is there both for publishing on success and for
    // rejecting on failure; if this call throws, nothing is rejected.
    WorkSession workSession = workSessionService.getWorkSession(true);

    try {
      removeElementsViaSession(profileCode);
      // Reached only after all three marking and removal steps have returned without error.
      publishWorkSession(profileCode, workSession.getId());
    } catch (RuntimeException exc) {
      String rejectSessionMsg = String.format(REJECT_SESSION_MSG_TEMPLATE,
          exc.getClass().getSimpleName(), exc.getMessage());
      workSessionService.rejectWorkSession(workSession.getId(), rejectSessionMsg,
          profileCode);

      // Rethrowing keeps the session-less phase from running and lets the caller see the original
      // exception.
      throw exc;
    }
  }

  private void removeElementsViaSession(String profileCode) {
    markProfileParamsToDelete(profileCode);
    markProfileFunctionsToDelete(profileCode);
    removeProfileDomainElementsInSession(profileCode);
  }

  private void markProfileParamsToDelete(String profileCode) {
    // Only head entries whose profile code equals the argument are marked, and Objects.equals
    // tolerates a null code. Distinct marks each id once even when several cached values share it.
    paramCacheManager.getAll().values().stream()
        .filter(ParameterDto::isHead)
        .filter(param -> Objects.equals(profileCode, param.getProfileCode()))
        .map(ParameterDto::getId)
        .distinct()
        .forEach(paramId -> parameterManager.markParameterToDelete(paramId, profileCode));
  }

  private void markProfileFunctionsToDelete(String profileCode) {
    // Same selection as for parameters, but markFunctionToDelete receives only the id, not the
    // profile code.
    functionCacheManager.getAll().values().stream()
        .filter(FunctionDto::isHead)
        .filter(fun -> Objects.equals(profileCode, fun.getProfileCode()))
        .map(FunctionDto::getId)
        .distinct()
        .forEach(functionManager::markFunctionToDelete);
  }

  private void removeProfileDomainElementsInSession(String profileCode) {
    // Each child is removed together with the references it carries, still inside the work
    // session.
    for (DomainElementDto element : domainElementService.findAllChildren(profileCode, null)) {
      domainElementService.removeElementAndReferences(element, element.getReferences(), profileCode);
    }
  }

  private void publishWorkSession(String profileCode, int id) {
    String message = Messages.message("profile.deletion.message", new Object[]{profileCode});
    mppFacade.publishWorkSession(id, message);
  }

  /**
   * Profile deletion comes last, so its usage check runs after the profile's types, regions and
   * references in related objects are gone.
   */
  private void removeElementsWithoutSession(String profileCode) {
    removeProfileDomainElements(profileCode);
    removeProfileContextElements(profileCode);
    removeProfileRegions(profileCode);

    domainProfileUtils.clearProfileInAllRelatedObjects(profileCode);
    profileService.deleteProfileIfNotUsedOrThrow(profileCode);
  }

  private void removeProfileDomainElements(String profileCode) {
    // A type's collections are removed before the type itself.
    for (DomainTypeDto type : domainTypeService.getTypesForProfile(profileCode)) {
      for (DomainTypeCollectionDto typeCollection : domainTypeService.getCollectionList(type.getId())) {
        domainTypeService.remove(typeCollection);
      }

      domainTypeService.remove(type);
    }
  }

  private void removeProfileContextElements(String profileCode) {
    for (ContextTypeDto type : contextTypesDefinitionService.getAllTypes(profileCode)) {
      contextTypesDefinitionService.deleteTypeAndItsAttributes(type.getId(), profileCode);
    }
  }

  private void removeProfileRegions(String profileCode) {
    // Each version yields its region's id; removal gets a null controller.
    for (RegionVersion regionVersion : regionService.getAllVersions(profileCode)) {
      Region region = regionVersion.getRegion();
      regionService.removeRegionWithAttachedElements(region.getId(), profileCode, null);
    }
  }
}
