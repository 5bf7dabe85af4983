/*
 * Robolectric tests of the counting overlay that TouchListenerService adds. A tap counts up and a
 * left fling counts down, while short or slow swipes are ignored. A long press shrinks the overlay
 * to a strip whose halves either open the tally or resume counting. Each count is answered with a
 * TALLY_REPLY broadcast and a toast of the value. The @Before method starts an untitled tally
 * through the list and then clears Robolectric's records, so each test sees only its own
 * broadcasts and started activities.
 */
package com.ixmenix.tally;

import static com.ixmenix.tally.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchListenerServiceTest {

    private View overlay;

    /** Counting starts as a user starts it: "New tally" on the list. */
    @Before
    public void startNewTally() {
        tap(launch().get().findViewById(R.id.list_view).findViewById(R.id.label));
        startService();
        overlay = overlay();
        // The launch and start leave broadcasts and started activities in the records, and
        // clearing them keeps those out of the assertions.
        system().clearBroadcastIntents();
        system().clearNextStartedActivities();
    }

    private static void assertReplied(int value) {
        List<Intent> sent = system().getBroadcastIntents();
        // Only the last broadcast is checked. An empty list throws IndexOutOfBoundsException.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("com.ixmenix.tally.TALLY_REPLY", reply.getAction());
        assertEquals(value, reply.getIntExtra("tally_value", -1));
        // The title is empty because the @Before method starts the tally through "New tally".
        assertEquals("", reply.getStringExtra("tally_title"));
        assertEquals(String.valueOf(value), ShadowToast.getTextOfLatestToast());
    }

    /** Recent platforms list only the app's own tasks, whichever app is in front. */
    private static void setAppInFront(boolean inFront) {
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        // The task list names MainActivity either way, so only the process importance differs
        // between the app in front and the app behind.
        process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void tapCountsUpAndLeftFlingCountsDown() {
        tap(overlay, 100, 100);
        // The first tap moves the count from 0 to 1.
        assertReplied(1);
        tap(overlay, 100, 100);
        flingLeft(overlay);
        // The tap makes the count 2 and the fling brings it back to 1, which is the last reply.
        assertReplied(1);

        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The stored vibration flag is unset, so no pattern was played.
        assertNull("vibration is off", shadowOf(vibrator).getPattern());
    }

    @Test
    public void swipeTooShortOrTooSlowDoesNotCount() {
        // The first swipe covers 100 px in 40 ms, which is too short. The second covers 200 px
        // over 2000 ms, which is too slow.
        swipe(overlay, 250, 150, 100, 40);
        swipe(overlay, 250, 50, 100, 2000);
        assertTrue(system().getBroadcastIntents().isEmpty());
    }

    @Test
    public void longPressPausesToTheStripWhoseLowerHalfResumes() {
        longPress(overlay, 100, 100);
        assertEquals("Tally paused", ShadowToast.getTextOfLatestToast());
        // The paused strip is 100 px wide.
        assertEquals(100, overlay.getLayoutParams().width);
        Canvas strip = new Canvas();
        ((ViewGroup) overlay).getChildAt(0).draw(strip);
        // The strip draws the count, still 0, and the play drawable.
        assertEquals("0", shadowOf(strip).getDrawnTextEvent(0).text);
        assertTrue(shadowOf(strip).getDescription(), shadowOf(strip).getDescription().contains("drawable/play"));

        // The strip's upper half, with the app in front: no count, and nothing opens.
        setAppInFront(true);
        // A y of 10% of the height falls in the strip's upper half.
        tap(overlay, 50, overlay.getHeight() * 0.1f);
        assertTrue(system().getBroadcastIntents().isEmpty());
        assertNull(system().getNextStartedActivity());

        // The lower half resumes; a left fling while the strip widens again is not counted.
        overlay.postDelayed(() -> swipe(overlay, 200, 20, 100, 40), 200);
        tap(overlay, 50, overlay.getHeight() * 0.9f);
        assertTrue(system().getBroadcastIntents().isEmpty());
        idleFor(1000);
        assertEquals("Tally resumed", ShadowToast.getTextOfLatestToast());
        // Once the widening ends, the overlay spans the full display width again.
        assertEquals(overlay.getResources().getDisplayMetrics().widthPixels, overlay.getLayoutParams().width);
        tap(overlay, 100, 100);
        // The reply is 1, not 0, so the fling made during the widening did not count.
        assertReplied(1);
    }

    @Test
    public void upperHalfOfTheStripOpensTheTallyWhenAnotherAppIsInFront() {
        longPress(overlay, 100, 100);
        setAppInFront(false);

        // The same upper-half tap opens the tally page when another app is in front.
        tap(overlay, 50, overlay.getHeight() * 0.1f);

        Intent opened = system().getNextStartedActivity();
        assertEquals(SingleTallyActivity.class.getName(), opened.getComponent().getClassName());
    }
}
