/*
 * Contract for rebasing: findElementsToRebase builds a RebaseStatus for a session while reporting
 * progress, and rebaseElements applies such a status.
 */
package io.oblevik.core.rebase;

import io.oblevik.core.mp.api.dto.worksession.RebaseStatus;
import io.oblevik.core.mp.service.util.ProcessProgressListener;

public interface RebaseService {

    RebaseStatus findElementsToRebase(int currentSessionId, ProcessProgressListener processProgressListener);

    void rebaseElements(RebaseStatus rebaseStatus);
}
