/*
 * Builds SQL for the external storage table: deleting and reading rows by a list of ids, and
 * finding ids whose value matches a pattern. Every statement passes through the injected
 * DialectTemplate before it is returned.
 */
package io.oblevik.core.mp.dao.query;

import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalStorageQueryBuilder {

    private final MpHelper helper = new MpHelper();
    private DialectTemplate dialectTemplate;

    @Autowired
    public ExternalStorageQueryBuilder(DialectTemplate dialectTemplate) {
        this.dialectTemplate = dialectTemplate;
    }

    /**
     * helper.createInListPattern emits the placeholders for that many ids, so the caller must bind
     * exactly that many values.
     */
    public String deleteByIdSqlStatement(int deletedEntriesCount) {
        return parse("delete from @externalstorage where id in("
                + helper.createInListPattern(deletedEntriesCount)  + ")");
    }

    public String findIdsByValueLikeSqlStatement() {
        // Applying lower to both sides makes the match case-insensitive; the pattern is bound
        // under the name searchValue.
        return parse("select id from @externalstorage where lower(value) like lower(:searchValue)");
    }

    public String findIdsAndValuesSqlStatement(int entriesIdsCount) {
        return parse("select id, value from @externalstorage where id in("
                + helper.createInListPattern(entriesIdsCount) + ")");
    }

    private String parse(String sql) {
        return dialectTemplate.parse(sql);
    }
}
