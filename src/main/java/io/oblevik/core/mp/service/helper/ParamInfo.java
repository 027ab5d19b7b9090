package io.oblevik.core.mp.service.helper;

/**
 * Id and code of a temporary parameter copy prepared for a region version.
 */
public record ParamInfo(int pid, String code) {

    @Override
    public String toString() {
        return code + "#" + pid;
    }
}
