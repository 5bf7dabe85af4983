// Stand-in for the wearable view library's GridViewPager, which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time, filling itself. A horizontal fling, over the page's
 * children too, moves to the next or the previous column of row 0. The column count is read from
 * the adapter on every move, as it may change without notice.
 */
public class GridViewPager extends FrameLayout {

    private GridPagerAdapter adapter;
    private Object currentPage;
    private int currentColumn;
    DotsPageIndicator indicator;

    private final GestureDetector swipeDetector;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A horizontal drag belongs to the pager, so a page never takes it for a tap.
                return Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Vertical flings are ignored and the row stays 0, unlike the library's
                // GridViewPager, which swipes vertically between rows.
                return Math.abs(velocityX) > Math.abs(velocityY)
                        && moveToColumn(currentColumn + (velocityX < 0 ? 1 : -1));
            }
        });
    }

    public void setAdapter(GridPagerAdapter adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        currentColumn = 0;
        currentPage = adapter.instantiateItem(this, 0, 0);
    }

    GridPagerAdapter getAdapter() {
        return adapter;
    }

    int getCurrentColumn() {
        return currentColumn;
    }

    boolean moveToColumn(int column) {
        if (column < 0 || column >= adapter.getColumnCount(0)) return false;
        // The page swaps at once with no slide, and no neighbour is kept, unlike the library,
        // which keeps off-screen pages and scrolls between them.
        adapter.destroyItem(this, 0, currentColumn, currentPage);
        currentColumn = column;
        currentPage = adapter.instantiateItem(this, 0, column);
        if (indicator != null) indicator.invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Sees every touch that goes to a page's children and takes it once it drags sideways.
        return swipeDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down event has already been through onInterceptTouchEvent.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) swipeDetector.onTouchEvent(event);
        return true;
    }
}
