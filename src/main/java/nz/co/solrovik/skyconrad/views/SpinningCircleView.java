/*
 * Draws a single-colour arc ring whose length shows a progress fraction measured from the top,
 * either set at once or stepped toward a target on a Timer thread. setProgress and
 * setProgressAnimated share the object's lock with the timer task, and each cancels any task still
 * running, so only the latest call drives the arc. cleanUp cancels both the task and the timer.
 * The timer writes progress and sweepAngle while onDraw reads them on the UI thread, which is why
 * both fields are volatile and the task requests a redraw with postInvalidate.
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

public class SpinningCircleView extends View {
    private Timer animationTimer;
    private TimerTask animationTask;
    private Paint paint;
    private float radius;
    private float startAngle;
    private float strokeWidth;
    private volatile float sweepAngle;
    private volatile float progress = 0f;
    public int lastColor = 0;
    public boolean overdraw = false;

    public SpinningCircleView(Context context) {
        super(context);
        initPaint();
    }

    public SpinningCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SpinningCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        animationTimer = new Timer();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min((float) h, (float) w) / 2f;
    }

    public synchronized void cleanUp() {
        if (animationTask != null) {
            animationTask.cancel();
        }
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        animationTimer = null;
        animationTask = null;
    }

    public synchronized void setProgress(float progress, float strokeWidth, int color) {
        lastColor = color;
        this.progress = progress;
        // -90 degrees is the 12 o'clock position. Progress maps linearly to sweep: for example,
        // 0.25 * 100 * 3.6 = 90 degrees, a clockwise quarter ring.
        startAngle = -90f;
        sweepAngle = this.progress * 100f * 3.6f;
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        invalidate();
    }

    public synchronized void setProgressAnimated(final float finalProgress, float strokeWidth, int color) {
        lastColor = color;
        startAngle = -90f;
        sweepAngle = this.progress * 100f * 3.6f;
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        // Ticks every 125 ms, and 300 / 125 = 2.4, so step is the gap divided by 2.4. From 0 to
        // 0.6 the step is 0.25, giving 0.25, 0.5 and then 0.75, where it stops, so the end value
        // can pass the target.
        final int period = (int) (1000f / 8f);
        final float step = (finalProgress - progress) / (300f / (float) period);
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        animationTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (SpinningCircleView.this) {
                    // A task superseded by a later call, or left over after cleanUp, cancels
                    // itself here.
                    if (SpinningCircleView.this == null || animationTimer == null || animationTask != this) {
                        this.cancel();
                        return;
                    }
                    progress += step;
                    sweepAngle = progress * 100f * 3.6f;
                    postInvalidate();
                    // The stop test follows the sign of the step, so shrinking animations end as
                    // well.
                    if (step >= 0f ? progress >= finalProgress : progress <= finalProgress) {
                        this.cancel();
                    }
                }
            }
        };
        animationTimer.schedule(animationTask, 0, period);
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a 100 px view and a 4 px stroke, radius is 50 and baseSize 46, so the arc box runs
        // from 4 to 82.8 px.
        final int baseSize = (int) (radius - strokeWidth);
        Path path = new Path();
        path.addArc(new RectF(strokeWidth, strokeWidth, baseSize * 1.8f, baseSize * 1.8f), startAngle, sweepAngle);
        canvas.drawPath(path, paint);
        // Drawing the same path again stacks the semi-transparent anti-aliased edge pixels, which
        // makes the stroke look firmer.
        if (overdraw) {
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
        }
    }
}
