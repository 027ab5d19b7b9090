/*
 * Lets a caller steer region version removal: it receives a process handler, the version
 * statistics to decide on and any interruption reason, and it supplies a progress listener.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ProcessHandler;

import java.util.List;

public interface RegionVersionRemovingController {

  void interruptionReason(String reason);

  void makeDecision(List<RegionVersionStatistics> statistics);

  void setProcessHandler(ProcessHandler handler);

  ProcessProgressListener getProgressListener();

  void processRemove();
}
