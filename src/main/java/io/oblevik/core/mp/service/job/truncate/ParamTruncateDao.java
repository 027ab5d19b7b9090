/*
 * Database access used when purging parameters. findArchiveParams reads archived parameters older
 * than a cutoff, newest first, into DTOs that carry only id, code and last update.
 * removeParamExternalEntries streams a parameter's entries through the repository to a callback.
 * removeParamEntries deletes one page of entry rows. removeEmptyParameter deletes category links,
 * then level links, then the parameter row. The JdbcTemplate comes from the data source set in the
 * constructor, and getTemplateForJdbc throws if it is absent.
 */
package io.oblevik.core.mp.service.job.truncate;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ParamTruncateDao extends JdbcDaoSupport {

    private static final String NULL_JDBC_TEMPLATE_EXCEPTION_MESSAGE = "jdbcTemplate is required";

    /**
     * The dialect is taken from the registry once per instance and is used to expand the
     * placeholders in the archive query.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    private final ParameterEntryRepository parameterEntryRepository;

    @Autowired
    public ParamTruncateDao(
            @Qualifier("dataSource") final DataSource dataSource,
            final ParameterEntryRepository parameterEntryRepository) {
        this.setDataSource(dataSource);
        this.parameterEntryRepository = parameterEntryRepository;
    }

    void removeParamExternalEntries(final ParameterDto parameter,
            final IntegerProgressListener.ProgressNotifier progressNotifier,
            final IAfterReadRowsAction doAction) {
        parameterEntryRepository.readRows(parameter, null, progressNotifier, doAction, true);
    }

    int removeParamEntries(final int pid, final int count) {
        // Always page 0 of size count. Deleted rows disappear from later reads, so each call takes
        // the next batch. For example, 250 entries with count 100 return 100, 100, 50 and then 0.
        final int firstOnlyPage = 0;
        final List toDelete = parameterEntryRepository.findByParameterId(pid, PageRequest.of(firstOnlyPage, count));
        parameterEntryRepository.deleteAll(toDelete);
        return toDelete.size();
    }

    List<ParameterDto> findArchiveParams(final Date maxLastUpdate) {
        final String sql = createQueryForFindArchiveParams();
        return getTemplateForJdbc().query(sql, (RowMapper<ParameterDto>) (rs, rowNum) -> getParameterDto(rs),
                maxLastUpdate);
    }

    private String createQueryForFindArchiveParams() {
        // The $ and @ tokens are resolved by dialect.parse. The comparison is strict, so a row
        // updated exactly at the cutoff is excluded, and the newest rows come first.
        return dialect.parse("select id, $name, lastupdate from @parameter "
        		+ " where $archive = 1 and lastupdate < ?"
        		+ " order by lastupdate desc");
    }

    private ParameterDto getParameterDto(final ResultSet rs) throws SQLException {
        // Column positions follow the select list: 1 is the id, 2 is the name column (stored as
        // the code) and 3 is lastupdate.
        final int pid = rs.getInt(1);
        final String code = rs.getString(2);
        final Date lastUpdate = rs.getTimestamp(3);
        return toDto(pid, code, lastUpdate);
    }

    private ParameterDto toDto(final int pid, final String code, final Date lastUpdate) {
        final ParameterDto p = new ParameterDto();
        p.setId(pid);
        p.setCode(code);
        p.setLastUpdate(lastUpdate);
        return p;
    }

    void removeEmptyParameter(final int pid) {
        // The link rows that point at the parameter are deleted before the parameter row itself.
        deleteParameterCategories(pid);
        deleteParameterLevels(pid);
        deleteParameter(pid);
    }

    private void deleteParameterCategories(final int pid) {
        final String sql = "delete from parameter_category where parameters_id = ?";
        final int deletedElements = getTemplateForJdbc().update(sql, pid);
        ParamTruncateDao.log.debug("deleted parameter tags: {}", deletedElements);
    }

    private void deleteParameterLevels(final int pid) {
        // A parameter can appear on either side of a level link, so both columns are matched and
        // pid is bound twice.
        final String sql = "delete from parameterlevel where parameter_id_in = ? or parameter_id_out = ?";
        final int deletedElements = getTemplateForJdbc().update(sql, pid, pid);
        ParamTruncateDao.log.debug("deleted parameter levels: {}", deletedElements);
    }

    private void deleteParameter(final int pid) {
        final String sql = "delete from parameter where id = ?";
        final int deletedElements = getTemplateForJdbc().update(sql, pid);
        ParamTruncateDao.log.debug("deleted parameter: {}", deletedElements);
    }

    /**
     * Throws IllegalArgumentException instead of returning null when no template was set up.
     */
    private JdbcTemplate getTemplateForJdbc() {
        return Optional.ofNullable(getJdbcTemplate()).orElseThrow(
                () -> new IllegalArgumentException(ParamTruncateDao.NULL_JDBC_TEMPLATE_EXCEPTION_MESSAGE));
    }

}
