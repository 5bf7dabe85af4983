/*
 * Builds a pager page that shows one icon and one label and reports a tap anywhere on the page to
 * the Listener that create received.
 */
package com.ixmenix.tally;

import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page with one action: an icon and a label, and a tap anywhere on the page performs it.
 */
public class ActionFragment extends TallyFragment {

    public interface Listener {
        void onActionPerformed();
    }

    private int iconResId;
    private int labelResId;
    /**
     * Only create sets this field, so a page that is not built through create has no listener to
     * call on a tap.
     */
    private Listener listener;

    /**
     * The listener cannot go into the arguments bundle, so the values are kept in fields.
     */
    public static ActionFragment create(int iconResId, int labelResId, Listener listener) {
        ActionFragment fragment = new ActionFragment();
        fragment.iconResId = iconResId;
        fragment.labelResId = labelResId;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_action, container, false);
        ((CircledImageView) view.findViewById(R.id.icon)).setImageResource(iconResId);
        ((TextView) view.findViewById(R.id.label)).setText(labelResId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is called on the main thread for each tap, with no guard against repeats,
                // so the listener must handle several taps in a row.
                listener.onActionPerformed();
            }
        });
        return view;
    }
}
