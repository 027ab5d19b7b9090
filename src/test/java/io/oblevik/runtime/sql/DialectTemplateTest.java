package io.oblevik.runtime.sql;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.sql.dialect.HsqlRuntimeDialect;
import io.oblevik.runtime.sql.dialect.MySQLRuntimeDialect;
import io.oblevik.runtime.sql.dialect.RuntimeDialect;

import org.junit.jupiter.api.Test;

class DialectTemplateTest {

    private static DialectTemplate template(RuntimeDialect dialect, String schema) {
        DialectTemplate template = new DialectTemplate(dialect);
        template.setSchema(schema);
        return template;
    }

    @Test
    void hsqldbRendersTablesByEntityNameAndColumnsBare() {
        DialectTemplate t = template(new HsqlRuntimeDialect(), null);

        assertThat(t.parse("select id, $name, lastupdate from @parameter where p.$archive=false"))
                .isEqualTo("select id, name, lastupdate from Parameter where p.archive=false");
        assertThat(t.parse("select * from @Parameterentry pe join @WorkSession ws on 1=1 join @worksessionelement e"))
                .isEqualTo("select * from ParameterEntry pe join WorkSession ws on 1=1 join WorkSessionElement e");
        assertThat(t.parse("update @PARAMETER set LASTUPDATE = ? where ID = ?"))
                .isEqualTo("update Parameter set LASTUPDATE = ? where ID = ?");
    }

    @Test
    void unknownTablesKeepTheirSpellingAndSchemaQualifiesTables() {
        assertThat(template(new HsqlRuntimeDialect(), null).parse("select * from @my_table"))
                .isEqualTo("select * from my_table");
        assertThat(template(new HsqlRuntimeDialect(), " app ").parse("select $code from @region r"))
                .isEqualTo("select code from app.Region r");
    }

    @Test
    void mysqlQuotesTablesAndMarkedColumns() {
        DialectTemplate t = template(new MySQLRuntimeDialect(), "db");

        assertThat(t.parse("select wse.$code from @worksessionelement wse where wse.$type = ?"))
                .isEqualTo("select wse.`code` from db.`WorkSessionElement` wse where wse.`type` = ?");
    }

    @Test
    void literalsPlaceholdersAndJpqlPassUnchanged() {
        DialectTemplate t = template(new MySQLRuntimeDialect(), null);

        assertThat(t.parse("select id from x where status = 'a@b $c' and v = :searchValue and n = ?"))
                .isEqualTo("select id from x where status = 'a@b $c' and v = :searchValue and n = ?");
        assertThat(t.parse("select \"@odd\" from y where s = 'it''s @x'"))
                .isEqualTo("select \"@odd\" from y where s = 'it''s @x'");
        assertThat(t.parse("select pe from ParameterEntry pe where pe.parameter.id = :pid"))
                .isEqualTo("select pe from ParameterEntry pe where pe.parameter.id = :pid");
        assertThat(t.parse("where a = @ 1 or b = $ 2")).isEqualTo("where a = @ 1 or b = $ 2");
        assertThat(t.parse(null)).isNull();
    }

    @Test
    void registryPicksDialectFromProductName() {
        assertThat(DialectRegistry.forProductName("MySQL")).isInstanceOf(MySQLRuntimeDialect.class);
        assertThat(DialectRegistry.forProductName("MariaDB")).isInstanceOf(MySQLRuntimeDialect.class);
        assertThat(DialectRegistry.forProductName("HSQL Database Engine")).isInstanceOf(HsqlRuntimeDialect.class);
    }
}
