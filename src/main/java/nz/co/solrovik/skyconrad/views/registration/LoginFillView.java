/*
 * Fills a shape in the current tint colour over the lower-left of the view. Its corner sits
 * rightOffset in from the right edge and distanceToMidPoint up from the bottom. Both setters and a
 * size change trigger a redraw.
 */
package nz.co.solrovik.skyconrad.views.registration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import nz.co.solrovik.skyconrad.views.TintedImageView;

public class LoginFillView extends View {
    /**
     * This is per instance, so setDistanceToMidPoint on one instance changes only that LoginFillView.
     */
    private int distanceToMidPoint = 220;
    /**
     * Distance of the shape's corner from the right edge, in pixels.
     */
    private int rightOffset = 15;

    private Paint paint;

    public LoginFillView(Context context) {
        super(context);
        initPaint();
    }

    public LoginFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public LoginFillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        // The colour is read once here, and onDraw reuses this paint.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TintedImageView.getCurrentTintColor());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shape depends on width and height, so it is redrawn on any size change.
        postInvalidate();
    }

    public void setDistanceToMidPoint(int offset) {
        distanceToMidPoint = offset;
        postInvalidate();
    }

    public void setRightOffset(int offset) {
        rightOffset = offset;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        // For example, a 400 by 600 view with offsets 15 and 220 puts the corner at (385, 380).
        Point centerOfPacMan = new Point(width - rightOffset, height - distanceToMidPoint);

        Path path = new Path();

        path.moveTo(centerOfPacMan.x, centerOfPacMan.y);
        // Goes 45 degrees down-left to the bottom edge; in the example that is (165, 600).
        path.lineTo(centerOfPacMan.x - distanceToMidPoint, height);
        path.lineTo(0f, height);
        // The filled path closes back to the corner along a 45-degree edge; in the example the
        // left point is (0, -5), just above the view.
        path.lineTo(0, height - distanceToMidPoint - (width - rightOffset));
        canvas.drawPath(path, paint);
    }
}
