/*
 * Makes Hibernate's HSQL dialect emit the column type "clob" for CLOB columns and leaves every
 * other type to the parent dialect.
 */
package io.oblevik.core.sqldialect;

import java.sql.Types;

import org.hibernate.dialect.HSQLDialect;

public class MppHsqlDialect extends HSQLDialect {

    @Override
    protected String columnType( int sqlTypeCode ) {
        // 2005 is java.sql.Types.CLOB
        if (sqlTypeCode == Types.CLOB) {
            return "clob";
        }
        return super.columnType( sqlTypeCode );
    }

}
