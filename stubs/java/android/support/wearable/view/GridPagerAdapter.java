// Stand-in for the wearable view library's GridPagerAdapter, which no registry here serves.
package android.support.wearable.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a GridViewPager. The counts are read afresh each time the pager moves.
 */
public abstract class GridPagerAdapter {

    GridViewPager pager;

    public abstract Object instantiateItem(ViewGroup container, int row, int col);

    public abstract void destroyItem(ViewGroup container, int row, int col, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Has the pager show its current column afresh, as the counts or pages have changed. */
    public void notifyDataSetChanged() {
        // Moves the pager directly, clamped to row 0; the library notifies registered observers
        // instead.
        if (pager != null) pager.moveToColumn(Math.min(pager.getCurrentColumn(), getColumnCount(0) - 1));
    }
}
