/*
 * Shows the watch's entry screen for tallies, or hands off to the running tally instead. onCreate
 * either finishes at once on an EXIT extra, opens SingleTallyActivity when TouchListenerService is
 * already running, or builds a one-row, two-column pager. Column 0 lists the saved tallies from
 * the "com.ixmenix.tally" preferences file, led by a "New tally" entry, and column 1 toggles a
 * vibrate flag kept in a separate preferences file. Choosing the new entry starts the service with
 * value 0 and finishes; choosing a saved tally opens SingleTallyActivity with its title and value.
 * TallyItem rows shrink and fade when off-centre and expand when centred.
 */
package com.ixmenix.tally;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registered as the pager's insets listener so the page dots can be padded clear of the bottom
 * system inset.
 */
public class MainActivity extends Activity implements View.OnApplyWindowInsetsListener {

    private DotsPageIndicator dotsPageIndicator;
    private GridViewPager pager;
    private MainGridPageAdapter pageAdapter;
    /**
     * Stays null until the pager instantiates column 0, which is why onResume checks it before
     * swapping adapters.
     */
    private WearableListView mListView;
    /**
     * One toast is created once and reused, so repeated taps replace its text instead of stacking
     * new toasts.
     */
    private Toast toast;
    /**
     * The toast's message view, centred when found; it can be null if the toast view has no
     * android.R.id.message child.
     */
    TextView toastView;

