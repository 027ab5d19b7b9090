/*
 * Wraps one GlobalSearchDto as the currently opened search; Lombok @Data adds the accessors,
 * equality and toString.
 */
package io.oblevik.core.mp.api.dto.search.global;

import lombok.Data;

/**
 * Holds the currently opened global search.
 */
@Data
public class OpenGlobalSearchDto {

    private GlobalSearchDto globalSearchDto;

    public OpenGlobalSearchDto(GlobalSearchDto globalSearchDto) {
        this.globalSearchDto = globalSearchDto;
    }
}
