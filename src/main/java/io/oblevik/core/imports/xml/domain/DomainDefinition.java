/*
 * Root object of the domain XML. JAXB binds the three fields directly in propOrder sequence; a
 * section missing from the file stays null.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

/**
 * Root of a domain XML file (element "domainDefinition").
 */
@Getter
@Setter
@XmlRootElement(name = "domainDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainDefinition", propOrder = {"exportType", "domainTypes", "domainElements"})
public class DomainDefinition {

    // Tells the importer whether element sections are expected alongside the types.
    private ExportType exportType;
    private DomainTypes domainTypes;
    private DomainElements domainElements;
}
