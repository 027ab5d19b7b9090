/*
 * Checks how UserCacheEntry sorts a flat list of right codes into category and domain rights, each
 * split into read and write.
 */
package io.oblevik.common.security.cache;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class UserCacheEntryTest {

    @Test
    void sortsRightCodesIntoCategoryAndDomainRights() {
        // PAR codes are expected as category rights and PROD codes as domain rights, split by R or
        // W; OTHER fits no group and is expected in none of the four.
        UserCacheEntry entry = new UserCacheEntry(List.of("PAR_R", "PAR_R_ALL", "PAR_R_CAT_FINANCE", "PAR_W",
                "PAR_W_CAT_FINANCE", "PROD_R_ALL", "PROD_R_MOTOR", "PROD_W_MOTOR", "OTHER"));

        assertThat(entry.getCategoryReadRights()).containsExactlyInAnyOrder("PAR_R", "PAR_R_ALL", "PAR_R_CAT_FINANCE");
        assertThat(entry.getCategoryWriteRights()).containsExactlyInAnyOrder("PAR_W", "PAR_W_CAT_FINANCE");
        assertThat(entry.getDomainReadRights()).containsExactlyInAnyOrder("PROD_R_ALL", "PROD_R_MOTOR");
        assertThat(entry.getDomainWriteRights()).containsExactly("PROD_W_MOTOR");
    }
}
