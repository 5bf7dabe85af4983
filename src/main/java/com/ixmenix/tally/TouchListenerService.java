/*
 * Counts taps on a window laid over other apps and keeps the tally value and title in memory.
 * onStartCommand takes the starting value and title from the intent. Each tap adds one and each
 * left fling subtracts one; both send a TALLY_REPLY broadcast with the new state and show the
 * count in a toast. A long press pauses counting and shrinks the window to a 100-pixel strip;
 * while paused, a tap below the midline expands it and resumes counting, and a tap above it opens
 * SingleTallyActivity when the app is not in front. TALLY_REQUEST broadcasts are answered with the
 * current value and title.
 */
package com.ixmenix.tally;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;


public class TouchListenerService extends Service {

    private TouchListenView mView;
    private WindowManager wm;
    WindowManager.LayoutParams listenParams;
    private Point dispSize;
    /**
     * True while taps count; it is cleared when the shrink starts and set again when the expand
     * ends, and onDraw paints the paused strip only while it is false.
     */
    private boolean active;
    private LinearLayout layout;
    /**
     * Read for the vibrate flag on each gesture; it defaults to false when the flag is unset.
     */
    private SharedPreferences prefs;
    private int tally_value;
    private String tally_title;
    BroadcastReceiver mBroadcastReceiver;

