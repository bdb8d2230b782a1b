/*
 * Robolectric tests check that a boot-completed broadcast shows a toast at once and starts
 * MainActivity only later, as a new task, and that any other action leaves the receiver doing
 * nothing.
 */
package com.cyverix.Html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootShowsToastThenStartsMainActivityAsNewTask() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper delivers the broadcast, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("boot is beginning!", ShadowToast.getTextOfLatestToast());
        // Nothing has started yet right after the toast, so the activity start is expected to come
        // later, not during onReceive.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent started = null;
        // Polls up to 100 times at 100 ms, about ten seconds, idling the looper each round so that
        // a delayed start can run.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        // If polling times out, started is still null and this line throws a NullPointerException
        // instead of failing an assertion.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void otherActionsDoNothing() {
        // Calls onReceive directly, so the receiver's own action check is tested.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
