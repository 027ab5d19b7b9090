/*
 * Tests ParamSha1Service on three digests: the one stored for a parameter, one freshly computed
 * from its rows, and a rows-only digest compared across parameters. Adding rows changes the
 * computed digest, and calculateAndUpdateParamSha1 then brings the stored value into line with it.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.exception.MissingParameterException;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** P9: the parameter digest. */
class ParameterDigestTest extends ParamJobTestBase {

    @Autowired
    ParamSha1Service sha1Service;

    @Test
    void storedDigestFollowsRowsAfterRecalculation() {
        signIn("params-p9", "PARAMS_P9");
        ParameterDto p = parameterManager.createParameter(definition("params.p9.digest"), "PARAMS_P9");
        String empty = sha1Service.getParamSha1(p.getId()).getSha1();
        // A new empty parameter has the same digest three ways: stored, carried on its DTO, and
        // recomputed.
        assertThat(empty).isEqualTo(p.getDigest()).isEqualTo(sha1Service.calculateParamSha1(p.getId()).getSha1());

        crudService.addRows(p.getId(), List.<String[]>of(row("A", "1")));
        String computed = sha1Service.calculateParamSha1(p.getId()).getSha1();
        assertThat(computed).isNotEqualTo(empty);

        sha1Service.calculateAndUpdateParamSha1(Set.of(p.getId()));
        assertThat(sha1Service.getParamSha1(p.getId()).getSha1()).isEqualTo(computed);
        // A negative id names no parameter, so the calculation throws MissingParameterException
        // instead of returning a digest.
        assertThatThrownBy(() -> sha1Service.calculateParamSha1(-7)).isInstanceOf(MissingParameterException.class);
    }

    @Test
    void rowsDigestIgnoresRowOrder() {
        signIn("params-p9", "PARAMS_P9");
        ParameterDto a = create("params.p9.rowsa", "PARAMS_P9", row("A", "1"), row("B", "2"));
        ParameterDto b = create("params.p9.rowsb", "PARAMS_P9", row("B", "2"), row("A", "1"));
        ParameterDto c = create("params.p9.rowsc", "PARAMS_P9", row("B", "2"), row("A", "3"));

        // a and b hold the same two rows in swapped order and share a digest. c differs in one
        // output value, 3 instead of 1, and gets a different digest, which is also non-empty.
        assertThat(sha1Service.calculateRowsSha1(a)).isEqualTo(sha1Service.calculateRowsSha1(b))
                .isNotEqualTo(sha1Service.calculateRowsSha1(c)).isNotEmpty();
    }
}
