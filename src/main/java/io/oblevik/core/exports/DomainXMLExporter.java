/*
 * Builds the DomainDefinition that AbstractXMLExporter.marshal turns into XML. The constructor
 * used sets the scope: all data, one product, or definitions only. createRootElement reports
 * progress steps, sets the export type and loads domain types for profileCode. Unless the export
 * is definitions only, it then loads elements; a cancel seen after the types skips the rest.
 */
package io.oblevik.core.exports;

import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.ExportType;
import io.oblevik.core.mp.service.domain.DomainExpImpService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

/**
 * exports domain elements and types
 */
public class DomainXMLExporter extends AbstractXMLExporter<DomainDefinition> {

    private DomainExpImpService exportService;
    private Integer productId;
    private boolean onlyDefinition = false;
    private boolean canceled;
    /**
     * Profile queried for types and elements; the currentProfileCode given to createRootElement is
     * passed only to findAllElements.
     */
    private String profileCode;

    public DomainXMLExporter(DomainExpImpService exportService, String profileCode) {
        this.exportService = exportService;
        this.profileCode = profileCode;
    }

    /**
     * onlyDefinition stays false here, so elements are loaded with this product id passed to the
     * service.
     */
    public DomainXMLExporter(DomainExpImpService exportService, String profileCode, Integer productId) {
        this(exportService, profileCode);
        this.productId = productId;
    }

    public DomainXMLExporter(DomainExpImpService exportService, String profileCode, boolean onlyDefinition) {
        this(exportService, profileCode);
        this.onlyDefinition = onlyDefinition;
    }

    @Override
    public void createRootElement(ProgressListener progressListener, String currentProfileCode) {

        progressListener.nextFile(Messages.message("domain.export.step1"));

        this.rootElement = this.createDomainDefinition(this.productId, this.onlyDefinition);
        this.rootElement.setDomainTypes(this.exportService.findTypes(profileCode));

        // Returning here leaves a root with types but no elements, and steps 2 and 3 are not
        // reported.
        if (this.canceled) {
            return;
        }

        progressListener.nextFile(Messages.message("domain.export.step2"));

        if (!onlyDefinition) {
            this.rootElement.setDomainElements(this.exportService.findAllElements(profileCode, this.productId, currentProfileCode));
        }

        progressListener.nextFile(Messages.message("domain.export.step3"));
    }

    /**
     * productId is tested first; no constructor sets both it and onlyDefinition, so each
     * constructor yields one export type.
     */
    private DomainDefinition createDomainDefinition(Integer productId, boolean onlyDefinition) {
        DomainDefinition dd = new DomainDefinition();
        if (productId != null) {
            dd.setExportType(ExportType.SINGLE_PRODUCT);
        } else if (onlyDefinition) {
            dd.setExportType(ExportType.DEFINITION_ONLY);
        } else {
            dd.setExportType(ExportType.ALL);
        }
        return dd;
    }

    @Override
    protected String getRootElementName() {
        // Used as the unqualified tag name of the XML root.
        return "domainDefinition";
    }

    @Override
    protected Class getRootElementClass() {
        return DomainDefinition.class;
    }

    @Override
    public void setCancel() {
        this.canceled = true;
    }

}
