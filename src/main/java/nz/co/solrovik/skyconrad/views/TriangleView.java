/*
 * Fills the view in black except for a triangular notch cut into its left third, with the notch's
 * point reaching rightward to the middle of the height.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {
    private Paint paint;

    public TriangleView(Context context) {
        super(context);
        initPaint();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Redraws whenever the size changes, because the shape is computed from the current width
        // and height.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int h = getHeight();
        final int w = getWidth();

        // With a 90 x 60 view, split is 30 and the rectangle covers x 30 to 90. The upper triangle
        // fills (0,0)-(30,0)-(30,30) and the lower one fills (0,60)-(30,60)-(30,30), leaving the
        // unfilled notch (0,0)-(30,30)-(0,60).
        final int split = (int) ((double) w / 3.0d);

        canvas.drawRect(new RectF(split, 0, w, h), paint);

        Path upperTriangle = new Path();
        upperTriangle.moveTo(0, 0);
        upperTriangle.lineTo(split, 0);
        upperTriangle.lineTo(split, (int) ((double) h / 2.0d));
        upperTriangle.lineTo(0, 0);
        canvas.drawPath(upperTriangle, paint);

        Path lowerTriangle = new Path();
        lowerTriangle.moveTo(0, h);
        lowerTriangle.lineTo(split, h);
        lowerTriangle.lineTo(split, (int) ((double) h / 2.0d));
        lowerTriangle.lineTo(0, h);
        canvas.drawPath(lowerTriangle, paint);
    }
}
