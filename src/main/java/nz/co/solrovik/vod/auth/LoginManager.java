/*
 * Drives sign-in as a chain of asynchronous requests. login posts the credentials for a session
 * token. A successful token response stores the token, profile id and credentials in shared
 * preferences and then requests user data. getOnlineSubs fetches the subscription list and then
 * either reports success or logs the user out. Outcomes reach an OnLoginPerformedListener, which
 * may be null. A failed user-data request or a 403 on subscriptions triggers one token renewal.
 * The static renewStep records which request to repeat once the new token arrives, and each repeat
 * runs with retry turned off.
 */
package nz.co.solrovik.vod.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.appdynamics.eumagent.runtime.Instrumentation;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.download2go.DownloadSettingsManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Authentication steps.
// Step 1- Get auth token, then fetch the user data.
// Step 2- Get user data; on failure the token is renewed and the call retried once.
// Step 3- Get online subs; on 403 the token is renewed and the call retried.


public class LoginManager {

    private static final String logTag = "LoginManager";

    /**
     * Set from the request when the token response arrives, and written to shared preferences only
     * after a 200.
     */
    private String username = "";
    private String password = "";

    private static LoginManager instance;

    // Request to repeat after a token renewal: 0 or 1 user data, 2 online subs.
    private static int renewStep = -1;

    private LoginManager() {
    }

