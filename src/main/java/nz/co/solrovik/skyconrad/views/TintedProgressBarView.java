/*
 * Keeps a percentage and, on each draw, fits a circle inside the padding, strokes the full grey
 * ring and then an arc whose sweep is proportional to the percentage. setProgress stores the value
 * and asks for a redraw. The arc's colour is read from TintedImageView during onDraw, so a tint
 * change shows on the next redraw.
 */
package nz.co.solrovik.skyconrad.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round download button: a grey ring with the progress, 0 to 100, drawn over it clockwise from
 * the top in the app's tint colour.
 */
public class TintedProgressBarView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public TintedProgressBarView(Context context) {
        super(context);
        setup();
    }

    public TintedProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TintedProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // Three density-independent pixels in physical pixels, e.g. 9 px on a density-3 screen;
        // ring and arc share this width.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.GRAY);
        // No colour is set here because onDraw sets it before every arc.
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // For example, 150 is stored as 100 and -5 as 0, so the sweep below stays between 0 and
        // 360 degrees.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is pulled in by half the stroke width;
        // otherwise the outer half of the ring would be cut off at the view's edge.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, ringPaint);
        progressPaint.setColor(TintedImageView.getCurrentTintColor());
        // An angle of -90 is twelve o'clock and a positive sweep runs clockwise, e.g. progress 25
        // gives a 90-degree arc ending at three o'clock; useCenter false draws an open arc, not a
        // wedge.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, progressPaint);
    }
}
