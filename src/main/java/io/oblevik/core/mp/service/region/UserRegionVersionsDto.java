/*
 * Pairs a region code with a user's versions in that region; Lombok generates the all-arguments
 * constructor and getters.
 */
package io.oblevik.core.mp.service.region;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class UserRegionVersionsDto {
    private String regionCode;
    private List<UserVersionDto> versions;
}
