/*
 * Checks that ThreadLockerOnEquals makes threads that lock on equal keys wait for one another,
 * while a thread with a different key proceeds at once.
 */
package io.oblevik.common.utils.concurrent;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ThreadLockerOnEqualsTest {

    private final ThreadLockerOnEquals locker = new ThreadLockerOnEquals();

    @Test
    void equalKeysWaitForEachOtherAndDifferentKeysDoNot() throws Exception {
        // A new String instance makes the lock depend on equals rather than on identity with the
        // literal used by the other thread.
        ThreadLockerOnEquals.Unlocker held = locker.lockOn(new String("anna"));
        AtomicBoolean equalKeyAcquired = new AtomicBoolean();
        CountDownLatch otherKeyDone = new CountDownLatch(1);
        CountDownLatch equalKeyDone = new CountDownLatch(1);

        Thread equalKey = new Thread(() -> {
            ThreadLockerOnEquals.Unlocker u = locker.lockOn("anna");
            equalKeyAcquired.set(true);
            u.unlock();
            equalKeyDone.countDown();
        });
        Thread otherKey = new Thread(() -> {
            locker.lockOn("bob").unlock();
            otherKeyDone.countDown();
        });
        equalKey.start();
        otherKey.start();

        // The bob thread must finish while anna is still held.
        assertThat(otherKeyDone.await(5, TimeUnit.SECONDS)).isTrue();
        // Waiting 200 ms without the anna thread finishing shows that it is blocked behind the
        // held lock.
        assertThat(equalKeyDone.await(200, TimeUnit.MILLISECONDS)).isFalse();
        assertThat(equalKeyAcquired).isFalse();

        // Releasing the held lock should let the waiting thread acquire it within five seconds.
        held.unlock();
        held.unlock(); // a second unlock does nothing
        assertThat(equalKeyDone.await(5, TimeUnit.SECONDS)).isTrue();
        assertThat(equalKeyAcquired).isTrue();
    }
}
