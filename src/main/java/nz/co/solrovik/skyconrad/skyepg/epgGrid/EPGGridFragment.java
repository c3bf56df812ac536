/*
 * Shows a scrollable programme-guide grid with a date slider above it and a bottom sheet that
 * shows the details of a tapped event. onCreateView builds the views and makes the first request
 * to EpgDataSource, and a loading spinner covers the screen until it answers. Results come back
 * through the EpgView methods onSuccess and onError. onSuccess passes the data to the grid layout
 * manager, the grid adapter and the date slider. Grid scrolling moves the slider's selected day,
 * and picking a day in the slider scrolls the grid. EventBus service events whose status is not
 * FINISH trigger another fetch.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.main.SingleChannelActivity;
import nz.co.solrovik.skyconrad.datasource.EpgDataSource;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.dateSlider.DateSliderAdapter;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.dateSlider.DateSliderLayoutManager;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGData;
import nz.co.solrovik.skyconrad.skyepg.models.Channel;
import nz.co.solrovik.skyconrad.skyepg.utilities.UICommons;
import nz.co.solrovik.skyconrad.skyepg.views.EpgEventCellView;
import nz.co.solrovik.vod.data.sync.ServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class EPGGridFragment extends Fragment implements EpgView {

    public static final String TAG = "EPGGridFragment";
    public static final int MINUTESPERHALFHOUR = 30;
    /**
     * Horizontal scale of the grid: each minute of airtime takes 6 width units, so a half hour
     * (MINUTESPERHALFHOUR) spans 30 × 6 = 180.
     */
    public static final int WIDTHPERMINUTE = 6;
    /**
     * One full day is 24 × 60 × 6 = 8640 width units.
     */
    public static final int WIDTHPERDAY = (24 * 60 * WIDTHPERMINUTE);
    private RecyclerView gridRecycler;
    private EPGGridRecyclerAdapter gridAdapter;
    private RecyclerView dateSliderRecycler;
    private DateSliderAdapter dateSliderAdapter;
    private EPGGridLayoutManager gridLayoutManager;
    private FrameLayout gridHost;
    private ProgressDialog loadingDialog;
    /**
     * Set by onError and carried across recreation through the saved-state key
     * "showingEmptyScreen".
     */
    private boolean showingEmptyScreen;

    private EpgDataSource dataSource;

    private RelativeLayout detailsSheet;
    private EpgEventCellView eventCell;
    private NestedScrollView detailsScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The data source gets the fragment's lifecycle and this fragment as its EpgView, so its
        // results arrive at onSuccess or onError.
        dataSource = new EpgDataSource(getLifecycle(), this);
        // Registered in onCreate so that the unregister call in onDestroy balances it once per
        // fragment instance.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEvent(ServiceEvent serviceEvent) {
        // Every status except FINISH triggers a refetch, and a null status does too, because
        // equals then returns false.
        if(!ServiceEvent.Status.FINISH.equals(serviceEvent.getStatus())){
            dataSource.getData();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_epggrid, container, false);

        gridHost = view.findViewById(R.id.gridHost);

        detailsSheet = view.findViewById(R.id.bottom_sheet_program_details);
        detailsScrollView = view.findViewById(R.id.program_scroll_view);

        ViewGroup.LayoutParams detailsSheetLayoutParams = detailsSheet.getLayoutParams();
        // The sheet is sized to two thirds of the screen height, for example 1920 / 1.5 = 1280,
        // truncated to an int.
        detailsSheetLayoutParams.height = (int)(UICommons.getScreenHeight(getActivity())/1.5);

        if (savedInstanceState != null) {
            Log.v(TAG, "Saved Instance state is not null!!!!!");
        }

        gridRecycler = view.findViewById(R.id.recyclerView);

        // The grid layout manager is built around the recycler itself and later receives the data
        // in setupLayoutInfo.
        gridLayoutManager = new EPGGridLayoutManager(gridRecycler);
        gridRecycler.setLayoutManager(gridLayoutManager);

        gridAdapter = new EPGGridRecyclerAdapter(getContext());
        // Taps on a channel open that channel's screen, and taps on an event toggle the details
        // sheet.
        gridAdapter.setSelectChannelCallback(channel -> openChannel(channel));
        gridAdapter.setOnEventClickCallback(event -> onEventClick(event));

        // One cell view is reused for every event; showDetails only swaps its data.
        eventCell = new EpgEventCellView(getContext());
        detailsScrollView.addView(eventCell);

        gridRecycler.setAdapter(gridAdapter);

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Loading Program Data");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Removes the dialog window's background, so only the spinner and its message are drawn.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCanceledOnTouchOutside(false);
        // Shown before the first request; applyData or onError dismisses it.
        loadingDialog.show();

        dateSliderRecycler = view.findViewById(R.id.dateSlider);
        DateSliderLayoutManager dsLayoutManager = new DateSliderLayoutManager(dateSliderRecycler);
        dateSliderRecycler.setLayoutManager(dsLayoutManager);
        dateSliderAdapter = new DateSliderAdapter(dateSliderRecycler);
        dateSliderRecycler.setAdapter(dateSliderAdapter);

        // Together with onScrolled below, this keeps the slider and grid in step in both
        // directions: a picked day scrolls the grid.
        dateSliderAdapter.setDateChangedCallback(dateIndex -> scrollToDay(dateIndex));

        gridRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // On every scroll step, the slider highlights whichever day index the layout
                // manager reports as current.
                dateSliderAdapter.setSelectedDate(gridLayoutManager.getCurrentDayIndex());
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            }
        });

        // Restores the empty-screen flag written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingEmptyScreen = savedInstanceState.getBoolean("showingEmptyScreen");
        }

        //
        // EPG APP DOWNLOAD BUTTON
        //
        TextView downloadButton = view.findViewById(R.id.epg_download_text);
        // The HTML puts the second sentence on its own line in bold.
        downloadButton.setText(Html.fromHtml("Looking for a complete list of Northstar channels?<br><B>Download our Electronic Programme Guide</B>"));
        downloadButton.setGravity(Gravity.CENTER);

        int orientation = this.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the text shrinks to size 11, in scaled pixels by default.
            downloadButton.setTextSize(11);
        }
        downloadButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        downloadButton.setOnClickListener((v) -> onDownloadClick(v));



        // The first fetch comes last, after every view and adapter it may touch in applyData
        // exists.
        dataSource.getData();

        return view;
    }


    private void openChannel(Channel channel) {
        // Converts the grid's Channel into the older model Channel that SingleChannelActivity.push
        // expects, copying the id, name, logo URL and groups.
        nz.co.solrovik.skyconrad.model.Channel legacy = nz.co.solrovik.skyconrad.model.Channel.createChannel(
            channel.getId(), channel.getName(), channel.getLogoUrl(), channel.getGroups()
        );
        SingleChannelActivity.push(getActivity(), legacy);
    }


    private void onEventClick(Event event) {
        // A tap while the sheet is open only closes it, even if another event was tapped; the next
        // tap opens the new event.
        if (detailsSheet.getVisibility() == View.VISIBLE) {
            hideDetails();
        } else {
            showDetails(event);
        }
    }

    private void scrollToDay(Integer dayNo) {
        // Called with the day index chosen in the date slider.
        gridLayoutManager.scrollToDayKeepOffset(dayNo);
    }


    private void onDownloadClick(View v) {
        openEpgApp();
    }


    private void openEpgApp() {

        final String appPackageName = "com.example.northstarguide";
        // getLaunchIntentForPackage returns null when the package has no launch intent, for
        // example when the app is not installed.
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (launchIntent != null && canHandleIntent(getActivity(), launchIntent)) {//null pointer check in case package name was not found
            startActivity(launchIntent);
            return;
        } else {
            try {
                // Falls back to the store listing through the market scheme; if no activity
                // resolves it, the web store URL is tried next.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    private void applyData(EPGData epgData) {
        // The layout manager gets the data before notifyDataSetChanged below starts a layout pass,
        // so that pass works with the new layout info.
        gridLayoutManager.setupLayoutInfo(epgData);
        gridAdapter.setData(epgData);
        // The slider's range of days runs from the data's start time to its end time.
        dateSliderAdapter.setData(epgData.getStartTime(),epgData.getEndTime());
        // With no channels, the grid host is made fully transparent at once; otherwise it fades to
        // full opacity.
        if (epgData.getChannelData().size() <= 0) {
            gridHost.setAlpha(0);
        } else {
            fadeGrid(true);
        }
        // Closes the spinner opened in onCreateView; a repeat fetch calls this again on a dialog
        // already dismissed.
        loadingDialog.dismiss();
        gridAdapter.notifyDataSetChanged();
        dateSliderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The keys must match those written in onSaveInstanceState; each layout manager restores
        // its own scroll state.
        if (savedInstanceState != null) {
            // Restore the layout manager's state
            Parcelable recyclerSavedState = savedInstanceState.getParcelable("EPGGridFragment.recycler.layout");
            gridRecycler.getLayoutManager().onRestoreInstanceState(recyclerSavedState);
            Parcelable dateSlideriLayout = savedInstanceState.getParcelable("EPGGridFragment.dateSlider.layout");
            dateSliderRecycler.getLayoutManager().onRestoreInstanceState(dateSlideriLayout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the flag with both layout managers' states so that onCreateView and
        // onViewStateRestored can read them back after recreation.
        savedInstanceState.putBoolean("showingEmptyScreen", showingEmptyScreen);

        Parcelable recyclerSavedState = gridRecycler.getLayoutManager().onSaveInstanceState();
        savedInstanceState.putParcelable("EPGGridFragment.recycler.layout", recyclerSavedState);
        Parcelable dateSlideriLayout = dateSliderRecycler.getLayoutManager().onSaveInstanceState();
        savedInstanceState.putParcelable("EPGGridFragment.dateSlider.layout", dateSlideriLayout);

        super.onSaveInstanceState(savedInstanceState);
    }

    private void fadeGrid(boolean fadeIn) {
        ObjectAnimator fadeAnim;
        // Animates the alpha property from its current value to the target, so a fade that starts
        // part-way through does not jump.
        if (fadeIn)
            fadeAnim = ObjectAnimator.ofFloat(gridHost, "alpha", 1f);
        else
            fadeAnim = ObjectAnimator.ofFloat(gridHost, "alpha", 0f);

        fadeAnim.setDuration(300);
        fadeAnim.start();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The layout manager's info is cleared and the EventBus registration made in onCreate is
        // removed.
        gridLayoutManager.clearInfo();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private boolean canHandleIntent(Context context, Intent intent) {
        List list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
        if (list.size() > 0) {
            return (true);
        } else {
            return (false);
        }
    }

    @Override
    public void onSuccess(@NotNull EPGData epgData) {
        // Every successful result goes straight to applyData.
        applyData(epgData);
    }

    @Override
    public void onError(@NotNull Throwable throwable) {
        // No channels or no programmes yet: the grid stays empty.
        loadingDialog.dismiss();
        // The flag survives recreation through the saved state; the grid host's alpha is left
        // unchanged here.
        showingEmptyScreen = true;
    }


    private void showDetails(Event event) {
        // The shared cell is filled before the sheet is shown, so the new event appears on the
        // first frame.
        eventCell.swapOutData(event);
        detailsSheet.setVisibility(View.VISIBLE);
    }

    private void hideDetails() {
        // GONE rather than INVISIBLE, so the hidden sheet takes no layout space; onEventClick
        // treats any state other than VISIBLE as closed.
        detailsSheet.setVisibility(View.GONE);
    }
}
