package io.oblevik.core.mp.service.sonar;

import java.util.List;

/**
 * Result of inspecting one element ("sonar" report): its issues and overall status.
 */
public interface SonarReportResult {

    String getCode();

    int getIssuesCount();

    List<SonarValidationMessage> getMessages();

    SonarReportResultStatus getStatus();

    String getType();

    String getId();
}
