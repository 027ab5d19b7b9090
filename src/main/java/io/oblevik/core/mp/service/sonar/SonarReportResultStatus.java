/*
 * Overall status of one inspection report: OK or ERR.
 */
package io.oblevik.core.mp.service.sonar;

public enum SonarReportResultStatus {
    OK, ERR
}
