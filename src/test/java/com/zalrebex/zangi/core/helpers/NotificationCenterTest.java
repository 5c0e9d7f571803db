/*
 * Checks observer bookkeeping and the delivery thread of NotificationCenter through its instance.
 * An observer added twice for a type is called once, hears only that type and falls silent once
 * removed. An observer that removes itself during delivery still lets the next one hear, and a
 * post from a worker thread is held until the main looper runs. Tests remove what they added,
 * because the instance is reached statically and outlives each test.
 */
package com.zalrebex.zangi.core.helpers;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    /**
     * Payloads in the order the listener received them.
     */
    private final List<Object> received = new ArrayList<>();
    private final Object observer = new Object();

    private void observe() {
        // The listener asserts that it runs on the main looper, so every delivery also checks its
        // thread.
        NotificationCenter.instance.addObserver(observer, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, payload -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            received.add(payload);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void anObserverAddedTwiceHearsOnceUntilRemoved() {
        observe();
        observe();
        NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, true);
        // A post of another type must not reach this observer, so only true is recorded, once
        // despite the double add.
        NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.MUTE_CHANGED, "other");
        assertEquals(List.of(true), received);

        NotificationCenter.instance.removeObserver(observer, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED);
        NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, false);
        assertEquals(List.of(true), received);
    }

    @Test
    public void anObserverThatRemovesItselfWhenToldLetsTheNextOneHearToo() {
        Object once = new Object();
        NotificationCenter.instance.addObserver(once, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, payload -> {
            // Removing itself from inside its own callback changes the observer list while the
            // post is still going through it.
            NotificationCenter.instance.removeObserver(once, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED);
            return Unit.INSTANCE;
        });
        observe();
        NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, true);
        assertEquals(List.of(true), received);
        NotificationCenter.instance.removeAllObservers(observer);
    }

    @Test
    public void aPostFromAnotherThreadIsDeliveredOnTheMainThread() throws Exception {
        observe();
        Thread poster = new Thread(() -> NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, 17));
        poster.start();
        poster.join();
        // The post has finished by the time join returns, yet nothing is recorded until the main
        // looper is idled.
        assertTrue(received.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(17), received);
        NotificationCenter.instance.removeAllObservers(observer);
    }
}
