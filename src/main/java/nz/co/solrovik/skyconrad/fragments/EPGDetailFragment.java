/*
 * Shows one programme's details full-screen on a black layout, using an EpgEventCellView built in
 * code and a cloak view from the XML layout that slides over or off it. onCreateView must run
 * before setupWithEvent, hideButtons or either cloak animation, because it creates the cell and
 * looks up the cloak they use. The root view swallows touches so nothing behind the fragment
 * reacts.
 */
package nz.co.solrovik.skyconrad.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.views.EpgEventCellView;
import nz.co.solrovik.skyconrad.utils.Utils;

@SuppressWarnings("FieldCanBeLocal")
public class EPGDetailFragment extends Fragment {

    private RelativeLayout mainLayout;
    public View mView;
    private EpgEventCellView eventCell;
    private RelativeLayout cloakLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        // Inflated without a parent, so nothing is attached here; the fragment machinery adds the
        // returned view to the container.
        View view = inflater.inflate(R.layout.fragment_epg_detail, null);

        mainLayout = view.findViewById(R.id.mainView);
        mainLayout.setBackgroundColor(Color.BLACK);

        // The cell is added after the layout's XML children, so it draws over them.
        eventCell = new EpgEventCellView(getActivity());
        RelativeLayout.LayoutParams cellParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        eventCell.setLayoutParams(cellParam);
        mainLayout.addView(eventCell);

        RelativeLayout.LayoutParams containerParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Tablets get wider insets around the cell's container: 60 left and right and 30 top,
        // against 20 and 15 on phones, each passed through Utils.getCertainDPI and truncated to
        // int. The bottom margin stays 0 in both cases.
        if (Utils.isTablet(getContext())) {
            int marginTopBottom = (int) Utils.getCertainDPI(getActivity(), 30);
            int marginLeftRight = (int) Utils.getCertainDPI(getActivity(), 60);

            containerParam.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, 0);
        } else {
            int marginTopBottom = (int) Utils.getCertainDPI(getActivity(), 15);
            int marginLeftRight = (int) Utils.getCertainDPI(getActivity(), 20);

            containerParam.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, 0);
        }

        cloakLayout = mainLayout.findViewById(R.id.fragmentCloak);

        eventCell.container.setLayoutParams(containerParam);

        view.setOnTouchListener(EPGDetailFragment::consumeTouch);

        return view;
    }


    // Swallows every touch so it doesn't reach the views behind this fragment
    @SuppressWarnings("SameReturnValue")
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays null until this runs, so callers can reach the root view only after creation.
        this.mView = view;
    }

    /**
     * The running-time bar and started-at label are hidden after the data swap, so the detail view
     * does not show them.
     */
    public void setupWithEvent(Event event) {

        eventCell.swapOutData(event);
        eventCell.runningTimeBarContainer.setVisibility(View.GONE);
        eventCell.startedAtLabel.setVisibility(View.GONE);
    }

    public void hideButtons() {
        // INVISIBLE rather than GONE keeps the buttons' space, so the cell's layout does not
        // shift.
        eventCell.buttonContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Animation
    public void animateCloakIn() {
        // bringToFront raises the cloak to the top of its parent's drawing order before it moves.
        // Y goes from 0 down by the layout's height in pixels, so the cloak slides off the bottom
        // and is then hidden; if the layout has not been measured yet its height is 0 and nothing
        // visibly moves.
        cloakLayout.bringToFront();
        TranslateAnimation animation = new TranslateAnimation(0, 0f, 0, mainLayout.getHeight());
        animation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cloakLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The cloak must be visible when the animation starts, or nothing is drawn.
        cloakLayout.setVisibility(View.VISIBLE);
        cloakLayout.startAnimation(animation);
    }

    public void animateCloakOut() {
        cloakLayout.bringToFront();
        // Mirror of animateCloakIn: Y starts one layout height below and ends at 0, so the cloak
        // slides up from the bottom.
        TranslateAnimation animation = new TranslateAnimation(0, 0f, mainLayout.getHeight(), 0);
        animation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cloakLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cloakLayout.setVisibility(View.VISIBLE);
        cloakLayout.startAnimation(animation);
    }


}
