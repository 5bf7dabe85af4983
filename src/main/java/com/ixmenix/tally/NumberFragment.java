/*
 * Shows a tally's count as large centred text. The count is kept in a field, so setNumber works
 * whether or not the view exists yet.
 */
package com.ixmenix.tally;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The first page of a tally, showing its count large and centred.
 */
public class NumberFragment extends TallyFragment {

    /**
     * This is 0 until setNumber is called, so a page shown before any call reads "0".
     */
    private int number;
    private TextView numberView;

    public static NumberFragment create() {
        return new NumberFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code with no layout resource, so the TextView is the page's whole
        // view.
        numberView = new TextView(getActivity());
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        // The activity may set the number before the page is first shown, so the view starts with
        // the kept value.
        numberView.setText(String.valueOf(number));
        return numberView;
    }

    public void setNumber(int number) {
        this.number = number;
        // Before onCreateView runs, numberView is null, so only the field changes and the next
        // view picks the value up.
        if (numberView != null) numberView.setText(String.valueOf(number));
    }
}
