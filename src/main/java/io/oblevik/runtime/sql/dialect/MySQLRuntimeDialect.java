package io.oblevik.runtime.sql.dialect;

/**
 * MySQL and MariaDB: table names keep their exact spelling (case-sensitive on most servers) and
 * marked columns are back-quoted.
 */
public class MySQLRuntimeDialect extends RuntimeDialect {

    @Override
    public String getName() {
        return "mysql";
    }

    @Override
    public String column(String name) {
        return "`" + name + "`";
    }

    @Override
    protected String quoteTable(String physicalName) {
        return "`" + physicalName + "`";
    }
}
