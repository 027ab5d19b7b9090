package io.oblevik.core.snapshot.job.exp;

/**
 * This exception is used to notify about problems during export of snapshot.
 */
public class ExportSnapshotException extends RuntimeException {
  private static final String DEFAULT_INTERRUPTED_MESSAGE = "Snapshot job was interrupted.";

  public ExportSnapshotException(String message) {
    super(message);
  }

  public ExportSnapshotException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * All interruption points share this fixed message.
   */
  public static ExportSnapshotException interrupted() {
    return new ExportSnapshotException(DEFAULT_INTERRUPTED_MESSAGE);
  }
}
