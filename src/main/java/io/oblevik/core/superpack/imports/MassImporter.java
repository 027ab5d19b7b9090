/*
 * Declares the operations an importer of an uploaded file exposes: processing the file while
 * reporting to progress listeners, then reporting its status, a header and its results.
 */
package io.oblevik.core.superpack.imports;

import io.oblevik.core.exception.rights.MissingRightsException;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.service.IntegerProgressListener;

import java.io.IOException;

public interface MassImporter {

    void setProgressListener( ProgressListener progressListener );

    /**
     * May fail with an I/O error, an interruption or a missing-rights error, all passed to the
     * caller.
     */
    void processUploadedFile() throws IOException, InterruptedException, MissingRightsException;

    ImportStatus getImportStatus();

    boolean isDetailProgressActive();

    void setDetailProgressListener( IntegerProgressListener listener );

    boolean showFinishResults();

    String getObjectHeader();

    void handleResult();
}
