// Stand-in for the wearable view library's WearableListView, which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical RecyclerView whose rows report taps through a ClickListener, and whose rows learn
 * after each layout and scroll whether they are the one nearest the vertical centre.
 */
public class WearableListView extends RecyclerView {

    private ClickListener clickListener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View row) {
            // Only row taps arrive, and onTopEmptyRegionClick is never called in this stub, though
            // the library calls it for taps on the empty area above the first row.
            if (clickListener != null) clickListener.onClick((ViewHolder) getChildViewHolder(row));
        }
    };

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain LinearLayoutManager means the list never snaps a row to the centre after
        // scrolling, unlike the library's WearableListView, which settles on the central row.
        setLayoutManager(new LinearLayoutManager(context));
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                notifyCenterProximity(true);
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addOnScrollListener(final OnScrollListener listener) {
        // onCentralPositionChanged is never called here, while the library's WearableListView
        // reports each change of central row through it.
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                listener.onScroll(dy);
                listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                listener.onScrollStateChanged(newState);
            }
        });
    }

    /**
     * A vertical drag that starts on the list stays with it, as the app asks: RecyclerView already
     * tells its parent not to intercept once it drags.
     */
    public void setGreedyTouchMode(boolean greedy) {
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        child.setOnClickListener(rowClickListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyCenterProximity(false);
    }

    private void notifyCenterProximity(boolean animate) {
        View central = null;
        float centre = getHeight() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener && (central == null
                    || distanceFrom(child, centre) < distanceFrom(central, centre))) {
                central = child;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == central) {
                ((OnCenterProximityListener) child).onCenterPosition(animate);
            } else if (child instanceof OnCenterProximityListener) {
                ((OnCenterProximityListener) child).onNonCenterPosition(animate);
            }
        }
    }

    private static float distanceFrom(View child, float centre) {
        return Math.abs((child.getTop() + child.getBottom()) / 2f - centre);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<WearableListView.ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ClickListener {

        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {

        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {

        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
