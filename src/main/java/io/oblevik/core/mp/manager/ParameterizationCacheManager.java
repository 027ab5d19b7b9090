/*
 * Contract for caches that hand out sessions by id and their groups by code; both results are
 * declared not null.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.manager.group.CodeGroup;
import io.oblevik.core.mp.manager.group.GroupElement;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public interface ParameterizationCacheManager<T extends CodeGroup<? extends GroupElement>> {
    @NotNull
    Session getSession(int sid);

    @NotNull
    List<T> getCodeGroups();
}
