/*
 * A single-method interface that hands a ProfileVisitor its nodes; it can be implemented with a
 * lambda.
 */
package io.oblevik.core.snapshot.model.visitor;

import java.io.IOException;

@FunctionalInterface
public interface ProfileVisitable {

    void accept(ProfileVisitor visitor) throws IOException;
}
