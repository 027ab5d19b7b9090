/*
 * Read-only projection for findAllByType in both level repositories, exposing only the level's
 * parameter name, flags and work session id.
 */
package io.oblevik.core.mp.dao.parameter.level;

public interface LevelView {

    interface ParameterView {
        String getName();

        boolean isArchive();

        boolean isHead();

        int getWorkSessionId();
    }

    ParameterView getParameter();
}
