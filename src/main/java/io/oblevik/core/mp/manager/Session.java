/*
 * Holds the pending changes of one work session id: parameters and functions each sit in their own
 * ActionContainer, split into items marked for update and items marked for delete. Every method
 * delegates to one of the two containers, chosen by argument type or method name.
 * ParamCacheManager adds update marks on put and delete marks on markParameterToDelete, and
 * removes marks by id on remove or revertDelete.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Session {

    private final ActionContainer<ParameterDto> parameterContainer = new ActionContainer<>();
    private final ActionContainer<FunctionDto> functionContainer = new ActionContainer<>();

    /**
     * Read only by toString.
     */
    private final int sid;

    public Session(int sid) {
        this.sid = sid;
    }

    public ActionContainer<ParameterDto> getParams() {
        return parameterContainer;
    }

    public ActionContainer<FunctionDto> getFunctions() {
        return functionContainer;
    }

    public void setToUpdate(ParameterDto p) {
        parameterContainer.setToUpdate(p);
    }

    public void setToUpdate(FunctionDto f) {
        functionContainer.setToUpdate(f);
    }

    public void setToDelete(ParameterDto p) {
        parameterContainer.setToDelete(p);
    }

    public void setToDelete(FunctionDto f) {
        functionContainer.setToDelete(f);
    }

    public List<ParameterDto> getParamsToUpdate() {
        return parameterContainer.getToUpdate();
    }

    public List<FunctionDto> getFunctionsToUpdate() {
        return functionContainer.getToUpdate();
    }

    public List<ParameterDto> getParamsToDelete() {
        return parameterContainer.getToDelete();
    }

    public List<FunctionDto> getFunctionsToDelete() {
        return functionContainer.getToDelete();
    }

    /**
     * These checks go by code and version number rather than by id.
     */
    public boolean isParamMarkedToUpdate(String code, String ver) {
        return parameterContainer.isToUpdate(code, ver);
    }

    public boolean isFunctionMarkedToUpdate(String code, String ver) {
        return functionContainer.isToUpdate(code, ver);
    }

    public boolean isParamMarkedToDelete(String code, String ver) {
        return parameterContainer.isToDelete(code, ver);
    }

    public boolean isFunctionMarkedToDelete(String code, String ver) {
        return functionContainer.isToDelete(code, ver);
    }

    /**
     * Called by ParamCacheManager when a parameter is removed from the cache and when a delete is
     * reverted.
     */
    public void removeParameter(int pid) {
        log.debug("enter removeParameter, pid={}", pid);
        parameterContainer.remove(pid);
    }

    public void removeFunction(int fid) {
        log.debug("enter removeFunction, fid={}", fid);
        functionContainer.remove(fid);
    }

    /**
     * True only when neither container holds anything.
     */
    public boolean isEmpty() {
        return parameterContainer.isEmpty() && functionContainer.isEmpty();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Session[sid=").append(sid);
        sb.append(" content:");
        // Empty containers are left out, so a session with nothing pending prints as Session[sid=N
        // content:].
        if (!parameterContainer.isEmpty()) {
            sb.append("\nparam container: ").append(parameterContainer);
        }
        if (!functionContainer.isEmpty()) {
            sb.append("\nfunction container: ").append(functionContainer);
        }
        sb.append(']');
        return sb.toString();
    }
}
