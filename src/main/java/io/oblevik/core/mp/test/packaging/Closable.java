/*
 * Lets implementers close a resource without propagating errors: a null resource is skipped, and
 * any exception from closing is logged at debug level and swallowed.
 */
package io.oblevik.core.mp.test.packaging;

import java.io.Closeable;

import org.slf4j.Logger;

public interface Closable {

    default void closeQuietly(Closeable closeable, Logger logger) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            logger.debug("Error to close resource", ex);
        }
    }
}
