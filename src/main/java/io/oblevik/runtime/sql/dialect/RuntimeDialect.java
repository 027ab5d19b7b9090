package io.oblevik.runtime.sql.dialect;

import java.util.Locale;
import java.util.Map;

/**
 * How the SQL markers of DialectTemplate are rendered on one database: "@name" becomes the
 * physical table (optionally schema-qualified), "$name" a column name safe to use even when it is
 * an SQL word.
 */
public abstract class RuntimeDialect {

    /**
     * Physical table names as Hibernate creates them (entity name, standard physical naming), by
     * lower-case marker name. Databases that compare table names case-sensitively (MySQL on Linux)
     * need the exact spelling; names not listed are used as written.
     */
    private static final Map<String, String> TABLES = Map.ofEntries(
            Map.entry("parameter", "Parameter"),
            Map.entry("parameterentry", "ParameterEntry"),
            Map.entry("parameterlevel", "ParameterLevel"),
            Map.entry("parameter_category", "Parameter_Category"),
            Map.entry("externalstorage", "ExternalStorage"),
            Map.entry("worksession", "WorkSession"),
            Map.entry("worksessionelement", "WorkSessionElement"),
            Map.entry("region", "Region"),
            Map.entry("regionversion", "RegionVersion"),
            Map.entry("regionversionschedule", "RegionVersionSchedule"),
            Map.entry("userregionversion", "UserRegionVersion"),
            Map.entry("domainelement", "DomainElement"),
            Map.entry("domainelementattribute", "DomainElementAttribute"),
            Map.entry("domainelementextraattr", "DomainElementExtraAttr"),
            Map.entry("domainelement_category", "DomainElement_Category"),
            Map.entry("domainreference", "DomainReference"),
            Map.entry("domaintype", "DomainType"),
            Map.entry("domaintypecollection", "DomainTypeCollection"),
            Map.entry("domaintypeattribute", "DomainTypeAttribute"),
            Map.entry("category", "Category"),
            Map.entry("hyp_function", "HYP_FUNCTION"),
            Map.entry("functionimpl", "FunctionImpl"),
            Map.entry("diagnostic_call_stack_report", "DIAGNOSTIC_CALL_STACK_REPORT"));

    public abstract String getName();

    public String table(String schema, String name) {
        String physical = quoteTable(TABLES.getOrDefault(name.toLowerCase(Locale.ROOT), name));
        return schema == null || schema.isBlank() ? physical : schema.trim() + "." + physical;
    }

    public String column(String name) {
        return name;
    }

    protected String quoteTable(String physicalName) {
        return physicalName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
