/*
 * Mutable record of one file read: the reader sets the status and model, the source path stays
 * fixed, and each instance owns its message composer, so each read's messages stay separate.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.model.FunctionModel;

import java.nio.file.Path;

public final class FunctionReadingResult {

    private GeneralImportStatus status;

    private final Path sourcePath;

    private final ImportMessageComposer messageComposer = new ImportMessageComposer();

    private FunctionModel functionModel;

    public FunctionReadingResult(GeneralImportStatus status, Path path) {
        this.status = status;
        this.sourcePath = path;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public FunctionModel getFunctionModel() {
        return functionModel;
    }

    public GeneralImportStatus getStatus() {
        return status;
    }

    public void setFunctionModel(FunctionModel functionModel) {
        this.functionModel = functionModel;
    }

    public void setStatus(GeneralImportStatus status) {
        this.status = status;
    }

    public ImportMessageComposer getMessageComposer() {
        return messageComposer;
    }

    /**
     * Package-private: renders the collected messages as one string.
     */
    String getMessage() {
        return messageComposer.toString();
    }

}
