/*
 * Declares an empty Fragment subclass with no behaviour of its own.
 */
package com.ixmenix.tally;

import android.app.Fragment;

public class TallyFragment extends Fragment {
}
