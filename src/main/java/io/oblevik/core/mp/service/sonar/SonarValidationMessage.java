package io.oblevik.core.mp.service.sonar;

/**
 * One issue of an inspection report: text, position (and the message key describing what the
 * position is) and result level.
 */
public interface SonarValidationMessage {

    String getMessage();

    String getPosition();

    String getPositionTypeMessageKey();

    String getValidationResult();
}
