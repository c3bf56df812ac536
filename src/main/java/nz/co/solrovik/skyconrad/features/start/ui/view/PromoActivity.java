/*
 * Runs the start-up screen: an animated loading logo with a progress ring, driven by
 * PromoPresenter through the PromoMvpView callbacks. onCreate injects the presenter, attaches this
 * view and plays an intro animation, and presenter.initialise() starts only when that animation
 * ends. The presenter then reports each loaded step so updateProgress can advance the ring.
 * Depending on what the presenter decides, the screen asks for terms acceptance or shows a
 * forced-upgrade dialog. Otherwise it hands over to VODHomeActivity, launchLoginScreen or the
 * downloads screen and finishes.
 */
package nz.co.solrovik.skyconrad.features.start.ui.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.activities.download2go.DownloadsActivity;
import nz.co.solrovik.skyconrad.activities.settings.TermsAndConditionsActivity;
import nz.co.solrovik.skyconrad.features.start.ui.presenter.PromoPresenter;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.SpinningCircleView;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.skyconrad.views.TriangleView;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

import org.jetbrains.annotations.NotNull;

public class PromoActivity extends SkyConradActivity implements PromoMvpView, NotificationCenter.NotificationCenterObserver {

    /**
     * Returns an intent without starting it. NEW_TASK with CLEAR_TASK makes this screen the root
     * of a fresh task, removing whatever activities the task already held.
     */
    public static Intent getPromoActivityDefaultIntent(Context context) {
        Intent intent = new Intent(context, PromoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Uses the same flags as getPromoActivityDefaultIntent but starts the screen at once. NEW_TASK
     * also lets a non-activity Context start it.
     */
    public static void push(Context context) {
        Intent intent = new Intent(context, PromoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static final String TAG = "PromoActivity";

    /**
     * Set by getActivityComponent().inject(this) in onCreate, which must run before
     * presenter.attachView(this) is called on it.
     */
    @Inject
    PromoPresenter presenter;

    private RelativeLayout mainView;
    private ImageView promoImage;
    private TriangleView triangleView;

    private TintedImageView goLoadingLogo;
    private TintedImageView goLoadingG;
    private TintedImageView goLoadingBottomTriangle;
    private TextView loadingMessageLabel;

    /**
     * Colour resolved in showTintColor, used for the foreground ring every time updateProgress
     * redraws it.
     */
    private int tintColor;

    /**
     * Both circles are cleaned up and set to null in onDestroy, and updateProgress looks them up
     * again by id if it finds them null.
     */
    private SpinningCircleView backgroundCircle;
    private SpinningCircleView foregroundCircle;

    @Override
    public void onDestroy() {
        // Detach first, so the presenter holds no view while the circles are being torn down.
        presenter.detachView();

        if (backgroundCircle != null) {
            backgroundCircle.cleanUp();
            backgroundCircle = null;
        }
        if (foregroundCircle != null) {
            foregroundCircle.cleanUp();
            foregroundCircle = null;
        }
        super.onDestroy();
    }

    /**
     * Turns the presenter's colour index into a real colour, keeps it for later ring updates and
     * passes it to TintedImageView's static changeTintColor.
     */
    @Override public void showTintColor(int tintColorIndex) {
        this.tintColor = TintedImageView.tintColorForIndex(this, tintColorIndex);
        TintedImageView.changeTintColor(tintColor);
    }

    /**
     * Only changes the label text. No navigation happens, so the screen stays in its loading
     * state.
     */
    @Override public void showNoAuthNoInternet() {
        loadingMessageLabel.setText(getResources().getString(R.string.err_no_internet_msg));
    }

    @Override public void showNoAuth() {
        animateLoadingOut(false);
    }

    /**
     * A logged-in user without network goes to the downloads screen, and this screen finishes so
     * it is not left behind it.
     */
    @Override public void showAuthedNoInternet() {
        DownloadsActivity.Companion.push(this);
        finish();
    }

    /**
     * Unlike showNoAuth and showAuthed, these two skip animateLoadingOut and go straight to
     * finishWithTransition.
     */
    @Override public void showNoAuthNoAnimation() {
        finishWithTransition(false);
    }

    @Override public void showAuthedNoAnimation() {
        finishWithTransition(true);
    }

    @Override public void showAuthed() {
        animateLoadingOut(true);
    }

    /**
     * Each step callback passes its own integer resource to updateProgress. A step whose fraction
     * is below the ring's current progress is ignored, so the order in which steps are reported
     * cannot move the ring backwards.
     */
    @Override public void showConfig() {
        updateProgress(getResources().getInteger(R.integer.prog_sky_config));
    }

    @Override public void showMpxFeed() {
        updateProgress(getResources().getInteger(R.integer.prog_mpx_feed));
    }

    @Override public void showSplashImage() {
        updateProgress(getResources().getInteger(R.integer.prog_port_splash_screen));
    }

    @Override public void showError() {
    }

    @Override public void showNetworkError() {
    }

    @Override
    public void showPromoImage() {
        // mainView.getWidth() is 0 until layout has run. The triangle is made 1.5 times the screen
        // width and shifted left by half of it. For a width of 1080 px that is 1620 px wide,
        // starting at -540, so a third of it sits off the left edge before startPromoAnimation
        // slides it right.
        int screenWidth = mainView.getWidth();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (screenWidth * 1.5), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins((int) ((-screenWidth) / 2.0), 0, 0, 0);
        triangleView.setLayoutParams(layoutParams);
        promoImage.setVisibility(View.VISIBLE);
        triangleView.setVisibility(View.VISIBLE);
        startPromoAnimation();
    }

    @Override
    public void hidePromoImage() {
        promoImage.setVisibility(View.GONE);
    }

    @Override
    public void showPrePromoImage(@NotNull String imageUrlPort, @NotNull String imageUrlLand) {
        // Tablets get the landscape URL and phones the portrait one. Picasso loads the image
        // asynchronously, and the ring advances straight away without waiting for it.
        String imageUrl = Utils.isTablet(this) ? imageUrlLand : imageUrlPort;
        Picasso.get().load(imageUrl).into(promoImage);
        updateProgress(getResources().getInteger(R.integer.prog_land_promo_screen));
    }

    @Override
    public void showServerTime() {
        updateProgress(getResources().getInteger(R.integer.prog_server_time));
    }

    @Override
    public void showChannels() {
        updateProgress(getResources().getInteger(R.integer.prog_channels));
    }

    @Override public void showTermsAndConditions() {
        showTermsDialog();
    }

    @Override
    public void showForceUpgrade(@NotNull String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PromoActivity.this);
        builder.setTitle(R.string.label_new_version_available);
        builder.setMessage(message);
        // Update opens the store and finishes. An outside touch can't dismiss the dialog, but a
        // back press still cancels it, and that finishes the activity without updating.
        builder.setPositiveButton(R.string.label_update, (dialog, which) -> onUpdateClicked(dialog, which));
        builder.setOnCancelListener(dialog -> onForceUpgradeCancelled(dialog));
        builder.create();
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onUpdateClicked(DialogInterface dialog, int which) {
        openPlayStore();
    }

    private void onForceUpgradeCancelled(DialogInterface dialog) {
        finish();
    }

    @Override public void showTermsAndConditionsChanged() {
        showTermsDialog();
    }

    @Override public void launchVODHomeScreen() {
        Log.v("SKYGO_EPG", "This should always be called 1.");
        // putExtras copies every extra from the intent that started this screen, so values passed
        // into start-up reach VODHomeActivity. CLEAR_TOP removes any activities above an existing
        // VODHomeActivity in the task.
        Intent intent = new Intent(this, VODHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: injection must come before attachView, and setContentView must come
        // before initViews, whose findViewById calls need the inflated layout.
        getActivityComponent().inject(this);
        setContentView(R.layout.activity_promo);
        presenter.attachView(this);
        initViews();
    }

    private void initViews() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        mainView = findViewById(R.id.mainView);
        backgroundCircle = findViewById(R.id.backgroundCircle);
        foregroundCircle = findViewById(R.id.foregroundCircle);
        goLoadingG = findViewById(R.id.goLoadingG);
        goLoadingLogo = findViewById(R.id.goLoadingLogo);
        goLoadingBottomTriangle = findViewById(R.id.goLoadingBottomTriangle);
        loadingMessageLabel = findViewById(R.id.loadingMessageLabel);
        promoImage = findViewById(R.id.promoImage);
        triangleView = findViewById(R.id.triangleView);

        goLoadingG.setImageResource(R.drawable.go_loading_g);
        goLoadingLogo.setImageResource(R.drawable.go_loading_logo);
        goLoadingBottomTriangle.setImageResource(R.drawable.go_loading_bottom_triangle);

        goLoadingG.allowPressAndSelect = false;
        goLoadingLogo.allowPressAndSelect = false;
        goLoadingBottomTriangle.allowPressAndSelect = false;
        foregroundCircle.overdraw = true;

        startIntroAnimation();

        // The background ring starts full (progress 1) in grey with a 10 dp stroke. The foreground
        // ring starts empty (0), and updateProgress fills it towards 1.
        backgroundCircle.setProgress(1, UICommons.dpToPx(10), getResources().getColor(R.color.grey));

        foregroundCircle.setProgress(0, UICommons.dpToPx(10), tintColor);
    }

    private void startIntroAnimation() {
        int introAnimationDuration = getResources().getInteger(R.integer.go_loading_zoom_out_animations_duration);

        // The logo starts displaced by half the screen height minus its top, then slides into
        // place. On a 1920 px screen with a top of 300 px, it begins 660 px lower.
        TranslateAnimation goLoadingLogoAnimation = new TranslateAnimation(0, 0, ((Utils.getScreenHeight(this) / 2.0f) - Utils.getRelativeTop(goLoadingLogo)), 0);
        goLoadingLogoAnimation.setDuration(introAnimationDuration);
        goLoadingLogoAnimation.setFillAfter(true);
        goLoadingLogo.startAnimation(goLoadingLogoAnimation);

        // The bottom triangle mirrors the logo with an offset of -(top - half height). A top of
        // 1700 px on a 1920 px screen starts it 740 px higher.
        TranslateAnimation goLoadingBottomAnimation = new TranslateAnimation(0, 0, ((-(Utils.getRelativeTop(goLoadingBottomTriangle) - (Utils.getScreenHeight(this) / 2.0f)))), 0);
        goLoadingBottomAnimation.setDuration(introAnimationDuration);
        goLoadingBottomAnimation.setFillAfter(true);
        // This is the only intro animation with a listener. All intro animations share one
        // duration, so its end marks the end of the intro.
        goLoadingBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                          @Override
                                                          public void onAnimationStart(Animation animation) {
                                                          }

                                                          @Override
                                                          public void onAnimationEnd(Animation animation) {
                                                              // Start-up work begins only after the intro
                                                              // animation finishes. The subscription lives
                                                              // until this activity is destroyed.
                                                              addUntilDestroy(presenter.initialise());
                                                          }

                                                          @Override
                                                          public void onAnimationRepeat(Animation animation) {
                                                          }
                                                      }
        );
        goLoadingBottomTriangle.startAnimation(goLoadingBottomAnimation);

        // A single AlphaAnimation instance fades in the G and both rings together. It is attached
        // with setAnimation rather than startAnimation.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(introAnimationDuration);
        alphaAnimation.setFillAfter(true);

        goLoadingG.setAnimation(alphaAnimation);

        backgroundCircle.setAnimation(alphaAnimation);
        foregroundCircle.setAnimation(alphaAnimation);
    }

    private void showTermsDialog() {
        // The dialog is not cancelable, so the user must press a button. Accept is the negative
        // button and View the positive one, which decides which side each appears on.
        new AlertDialog.Builder(this).setMessage(getString(R.string.terms_and_conditions_message))
                .setNegativeButton(getString(R.string.terms_and_conditions_accept),
                        (dialog, which) -> onTermsAcceptClicked(dialog, which))
                .setPositiveButton(getString(R.string.terms_and_conditions_view),
                        (dialog, which) -> onTermsViewClicked(dialog, which))
                .setCancelable(false)
                .create()
                .show();
    }

    private void onTermsAcceptClicked(DialogInterface dialog, int which) {
        onTermsAccepted();
    }

    private void onTermsViewClicked(DialogInterface dialog, int which) {
        openTermsActivity();
    }

    private void openTermsActivity() {
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        // The extras tell TermsAndConditionsActivity that it is part of the start-up flow and not
        // just for viewing. Its outcome comes back through onActivityResult.
        intent.putExtra("isPartOfAppStartFlow", true);
        intent.putExtra("isJustViewing", false);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaching this activity is treated as the terms outcome, whatever the
        // request code. Anything other than RESULT_OK, including backing out with RESULT_CANCELED,
        // counts as not accepted.
        boolean termsAccepted = resultCode == Activity.RESULT_OK;
        handleTermsResult(termsAccepted);
    }

    private void handleTermsResult(boolean termsAccepted) {
        if (termsAccepted) {
            onTermsAccepted();
        } else {
            // Declining shows the blocking dialog again, so start-up cannot continue until the
            // terms are accepted.
            showTermsDialog();
        }
    }

    /**
     * Both routes to acceptance, the dialog button and an OK result from the terms screen, end
     * here.
     */
    private void onTermsAccepted() {
        presenter.onTermsAndConditionsAccepted();
    }

    private void openPlayStore() {
        try {
            Log.d("StartUpCalls", "http://play.google.com/store/apps/details?id=nz.co.solrovik.skyconrad");

            // The market: scheme is tried first. If no installed app handles it,
            // ActivityNotFoundException falls back to the web store page, and the activity
            // finishes either way.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nz.co.solrovik.skyconrad")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=nz.co.solrovik.skyconrad")));
        }
        finish();
    }

    private void updateProgress(int progTotal) {
        int totalProgress = getResources().getInteger(R.integer.total_progress);

        // Turns a step value into a fraction of the ring. With total_progress 100 and a step of
        // 40, rotation is 0.4.
        float rotation = (1.0f / (float) totalProgress) * (float) progTotal;

        // If a circle was nulled by onDestroy, it is found again by id, and the foreground gets
        // the new fraction straight away.
        if (foregroundCircle == null) {
            foregroundCircle = findViewById(R.id.foregroundCircle);
            foregroundCircle.overdraw = true;
            foregroundCircle.setProgress(rotation, Utils.getCertainDPI(this, 10), tintColor);
        }
        if (backgroundCircle == null) {
            backgroundCircle = findViewById(R.id.backgroundCircle);
        }

        // Keeps the ring monotonic, so a fraction of 0.3 arriving after 0.5 is dropped.
        if (rotation < foregroundCircle.getProgress()) {
            return;
        }

        foregroundCircle.setProgress(rotation, Utils.getCertainDPI(this, 10), tintColor);
        // The background keeps its own progress and last colour. Only the stroke width from
        // getCertainDPI is applied again.
        backgroundCircle.setProgress(backgroundCircle.getProgress(), Utils.getCertainDPI(this, 10), backgroundCircle.lastColor);

        foregroundCircle.invalidate();
        backgroundCircle.invalidate();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void startPromoAnimation() {
        int screenWidth = mainView.getWidth();
        // This is the same duration as the intro. The triangle sweep runs 1.33 times longer, so
        // 500 ms becomes 665 ms.
        long animationDuration = (long) (getResources().getInteger(R.integer.go_loading_zoom_out_animations_duration) * 1.0f);
        Log.d("Startup", "Duration " + animationDuration);

        // With AnimationSet(false), each child keeps its own interpolator. fillAfter leaves each
        // view where its animation ends instead of snapping it back.
        AnimationSet goLoadingAnimationSet = new AnimationSet(false);
        AnimationSet goLoadingBottomAnimationSet = new AnimationSet(false);
        AnimationSet backgroundAnimationSet = new AnimationSet(false);
        TranslateAnimation triangleTranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 2.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);

        goLoadingAnimationSet.setFillAfter(true);
        goLoadingAnimationSet.setDuration(animationDuration);
        goLoadingBottomAnimationSet.setFillAfter(true);
        goLoadingBottomAnimationSet.setDuration(animationDuration);
        backgroundAnimationSet.setFillAfter(true);
        backgroundAnimationSet.setDuration(animationDuration);
        triangleTranslateAnimation.setFillAfter(true);
        triangleTranslateAnimation.setDuration((long) (animationDuration * 1.33f));

        // One translate instance, a shift right by the full screen width, is shared by the three
        // sets, so the logo, bottom triangle and fading views all slide off together.
        TranslateAnimation globalTranslateAnimation = new TranslateAnimation(0.0f, screenWidth, 0.0f, 0.0f);
        goLoadingAnimationSet.addAnimation(globalTranslateAnimation);
        goLoadingBottomAnimationSet.addAnimation(globalTranslateAnimation);
        backgroundAnimationSet.addAnimation(globalTranslateAnimation);

        // On top of the sideways slide, the logo rises by its top plus its height, ending just
        // above the screen. The bottom triangle drops by the screen height minus its top.
        TranslateAnimation goLoadingLogoAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -Utils.getRelativeTop(goLoadingLogo) - goLoadingLogo.getHeight());
        goLoadingAnimationSet.addAnimation(goLoadingLogoAnimation);

        int animateTo = Utils.getScreenHeight(this) - Utils.getRelativeTop(goLoadingBottomTriangle);
        TranslateAnimation goLoadingBottomAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, animateTo);
        goLoadingBottomAnimationSet.addAnimation(goLoadingBottomAnimation);

        AlphaAnimation goLoadingGAnimation = new AlphaAnimation(1.0f, 0.0f);
        backgroundAnimationSet.addAnimation(goLoadingGAnimation);

        goLoadingLogo.startAnimation(goLoadingAnimationSet);
        goLoadingBottomTriangle.startAnimation(goLoadingBottomAnimationSet);
        triangleView.startAnimation(triangleTranslateAnimation);
        // backgroundAnimationSet is shared by four views (the G, both rings and the label), which
        // fade out while sliding right.
        goLoadingG.startAnimation(backgroundAnimationSet);
        backgroundCircle.startAnimation(backgroundAnimationSet);
        foregroundCircle.startAnimation(backgroundAnimationSet);
        loadingMessageLabel.startAnimation(backgroundAnimationSet);
    }

