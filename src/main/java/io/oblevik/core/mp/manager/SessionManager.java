/*
 * Attaches a WorkSession and an element group id to the calling thread through ThreadLocal fields,
 * so static calls anywhere on that thread can read them without passing them along. Group ids come
 * from a sequence generator that Spring sets into a static field when the bean is wired. openGroup
 * and closeGroup must alternate on a thread, while setCurrentGroupId writes the id with no check.
 * Values stay with the thread until unbind or closeGroup removes them, which matters on pooled
 * threads.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerator;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerators;
import io.oblevik.core.mp.idgenerator.Sequences;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for additional info stored in a thread context
 * for work session operations.
 */
@Slf4j
@Component
public class SessionManager {

    private static final ThreadLocal<BoundSession> currentSession = new ThreadLocal<>();
    private static final ThreadLocal<Integer> groupIdentifier = new ThreadLocal<>();
    /**
     * Static yet set by an instance setter, so openGroup works only after this bean has been
     * wired.
     */
    private static SequenceStyleGenerator workSessionElementGroupSequenceStyleGenerator;

    @Autowired
    public void setIdGenerator(SequenceStyleGenerators idGenerator) {
        workSessionElementGroupSequenceStyleGenerator = idGenerator.get(Sequences.WORK_SESSION_ELEMENT_GROUP);
    }

    public static WorkSession current() {
        BoundSession wrapper = currentSession.get();
        return wrapper != null ? wrapper.session() : null;
    }

    public static BoundSession getBoundSession() {
        return currentSession.get();
    }

    public static void bind(final WorkSession session) {
        currentSession.set(new BoundSession(session));
    }

    public static void unbind() {
        currentSession.remove();
    }

    public static boolean isBound() {
        BoundSession info = currentSession.get();
        return info != null;
    }

    public static void openGroup() {
        // Groups do not nest: a second open on the same thread fails.
        if (currentGroupId() != null) {
            throw new OblevikIllegalStateException("opening group but there is opened group: " + currentGroupId());
        }
        int gid = workSessionElementGroupSequenceStyleGenerator.next();
        groupIdentifier.set(gid);
        log.debug("opened session element group with gid = {}", gid);
    }

    public static void closeGroup() {
        Integer gid = currentGroupId();
        if (gid == null) {
            throw new OblevikIllegalStateException("closing group but there is no opened group");
        }
        groupIdentifier.remove();
        log.debug("closed session element group with gid = {}", gid);
    }

    public static Integer currentGroupId() {
        return groupIdentifier.get();
    }

    /**
     * Passing null leaves no group open, so a later openGroup succeeds.
     */
    public static void setCurrentGroupId(Integer groupId) {
        groupIdentifier.set(groupId);
    }
}
