/*
 * A seek bar with no behaviour of its own: all three constructors pass straight to
 * AppCompatSeekBar, and onDraw only calls the parent, so it looks and acts like the platform
 * widget.
 */
package nz.co.solrovik.skyconrad.video;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SkygoSeekBar extends AppCompatSeekBar {
    public SkygoSeekBar(Context context) {
        super(context);
    }

    public SkygoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkygoSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
