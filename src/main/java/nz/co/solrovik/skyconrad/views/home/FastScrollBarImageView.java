/*
 * Shows a channel's scroll-bar image: loadImage gets the URL for the channel in the public channel
 * field from the MPX feed manager singleton, then Picasso loads it into this view.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;

import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.model.Channel;

public class FastScrollBarImageView extends androidx.appcompat.widget.AppCompatImageView {

    public String imageUrl;
    public Channel channel;

    public FastScrollBarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FastScrollBarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollBarImageView(Context context) {
        super(context);
    }

    public void loadImage() {
        // The view's context must be an Activity so its Application can be reached, and channel
        // must be set before loadImage runs.
        MPXFeedManager mpxFeedManager = MPXFeedManager.getInstance(((Activity) getContext()).getApplication());
        String url = mpxFeedManager.scrollBarImageUrlForChannelId(channel.id);
        // With a null URL nothing is loaded, so the view keeps its current drawable.
        if (url != null) {
            Picasso.get().load(url).into(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
