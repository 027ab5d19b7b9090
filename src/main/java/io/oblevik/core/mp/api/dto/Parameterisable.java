/*
 * Read-only view of an item with a code, region, region version, profile and categories, given
 * both as tag objects and as names.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.core.mp.api.dto.category.TagDto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public interface Parameterisable {

    int getId();

    @NotNull String getCode();

    String getRegionCode();

    String getRegionVersionNumber();

    String getProfileCode();

    List<TagDto> getCategories();

    List<String> getCategoriesNames();
}
