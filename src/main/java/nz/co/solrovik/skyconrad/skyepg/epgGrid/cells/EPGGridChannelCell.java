/*
 * Channel cell of the grid. Inflate builds it from a layout, caches its child views and links the
 * overlay ChannelImageButton back to the cell, so a confirmed single tap on the button calls
 * selectChannel. onBind loads the channel logo with Picasso, UpdateIsFavourite asks the favourite
 * callback about the bound channel's id to show or hide the highlight strip, and Resize sizes the
 * frame, logo and strip. Callbacks are plain fields read at call time, so they can be set in any
 * order.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.Callback;
import nz.co.solrovik.skyconrad.skyepg.models.Channel;
import nz.co.solrovik.skyconrad.utils.UICommons;

/**
 * EPG cell for channels.
 */
public class EPGGridChannelCell extends LinearLayout {

    /** Handle to selected channel.*/
    private Channel channel;

    /** Handle to image view.*/
    private ImageView logoImage;

    /** Handle to overlay button.*/
    private ChannelImageButton overlayButton;

    /** Handle to frame layout.*/
    private FrameLayout frame;

    /** Handle to favorite frame highlight.*/
    private FrameLayout favoriteHighlight;

    /** Handle to favorite frame inner border.*/
    private FrameLayout borderView;

    /** Callback handler for selectChannel events.*/
    private Callback.In<Channel> selectChannelCallback;

    // Callback to checking if is favourite
    private Callback.InOut<Boolean, String> favouriteCallback;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors


    public EPGGridChannelCell(Context context) {
        super(context);
    }

    public EPGGridChannelCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGGridChannelCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public


    public static EPGGridChannelCell Inflate(Context context, ViewGroup container, boolean longPressFavourite) {
        EPGGridChannelCell cell = (EPGGridChannelCell) LayoutInflater.from(context).inflate(R.layout.channel_cell_layout, container, false);
        cell.logoImage = cell.findViewById(R.id.imageView);
        cell.frame = cell.findViewById(R.id.frame);
        cell.overlayButton = cell.findViewById(R.id.overlayButton);
        cell.favoriteHighlight = cell.findViewById(R.id.favoriteHighlight);
        cell.borderView = cell.findViewById(R.id.borderView);

        // When enabled, the long-click listener returns true, which consumes the long press so the
        // platform does not follow it with a click. The gesture detector inside the button still
        // sees those events.
        if (longPressFavourite) {
            // Hook up callbacks
            cell.overlayButton.setOnLongClickListener(v -> onLongPress(v));
        }

        // Without this link, the button's confirmed taps never reach selectChannel.
        cell.overlayButton.setParent(cell);

        return cell;
    }



    private static boolean onLongPress(View view)
    {
        Log.v("CHANNEL","LONG PRESS");
        return true;
    }

    /** Update image etc with channel data.*/
    public void onBind(Channel channel) {
        this.channel = channel;

        if (channel != null) {
            // fit() sizes the request to the ImageView's measured bounds, and centerInside() keeps
            // the whole logo visible within them. A null channel clears the field but leaves the
            // previous logo and description in place.
            Picasso.get().load(channel.getLogoUrl()).fit().centerInside().into(logoImage);

            logoImage.setContentDescription(channel.getName());
        }
    }

    public void setIsFavouriteCallback(Callback.InOut<Boolean, String> isFavouriteCallback) {
        this.favouriteCallback = isFavouriteCallback;
    }

    /** Set callback for selected channel events.*/
    public void setSelectChannelCallback(Callback.In<Channel> selectChannelCallback) {
        this.selectChannelCallback = selectChannelCallback;
    }

    public void UpdateIsFavourite () {
        if (this.favouriteCallback != null) {
            // This needs a non-null bound channel whenever a favourite callback is set. With no
            // callback, the highlight keeps its current visibility. INVISIBLE keeps the strip's
            // space in the layout.
            if (this.favouriteCallback.Do(this.channel.getId()) ) {
                favoriteHighlight.setVisibility(VISIBLE);
            }
            else {
                favoriteHighlight.setVisibility(INVISIBLE);
            }
        }
    }

    public void selectChannel() {
        if (selectChannelCallback != null) {
            // Called from ChannelImageButton.onSingleTapConfirmed. It passes the last bound
            // channel, which is null if onBind received null.
            selectChannelCallback.Do(this.channel);
        }
    }

    /** Resize and update views to fit cell.*/
    public void Resize(int width, int height) {
        LayoutParams rootParams = new LayoutParams(width - UICommons.dpToPx(2), height);
        rootParams.setMargins(0, 0, UICommons.dpToPx(2), 0);
        frame.setLayoutParams(rootParams);

        // The frame is W-2dp wide with a 2dp right gap, and the logo is W-6dp wide with 2dp
        // margins on each side. So the logo plus its margins, (W-6)+2+2 = W-2, exactly fills the
        // frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width - UICommons.dpToPx(6),height);
        params.setMargins(UICommons.dpToPx(2),0,UICommons.dpToPx(2),0);
        logoImage.setLayoutParams(params);

        // The favourite strip is a fixed 4dp wide and spans the full height of the frame.
        FrameLayout.LayoutParams highlightParams = new FrameLayout.LayoutParams(UICommons.dpToPx(4),FrameLayout.LayoutParams.MATCH_PARENT);
        favoriteHighlight.setLayoutParams(highlightParams);
    }


}