    public TouchListenerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service has to be started, as the activity does with
        // startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getApplicationContext().getSharedPreferences("com.ixmenix.tally.vibrate", MODE_PRIVATE);
        // Answers each TALLY_REQUEST with the current in-memory value and title.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendBroadcast(new Intent("com.ixmenix.tally.TALLY_REPLY")
                        .putExtra("tally_value", tally_value)
                        .putExtra("tally_title", tally_title));
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.ixmenix.tally.TALLY_REQUEST"));
        // Starts at 0 until onStartCommand supplies a value, since onCreate runs before it.
        tally_value = 0;
        dispSize = new Point();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display size in pixels sets the full window width and the tap midline used while
        // paused.
        wm.getDefaultDisplay().getSize(dispSize);
        // An overlay that takes no focus and passes touches outside it on to windows behind; the
        // layout flags let it extend under the system areas of the screen.
        listenParams =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN,
                        PixelFormat.TRANSPARENT);
        listenParams.gravity = Gravity.TOP | Gravity.LEFT;
        listenParams.width = dispSize.x;
        mView = new TouchListenView(this);
        // A ViewGroup skips onDraw by default, so drawing must be switched on for the paused strip
        // to appear.
        mView.setWillNotDraw(false);
        layout = new LinearLayout(this);
        layout.addView(mView);
        // Starts active so that taps count straight away.
        active = true;
        wm.addView(layout, listenParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service
        Bundle extras = intent != null ? intent.getExtras() : null;
        if(extras != null) {
            // A repeated startService replaces the in-memory count and title with the new extras,
            // and a missing value becomes 0.
            tally_value = extras.getInt("tally_value");
            tally_title = extras.getString("tally_title");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        // Removes the overlay added in onCreate at once rather than on a later layout pass.
        wm.removeViewImmediate(layout);
    }

    /**
     * Draws nothing while active but catches every touch inside the window, and its gesture
     * callbacks change the shared count and the active state.
     */
    private class TouchListenView extends ViewGroup {

        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
            // Fling limits in pixels and pixels per second: a counted fling moves more than 120 to
            // the left, drifts less than 250 vertically and reaches at least 200 in horizontal
            // speed.
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning true from onDown lets the detector keep following the gesture and
                // report the later taps, flings and long presses.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if(active) {
                    if(prefs.getBoolean("vibrate", false)) {
                        vibrator.vibrate(countVibrationPattern, -1);
                    }
                    tally_value++;
                    sendBroadcast(new Intent("com.ixmenix.tally.TALLY_REPLY")
                        .putExtra("tally_value", tally_value)
                        .putExtra("tally_title", tally_title));
                    mToast.setText(tally_value + "");
                    mToast.show();
                } else {
                    // The midline is half of the display height plus the chin inset; for example,
                    // a height of 320 and an inset of 30 give 175, and a tap exactly on that line
                    // does nothing.
                    if(motionEvent.getRawY() > (dispSize.y + mChinInsets) / 2) {
                        if(prefs.getBoolean("vibrate", false)) {
                            vibrator.vibrate(pauseVibrationPattern, -1);
                        }
                        // The window is widened back to full width before animating, so the
                        // expanding view has room to grow.
                        WindowManager.LayoutParams newParams = (WindowManager.LayoutParams) layout.getLayoutParams();
                        newParams.width = dispSize.x;
                        wm.updateViewLayout(layout, newParams);
                        mView.startAnimation(expandAnimation);
                    } else if(motionEvent.getRawY() < (dispSize.y + mChinInsets) / 2) {
                        if(!isForeground("com.ixmenix.tally")) {
                            // A service context needs NEW_TASK to start an activity.
                            startActivity(new Intent(getContext(), SingleTallyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // fling left, counted only while active like taps
                if (active && Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH &&
                        !(Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) &&
                        e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                    if(prefs.getBoolean("vibrate", false)) {
                        vibrator.vibrate(countVibrationPattern, -1);
                    }
                    tally_value--;
                    sendBroadcast(new Intent("com.ixmenix.tally.TALLY_REPLY")
                            .putExtra("tally_value", tally_value)
                            .putExtra("tally_title", tally_title));
                    mToast.setText(tally_value + "");
                    mToast.show();
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if(active) {
                    if(prefs.getBoolean("vibrate", false)) {
                        vibrator.vibrate(pauseVibrationPattern, -1);
                    }
                    // The shrink's start listener clears active, so taps stop counting at once,
                    // while the window itself narrows only when the shrink ends.
                    mView.startAnimation(shrinkAnimation);
                }
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // Scrolls are not consumed, so slow drags change nothing.
                return false;
            }
        });

        private Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        /**
         * Each pattern is a delay and an on-time in milliseconds: buzz at once for 100 or 200 ms;
         * the repeat index of -1 plays it once.
         */
        private long[] countVibrationPattern = {0, 100};
        private long[] pauseVibrationPattern = {0, 200};
        private Paint bgPaint = new Paint();
        private Paint iconPaint;
        private Paint textPaint;
        private ViewWidthAnimation shrinkAnimation, expandAnimation;
        private Bitmap play;
        /**
         * The bottom system inset, which stays 0 until onApplyWindowInsets runs.
         */
        private int mChinInsets = 0;
        private Toast mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);

        public TouchListenView(Context context) {
            super(context);
            bgPaint.setColor(getResources().getColor(R.color.tally));
            bgPaint.setAlpha(150);
            iconPaint = new Paint();
            textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(30);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Loads the play drawable by name and scales it to 60 by 60 pixels for the paused
            // strip.
            play = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("play", "drawable", getPackageName())), 60, 60, false);
            // Paired with expandAnimation, which takes the same two widths in the opposite order;
            // the 100 matches the strip width set when the shrink ends.
            shrinkAnimation = new ViewWidthAnimation(this, dispSize.x, 100);
            shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    active = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The window narrows only after the animation, so the view shrinks inside the
                    // full-width window first.
                    WindowManager.LayoutParams newParams = (WindowManager.LayoutParams) layout.getLayoutParams();
                    newParams.width = 100;
                    wm.updateViewLayout(layout, newParams);
                    mToast.setText(getResources().getString(R.string.tally_paused));
                    mToast.show();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            expandAnimation = new ViewWidthAnimation(this, 100, dispSize.x);
            expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Counting resumes only once the expansion finishes, so taps during it still
                    // take the paused branch.
                    active = true;
                    mToast.setText(getResources().getString(R.string.tally_resumed));
                    mToast.show();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Stored for the tap midline and for the text and icon positions in onDraw.
            mChinInsets = insets.getSystemWindowInsetBottom();
            return super.onApplyWindowInsets(insets);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }

        /**
         * Asks how the system ranks the package's process, as the task list holds only this app's
         * own tasks: it is in front when one of its activities is.
         */
        public boolean isForeground(String myPackage) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.processName.equals(myPackage)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
            // Returns false when no running process has that name.
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(!active) {
                // Paints the paused strip: a tinted background, the count at a third of the height
                // plus inset, and the icon centred on x = 50 at two thirds; for example, a height
                // of 320 and an inset of 30 put the text at 116 and the icon's centre at 232.
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);
                canvas.drawText(String.valueOf(tally_value), 50, (canvas.getHeight() + mChinInsets) / 3, textPaint);
                canvas.drawBitmap(play, 50 - play.getWidth() / 2, (canvas.getHeight() + mChinInsets) / 3 * 2 - play.getHeight() / 2, iconPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // Passes every touch to the detector, whose result tells the system whether the event
            // was used.
            return gestureDetector.onTouchEvent(motionEvent);
        }
    }
}
