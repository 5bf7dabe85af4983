/*
 * Shows one tally as a single row of swipeable pages: the count comes first, then action pages
 * that depend on whether the counting service is running and whether the tally has a title. The
 * value and title come first from the launching intent's extras and later from TALLY_REPLY
 * broadcasts. Building the adapter sends a TALLY_REQUEST so that a running service reports its
 * state. The action pages start or stop the service, write the value to shared preferences under
 * the title (or a timestamp when there is no title), or remove that key, and then return to the
 * main activity or close.
 */
package com.ixmenix.tally;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SingleTallyActivity extends Activity implements View.OnApplyWindowInsetsListener {

    private DotsPageIndicator dotsPageIndicator;
    /**
     * The last value and title known here, from the launch intent or the latest reply; the action
     * pages read them at the moment they are pressed.
     */
    private int tally_value;
    private String tally_title;
    /**
     * Created once and placed in all three page arrays, so a setNumber call on it updates the
     * count page whichever array is shown.
     */
    private NumberFragment numberFragment = NumberFragment.create();
    private BroadcastReceiver mBroadcastReceiver;
    private TallyGridPagerAdapter adapter;
    /**
     * A single toast reused for every message; onCreate centres its text when the message view is
     * found.
     */
    private Toast toast;
    TextView toastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_tally);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // getInt gives 0 when the key is absent, and the title falls back to empty, which the
            // adapter treats the same as null.
            tally_value = extras.getInt("tally_value");
            tally_title = extras.getString("tally_title", "");

            numberFragment.setNumber(tally_value);
        }

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // The toast's view may have no standard message view, hence the null check before
        // centring.
        toastView = toast.getView().findViewById(android.R.id.message);
        if( toastView != null) toastView.setGravity(Gravity.CENTER);

        dotsPageIndicator = findViewById(R.id.pager_dots);
        final GridViewPager pager = findViewById(R.id.pager);
        // The adapter's constructor broadcasts TALLY_REQUEST so that a running service answers
        // with its value and title.
        adapter = new TallyGridPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnApplyWindowInsetsListener(this);
        dotsPageIndicator.setPager(pager);
        dotsPageIndicator.setDotColorSelected(getResources().getColor(R.color.tally));
        // Sets the radius again to its current value cast to int, dropping any fraction.
        dotsPageIndicator.setDotRadius((int)dotsPageIndicator.getDotRadius());
        dotsPageIndicator.setDotFadeWhenIdle(false);


        // Handles TALLY_REPLY, which the service sends on request and after every count change, so
        // the count page follows the live count; a reply with no title leaves tally_title null,
        // which counts as untitled.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                numberFragment.setNumber(intent.getIntExtra("tally_value", 0));
                tally_value = intent.getIntExtra("tally_value", 0);
                tally_title = intent.getStringExtra("tally_title");
                // Tells the pager, then binds it again to the dots, because the column count may
                // have changed with the new title.
                adapter.notifyDataSetChanged();
                dotsPageIndicator.setPager(pager);
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.ixmenix.tally.TALLY_REPLY"));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Pads the dots by the bottom system inset, such as a round screen's chin, so that they
        // sit above it.
        dotsPageIndicator.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
        return insets;
    }

    /**
     * Scans the running services for a matching class name; the adapter calls this on every page
     * and count query, so the page set follows the service state at that moment.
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
     * Supplies one row of pages taken from three fixed arrays; for each case getColumnCount
     * returns that array's length, so getFragment's column index stays within the array only while
     * both methods choose the same way.
     */
    private class TallyGridPagerAdapter extends FragmentGridPagerAdapter {

        /**
         * Starts the service with this screen's value and title so that counting continues from
         * them, then opens MainActivity with CLEAR_TOP and an EXIT extra.
         */
        private ActionFragment startFragment = ActionFragment.create(R.drawable.play, R.string.resume, new ActionFragment.Listener() {
            @Override
            public void onActionPerformed() {
                toast.setText(getResources().getString(R.string.tally_started));
                toast.show();
                Intent i = new Intent(getBaseContext(), TouchListenerService.class);
                i.putExtra("tally_value", tally_value);
                i.putExtra("tally_title", tally_title);
                startService(i);
                Intent launchNewIntent = new Intent(getApplicationContext(), MainActivity.class);
                launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchNewIntent.putExtra("EXIT", true);
                startActivity(launchNewIntent);
            }
        });

        private ActionFragment stopFragment = ActionFragment.create(R.drawable.stop, R.string.stop, new ActionFragment.Listener() {
            @Override
            public void onActionPerformed() {
                // Stops counting without saving anything and goes back to the main activity.
                stopService(new Intent(getBaseContext(), TouchListenerService.class));
                startActivity(new Intent(SingleTallyActivity.this, MainActivity.class));
                SingleTallyActivity.this.finish();
            }
        });

        private ActionFragment saveFragment = ActionFragment.create(R.drawable.save, R.string.save, new ActionFragment.Listener() {
            @Override
            public void onActionPerformed() {
                SharedPreferences preferences = getBaseContext().getSharedPreferences("com.ixmenix.tally", MODE_PRIVATE);
                // The key is the title, or the current time formatted as dd MMM yy HH:mm when
                // there is none; putInt overwrites an existing key, so saving a titled tally
                // updates it, and two untitled saves within the same minute share one key.
                preferences.edit().putInt(tally_title == null || tally_title.equals("") ? new SimpleDateFormat("dd MMM yy HH:mm").format(new Date()) : tally_title, tally_value).apply();
                stopService(new Intent(getBaseContext(), TouchListenerService.class));
                toast.setText(getResources().getString(R.string.tally_saved));
                toast.show();
                startActivity(new Intent(SingleTallyActivity.this, MainActivity.class));
                SingleTallyActivity.this.finish();
            }
        });

        private ActionFragment saveAsNewFragment = ActionFragment.create(R.drawable.save, R.string.save_as, new ActionFragment.Listener() {
            @Override
            public void onActionPerformed() {
                SharedPreferences preferences = getBaseContext().getSharedPreferences("com.ixmenix.tally", MODE_PRIVATE);
                // Always uses the current-minute timestamp as the key, so the titled entry stays
                // as it was and a copy is added beside it.
                preferences.edit().putInt(new SimpleDateFormat("dd MMM yy HH:mm").format(new Date()), tally_value).apply();
                stopService(new Intent(getBaseContext(), TouchListenerService.class));
                toast.setText(getResources().getString(R.string.tally_saved));
                toast.show();
                startActivity(new Intent(SingleTallyActivity.this, MainActivity.class));
                SingleTallyActivity.this.finish();
            }
        });

        private ActionFragment delFragment = ActionFragment.create(R.drawable.delete, R.string.delete, new ActionFragment.Listener() {
            @Override
            public void onActionPerformed() {
                SharedPreferences preferences = getBaseContext().getSharedPreferences("com.ixmenix.tally", MODE_PRIVATE);
                // Removes the entry stored under the title; the service is stopped and the main
                // activity reopened only when the service is running, otherwise the screen just
                // closes.
                preferences.edit().remove(tally_title).apply();
                if(serviceRunning(TouchListenerService.class)) {
                    stopService(new Intent(getBaseContext(), TouchListenerService.class));
                    startActivity(new Intent(SingleTallyActivity.this, MainActivity.class));
                }
                toast.setText(getResources().getString(R.string.tally_deleted));
                toast.show();
                SingleTallyActivity.this.finish();
            }
        });

        /**
         * Page order for each case: not running gives count, resume, delete; running untitled
         * gives count, save, stop; running titled adds save-as before stop.
         */
        private Fragment[] notRunning = {numberFragment, startFragment, delFragment};
        private Fragment[] runningNew = {numberFragment, saveFragment, stopFragment};
        private Fragment[] runningExisting = {numberFragment, saveFragment, saveAsNewFragment, stopFragment};

        TallyGridPagerAdapter(FragmentManager fm) {
            super(fm);
            sendBroadcast(new Intent("com.ixmenix.tally.TALLY_REQUEST"));
        }

        @Override
        public Fragment getFragment(int row, int col) {
            // The service is checked on every call, so a service that starts or stops between
            // calls changes which array is indexed.
            if(!serviceRunning(TouchListenerService.class)) {
                return notRunning[col];
            } else {
                if(tally_title == null || tally_title.equals("")) {
                    return runningNew[col];
                } else {
                    return runningExisting[col];
                }
            }
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public int getColumnCount(int rowNum) {
            // These counts equal the lengths of the arrays above: 3, 3 and 4.
            if(!serviceRunning(TouchListenerService.class)) {
                return 3;
            } else {
                if(tally_title == null || tally_title.equals("")) {
                    return 3;
                } else {
                    return 4;
                }
            }
        }

    }
}
