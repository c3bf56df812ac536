/*
 * A compact event cell for mini rows, built on HomeEventCellView. setup runs the parent's setup,
 * clears the container's top and left margins, shrinks the date and title text, and replaces the
 * watch click handler. swapOutData hides the start-time label and the running-time bar, puts
 * call-to-action text in the date label and triggers the info button. A watch tap opens live video
 * unless the event is already the one playing or SCAManager returns false for it.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.video.LiveVideoActivity;

public class MiniHomeEventCellView extends HomeEventCellView {

    // INIT
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public MiniHomeEventCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MiniHomeEventCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniHomeEventCellView(Context context) {
        super(context);
    }

    @Override
    protected void setup(Context context) {
        super.setup(context);

        // The cast requires the container's layout params to be margin params; setting them back
        // applies the change.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        marginParams.topMargin = 0;
        marginParams.leftMargin = 0;
        container.setLayoutParams(marginParams);
        container.setGravity(Gravity.TOP);


        // Other labels
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.miniEventDateLabelFontSize));
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.miniEventTitleLabelFontSize));

        // Assigned after super.setup, so it replaces any handler the parent set.
        watchClickListener = cell -> onWatchClick(context, cell);
    }

    private void onWatchClick(Context context, View cell) {
        // When canWatch is false, the tap does nothing.
        if (canWatch) {
            Event latestPlayingEvent = SCAManager.getInstance().latestPlayingEvent;
            // Taking the id null-safely means that with nothing playing, equals below is false and
            // the tap continues.
            String latestPlayingEventId = latestPlayingEvent != null ? latestPlayingEvent.id : null;
            if (event.id.equals(latestPlayingEventId)) {
                return;
            }
            // A false result ends the tap without opening video.
            if (!SCAManager.informUserIfCannotPlayEvent(context, event)) {
                return;
            }
            Channel channel = SkyMasterManager.getInstance(getContext()).mDatabaseManager.getChannelForId(event.channel);
            Log.d("HomeEventCellView: ", "   Channel:" + channel.name);
            SkyEPGApplication.getApplication().trackEvent("Channel", "Tap", channel.name);
            LiveVideoActivity.push(context, event);
        }
    }

    @Override
    public void swapOutData(Event event) {
        super.swapOutData(event);
        // GONE rather than INVISIBLE, so these take no space in the compact cell.
        startedAtLabel.setVisibility(GONE);
        runningTimeBarContainer.setVisibility(GONE);

        String currentlyPlayingEventId = SCAManager.getInstance().latestPlayingEvent == null ? null : SCAManager.getInstance().latestPlayingEvent.id;
        boolean isCurrentlyPlayingEvent = event.id.equals(currentlyPlayingEventId);
        // The text differs depending on whether this event is the one SCAManager last played.
        dateLabel.setText(SCAManager.CTATextForEvent(getContext(), event, isCurrentlyPlayingEvent));
        // Runs infoButton's click handling as if it were tapped, on every data swap.
        infoButton.performClick();
    }

    @Override
    int getLayoutResId() {
        return R.layout.mini_epg_event;
    }

}
