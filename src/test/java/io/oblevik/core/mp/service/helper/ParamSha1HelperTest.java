/*
 * Checks ParamSha1Helper's SHA-1 digests. Each row digest covers the cell values, and the matrix
 * digest is built from row digests regardless of their order. It equals what
 * ParamSha1ServiceImpl.calculateRowsSha1 computes from stored row digests. The header digest
 * depends on the parameter definition and not on id, timestamps or a stored digest. The service
 * reads stored digests through a ParameterJdbcDao whose one query is overridden.
 */
package io.oblevik.core.mp.service.helper;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerators;
import io.oblevik.core.mp.service.job.digest.ParamSha1ServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class ParamSha1HelperTest {

    @Test
    void matrixDigestOfImportedRowsEqualsTheDigestOfStoredRows() {
        List<String[]> rows = List.of(
                new String[] {"A", "1", "x"},
                new String[] {"B", "2", null},
                new String[] {"C", "", "z"});
        // Row digests computed as they would be stored for each imported row.
        List<String> rowDigests = new ArrayList<>();
        for (String[] row : rows) {
            rowDigests.add(ParamSha1Helper.getRowSha1(row));
        }
        List<String> storedInOtherOrder = new ArrayList<>(rowDigests);
        // Reversed, so equality shows the matrix digest does not depend on the order rows are
        // stored in.
        java.util.Collections.reverse(storedInOtherOrder);

        ParamSha1ServiceImpl service = serviceReading(storedInOtherOrder);
        ParameterDto parameter = new ParameterDto(7, "rate", 0);

        assertThat(ParamSha1Helper.getMatrixSha1(rowDigests)).isEqualTo(service.calculateRowsSha1(parameter));
        // With no rows both sides give the same result, an empty string.
        assertThat(ParamSha1Helper.getMatrixSha1(List.of())).isEqualTo(serviceReading(List.of()).calculateRowsSha1(parameter))
                .isEmpty();
    }

    @Test
    void rowDigestIgnoresPaddingButNotCellBoundaries() {
        // Trailing null or "" cells do not change the digest, and a null cell inside the row
        // equals "".
        assertThat(ParamSha1Helper.getRowSha1("a", "b", null, "")).isEqualTo(ParamSha1Helper.getRowSha1("a", "b"));
        assertThat(ParamSha1Helper.getRowSha1("a", null, "c")).isEqualTo(ParamSha1Helper.getRowSha1("a", "", "c"));
        // Cell boundaries and order count: "ab","c" differs from "a","bc", and "a","b" from
        // "b","a".
        assertThat(ParamSha1Helper.getRowSha1("ab", "c")).isNotEqualTo(ParamSha1Helper.getRowSha1("a", "bc"));
        assertThat(ParamSha1Helper.getRowSha1("a", "b")).isNotEqualTo(ParamSha1Helper.getRowSha1("b", "a"));
        // 40 hex characters, the 160 bits of a SHA-1.
        assertThat(ParamSha1Helper.getRowSha1("a")).hasSize(40);
    }

    @Test
    void headerDigestFollowsDefinitionNotBookkeeping() {
        ParameterDto p = parameter("rate", "P1");
        ParameterDto sameDefinition = parameter("rate", "P1");
        // Id, last update and stored digest are changed, yet the header digest and the serialized
        // metadata stay equal.
        sameDefinition.setId(99);
        sameDefinition.setLastUpdate(new Date(0));
        sameDefinition.setDigest("old");
        assertThat(ParamSha1Helper.getHeaderSha1(sameDefinition)).isEqualTo(ParamSha1Helper.getHeaderSha1(p));
        assertThat(ParamSha1Helper.serializeParamMetadata(sameDefinition)).isEqualTo(ParamSha1Helper.serializeParamMetadata(p));

        ParameterDto otherLevelType = parameter("rate", "P1");
        // Changing an output level's type changes the header digest.
        otherLevelType.getOutputLevels().get(0).setType("number");
        assertThat(ParamSha1Helper.getHeaderSha1(otherLevelType)).isNotEqualTo(ParamSha1Helper.getHeaderSha1(p));

        ParameterDto otherProfile = parameter("rate", "P2");
        // The profile code enters getHeaderSha1 but not getHeaderSha1ForExtract.
        assertThat(ParamSha1Helper.getHeaderSha1(otherProfile)).isNotEqualTo(ParamSha1Helper.getHeaderSha1(p));
        assertThat(ParamSha1Helper.getHeaderSha1ForExtract(otherProfile)).isEqualTo(ParamSha1Helper.getHeaderSha1ForExtract(p));

        String header = ParamSha1Helper.getHeaderSha1(p);
        // The same header combined with different second parts gives different digests.
        assertThat(ParamSha1Helper.getSha1(header, "m1")).isNotEqualTo(ParamSha1Helper.getSha1(header, "m2"));
    }

    private static ParameterDto parameter(String code, String profile) {
        ParameterDto p = new ParameterDto(1, code, 0);
        p.setProfileCode(profile);
        InputLevelDto in = new InputLevelDto();
        in.setCode("age");
        in.setType("integer");
        in.setMatcher("between");
        p.getInputLevels().add(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("value");
        out.setType("string");
        p.getOutputLevels().add(out);
        return p;
    }

    private static ParamSha1ServiceImpl serviceReading(List<String> storedRowDigests) {
        // The data source is never queried; the one overridden method returns a copy of the given
        // digests for any parameter id.
        ParameterJdbcDao dao = new ParameterJdbcDao(new DriverManagerDataSource(), new SequenceStyleGenerators(null)) {
            @Override
            public List<String> getAllEntrySha1ForParameter(int pid) {
                return new ArrayList<>(storedRowDigests);
            }
        };
        // The other service dependencies are null, and calculateRowsSha1 works without them in
        // these tests.
        return new ParamSha1ServiceImpl(null, null, null, dao);
    }
}
