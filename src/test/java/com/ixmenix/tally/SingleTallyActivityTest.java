/*
 * Robolectric tests of the single-tally page. openSaved reaches it from a saved row, and
 * openRunning reaches it from a relaunch while the service counts. The tests check the number
 * page, the page dots and the action pages, then what each action stores, starts, stops or
 * removes. The helpers move through the pager with flings and read labels, so each test depends on
 * the order of the pages.
 */
package com.ixmenix.tally;

import static com.ixmenix.tally.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SingleTallyActivityTest {

    /**
     * This matches a key built from the time: two digits, a three-character word, two digits, then
     * two digits, a colon and two digits, each separated by a space.
     */
    private static final String TIME_KEY = "\\d\\d \\w{3} \\d\\d \\d\\d:\\d\\d";

    private final SharedPreferences tallies = app().getSharedPreferences("com.ixmenix.tally", Context.MODE_PRIVATE);
    /**
     * The list activity is kept so the delete test can pause and resume it, which makes it reload
     * the stored tallies.
     */
    private ActivityController<MainActivity> list;

    /** Opens the page of the saved tally "Laps", at 7, from its row on the list. */
    private Activity openSaved() {
        tallies.edit().putInt("Laps", 7).commit();
        list = launch();
        // Child 0 is the "New tally" row, so child 1 is "Laps".
        tap(((RecyclerView) list.get().findViewById(R.id.list_view)).getChildAt(1));
        return openStarted(SingleTallyActivity.class).get();
    }

    /**
     * Starts counting, "Laps" through its Resume or untitled through "New tally", counts one tap,
     * then launches the app, which opens the tally's page.
     */
    private Activity openRunning(boolean titled) {
        if (titled) {
            // Tapping Resume starts the service with "Laps" at 7. The count then goes from 7 to 8
            // with the tap below.
            tapAction(openSaved(), "Resume");
        } else {
            // An untitled tally starts at 0 and goes to 1 after the tap below.
            tap(launch().get().findViewById(R.id.list_view).findViewById(R.id.label));
        }
        startService();
        tap(overlay(), 100, 100);
        // A launch while the service is listed as running opens SingleTallyActivity instead of the
        // list.
        launch();
        return openStarted(SingleTallyActivity.class).get();
    }

    /** The number on the first page. */
    private static String number(Activity activity) {
        // This relies on the number page's TextView being the pager's first child.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0)).getText().toString();
    }

    /** The labels of the pages after the number, reached by swiping; the last one stays shown. */
    private static List<String> actions(Activity activity) {
        List<String> labels = new ArrayList<>();
        // Four flings are more than the pages. Extra flings on the last page repeat its label, and
        // only repeats in a row are dropped: Resume, Delete, Delete, Delete gives [Resume,
        // Delete].
        for (int i = 0; i < 4; i++) {
            flingLeft(activity.getWindow().getDecorView());
            String label = text(activity, R.id.label);
            if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) labels.add(label);
        }
        return labels;
    }

    private static int dots(Activity activity) {
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.pager_dots).draw(canvas);
        // Each dot is one drawCircle call. A saved tally has the number page plus two actions, so
        // three dots.
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    /** Swipes back to the first page, on to the action with this label, and taps it. */
    private static void tapAction(Activity activity, String label) {
        View root = activity.getWindow().getDecorView();
        // Three right flings reach the first page from any of the columns these tests use. One
        // left fling then reaches the first action, and up to two more look for the label. The tap
        // happens even if the label was not found.
        for (int i = 0; i < 3; i++) flingRight(root);
        flingLeft(root);
        for (int i = 0; i < 2 && !label.equals(text(activity, R.id.label)); i++) flingLeft(root);
        tap(activity.findViewById(R.id.label));
    }

    @Test
    public void savedTallyShowsItsCountWithResumeAndDelete() {
        Activity activity = openSaved();

        assertEquals("7", number(activity));
        assertEquals(3, dots(activity));
        assertEquals(List.of("Resume", "Delete"), actions(activity));
    }

    @Test
    public void runningTallyShowsTheServicesCountWithSaveSaveAsNewAndStop() {
        Activity activity = openRunning(true);

        // The count is 8 because resume started at 7 and the overlay counted one tap.
        assertEquals("8", number(activity));
        assertEquals(4, dots(activity));
        assertEquals(List.of("Save", "Save as new", "Stop"), actions(activity));
    }

    @Test
    public void resumeStartsCountingFromTheTallyAndClosesTheApp() {
        tapAction(openSaved(), "Resume");

        assertEquals("Tally started", ShadowToast.getTextOfLatestToast());
        Intent started = system().getNextStartedService();
        assertEquals(7, started.getIntExtra("tally_value", -1));
        assertEquals("Laps", started.getStringExtra("tally_title"));
        assertTrue(openStarted(MainActivity.class).get().isFinishing());
    }

    @Test
    public void saveStoresAnUntitledCountUnderTheTimeAndListsIt() {
        Activity activity = openRunning(false);
        assertEquals("1", number(activity));
        assertEquals(List.of("Save", "Stop"), actions(activity));

        tapAction(activity, "Save");

        Map<String, ?> saved = tallies.getAll();
        // The store was empty before, so the saved entry is the only key.
        String key = saved.keySet().iterator().next();
        assertTrue(key, key.matches(TIME_KEY));
        // The count is stored as an int, so it compares equal to the boxed 1.
        assertEquals(1, saved.get(key));
        assertNotNull(system().getNextStoppedService());
        assertEquals("Tally saved", ShadowToast.getTextOfLatestToast());
        // The fake running list is cleared so the relaunched MainActivity shows its list rather
        // than the tally page.
        setServiceRunning(false);
        assertEquals(List.of("New tally", key + " 1"), rows(openStarted(MainActivity.class).get()));
    }

    @Test
    public void saveStoresATitledCountUnderItsTitle() {
        tapAction(openRunning(true), "Save");

        assertEquals(Map.of("Laps", 8), tallies.getAll());
    }

    @Test
    public void saveAsNewStoresUnderTheTimeAndKeepsTheTitledEntry() {
        tapAction(openRunning(true), "Save as new");

        Map<String, ?> saved = tallies.getAll();
        assertEquals(2, saved.size());
        // remove returns the old entry's count and leaves the new time-keyed entry as the only
        // one.
        assertEquals(7, saved.remove("Laps"));
        assertTrue(saved.keySet().iterator().next().matches(TIME_KEY));
        assertEquals(8, saved.values().iterator().next());
    }

    @Test
    public void stopStopsCountingWithoutStoringAndOpensTheList() {
        tapAction(openRunning(false), "Stop");

        assertNotNull(system().getNextStoppedService());
        assertTrue(tallies.getAll().isEmpty());
        // openStarted itself asserts that the next started activity is MainActivity.
        openStarted(MainActivity.class);
    }

    @Test
    public void deleteRemovesTheTallyFromTheListOnReturn() {
        Activity activity = openSaved();

        tapAction(activity, "Delete");

        assertEquals("Tally deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(tallies.getAll().isEmpty());
        // Pausing and resuming the list makes it read the store again, and idle runs the rebinding
        // of its rows.
        list.pause().resume();
        idle();
        assertEquals(List.of("New tally"), rows(list.get()));
    }
}
