package io.oblevik.core.mp.service.helper;

/**
 * A temporary parameter copy (pid, code) and the id of the parameter it was copied from.
 */
public record ParamInfoOrigin(int pid, String code, int pidOrigin) {
}
