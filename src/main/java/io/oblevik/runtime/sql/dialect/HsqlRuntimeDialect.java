package io.oblevik.runtime.sql.dialect;

/**
 * HSQLDB: unquoted names fold to upper case, as the tables Hibernate creates do; words such as
 * name, type, code, status or property are accepted as plain column names.
 */
public class HsqlRuntimeDialect extends RuntimeDialect {

    @Override
    public String getName() {
        return "hsqldb";
    }
}
