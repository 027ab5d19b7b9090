/*
 * Immutable pair of a message type and its text.
 */
package io.oblevik.core.mp.service.function.rhino.testinvoker;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class TestMessage {
    private final TestMessageType type;
    private final String message;
}