    private void animateLoadingOut(final boolean isAuthed) {
        // Uses the same vertical exits as startPromoAnimation but without the sideways slide: the
        // logo leaves through the top and the bottom triangle through the bottom.
        TranslateAnimation goLoadingLogoAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (-Utils.getRelativeTop(goLoadingLogo)) - goLoadingLogo.getHeight());
        goLoadingLogoAnimation.setDuration(getResources().getInteger(R.integer.go_loading_zoom_out_animations_duration));
        goLoadingLogoAnimation.setFillAfter(true);
        goLoadingLogo.startAnimation(goLoadingLogoAnimation);

        TranslateAnimation goLoadingBottomLogoAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (Utils.getScreenHeight(this) - Utils.getRelativeTop(goLoadingBottomTriangle)));
        goLoadingBottomLogoAnimation.setDuration(getResources().getInteger(R.integer.go_loading_zoom_out_animations_duration));
        goLoadingBottomLogoAnimation.setFillAfter(true);
        // The end of the bottom triangle's slide triggers the hand-over to the next screen.
        // isAuthed is final so the listener can capture it.
        goLoadingBottomLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                              @Override
                                                              public void onAnimationStart(Animation animation) {
                                                              }

                                                              @Override
                                                              public void onAnimationEnd(Animation animation) {
                                                                  finishWithTransition(isAuthed);
                                                              }

                                                              @Override
                                                              public void onAnimationRepeat(Animation animation) {
                                                              }
                                                          }
        );
        goLoadingBottomTriangle.startAnimation(goLoadingBottomLogoAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(getResources().getInteger(R.integer.go_loading_zoom_out_animations_duration));
        alphaAnimation.setFillAfter(true);
        // The fade is delayed by one full duration, so it starts when the slides end, the same
        // moment the listener calls finishWithTransition.
        alphaAnimation.setStartOffset(getResources().getInteger(R.integer.go_loading_zoom_out_animations_duration));

        goLoadingG.startAnimation(alphaAnimation);
        backgroundCircle.startAnimation(alphaAnimation);
        foregroundCircle.startAnimation(alphaAnimation);
        loadingMessageLabel.startAnimation(alphaAnimation);
    }

    private void finishWithTransition(boolean isAuthed) {
        // Sets the anim_in/anim_out transition, then opens home when isAuthed and
        // launchLoginScreen otherwise, and always finishes this screen.
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        if (isAuthed) {
            launchVODHomeScreen();
        }else{
            launchLoginScreen();
        }
        finish();
    }
}
