/*
 * Turns a seek bar vertical by swapping width and height. onMeasure measures with the specs
 * swapped and reports the result transposed. onDraw rotates the canvas so the horizontal drawing
 * runs from bottom to top. Touch handling is replaced, so progress comes from the touch's vertical
 * position. setOnSeekBarChangeListener keeps the listener here rather than passing it to the base
 * class, so the listener receives only the start and stop tracking calls made below.
 */
package nz.co.solrovik.vod.playervod;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VODPlayerSeekBar extends AppCompatSeekBar {

	public VODPlayerSeekBar(final Context context) {
		super(context);
	}

	public VODPlayerSeekBar(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	public VODPlayerSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// The dimensions are passed swapped so the base class lays out its track along the view's
		// vertical side.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());

	}

	private int offset = 0;
	@Override
	public void onDraw(Canvas c){
		c.rotate(-90);
		// After the -90 degree rotation the drawing would lie above the view. Shifting by -height
		// brings it back, so the start of the bar is drawn at the bottom and the end at the top.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}
	@Override
	public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener l) {
		this.seekListener = l;
	}

	private SeekBar.OnSeekBarChangeListener seekListener;


	/*
	Notifies the listener when a touch starts and passes move and cancel
	events to the default handling.
	*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch(event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// The listener is called here without a null check, so it has to be set before the
				// first touch.
				seekListener.onStartTrackingTouch(this);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_MOVE:
				super.onTouchEvent(event);
				// With max 100 and height 400, a touch at y=100 gives 100 - 25 = 75, so higher
				// touches mean more progress. Values beyond the view's bounds are clamped by
				// setProgress. Any progress the base call above computed is overwritten by this
				// line.
				setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
				break;

			case MotionEvent.ACTION_UP:
				seekListener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;

			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(event);

				setPressed(false);
				setSelected(false);
				break;
		}
		return true;
	}

	public synchronized void setProgressAndThumb(int i) {


		// getMax() - (getMax() - i) equals i, so progress becomes i. The onSizeChanged call then
		// makes the base class recompute the thumb position for the new progress.
		setProgress(getMax() - (getMax()-i));

		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	public synchronized void setMaximum(int maximum) {
		setMax(maximum);
	}

	public synchronized int getMaximum() {
		return getMax();
	}
}
