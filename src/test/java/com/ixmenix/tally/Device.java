/*
 * Static helpers that let Robolectric tests drive the app as a device would. They launch
 * activities, turn the intents the app recorded into started activities and services, and fake the
 * ActivityManager's list of running services. They also find the overlay window and dispatch
 * synthetic MotionEvents to a root view. The steps must come in order: startService needs a
 * service intent the app has already sent, and overlay needs a window that the service has added.
 */
package com.ixmenix.tally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the device in the tests: starts what the app asks the system to start, tells the app what
 * runs, and delivers touches as MotionEvents.
 */
final class Device {

    /**
     * This class is only a holder for static helpers, so it has no instances.
     */
    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication system() {
        return shadowOf(app());
    }

    /**
     * Runs the work on the main looper that is due now, without moving the clock. Work posted with
     * a delay waits for idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock forward and runs the tasks that fall due along the way, such as long-press
     * timeouts and width animations.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts MainActivity as the launcher does, through the manifest's launcher filter, once the
     * user has let the app draw over other apps.
     */
    static ActivityController<MainActivity> launch() {
        // Without this grant, MainActivity opens the overlay permission settings instead of its
        // list.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // This checks that the manifest's launcher filter resolves to MainActivity before anything
        // is opened.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return open(MainActivity.class, launch);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** Opens the activity that the app started last, which must be of the given class. */
    static <T extends Activity> ActivityController<T> openStarted(Class<T> activityClass) {
        // The intent is taken out of Robolectric's record, so a later call sees another intent or
        // null. A null intent fails here with a NullPointerException.
        Intent intent = system().getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return open(activityClass, intent);
    }

    /** Creates the service that the app started last, and lists it as running. */
    static void startService() {
        Intent intent = system().getNextStartedService();
        assertEquals(TouchListenerService.class.getName(), intent.getComponent().getClassName());
        // This calls onCreate and then onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(TouchListenerService.class, intent).create().startCommand(0, 1);
        // The ActivityManager reports only what the test sets, so the newly started service is
        // listed by hand.
        setServiceRunning(true);
        idle();
    }

    static void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), TouchListenerService.class);
        // This replaces the whole list: running gives a single entry for TouchListenerService, and
        // not running gives an empty list.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The overlay's root, the window that the service added last. */
    static View overlay() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // This throws if no window has been added yet.
        return windows.get(windows.size() - 1);
    }

    /** Each row of the tally list as its label and, for saved tallies, its count. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        // The loop covers only the rows the RecyclerView has attached as children.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String count = ((TextView) row.findViewById(R.id.icon_label)).getText().toString();
            // A row labelled "Laps" with count "7" gives "Laps 7". A row with an empty count, such
            // as "New tally", keeps its bare label.
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + (count.isEmpty() ? "" : " " + count));
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The touch goes to the root at the view's centre, so it is hit-tested like a real touch.
        // A 100 x 40 view at (20, 30) is tapped at (70, 50).
        tap(view.getRootView(), location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    static void tap(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, x, y);
        // The 50 ms gap exists only in the event times. The clock is not moved, so no long-press
        // timeout can fire between down and up.
        touch(root, down, down + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static void longPress(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Moving the clock a full second past the down lets the long-press callback fire while the
        // finger is still down. The second wait lets the effects of the up finish.
        idleFor(1000);
        touch(root, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        idleFor(1000);
    }

    /** A straight horizontal swipe over the given time. */
    static void swipe(View root, float fromX, float toX, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, fromX, y);
        for (int step = 1; step <= 4; step++) {
            // Four evenly spaced moves follow the down. A swipe from 250 to 150 over 40 ms moves
            // through x = 225, 200, 175 and 150 at 10, 20, 30 and 40 ms.
            touch(root, down, down + millis * step / 4, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, y);
        }
        touch(root, down, down + millis, MotionEvent.ACTION_UP, toX, y);
        idle();
    }

    /** A quick swipe to the left across most of the window: the next page, or one count less. */
    static void flingLeft(View root) {
        // On a 320 px window, this swipes from 288 to 32 at mid-height: 256 px in 40 ms.
        swipe(root, root.getWidth() * 0.9f, root.getWidth() * 0.1f, root.getHeight() / 2f, 40);
    }

    static void flingRight(View root) {
        swipe(root, root.getWidth() * 0.1f, root.getWidth() * 0.9f, root.getHeight() / 2f, 40);
    }

    private static void touch(View root, long down, long time, int action, float x, float y) {
        // Meta state is 0. The event is recycled once dispatch returns, so receivers must not keep
        // it.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }
}
