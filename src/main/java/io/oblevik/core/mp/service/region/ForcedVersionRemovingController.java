/*
 * Approves region version removal unconditionally: makeDecision ignores the statistics and calls
 * handler.handleProcess(true). Interruption reasons and processRemove do nothing, and each
 * progress request gets a new LoggingProgressListener.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.mp.service.util.LoggingProgressListener;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ProcessHandler;

import java.util.List;

public class ForcedVersionRemovingController implements RegionVersionRemovingController {

  /**
   * Null until setProcessHandler is called; calling makeDecision before that throws
   * NullPointerException.
   */
  private ProcessHandler handler;

  @Override
  public void interruptionReason(String reason) {
  }

  @Override
  public void makeDecision(List<RegionVersionStatistics> statistics) {
    handler.handleProcess(true);
  }

  @Override
  public void setProcessHandler(ProcessHandler handler) {
    this.handler = handler;
  }

  @Override
  public ProcessProgressListener getProgressListener() {
    return new LoggingProgressListener();
  }

  @Override
  public void processRemove() {

  }
}
