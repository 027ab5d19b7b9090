/*
 * Checks read and write rights on parameters through TagAccessService and the messages
 * TagAuthFacade builds from them. Each test creates tags or profile-bound parameters as an
 * administrator, then signs in as a plain user and asks the same questions again. The first test
 * covers access-control tags; the second covers parameters tied to a profile.
 */
package io.oblevik.jobs.user;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.tag.TagAccessService;
import io.oblevik.core.mp.service.tag.TagAuthFacade;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.jobs.imports.ExcelJobSupport;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * U1: may the signed-in user read or write an element, and which tags block an edit. An
 * administrator holds the *_ALL rights; a plain user holds PAR_R/PAR_W only.
 */
class TagAccessRightsJobTest extends ExcelJobSupport {

    @Autowired
    TagAccessService tagAccessService;
    @Autowired
    TagAuthFacade tagAuthFacade;
    @Autowired
    TagService tagService;

    /**
     * Adds an active tag with a unique name, then reads it back by name and returns the stored
     * form.
     */
    private TagDto tag(boolean accessControl) {
        TagDto tag = new TagDto();
        tag.setName(unique(accessControl ? "SECRET" : "PLAIN"));
        tag.setActive(true);
        tag.setAccessControl(accessControl);
        tagService.add(tag);
        return tagService.get(tag.getName()).orElseThrow();
    }

    /**
     * Wraps the tags in a mutable ArrayList, since the categories list must be a list of its own
     * rather than the fixed list List.of returns.
     */
    private static ParameterDto parameter(String profile, TagDto... tags) {
        ParameterDto parameter = new ParameterDto(0, unique("par"), 0);
        parameter.setProfileCode(profile);
        parameter.setCategories(new java.util.ArrayList<>(List.of(tags)));
        return parameter;
    }

    @Test
    void accessControlTagBlocksAPlainUserButNotAnAdministrator() {
        signIn("acc-admin", null);
        TagDto secret = tag(true);
        TagDto plain = tag(false);
        ParameterDto tagged = parameter(null, plain, secret);

        // The administrator can write the parameter despite its access-control tag, and the facade
        // lists no missing rights.
        assertThat(tagAccessService.checkParWriteRight(tagged)).isTrue();
        assertThat(tagAuthFacade.getUserMissingRightsToModifyParameter(tagged)).isEmpty();

        signInPlainUser("acc-plain", null);
        // A plain tag alone allows the write. Adding the access-control tag denies both the write
        // and the read. The missing right is reported as the tag itself, and the facade reports it
        // as "PAR_W_CAT_" followed by the tag name.
        assertThat(tagAccessService.checkParWriteRight(List.of(plain))).isTrue();
        assertThat(tagAccessService.checkParWriteRight(List.of(plain, secret))).isFalse();
        assertThat(tagAccessService.checkParReadRight(List.of(secret))).isFalse();
        assertThat(tagAccessService.getUserMissingParWriteRights(tagged)).containsExactly(secret);
        assertThat(tagAuthFacade.getUserMissingRightsToModifyParameter(tagged)).containsExactly("PAR_W_CAT_" + secret.getName());
    }

    @Test
    void profileElementsNeedAProfileRight() {
        String profile = unique("ACCP");
        signIn("acc-admin", profile);
        ParameterDto inProfile = parameter(profile);
        assertThat(tagAccessService.checkParReadRight(inProfile)).isTrue();

        signInPlainUser("acc-plain", profile);
        // The plain user has no right on this profile, so reading and writing are both denied. A
        // parameter without a profile can be read, and the facade names "PROD_W_" followed by the
        // profile as the missing right.
        assertThat(tagAccessService.checkParReadRight(inProfile)).isFalse();
        assertThat(tagAccessService.checkParWriteRight(inProfile)).isFalse();
        assertThat(tagAccessService.checkParReadRight(parameter(null))).isTrue();
        assertThat(tagAuthFacade.getUserMissingRightsToModifyParameter(inProfile)).containsExactly("PROD_W_" + profile);
        // the check for another login reads that user's rights, not the signed-in one's
        assertThat(tagAccessService.checkParReadRight("acc-admin", inProfile)).isTrue();
    }
}
