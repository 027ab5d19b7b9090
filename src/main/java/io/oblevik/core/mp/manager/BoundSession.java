package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.worksession.WorkSession;

/**
 * Work session bound to the current thread (see SessionManager.bind); the session may be null,
 * meaning the thread runs explicitly without a session.
 */
public record BoundSession(WorkSession session) {

  public boolean active() {
    return session != null;
  }
}