    /**
     * Returns the one shared manager, creating it on the first call; the context argument is not
     * read.
     */
    public static LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Posts the credentials and hands every HTTP status to handleTokenResponse, while onFailure
     * covers requests that got no response at all and reports the default error. A 200 leads to
     * applyDownloadDefaults, so the context passed here must be an AppCompatActivity.
     */
    public void login(final Context context, final LoginRequestDataDTO usernamepasswordObject, final OnLoginPerformedListener callback) {

        // Captures the manager so the anonymous callback can set its fields, since this inside the
        // callback refers to the Callback.
        LoginManager instance = this;

        Call<LoginResponseDataDTO> call = LoginRestModule
                .getRetrofit()
                .create(LoginRestService.class)
                .getAuthToken(VODUtils.loginURL, usernamepasswordObject);

        call.enqueue(new Callback<LoginResponseDataDTO>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponseDataDTO> call, @NonNull Response<LoginResponseDataDTO> response) {
                // Must run before handleTokenResponse, which copies these fields into shared
                // preferences on success.
                instance.username = usernamepasswordObject.getUsername();
                instance.password = usernamepasswordObject.getPassword();

                handleTokenResponse(context, response, callback);

            }

            @Override
            public void onFailure(@NonNull Call<LoginResponseDataDTO> call, @NonNull Throwable t) {
                call.cancel();
                if (callback != null) {
                    callback.onLoginPerformed(false, context.getResources().getString(R.string.login_default_error_message));
                }
            }
        });
    }

    /**
     * Tolerates a null listener, which autoLogin passes.
     */
    private void notifyFailure(OnLoginPerformedListener callback, String message) {
        if (callback != null) {
            callback.onLoginPerformed(false, message);
        }
    }

    /**
     * Logs the user out through UserManager first, then passes the message to the listener.
     */
    private void logoutOnFailure(Context context, OnLoginPerformedListener callback, String message) {
        UserManager.getInstance(context).userLogout();
        notifyFailure(callback, message);
    }

    /**
     * Same sequence as logoutOnFailure, used by the subscription step.
     */
    private void logoutOnSubsFailure(Context context, OnLoginPerformedListener callback, String message) {
        UserManager.getInstance(context).userLogout();
        notifyFailure(callback, message);
    }

    /**
     * Branches on status. 200 stores the session and starts the user-data step, 401 reports the
     * login error text and 400 reports the default message. Any other status tries a renewal if a
     * session token from earlier is still stored. Example: a 503 with a saved token sets renewStep
     * to 0, renews, and then retries user data once; with no saved token the listener gets the
     * account-not-activated message.
     */
    private void handleTokenResponse(Context context, Response<LoginResponseDataDTO> response, OnLoginPerformedListener callback) {
        if (response.code() == 200 && response.body() != null) {
            Log.v(logTag, "Authenticate. Step 1, Get Token SUCCESSFUL. User DATA will be called now.");

            // The token must be in preferences before fetchUserData, which reads it from there for
            // its access header.
            SkySharedPrefData.setAuthSessionToken(context, response.body().getSessiontoken());
            SkySharedPrefData.setAuthProfileID(context, response.body().getProfileId());
            SkySharedPrefData.setEmail(context, username);
            SkySharedPrefData.setPassword(context, password);
            // fetchUserData only enqueues its request, so the download defaults below are applied
            // before the user data returns.
            fetchUserData(context, username, callback, true);
            applyDownloadDefaults(context);

            // Tags the AppDynamics session with the profile id.
            Instrumentation.setUserData("ProfileID", response.body().getProfileId());
        } else if (response.code() == 401) {
            Log.d(logTag, "Authenticate. Step 1, Get Token failed with code: " + response.code());
            notifyFailure(callback, context.getResources().getString(R.string.login_error_text));
        } else if (response.code() == 400) {
            Log.d(logTag, "Authenticate. Step 1, Get Token failed with code: " + response.code());
            notifyFailure(callback, context.getResources().getString(R.string.login_default_error_message));
        } else {
            // re attempt with renew token
            renewStep = 0;
            Log.d(logTag, "Authenticate. Step 1, Get Token failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

            // A null stored token is treated as an account that is not activated, since there is
            // no session to renew.
            if (SkySharedPrefData.getAuthSessionToken(context) != null) {
                renewAuthToken(context, callback);
            } else {
                Log.d(logTag, "Login Failure: Special case when account is not activated");
                notifyFailure(callback, context.getResources().getString(R.string.login_account_not_activated_message));
            }
        }
    }

    /**
     * Saves the renewed token and repeats the request that renewStep names, with retry off so that
     * a second failure logs out instead of renewing again. renewStep keeps its value afterwards,
     * and each path that renews sets it first. Any other value, such as the initial -1, repeats
     * nothing and sends no reply to the listener.
     */
    private void handleRenewResponse(Context context, RenewTokenResponseDTO response, OnLoginPerformedListener callback) {
        Log.v(logTag, "Renew Token successful. Resceived a new Session Token ");

        SkySharedPrefData.setAuthSessionToken(context, response.getSessiontoken());
        if (renewStep == 0 || renewStep == 1) {
            // retry get user data
            fetchUserData(context, SkySharedPrefData.getEmail(context), callback, false);
        } else if (renewStep == 2) {
            // retry get subs
            getOnlineSubs(context, callback, false);
        }
    }

    /**
     * Subscribes on the io scheduler and observes on the main thread, so the listener runs on the
     * main thread. The subscription handle is discarded, which the CheckResult suppression
     * permits. A renewal error logs the user out with the default message.
     */
    @Deprecated
    @SuppressLint("CheckResult")
    public void renewAuthToken(Context context, OnLoginPerformedListener callback) {
        AuthManagerKt.renewToken(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        response -> {
                            Log.v(logTag, "Success Renewing token");
                            handleRenewResponse(context, response, callback);
                        },
                        e -> {
                            Log.v(logTag, "Error renewing token: ", e);
                            LogUtils.logInfo(new Exception("[LoginManager] Renew Auth Token failed."));
                            logoutOnFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
                        });
    }

    /**
     * Requests the profile for userEmail using the stored session token. A 200 hands the body and
     * listener to UserManager. A 404 reports the default error without logging out. Any other
     * status or transport failure goes to retryOrFail. shouldRetry is true on first attempts and
     * false on the repeat after a renewal, which limits the chain to one renewal.
     */
    private void fetchUserData(Context context, String userEmail, OnLoginPerformedListener callback, boolean shouldRetry) {
        Log.v(logTag, "getUserData() called with userEmail: " + userEmail);

        Call<UserDataResponseDTO> call = LoginRestModule
                .getRetrofit()
                .create(LoginRestService.class)
                .getUserData(VODUtils.userDataURL,
                        APIConstants.getProduct(),
                        userEmail,
                        SkySharedPrefData.getAuthSessionToken(context));

        call.enqueue(new Callback<UserDataResponseDTO>() {
            @Override
            public void onResponse(@NonNull Call<UserDataResponseDTO> call, @NonNull Response<UserDataResponseDTO> response) {


                if (response.code() == 200) {
                    Log.v(logTag, "Authenticate. Step 2, Get UserData SUCCESSFUL. " + response.code() + " User Data will be parsed now.");
                    UserManager.getInstance(context).handleUserDataResponse(response.body(), callback);
                } else if (response.code() == 404) {
                    notifyFailure(callback, context.getResources().getString(R.string.login_default_error_message));
                } else {
                    call.cancel();
                    Log.d(logTag, "Authenticate. Step 2, Get User DATA failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");
                    LogUtils.logInfo(new Exception("Authenticate. Step 2, Get User DATA failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED"));
                    retryOrFail(context, callback, shouldRetry);
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserDataResponseDTO> call, @NonNull Throwable t) {
                call.cancel();
                Log.d(logTag, "Authenticate. Step 2, Get User DATA failed");
                retryOrFail(context, callback, shouldRetry);
            }
        });
    }

    /**
     * When a retry is allowed, marks user data as the request to repeat and renews the token;
     * otherwise logs the user out.
     */
    private void retryOrFail(Context context, OnLoginPerformedListener callback, boolean shouldRetry) {
        if (shouldRetry) {
            renewStep = 1;
            renewAuthToken(context, callback);
        } else {
            logoutOnFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
        }
    }

    public void getOnlineSubs(Context context, OnLoginPerformedListener callback) {
        getOnlineSubs(context, callback, true);
    }

    /**
     * Fetches subscription names for the stored profile id. A 403 renews once. 400, 401, 500, any
     * other status and transport failures log the user out, with 401 using the login error text.
     */
    private void getOnlineSubs(Context context, OnLoginPerformedListener callback, boolean shouldRetry) {

        Log.v(logTag, "getOnlineSubs called ");
        Call<OnlineSubscriptionResponseDTO> call = LoginRestModule
                .getRetrofit()
                .create(LoginRestService.class)
                .getOnlineSubs(VODUtils.onLineSubsURL,
                        SkySharedPrefData.getAuthProfileID(context),
                        SkySharedPrefData.getAuthSessionToken(context));

        call.enqueue(new Callback<OnlineSubscriptionResponseDTO>() {

            @Override
            public void onResponse(@NonNull Call<OnlineSubscriptionResponseDTO> call, @NonNull Response<OnlineSubscriptionResponseDTO> response) {
                if (response.code() == 200) {
                    UserManager.getInstance(context).fetchOccurrences(context);

                    // Stores subscriptions only when user data already exists and the list has at
                    // least one entry; a missing or empty list leaves the stored set as it was.
                    if ((UserManager.getInstance(context).getUserData() != null)) {
                        if (response.body() != null && response.body().getOnlineSubscriptions() != null && response.body().getOnlineSubscriptions().size() > 0) {

                            // Store the received subscriptions with the user data.
                            Log.d(logTag, "Authenticate. Step 3, Get Online Subs is SUCCESSFUL: ");
                            UserManager.getInstance(context).getUserData().setSubscriptions(toSubscriptionSet(response.body()));
                            SkySharedPrefData.setUserData(context, UserManager.getInstance(context).getUserData());
                        }
                    }

                    // With no listener, a 200 ends here even when the list is empty and no logout
                    // happens. With a listener, an empty list counts as failure: a body of
                    // {onlineSubscriptions: []} ends in logoutOnSubsFailure.
                    if (callback != null) {
                        if (response.body() != null && response.body().getOnlineSubscriptions() != null && response.body().getOnlineSubscriptions().size() > 0) {
                            // CALLBACK to show success.
                            Log.d(logTag, "USER SUCCESSFULLY LOGGED IN. ");
                            // On success the HTTP reason phrase fills the errorMsg slot.
                            callback.onLoginPerformed(true, response.message());

                        } else {
                            call.cancel();
                            Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed with subSize <= 0 ");
                            logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
                        }
                    }
                } else if (response.code() == 400) {
                    call.cancel();

                    Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed with code: " + response.code());
                    logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
                } else if (response.code() == 500) {
                    call.cancel();

                    Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed with code: " + response.code());
                    logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
                } else if (response.code() == 401) {
                    call.cancel();

                    Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed with code: " + response.code());
                    logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_error_text));
                } else if (response.code() == 403) {
                    Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");
                    call.cancel();

                    // The repeat that follows a renewal passes false, so a second 403 logs out.
                    if (shouldRetry) {
                        renewStep = 2;
                        renewAuthToken(context, callback);
                    } else {
                        logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
                    }
                } else {
                    call.cancel();

                    Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed with code: " + response.code());
                    logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));
                }

            }

            @Override
            public void onFailure(@NonNull Call<OnlineSubscriptionResponseDTO> call, @NonNull Throwable t) {
                call.cancel();
                Log.d(logTag, "Authenticate. Step 3, Get Online Subs failed.");
                logoutOnSubsFailure(context, callback, context.getResources().getString(R.string.login_default_error_message));

            }
        });
    }

    /**
     * Copies the names into a set, which drops duplicates, and a null response or list gives an
     * empty set. Example: ["sport", "movies", "sport"] gives a set of two names.
     */
    private HashSet<String> toSubscriptionSet(OnlineSubscriptionResponseDTO onlineSubscriptionResponseDTO) {
        HashSet<String> subscriptions = new HashSet<>();
        if (onlineSubscriptionResponseDTO != null
                && onlineSubscriptionResponseDTO.getOnlineSubscriptions() != null) {
            subscriptions.addAll(onlineSubscriptionResponseDTO.getOnlineSubscriptions());
        }
        return subscriptions;
    }

    /**
     * If a non-empty session token is stored, resumes sign-in at the user-data step with the
     * stored email and no listener, allowing one renewal. It returns false on every path, so the
     * result does not show whether a session existed.
     */
    public boolean autoLogin(Context context) {

        String session = SkySharedPrefData.getAuthSessionToken(context);
        if (session != null && session.length() > 0) {
            fetchUserData(context, SkySharedPrefData.getEmail(context), null, true);
        }
        return false;
    }

    /**
     * The context must be an AppCompatActivity, because its lifecycle is passed to
     * DownloadSettingsManager; any other Context type fails the cast.
     */
    private void applyDownloadDefaults(Context context) {
        new DownloadSettingsManager(context, ((AppCompatActivity) context).getLifecycle()).setBriridorDefaults(true);
    }

    /**
     * When isSuccess is false, errorMsg holds a user-facing string from resources. LoginManager
     * itself calls onLoginPerformed only.
     */
    public interface OnLoginPerformedListener {
        void onLoginPerformed(boolean isSuccess, String errorMsg);

        void onUserDataReceived(boolean isSuccess);
    }

}
