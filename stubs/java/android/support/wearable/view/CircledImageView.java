// Stand-in for the wearable view library's CircledImageView, which no registry here serves.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.wearable.R;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image on a filled circle. The radius is a property, "circleRadius", so it can be animated.
 */
public class CircledImageView extends ImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadius;

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only circle_radius and circle_color; the library's view also honours border,
        // padding and shadow attributes, which this stub ignores.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircledImageView);
        circleRadius = a.getDimension(R.styleable.CircledImageView_circle_radius, 0);
        circlePaint.setColor(a.getColor(R.styleable.CircledImageView_circle_color, Color.BLACK));
        a.recycle();
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, circlePaint);
        super.onDraw(canvas);
    }
}