    /**
     * Static so the static TallyListAdapter can read dimensions in onBindViewHolder; it is
     * assigned in onCreate before the pager adapter is set.
     */
    private static Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Drawing over other apps is granted only in the system settings, so the overlay's page
        // opens there until it is. No result callback is handled here.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        // The EXIT check comes first, so an intent carrying EXIT=true closes the activity even
        // while the service runs, and no views are set up.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        } else if (serviceRunning(TouchListenerService.class)) {
            startActivity(new Intent(this, SingleTallyActivity.class));
            finish();
        } else {
            // res and the toast are prepared before the adapter is attached because list rows use
            // res for margins and the click handlers use the toast.
            res = getResources();
            toast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
            toastView = toast.getView().findViewById(android.R.id.message);
            if (toastView != null) toastView.setGravity(Gravity.CENTER);

            dotsPageIndicator = findViewById(R.id.pager_dots);
            pager = findViewById(R.id.pager);
            pageAdapter = new MainGridPageAdapter();
            pager.setAdapter(pageAdapter);
            pager.setOnApplyWindowInsetsListener(this);
            dotsPageIndicator.setPager(pager);
            dotsPageIndicator.setDotColorSelected(getResources().getColor(R.color.tally));
            // Reapplies the indicator's current dot radius, truncated to whole pixels by the int
            // cast.
            dotsPageIndicator.setDotRadius((int) dotsPageIndicator.getDotRadius());
            dotsPageIndicator.setDotFadeWhenIdle(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter reads the preferences only in its constructor, so a fresh one picks up tally
        // values changed while this activity was paused.
        if (mListView != null) mListView.setAdapter(new TallyListAdapter(this));
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // The bottom padding equals the system window's bottom inset, keeping the dots inside the
        // visible area; the insets are returned unchanged.
        dotsPageIndicator.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
        return insets;
    }

    /**
     * Matches by fully qualified class name against each entry getRunningServices reports,
     * MAX_VALUE asking for as many as it will give; true on the first match, false if none match
     * or the list is empty.
     */
    boolean serviceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supplies one row of two pages: column 0 is the tally list, any other column is the vibrate
     * toggle.
     */
    private class MainGridPageAdapter extends GridPagerAdapter {

        /**
         * This is a separate file from "com.ixmenix.tally". TallyListAdapter casts everything in
         * that file to Integer, so the boolean "vibrate" flag must not be stored there.
         */
        final SharedPreferences prefs = getBaseContext().getSharedPreferences("com.ixmenix.tally.vibrate", MODE_PRIVATE);

        @Override
        public Object instantiateItem(ViewGroup container, int row, int col) {
            View view;
            // With getColumnCount at 2, the else branch serves column 1.
            if (col == 0) {
                // List view
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_tally_list, container, false);
                mListView = view.findViewById(R.id.list_view);
                mListView.setAdapter(new TallyListAdapter(getBaseContext()));
                final TextView header = view.findViewById(R.id.header);
                header.setText(getString(R.string.tally_list_heading));
                BoxInsetLayout content = view.findViewById(R.id.content);
                content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // On square screens the start padding comes from content_padding_start;
                        // round screens keep the padding the BoxInsetLayout already has.
                        if (!insets.isRound()) {
                            v.setPaddingRelative(
                                    getResources().getDimensionPixelSize(R.dimen.content_padding_start),
                                    v.getPaddingTop(),
                                    v.getPaddingEnd(),
                                    v.getPaddingBottom());
                        }
                        // Passes the insets on to the view's own handling so the box inset still
                        // applies.
                        return v.onApplyWindowInsets(insets);
                    }
                });
                mListView.setClickListener(new WearableListView.ClickListener() {
                    @Override
                    public void onClick(WearableListView.ViewHolder viewHolder) {
                        final TallyItemViewHolder itemViewHolder = (TallyItemViewHolder) viewHolder;
                        // Position 0 carries value NEW_TALLY (-1), set by setAsNewTally, so this
                        // branch fires for the "New tally" row.
                        if (itemViewHolder.mTallyItem.value == TallyItem.NEW_TALLY) {
                            toast.setText(getResources().getString(R.string.tally_started));
                            toast.show();
                            // The service starts from count 0 with an empty title, and the
                            // activity finishes so the service takes over the screen.
                            Intent intent = new Intent(getBaseContext(), TouchListenerService.class);
                            intent.putExtra("tally_value", 0);
                            intent.putExtra("tally_title", "");
                            startService(intent);
                            finish();
                        } else {
                            // Saved tallies open the single-tally screen with the stored title and
                            // count; this activity stays in the back stack.
                            Intent intent = new Intent(MainActivity.this, SingleTallyActivity.class);
                            intent.putExtra("tally_value", itemViewHolder.mTallyItem.value);
                            intent.putExtra("tally_title", itemViewHolder.mTallyItem.title);
                            startActivity(intent);
                        }
                    }

                    // Taps above the first item are ignored.
                    @Override
                    public void onTopEmptyRegionClick() {
                    }
                });

                // Move the heading up together with the list as it scrolls.
                mListView.addOnScrollListener(new WearableListView.OnScrollListener() {
                    @Override
                    public void onScroll(int i) {
                    }

                    @Override
                    public void onAbsoluteScrollChange(int scroll) {
                        // Follows upward scrolling only: scroll 40 gives translation -40, while a
                        // negative scroll such as -10 gives min(10, 0) = 0, so the header never
                        // moves below its place.
                        header.setTranslationY(Math.min(-scroll, 0));
                    }

                    @Override
                    public void onScrollStateChanged(int i) {
                    }

                    @Override
                    public void onCentralPositionChanged(int i) {
                    }
                });
                mListView.setHasFixedSize(false);
                // Greedy touch mode has the list keep the move events after a touch down, so
                // vertical drags scroll the list.
                mListView.setGreedyTouchMode(true);
            } else {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.fragment_action, container, false);
                CircledImageView vIcon = view.findViewById(R.id.icon);
                final TextView vLabel = view.findViewById(R.id.label);
                vIcon.setImageResource(R.drawable.vibrate);
                // The label reflects the stored flag, which reads as off (false) until first
                // toggled.
                vLabel.setText(getResources().getString(prefs.getBoolean("vibrate", false) ? R.string.vibrate_on : R.string.vibrate_off));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // apply() writes to disk asynchronously but updates the in-memory
                        // preferences at once, so the next line already reads the flipped value.
                        prefs.edit().putBoolean("vibrate", !prefs.getBoolean("vibrate", false)).apply();
                        vLabel.setText(getResources().getString(prefs.getBoolean("vibrate", false) ? R.string.vibrate_on : R.string.vibrate_off));
                    }
                });
            }
            // The returned object is the view itself, which is what lets isViewFromObject compare
            // by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int row, int col, Object view) {
            // The object passed back is the view returned by instantiateItem, so the cast holds.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getRowCount() {
            // A single row, so the pager scrolls horizontally between the two pages.
            return 1;
        }

        @Override
        public int getColumnCount(int i) {
            return 2;
        }
    }


    /**
     * The list view to select a tally instance
     */
    private static class TallyListAdapter extends WearableListView.Adapter {

        /**
         * Titles and values are parallel lists: index i of each comes from the same map entry,
         * because both are copied from one unmodified HashMap whose key and value views iterate in
         * the same order.
         */
        private ArrayList<String> tallyTitles;
        private ArrayList<Integer> tallyValues;

        public TallyListAdapter(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("com.ixmenix.tally", Context.MODE_PRIVATE);
            // Every value in the "com.ixmenix.tally" file is expected to be an Integer.
            HashMap<String, Integer> tallies = (HashMap<String, Integer>) prefs.getAll();
            // Row order follows HashMap iteration, not insertion or title order.
            tallyTitles = new ArrayList<>(tallies.keySet());
            tallyValues = new ArrayList<>(tallies.values());
        }

        @Override
        public TallyItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TallyItemViewHolder(new TallyItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            TallyItemViewHolder tallyItemViewHolder = (TallyItemViewHolder) holder;
            // Row 0 is always the new-tally entry, so stored tallies are shifted by one: with 3
            // tallies there are 4 rows, and row 2 shows index 1.
            if (position == 0) {
                tallyItemViewHolder.mTallyItem.setAsNewTally();
            } else {
                tallyItemViewHolder.mTallyItem.setAsTallyItem(tallyTitles.get(position - 1), tallyValues.get(position - 1));
            }

            // Set list item margins
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            // Only the first row gets a top margin and only the last row a bottom margin; with no
            // saved tallies row 0 is also last but the first branch wins, so it gets just the top
            // margin.
            int configItemMargin = (int) res.getDimension(R.dimen.tally_item_margin);
            if (position == 0) {
                layoutParams.setMargins(0, configItemMargin, 0, 0);
            } else if (position == tallyTitles.size()) {
                layoutParams.setMargins(0, 0, 0, configItemMargin);
            } else layoutParams.setMargins(0, 0, 0, 0);

            tallyItemViewHolder.itemView.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            // One more than the number of stored tallies to make room for the new-tally row, so
            // the count is at least 1.
            return tallyTitles.size() + 1;
        }
    }

    /**
     * Keeps a typed reference to the row view so bind and click code can reach its title and value
     * without a lookup.
     */
    private static class TallyItemViewHolder extends WearableListView.ViewHolder {
        private final TallyItem mTallyItem;

        public TallyItemViewHolder(TallyItem tallyItem) {
            super(tallyItem);
            mTallyItem = tallyItem;
        }
    }

    /**
     * A list row with a label, a circle icon and text over the icon; WearableListView calls its
     * proximity methods to expand the centred row and shrink the others.
     */
    protected static class TallyItem extends LinearLayout implements WearableListView.OnCenterProximityListener {

        /**
         * The shrunk radius is this fraction of the layout radius: a 40 px circle shrinks to 30
         * px.
         */
        private static final float SHRINK_CIRCLE_RATIO = 0.75f;
        private static final float SHRINK_LABEL_ALPHA = .5f;
        private static final float EXPAND_LABEL_ALPHA = 1f;
        private static final int ANIMATION_DURATION_MS = 150;
        /**
         * Value marking the new-tally row; the click listener compares against it to choose
         * between starting the service and opening a saved tally.
         */
        public static final int NEW_TALLY = -1;

        protected final TextView mLabel;
        protected final CircledImageView mIcon;
        protected final TextView mIconText;
        private final ObjectAnimator mShrinkCircleAnimator;
        private final ObjectAnimator mExpandCircleAnimator;
        private final ObjectAnimator mShrinkLabelAnimator;
        private final ObjectAnimator mExpandLabelAnimator;
        private final ObjectAnimator mShrinkIconAnimator;
        private final ObjectAnimator mExpandIconAnimator;
        private final ObjectAnimator mShrinkIconTextAnimator;
        private final ObjectAnimator mExpandIconTextAnimator;
        private final float mExpandCircleRadius;
        private final float mShrinkCircleRadius;
        private final AnimatorSet mShrinkAnimator;
        private final AnimatorSet mExpandAnimator;

        private String title;
        private int value;

        public TallyItem(Context context) {
            super(context);
            inflate(context, R.layout.tally_list_item, this);
            mLabel = findViewById(R.id.label);
            mIcon = findViewById(R.id.color);
            mIconText = findViewById(R.id.icon_label);

            // The expanded radius is whatever the inflated layout gives the circle, read once at
            // construction.
            mExpandCircleRadius = mIcon.getCircleRadius();
            mShrinkCircleRadius = SHRINK_CIRCLE_RATIO * mExpandCircleRadius;

            // These start and end values are only initial; onNonCenterPosition resets the start to
            // the current values before each run.
            mShrinkCircleAnimator = ObjectAnimator.ofFloat(mIcon,
                    "circleRadius", mExpandCircleRadius, mShrinkCircleRadius);

            mShrinkLabelAnimator = ObjectAnimator.ofFloat(mLabel, "alpha",
                    EXPAND_LABEL_ALPHA, SHRINK_LABEL_ALPHA);

            mShrinkIconAnimator = ObjectAnimator.ofFloat(mIcon, "alpha",
                    EXPAND_LABEL_ALPHA, SHRINK_LABEL_ALPHA);

            mShrinkIconTextAnimator = ObjectAnimator.ofFloat(mIconText, "alpha",
                    EXPAND_LABEL_ALPHA, SHRINK_LABEL_ALPHA);

            // Both sets run their four animators together over 150 ms.
            mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
            mShrinkAnimator.playTogether(
                    mShrinkCircleAnimator,
                    mShrinkLabelAnimator,
                    mShrinkIconAnimator,
                    mShrinkIconTextAnimator);

            mExpandCircleAnimator = ObjectAnimator.ofFloat(mIcon,
                    "circleRadius", mShrinkCircleRadius, mExpandCircleRadius);
            mExpandLabelAnimator = ObjectAnimator.ofFloat(mLabel, "alpha",
                    SHRINK_LABEL_ALPHA, EXPAND_LABEL_ALPHA);
            mExpandIconAnimator = ObjectAnimator.ofFloat(mIcon, "alpha",
                    SHRINK_LABEL_ALPHA, EXPAND_LABEL_ALPHA);
            mExpandIconTextAnimator = ObjectAnimator.ofFloat(mIconText, "alpha",
                    SHRINK_LABEL_ALPHA, EXPAND_LABEL_ALPHA);

            mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
            mExpandAnimator.playTogether(
                    mExpandCircleAnimator,
                    mExpandLabelAnimator,
                    mExpandIconAnimator,
                    mExpandIconTextAnimator);
        }

        @Override
        public void onCenterPosition(boolean animate) {
            if (animate) {
                // Cancelling the opposite set first stops the two from fighting over the same
                // properties.
                mShrinkAnimator.cancel();
                // An expand already in progress is left alone; otherwise it starts from the
                // current values, so a half-done shrink reverses smoothly, e.g. from radius 35
                // back to 40 rather than jumping to 30 first.
                if (!mExpandAnimator.isRunning()) {
                    mExpandCircleAnimator.setFloatValues(mIcon.getCircleRadius(),
                            mExpandCircleRadius);
                    mExpandLabelAnimator.setFloatValues(mLabel.getAlpha(),
                            EXPAND_LABEL_ALPHA);
                    mExpandIconAnimator.setFloatValues(mIcon.getAlpha(),
                            EXPAND_LABEL_ALPHA);
                    mExpandIconTextAnimator.setFloatValues(mIconText.getAlpha(),
                            EXPAND_LABEL_ALPHA);
                    mExpandAnimator.start();
                }
            } else {
                // Without animation the final expanded values are applied at once, after stopping
                // any animation still running.
                mShrinkAnimator.cancel();
                mExpandAnimator.cancel();
                mIcon.setCircleRadius(mExpandCircleRadius);
                mLabel.setAlpha(EXPAND_LABEL_ALPHA);
                mIcon.setAlpha(EXPAND_LABEL_ALPHA);
                mIconText.setAlpha(EXPAND_LABEL_ALPHA);
            }
        }

        @Override
        public void onNonCenterPosition(boolean animate) {
            // Mirror of onCenterPosition: cancel the expand, then shrink from the current radius
            // and alphas unless a shrink is already running.
            if (animate) {
                mExpandAnimator.cancel();
                if (!mShrinkAnimator.isRunning()) {
                    mShrinkCircleAnimator.setFloatValues(
                            mIcon.getCircleRadius(), mShrinkCircleRadius);
                    mShrinkLabelAnimator.setFloatValues(
                            mLabel.getAlpha(), SHRINK_LABEL_ALPHA);
                    mShrinkIconAnimator.setFloatValues(
                            mIcon.getAlpha(), SHRINK_LABEL_ALPHA);
                    mShrinkIconTextAnimator.setFloatValues(
                            mIconText.getAlpha(), SHRINK_LABEL_ALPHA);
                    mShrinkAnimator.start();
                }
            } else {
                // Both sets are cancelled before the shrunk values are set directly, so no running
                // animation overwrites them afterwards.
                mExpandAnimator.cancel();
                mShrinkAnimator.cancel();
                mIcon.setCircleRadius(mShrinkCircleRadius);
                mLabel.setAlpha(SHRINK_LABEL_ALPHA);
                mIcon.setAlpha(SHRINK_LABEL_ALPHA);
                mIconText.setAlpha(SHRINK_LABEL_ALPHA);
            }
        }

        /**
         * Stores the title and count that the click listener passes on, and shows the count as
         * text over the circle.
         */
        public void setAsTallyItem(String title, int value) {
            this.title = title;
            this.value = value;
            mLabel.setText(this.title);
            mIconText.setText(String.valueOf(this.value));
            // A recycled row may have shown the new-tally entry.
            mIcon.setImageDrawable(null);
            mIcon.setCircleColor(getResources().getColor(R.color.tally));
        }

        /**
         * Marks the row with NEW_TALLY, clears the icon text and shows the tally drawable on a
         * white circle.
         */
        public void setAsNewTally() {
            this.title = "New tally";
            this.value = NEW_TALLY;
            this.mLabel.setText(this.title);
            this.mIconText.setText("");
            this.mIcon.setImageResource(R.drawable.tally);
            mIcon.setCircleColor(getResources().getColor(R.color.white));
        }
    }


}
