package io.oblevik.core.mp.service.perspective;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.manager.BoundSession;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.worksession.WorkSessionProvider;
import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves parameters, functions and flows of a profile as seen by the current user, using that
 * user's work session when one exists.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ParameterizationProvider {

  private final PerspectiveProvider perspectiveProvider;

  private final ParamCacheManager paramCacheManager;

  private final FunctionCacheManager functionCacheManager;

  private final WorkSessionProvider sessionProvider;

  private static String currentUser() {
    return LoginHelper.getCurrentUserName();
  }

  /**
   * Finds a {@link ParameterDto} that matches the provided {@code paramCode}
   * and {@code profileCode}.
   * @param paramCode parameter code
   * @param profileCode profile code
   * @return parameterization parameter
   */
  public ParameterDto getParameter(String paramCode, String profileCode) {
    // The user name is read once, so the lookup and the session choice use the same name.
    String user = currentUser();
    return perspectiveProvider.getParameter(
        paramCode, true, user, profileCode, getSession(user));
  }

  /**
   * Finds all {@link ParameterDto}s that match the provided {@code profileCode}.
   * @param profileCode profile code
   * @return parameterization parameters
   */
  public List<ParameterDto> getParameters(String profileCode) {
    // One lookup per cached parameter code, each reading the current user and session again. Codes
    // that resolve to null for this profile are dropped, so an empty cache gives an empty list.
    return paramCacheManager.getCodes().stream()
        .map(code -> getParameter(code, profileCode))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Finds a {@link FunctionDto} that matches the provided {@code functionCode}
   * and {@code profileCode}.
   * @param functionCode function code
   * @param profileCode profile code
   * @return parameterization function
   */
  public FunctionDto getFunction(String functionCode, String profileCode) {
    String user = currentUser();
    return perspectiveProvider.getFunction(functionCode, true,
        user, profileCode, getSession(user));
  }

  /**
   * Finds all {@link FunctionDto}s that match the provided {@code profileCode}
   * and that are not of type {@link FunctionType#FLOW}.
   * @param profileCode profile code
   * @return parameterization functions
   */
  public List<FunctionDto> getFunctions(String profileCode) {
    return getFunctionStream(profileCode)
        .filter(f -> !FunctionType.FLOW.isEqualTo(f.getType()))
        .collect(Collectors.toList());
  }

  /**
   * Finds all {@link FunctionDto}s that match the provided {@code profileCode}
   * and that are of type {@link FunctionType#FLOW}.
   * @param profileCode profile code
   * @return parameterization flows
   */
  public List<FunctionDto> getFlows(String profileCode) {
    return getFunctionStream(profileCode)
        .filter(f -> FunctionType.FLOW.isEqualTo(f.getType()))
        .collect(Collectors.toList());
  }

  /**
   * Shared by getFunctions and getFlows. Each call resolves every cached function code again, so
   * the two lists come from separate passes over the cache.
   */
  private Stream<FunctionDto> getFunctionStream(String profileCode) {
    return functionCacheManager.getCodes().stream()
        .map(code -> getFunction(code, profileCode))
        .filter(Objects::nonNull);
  }

  /**
   * A session bound to the thread wins only if it belongs to this user. A bound wrapper holding a
   * null session returns null with no fallback. A session bound for another user is ignored and
   * the user's own session is looked up instead, giving null if there is none.
   */
  private WorkSession getSession(String user) {
    BoundSession wrapper = SessionManager.getBoundSession();
    if (wrapper != null) {
      WorkSession session = wrapper.session();
      if (session == null) {
        return null;
      }
      if (Objects.equals(session.getUserName(), user)) {
        return session;
      }
    }
    return sessionProvider.get(false, user).orElse(null);
  }
}
