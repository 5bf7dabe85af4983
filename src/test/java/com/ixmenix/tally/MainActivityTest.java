/*
 * Robolectric tests of the launcher activity. They cover the list built from stored tallies and
 * the overlay-permission detour. They also cover the vibration page, whose flag the overlay reads
 * when counting. The last two tests check that "New tally" starts the service and closes, and that
 * a launch hands off to the tally page while the service runs.
 */
package com.ixmenix.tally;

import static com.ixmenix.tally.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchListsNewTallyThenTheSavedTallies() {
        // Saved tallies are name-to-count entries in this preferences file. commit writes
        // synchronously, so the entry exists before the launch.
        app().getSharedPreferences("com.ixmenix.tally", Context.MODE_PRIVATE).edit().putInt("Laps", 7).commit();

        Activity activity = launch().get();

        assertEquals("Tallies", text(activity, R.id.header));
        assertEquals(List.of("New tally", "Laps 7"), rows(activity));
    }

    @Test
    public void launchWithoutTheOverlayPermissionOpensItsSettingsPage() {
        // This opens the activity directly rather than through launch, so the overlay permission
        // is never granted.
        open(MainActivity.class, new Intent(app(), MainActivity.class));

        Intent settings = system().getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.ixmenix.tally", settings.getDataString());
    }

    @Test
    public void vibrationSwitchFlipsTheStoredFlagThatTheOverlayReads() {
        Activity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        // One left fling moves from the list page to the switch page. The list is then no longer
        // found in the hierarchy.
        flingLeft(root);
        assertNull(activity.findViewById(R.id.list_view));
        assertEquals("Vibration off", text(activity, R.id.label));

        tap(activity.findViewById(R.id.label));
        assertEquals("Vibration on", text(activity, R.id.label));
        // The flag lives in its own preferences file, and a missing key reads as false.
        assertTrue(app().getSharedPreferences("com.ixmenix.tally.vibrate", Context.MODE_PRIVATE).getBoolean("vibrate", false));

        flingRight(root);
        // Back on the list, the first label found belongs to the "New tally" row.
        tap(activity.findViewById(R.id.list_view).findViewById(R.id.label));
        startService();
        tap(overlay(), 100, 100);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern {0, 100} means no delay, then one 100 ms vibration for the counted tap.
        assertArrayEquals(new long[] {0, 100}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void newTallyStartsTheServiceAtZeroUntitledAndCloses() {
        Activity activity = launch().get();
        assertEquals(List.of("New tally"), rows(activity));

        tap(activity.findViewById(R.id.list_view).findViewById(R.id.label));

        assertEquals("Tally started", ShadowToast.getTextOfLatestToast());
        Intent started = system().peekNextStartedService();
        // The default of -1 tells a missing extra apart from a real 0.
        assertEquals(0, started.getIntExtra("tally_value", -1));
        assertEquals("", started.getStringExtra("tally_title"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWhileCountingOpensTheTallyPage() {
        // The service is listed as running before the launch, which makes MainActivity hand off
        // instead of listing.
        setServiceRunning(true);

        Activity activity = launch().get();

        assertTrue(activity.isFinishing());
        assertNotNull(openStarted(SingleTallyActivity.class).get());
    }
}
