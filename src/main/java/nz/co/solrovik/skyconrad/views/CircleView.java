/*
 * Draws a ring-shaped progress arc that starts at twelve o'clock and sweeps clockwise by a
 * fraction of a full turn. setProgress stores the angles, stroke width and colour and invalidates,
 * onSizeChanged derives the radius from the view's smaller side, and onDraw rebuilds the arc path
 * from those fields on every draw. A Timer is created at construction, and cleanUp cancels it and
 * any pending task.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class CircleView extends View {

    private float strokeWidth;
    private float progress = 0f;
    private float startAngle, sweepAngle;
    private float radius;
    private Paint paint;
    public boolean overdraw = false;
    private Timer timer;
    private TimerTask timerTask;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);

        this.timer = new Timer();
    }

    @Override public void onSizeChanged(int width, int height, int older_width, int older_height) {
        super.onSizeChanged(width, height, older_width, older_height);

        // Half the smaller side, e.g. 200×120 gives 60.
        this.radius = Math.min(height, width) / 2.0f;
    }

    public void cleanUp() {
        if (this.timerTask != null)
            this.timerTask.cancel();

        if (this.timer != null)
            this.timer.cancel();

        this.timer = null;
        this.timerTask = null;
    }

    public void setProgress(float progress, float strokeWidth, int color) {
        this.progress = progress;
        this.startAngle = -90;
        // Progress is a fraction of a full circle: 0.25 × 100 × 3.6 = 90 degrees, a quarter turn
        // from the top.
        this.sweepAngle = this.progress * 100 * 3.6f;

        this.strokeWidth = strokeWidth;
        this.paint.setStrokeWidth(strokeWidth);

        this.paint.setColor(color);

        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }

        invalidate();
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // To know where to position the center I subtract the stroke width
        int sizeMinusStroke = (int) (radius - strokeWidth);

        // Draw the arc:
        final Path path = new Path();
        // With radius 60 and stroke 6, sizeMinusStroke is 54 and the oval spans 6..108 on both
        // axes.
        path.addArc(new RectF(strokeWidth, strokeWidth, sizeMinusStroke * 2, sizeMinusStroke * 2), startAngle, sweepAngle);

        canvas.drawPath(path, paint);

        // When set, the same path is stroked four more times on top of the first.
        if (overdraw) {
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
        }
    }
}
