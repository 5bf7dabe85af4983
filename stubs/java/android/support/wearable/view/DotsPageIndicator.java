// Stand-in for the wearable view library's DotsPageIndicator, which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per column of the bound pager's row, drawn along the bottom edge above the padding, the
 * current column's dot in the selected colour.
 */
public class DotsPageIndicator extends View {

    private GridViewPager pager;
    private int dotColor = Color.GRAY;
    private int dotColorSelected = Color.WHITE;
    private int dotRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotRadius = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    public void setPager(GridViewPager pager) {
        this.pager = pager;
        pager.indicator = this;
        invalidate();
    }

    public void setDotColorSelected(int color) {
        dotColorSelected = color;
        invalidate();
    }

    public float getDotRadius() {
        return dotRadius;
    }

    public void setDotRadius(int radius) {
        dotRadius = radius;
        invalidate();
    }

    /**
     * These dots never fade, which is what the app asks for.
     */
    public void setDotFadeWhenIdle(boolean fade) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw until an activity binds the pager, which it skips when it closes at once.
        if (pager == null) return;
        // Counts the columns of row 0 only, whereas the library's indicator follows the pager's
        // current row.
        int count = pager.getAdapter().getColumnCount(0);
        float spacing = dotRadius * 4;
        float x = getWidth() / 2f - spacing * (count - 1) / 2;
        float y = getHeight() - getPaddingBottom() - dotRadius * 2;
        for (int col = 0; col < count; col++) {
            paint.setColor(col == pager.getCurrentColumn() ? dotColorSelected : dotColor);
            canvas.drawCircle(x + col * spacing, y, dotRadius, paint);
        }
    }
}
