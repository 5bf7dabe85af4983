/*
 * Replaces Toast.makeText in the tests. It first delegates to ShadowToast.makeText, so
 * getTextOfLatestToast still sees each toast, and then attaches the framework's transient
 * notification view holding the same text.
 */
package com.ixmenix.tally;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, not the app's: on a device an app that targets below 30 gets a text toast with
 * the framework's view, whose TextView has the id android.R.id.message. Robolectric's toast has no
 * view, so this gives text toasts that view and keeps ShadowToast's records of shown toasts.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The layout is looked up by name in the framework's resources. With a null parent, the
        // inflated root gets no layout params from a container.
        View view = LayoutInflater.from(context).inflate(Resources.getSystem()
                .getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        // The view carries the same text as the toast, so a check on the toast's TextView and
        // ShadowToast's record agree.
        toast.setView(view);
        return toast;
    }
}
