/*
 * Checks two pieces of the actor layer: a timed BaseActor wait returns when no message arrives,
 * and a CyclicCounter cycles through its bounds in order.
 */
package com.brivanix.sdk.common.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The actor base of DmConnectionTransportActor and the counter behind its transaction ids. */
@RunWith(RobolectricTestRunner.class)
public class ActorTest {

    @Test
    public void timedWaitForAMessageGivesUpWhenNoneArrives() throws Exception {
        BaseActor actor = new BaseActor();
        // The wait runs on its own thread and the join is capped at 5 s, so a wait that never
        // returns fails the test instead of hanging it.
        Thread waiter = new Thread(() -> {
            try {
                actor.waitForNextMessage(100);
            } catch (InterruptedException e) {
            }
        });
        waiter.start();
        waiter.join(5000);
        // Read before requestStop, so a waiter that is freed only by the stop still counts as
        // stuck.
        boolean stillWaiting = waiter.isAlive();
        actor.requestStop(); // also frees a waiter that never gave up
        assertFalse(stillWaiting);
    }

    @Test
    public void counterRunsFromItsMinimumToItsMaximum() {
        // Both bounds are inclusive: 5, then 6, then back to 5.
        CyclicCounter counter = new CyclicCounter(5, 6);
        assertEquals(5, counter.next());
        assertEquals(6, counter.next());
        assertEquals(5, counter.next());
    }
}
