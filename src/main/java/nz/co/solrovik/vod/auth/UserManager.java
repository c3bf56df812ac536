/*
 * Keeps the signed-in user's profile, registered devices, decoder boxes and watchlist, and wraps
 * the account REST calls that read or change them. Each public call reads the session token from
 * shared preferences, enqueues a Retrofit request, and on success updates the cached data before
 * reporting to an OnResponseReceivedListener. On a 403 while retryCount is below 3, the call
 * stores a numeric code in retryAction and its arguments in the pending fields. renewAuthToken
 * then gets a new token, and updateLoginDataAfterRenew saves it and calls the recorded method
 * again. retryAction, retryCount and the pending fields are single slots in the one instance, so
 * only one replay can be pending at a time. A failed renewal logs the user out.
 */
package nz.co.solrovik.vod.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.rest.dto.EventRecordRequestDTO;
import nz.co.solrovik.vod.data.rest.dto.SeriesRecordRequestDTO;
import nz.co.solrovik.vod.data.rest.dto.WatchlistRequestDTO;
import nz.co.solrovik.vod.data.sync.WatchlistUpdateEvent;
import nz.co.solrovik.vod.ui.watchlist.WatchlistContentComparator;
import nz.co.solrovik.vod.ui.watchlist.WatchlistContentItem;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import unnamed.UserApiService;

/**
 * A single lazily created instance holds the application context, the cached user data and the
 * retry state. Retrofit callbacks, which Retrofit delivers on the Android main thread by default,
 * and the token renewal results all read and write these fields.
 */
public class UserManager {

    private static final String TAG = "UserManager";

    /**
     * Set on the first getInstance call and kept for the life of the process; getInstance does no
     * locking.
     */
    private static UserManager instance;

    /**
     * Always the application context, taken in getInstance, so the long-lived singleton does not
     * keep an Activity alive.
     */
    private Context context;
    /**
     * Device argument saved by renameDevice (retryAction 4) and removeDevice (retryAction 5) so
     * the replay after token renewal can send the same device again.
     */
    private UserDataModel.Device selectedDevice;
    /**
     * Id replayed by retryAction 10 (a product id for addToWatchlist) and retryAction 11 (an asset
     * id for removeFromWatchlist); starts as "".
     */
    private String pendingProductId = "";
    /**
     * pendingEvent, pendingIsSeries and pendingRecordValue hold the three postRemoteRecord
     * arguments for the retryAction 9 replay.
     */
    private Event pendingEvent;
    private boolean pendingIsSeries;
    private String pendingRecordValue;

    /**
     * Other values set in this class: 5 removeDevice, 8 fetchOccurrences, 9 postRemoteRecord, 10
     * addToWatchlist, 11 removeFromWatchlist, 12 getWatchlistContents. Nothing resets the field
     * after a replay, so it keeps the last recorded code.
     */
    private int retryAction = -1;  // -1 for nothing pending, 0 for updateParentalPIN , 1 for updateParentalLevel, 2 for updateParentalEnabled, 3 for getDevices, 4 for renameDevice, 7 for Reset Parental PIN
    /**
     * Counts token renewals for the calls that renew on a 403 and replay, and stops at 3. When
     * those calls get a 403 with the count at 3, they report failure and reset it to 0.
     */
    private int retryCount = 0;

    /**
     * In-memory copy of the profile. getUserData fills it lazily from preferences,
     * updateCachedUserData replaces it, and userLogout sets it back to null.
     */
    private UserDataModel userData;
    /**
     * Created once in getInstance and reused. Only parentalPin, parentalRatingLevel and
     * parentalControlsEnabled are written, as arguments for replays 0, 1 and 2.
     */
    private UserDataModel pendingUserData;

    /**
     * Static and public, so every holder sees the same list. setUserWatchlist replaces the
     * reference with the server's response body, which can be null, so readers check for null
     * before use.
     */
    public static List<WatchListData> userWatchlist = new ArrayList<>();


    public Context getContext() {
        return context;
    }

    /**
     * The context argument is used only when the instance is first created; later calls ignore it
     * and return the existing instance.
     */
    public static UserManager getInstance(Context context) {

        if (instance == null) {
            instance = new UserManager();
            instance.context = context.getApplicationContext();
            instance.pendingUserData = new UserDataModel();
        }

        return instance;
    }


    /**
     * Returns false when the stored token is null or empty.
     */
    public boolean isAuthSessionTokenPresent() {
        return !TextUtils.isEmpty(SkySharedPrefData.getAuthSessionToken(context));
    }


    /**
     * Called during login with the fetched profile. A response with an email is cached and then
     * followed by the subscription fetch. A missing response or a missing email logs the user out,
     * which clears stored credentials and opens the login screen.
     */
    void handleUserDataResponse(UserDataResponseDTO userDataResponseDTO, LoginManager.OnLoginPerformedListener loginListener) {

        if (userDataResponseDTO != null && userDataResponseDTO.getEmail() != null) {
            updateCachedUserData(userDataResponseDTO);
            fetchOnlineSubs(loginListener);

        } else {

            // User Data inconsistent. Logout user.
            userLogout();

        }
    }

    /**
     * For a user who is not associated, a supplied login listener is told
     * onUserDataReceived(false) and no subscription fetch is made; with no listener the fetch
     * still runs, with a null listener. An associated user always gets the fetch with the given
     * listener.
     */
    private void fetchOnlineSubs(LoginManager.OnLoginPerformedListener loginListener) {

        if (!getUserData().associated) {

            if (loginListener != null)
                loginListener.onUserDataReceived(false);
            else
                LoginManager.getInstance(context).getOnlineSubs(context, null);
        }
        else {
            LoginManager.getInstance(context).getOnlineSubs(context, loginListener);
        }
    }


    /**
     * Unlike the success paths, which skip a null listener, this calls the listener directly, so a
     * call that can fail needs a non-null listener.
     */
    private void notifyFailure(final OnResponseReceivedListener responseListener, final String message) {

        responseListener.onResponseReceived(false, message);

    }


    /**
     * Sends the cached email with the new PIN; getUserData must return a profile or this throws
     * before any request. The success body is a full profile, which updateCachedUserData copies
     * over the cache and preferences.
     */
    public void updateUserParentalPIN(final String newParentalPIN, final OnResponseReceivedListener responseListener) {

        UpdateUserPINRequestDTO updateUserPINRequestDTO = new UpdateUserPINRequestDTO();

        updateUserPINRequestDTO.setEmail(getUserData().email);
        updateUserPINRequestDTO.setParentalPin(newParentalPIN);

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.updateParentalPin(VODUtils.userDataURL, APIConstants.getProduct(),
                        updateUserPINRequestDTO, SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<UserDataResponseDTO>() {
                    @Override
                    public void onResponse(@NonNull Call<UserDataResponseDTO> call, @NonNull Response<UserDataResponseDTO> response) {

                        if (response.isSuccessful()) {
                            // Resetting on success gives the next 403 a fresh allowance of three
                            // renewals.
                            retryCount = 0;

                            Log.d(TAG, "Update Parental PIN SUCCESS. ");
                            updateCachedUserData(response.body());

                            if (responseListener != null) {

                                Log.d(TAG, "Update Parental PIN SUCCESS. ");
                                responseListener.onResponseReceived(true, response.message());
                            }

                        } else {
                            // Trace with a server that keeps answering 403: count 0 leads to
                            // renewal, the count becomes 1 and the PIN is sent again. The same
                            // happens at counts 2 and 3. At count 3 the else branch resets the
                            // count to 0 and reports failure, so at most four requests are sent.
                            if (response.code() == 403 && retryCount < 3) {

                                Log.d(TAG, "Update Parental PIN failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                                retryAction = 0;
                                // The PIN is kept in pendingUserData because the replay in
                                // updateLoginDataAfterRenew has no other access to this method's
                                // arguments.
                                pendingUserData.parentalPin = newParentalPIN;
                                renewAuthToken(context, responseListener);

                            } else {
                                retryCount = 0;

                                Log.d(TAG, "Update Parental PIN failed with code: " + response.code());

                                notifyFailure(responseListener, context.getResources().getString(R.string.pin_reset_request_error_msg));
                            }
                        }

                    }

                    // Transport or conversion failure: reported at once, with no token renewal and
                    // retryCount left as it is.
                    @Override
                    public void onFailure(@NonNull Call<UserDataResponseDTO> call, @NonNull Throwable t) {

                        Log.d(TAG, "Update Parental PIN failed. onFailure()");

                        notifyFailure(responseListener, context.getResources().getString(R.string.pin_reset_request_error_msg));
                    }
                });
    }


    /**
     * The level arrives as a string and is parsed with Integer.parseInt, so a null or non-numeric
     * value throws NumberFormatException before any request is built.
     */
    public void updateUserParentalLevel(final String parentalRatingLevel, final OnResponseReceivedListener responseListener) {

        UpdateParentalLevelRequestDTO updateParentalLevelRequestDTO = new UpdateParentalLevelRequestDTO();

        updateParentalLevelRequestDTO.setEmail(getUserData().email);
        updateParentalLevelRequestDTO.setParentalRatingLevel(Integer.parseInt(parentalRatingLevel));

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.updateParentalLevel(VODUtils.userDataURL, APIConstants.getProduct(),
                        updateParentalLevelRequestDTO, SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<UserDataResponseDTO>() {
                    @Override
                    public void onResponse(@NonNull Call<UserDataResponseDTO> call, @NonNull Response<UserDataResponseDTO> response) {

                        if (response.isSuccessful()) {
                            retryCount = 0;

                            Log.d(TAG, "Update Parental LEVEL SUCCESS. ");
                            updateCachedUserData(response.body());

                            if (responseListener != null) {

                                Log.d(TAG, "Update Parental LEVEL SUCCESS. ");
                                responseListener.onResponseReceived(true, response.message());
                            }

                        } else {
                            if (response.code() == 403 && retryCount < 3) {

                                Log.d(TAG, "Update Parental PIN failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                                retryAction = 1;
                                // Stored as an int; the replay turns it back into a string with ""
                                // + level. For example 13 becomes "13", which this method parses
                                // again.
                                pendingUserData.parentalRatingLevel = Integer.parseInt(parentalRatingLevel);
                                renewAuthToken(context, responseListener);

                            } else {
                                retryCount = 0;

                                Log.d(TAG, "Update Parental PIN failed with code: " + response.code());

                                notifyFailure(responseListener, context.getResources().getString(R.string.err_problem_making_changes));
                            }
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<UserDataResponseDTO> call, @NonNull Throwable t) {

                        Log.d(TAG, "Update Parental LEVEL failed. onFailure()");

                        notifyFailure(responseListener, context.getResources().getString(R.string.err_problem_making_changes));
                    }
                });
    }


    /**
     * Same request, cache and retry pattern as the PIN update, with the enabled flag as the value
     * sent and replayed under code 2.
     */
    public void updateUserParentalCheck(final boolean parentalControlsEnabled, final OnResponseReceivedListener responseListener) {

        UpdateUserControlRequestDTO updateUserControlRequestDTO = new UpdateUserControlRequestDTO();

        updateUserControlRequestDTO.setEmail(getUserData().email);
        updateUserControlRequestDTO.setParentalControlEnabled(parentalControlsEnabled);

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.updateParentalControl(VODUtils.userDataURL, APIConstants.getProduct(),
                        updateUserControlRequestDTO, SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<UserDataResponseDTO>() {
                    @Override
                    public void onResponse(@NonNull Call<UserDataResponseDTO> call, @NonNull Response<UserDataResponseDTO> response) {

                        if (response.isSuccessful()) {
                            retryCount = 0;

                            updateCachedUserData(response.body());

                            if (responseListener != null) {

                                Log.d(TAG, "Update Parental Control Enabled SUCCESS. ");
                                responseListener.onResponseReceived(true, response.message());
                            }

                        } else {
                            if (response.code() == 403 && retryCount < 3) {

                                Log.d(TAG, "Update Parental Control Enabled failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                                retryAction = 2;
                                pendingUserData.parentalControlsEnabled = parentalControlsEnabled;
                                renewAuthToken(context, responseListener);

                            } else {
                                retryCount = 0;

                                Log.d(TAG, "Update Parental Control Enabled failed with code: " + response.code());

                                notifyFailure(responseListener, context.getResources().getString(R.string.err_problem_making_changes));
                            }
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<UserDataResponseDTO> call, @NonNull Throwable t) {

                        Log.d(TAG, "Update Parental Control Enabled failed. onFailure()");

                        notifyFailure(responseListener, context.getResources().getString(R.string.err_problem_making_changes));
                    }
                });
    }


    /**
     * The URL is userDataURL followed by the stored profile id and "/emailResetParentalPin". The
     * response has no body, so success changes no cached data and only notifies the listener.
     */
    public void resetParentalPIN(final OnResponseReceivedListener responseListener) {

        String resetPINURL = VODUtils.userDataURL + SkySharedPrefData.getAuthProfileID(context) + "/emailResetParentalPin";

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.resetParentalPin(resetPINURL, APIConstants.getProduct(), SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {

                        if (response.isSuccessful()) {
                            retryCount = 0;

                            if (responseListener != null) {

                                Log.d(TAG, "RESET PARENTAL PIN SUCCESS. ");
                                responseListener.onResponseReceived(true, response.message());
                            }

                        } else {
                            if (response.code() == 403 && retryCount < 3) {

                                Log.d(TAG, "RESET PARENTAL PIN failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                                // No pending arguments are needed because the URL and token are
                                // read from preferences again when the replay runs.
                                retryAction = 7;
                                renewAuthToken(context, responseListener);

                            } else {
                                retryCount = 0;

                                Log.d(TAG, "RESET PARENTAL PIN failed with code: " + response.code());

                                notifyFailure(responseListener, context.getResources().getString(R.string.reset_parental_pin_error_msg));
                            }
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {

                        Log.d(TAG, "RESET PARENTAL PIN failed. onFailure()");

                        notifyFailure(responseListener, context.getResources().getString(R.string.reset_parental_pin_error_msg));

                    }
                });
    }


    /**
     * May return null when nothing is cached in memory or stored in preferences. The returned
     * object is the shared cache itself, so callers that change its fields change what every other
     * method sees.
     */
    public UserDataModel getUserData() {

        if (userData == null) {
            Log.v(TAG, "User data is null in memory. Trying from preferences");
            userData = SkySharedPrefData.getUserData(context);
            Log.v(TAG, "Is it null in preferences? A:" + (userData != null));
        }

        return userData;
    }


    /**
     * Copies the response fields onto the existing cached model, or onto a new one when none
     * exists. Fields the response lacks, such as registeredDevices and userDecoderBoxes, keep
     * their values. The result is kept in memory and also written to preferences.
     */
    private void updateCachedUserData(UserDataResponseDTO userDataResponseDTO) {

        if (userDataResponseDTO == null)

            return;

        // Any exception is logged and swallowed. Fields assigned before a failure stay changed on
        // the shared cached object, but the preferences write is skipped.
        try {
            UserDataModel currentUserData = getUserData();
            if (currentUserData == null) {
                currentUserData = new UserDataModel();
            }

            currentUserData.email = userDataResponseDTO.getEmail();
            currentUserData.givenName = userDataResponseDTO.getFirstName();
            currentUserData.familyName = userDataResponseDTO.getLastName();
            currentUserData.displayName = userDataResponseDTO.getFirstName() + userDataResponseDTO.getLastName();
            currentUserData.accountNumber = userDataResponseDTO.getAccountNumber();
            currentUserData.associated = userDataResponseDTO.isAssociated();
            currentUserData.parentalPin = userDataResponseDTO.getParentalPIN();
            // Integer.parseInt throws on a null or non-numeric rating level; the catch below
            // handles it.
            currentUserData.parentalRatingLevel = Integer.parseInt(userDataResponseDTO.getParentalRatingLevel());
            currentUserData.parentalControlsEnabled = userDataResponseDTO.isParentalControlEnabled();

            userData = currentUserData;

            // Writing to preferences lets getUserData restore the profile after the process
            // restarts.
            SkySharedPrefData.setUserData(context, currentUserData);

            Log.v(TAG, "User data updated in memory and preferences");

        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }


    /**
     * The Context parameter hides the field and supplies the preferences and strings for this
     * call. On success the parsed list replaces registeredDevices on the cached profile, and the
     * profile is saved to preferences.
     */
    public void getDevices(Context context, final OnResponseReceivedListener responseListener) {

        Retrofit retrofit = LoginRestModule.getRetrofit();
        DeviceRestService restService = retrofit.create(DeviceRestService.class);

        restService.getDevices(VODUtils.getDevicesURL, APIConstants.getProduct(),
                SkySharedPrefData.getAuthProfileID(context),
                SkySharedPrefData.getAuthSessionToken(context)).enqueue(new Callback<DeviceResponseDTO>() {
            @Override
            public void onResponse(@NonNull Call<DeviceResponseDTO> call, @NonNull Response<DeviceResponseDTO> response) {

                if (response.isSuccessful()) {

                    retryCount = 0;
                    // parseDevices gives an empty list when the body or its device list is
                    // missing, and null only when a ClassCastException interrupts parsing.
                    getUserData().registeredDevices = parseDevices(response.body());
                    // getInstance(context).getUserData() is the same cached object as
                    // getUserData() here, because there is a single instance.
                    SkySharedPrefData.setUserData(context, UserManager.getInstance(context).getUserData());

                    if (responseListener != null) {

                        Log.d(TAG, "Retreive devices SUCCESS. ");
                        responseListener.onResponseReceived(true, response.message());
                    }

                } else {

                    // retryCount is touched only on this 403 path. Other error codes report
                    // failure and leave the count as it is.
                    if (response.code() == 403) {

                        if (retryCount < 3) {
                            Log.d(TAG, "Retreive devices failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                            retryAction = 3;
                            renewAuthToken(context, responseListener);
                        } else {
                            retryCount = 0;
                            notifyFailure(responseListener, context.getResources().getString(R.string.get_devices_error));
                        }

                    } else {

                        Log.d(TAG, "Retreive devices failed with code: " + response.code());

                        notifyFailure(responseListener, context.getResources().getString(R.string.get_devices_error));
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<DeviceResponseDTO> call, @NonNull Throwable t) {

                Log.d(TAG, "Retreive devices failed. onFailure()");

                notifyFailure(responseListener, context.getResources().getString(R.string.get_devices_error));

            }
        });
    }

    /**
     * Sends the alias, description and model taken from the device argument to renameDeviceURL
     * plus the device id. A successful response is merged into the cached device with the same id
     * in memory only; preferences are not rewritten here.
     */
    public void renameDevice(Context context, final OnResponseReceivedListener responseListener, final UserDataModel.Device device) {

        RenameDeviceRequestDTO requestDTO = new RenameDeviceRequestDTO();
        requestDTO.setAlias(device.alias);
        requestDTO.setDescription(device.deviceDescription);
        requestDTO.setModel(device.model);

        Retrofit retrofit = LoginRestModule.getRetrofit();
        DeviceRestService restService = retrofit.create(DeviceRestService.class);

        restService.renameDevice(VODUtils.renameDeviceURL + device.deviceId,
                APIConstants.getProduct(), SkySharedPrefData.getAuthProfileID(context),
                requestDTO, SkySharedPrefData.getAuthSessionToken(context)).enqueue(new Callback<DeviceResponseDTO.DeviceInfo>() {
            @Override
            public void onResponse(@NonNull Call<DeviceResponseDTO.DeviceInfo> call, @NonNull Response<DeviceResponseDTO.DeviceInfo> response) {

                if (response.isSuccessful()) {

                    retryCount = 0;
                    updateDeviceFromResponse(response.body());

                    if (responseListener != null) {

                        Log.d(TAG, "Rename devices SUCCESS. ");
                        responseListener.onResponseReceived(true, response.message());
                    }

                } else {

                    if (response.code() == 403) {

                        if (retryCount < 3) {
                            Log.d(TAG, "Rename devices failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                            retryAction = 4;
                            // Saved so the retryAction 4 replay can call renameDevice with the
                            // same device.
                            setSelectedDevice(device);
                            renewAuthToken(context, responseListener);
                        } else {
                            retryCount = 0;
                            // This call always reports failure with an empty message.
                            notifyFailure(responseListener, "");
                        }

                    } else {

                        Log.d(TAG, "Rename devices failed with code: " + response.code());

                        notifyFailure(responseListener, "");
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<DeviceResponseDTO.DeviceInfo> call, @NonNull Throwable t) {

                Log.d(TAG, "Rename devices failed. onFailure()");

                notifyFailure(responseListener, "");

            }
        });
    }


    /**
     * No session token is sent, so a 403 is reported as a generic server error instead of starting
     * a renewal. Other error codes report the server's "message" field.
     */
    public void register(RegisterUserRequestDTO registerUserRequestDTO, final OnResponseReceivedListener responseListener) {

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.registerUser(VODUtils.registrationURL, APIConstants.getProduct(),
                registerUserRequestDTO).enqueue(new Callback<RegisterUserResponseDTO>() {
            @Override
            public void onResponse(@NonNull Call<RegisterUserResponseDTO> call, @NonNull Response<RegisterUserResponseDTO> response) {

                if (response.isSuccessful()) {

                    if (responseListener != null) {

                        Log.d(TAG, "Register User SUCCESS. ");
                        responseListener.onResponseReceived(true, response.message());
                    }

                } else {

                    if (response.code() == 403) {

                        Log.d(TAG, "Register User failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");
                        notifyFailure(responseListener, context.getString(R.string.generic_server_error));


                    }
                    else {

                        String error = "";
                        try {
                            // extractJsonMessage returns its own fallback sentence when the body
                            // isn't valid JSON. If errorBody() is null, the exception is caught
                            // here and the listener receives "".
                            error = extractJsonMessage(response.errorBody().string(), "message");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "Register User failed with code: " + response.code());

                        notifyFailure(responseListener, error);
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<RegisterUserResponseDTO> call, @NonNull Throwable t) {

                Log.d(TAG, "Register User failed. onFailure()");
                notifyFailure(responseListener, context.getString(R.string.generic_server_error));

            }
        });

    }

    /**
     * Builds the URL from linkUserAccountURL, the stored profile id and "/link", and sends the
     * date of birth, identifier and customer type from the request DTO. No session token is
     * passed, so there is no renewal path.
     */
    public void linkUserToAccount(final Context context, final RegisterUserRequestDTO registerUserRequestDTO, final OnResponseReceivedListener responseListener) {

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        String strLinkUserToAcctURL = VODUtils.linkUserAccountURL +
                SkySharedPrefData.getAuthProfileID(context) + "/link";

        userApiService.linkUserAccount(strLinkUserToAcctURL, APIConstants.getProduct(), registerUserRequestDTO.getDateOfBirth(),
                registerUserRequestDTO.getIdentifier(), registerUserRequestDTO.getCustomerType()).enqueue(new Callback<RegisterUserResponseDTO>() {
            @Override
            public void onResponse(@NonNull Call<RegisterUserResponseDTO> call, @NonNull Response<RegisterUserResponseDTO> response) {

                // The generic message is prepared first, so every error code except 409 and 400
                // reports it unchanged.
                String error = context.getResources().getString(R.string.generic_server_error);

                if (response.isSuccessful()) {

                    if (responseListener != null) {

                        Log.d(TAG, "Link User Account SUCCESS. ");
                        responseListener.onResponseReceived(true, response.message());
                    }

                } else {

                    Log.d(TAG, "Link User Account failed with code: " + response.code());

                    // Only these two codes have a readable server message. If reading or parsing
                    // the body fails, the generic message prepared above is kept.
                    if (response.code() == 409 || response.code() == 400) {
                        try {
                            error = extractJsonMessage(response.errorBody().string(), "message");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    notifyFailure(responseListener, error);

                }


            }

            @Override
            public void onFailure(@NonNull Call<RegisterUserResponseDTO> call, @NonNull Throwable t) {

                Log.d(TAG, "Link User Account failed.");
                notifyFailure(responseListener, context.getString(R.string.generic_server_error));

            }
        });
    }

    /**
     * Deletes the device on the server at removeDevicesURL plus the device id, passing the profile
     * id and a false flag. On success the device is removed from the in-memory cache, which is not
     * written back to preferences here.
     */
    public void removeDevice(final Context context, final OnResponseReceivedListener responseListener, final UserDataModel.Device device) {

        Retrofit retrofit = LoginRestModule.getRetrofit();
        DeviceRestService restService = retrofit.create(DeviceRestService.class);

        restService.removeDevice(VODUtils.removeDevicesURL + device.deviceId,
                APIConstants.getProduct(),
                SkySharedPrefData.getAuthProfileID(context), false,
                SkySharedPrefData.getAuthSessionToken(context)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (response.isSuccessful()) {

                    retryCount = 0;
                    try {
                        if (responseListener != null) {

                            removeDeviceFromCache(device, responseListener);

                            responseListener.onResponseReceived(true, response.message());
                        }
                    } catch (Exception e) {
                        // The server has already removed the device, so an exception while
                        // updating the cache is still reported as success.
                        Log.d(TAG, "Remove devices SUCCESS. But in exception " + e.getMessage());
                        responseListener.onResponseReceived(true, response.message());
                    }

                } else {

                    Log.d(TAG, "Remove devices failed with code: " + response.code());

                    String error = context.getResources().getString(R.string.generic_server_error);

                    // For a 400 the body goes through trimErrorMessage. If the body is not the
                    // expected JSON, that returns null and the listener receives null as the
                    // message.
                    if (response.code() == 400) {

                        try {
                            String errorBody;
                            if (responseListener != null) {

                                // Without an error body the generic message is shown untrimmed
                                if (response.errorBody() != null) {
                                    errorBody = "" + response.errorBody().string();
                                    error = trimErrorMessage(errorBody);
                                }

                                notifyFailure(responseListener, error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (response.code() == 403 && retryCount < 3) {

                        Log.d(TAG, "Remove devices failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                        // The device is saved in selectedDevice so the retryAction 5 replay can
                        // send it again.
                        retryAction = 5;
                        selectedDevice = device;
                        renewAuthToken(context, responseListener);

                    } else {
                        retryCount = 0;

                        notifyFailure(responseListener, error);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {

                Log.d(TAG, "Remove devices failed. onFailure()");

                notifyFailure(responseListener, context.getResources().getString(R.string.generic_server_error));

            }
        });

    }

    /**
     * Converts each device in the response into a model device. Example: a description
     * "Living%20Room+TV" is URL-decoded to "Living Room TV". The UTF-8 byte round trip returns the
     * same string. A null description becomes "". The enabled flag is true only for the text
     * "true" in any letter case; null gives false.
     */
    private ArrayList<UserDataModel.Device> parseDevices(DeviceResponseDTO deviceResponseDTO) {

        ArrayList<UserDataModel.Device> devices = new ArrayList<>();

        if (deviceResponseDTO == null || deviceResponseDTO.getDevices() == null)

            return devices;

        try {
            for (DeviceResponseDTO.DeviceInfo device : deviceResponseDTO.getDevices()) {

                UserDataModel.Device modelDevice = new UserDataModel.Device();

                String decodedDescription = "";

                if (device.getDescription() != null) {
                    try {
                        byte[] bytes = device.getDescription().getBytes("UTF-8");
                        decodedDescription =
                                URLDecoder.decode(new String(bytes, "UTF-8"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                modelDevice.deviceDescription = decodedDescription;
                modelDevice.deviceId = device.getDeviceId();
                modelDevice.alias = device.getAlias();
                modelDevice.deviceIsEnabled = Boolean.parseBoolean(device.getEnabled());
                modelDevice.model = device.getModel();
                modelDevice.deviceRegisteredDate = device.getDateRegistered();

                devices.add(modelDevice);
            }

        } catch (ClassCastException ce) {

            // A ClassCastException discards the devices parsed so far and returns null, not a
            // partial list.
            return null;
        }

        return devices;
    }

    /**
     * Copies each occurrence field by field into the model. A missing body or list gives an empty
     * list, and a ClassCastException gives null, the same as parseDevices.
     */
    private ArrayList<UserDataModel.Occurrence> parseOccurrences(OccurrenceDTO occurrencesResponseDTO) {

        Log.d(TAG, "RemeoteRecored: >>> parseOccurences called ");

        ArrayList<UserDataModel.Occurrence> occurrences = new ArrayList<>();

        if (occurrencesResponseDTO == null || occurrencesResponseDTO.getOccurrences() == null)
            return occurrences;

        try {
            for (OccurrenceDTO.Occurrence occurrence : occurrencesResponseDTO.getOccurrences()) {

                UserDataModel.Occurrence modelOccurence = new UserDataModel.Occurrence();

                modelOccurence.accountNumber = occurrence.getAccountNumber();
                modelOccurence.occurrenceNumber = occurrence.getOccurrenceNumber();
                modelOccurence.occurrenceType = occurrence.getOccurrenceType();
                modelOccurence.description = occurrence.getDescription();
                modelOccurence.itemNumber = occurrence.getItemNumber();
                modelOccurence.nickName = occurrence.getNickName();
                modelOccurence.portType = occurrence.getPortType();
                modelOccurence.serialNumber = occurrence.getSerialNumber();

                Log.d(TAG, "RemeoteRecored: >>>  " + modelOccurence.accountNumber);
                occurrences.add(modelOccurence);
            }

        } catch (ClassCastException ce) {

            return null;
        }

        return occurrences;
    }


    /**
     * Overwrites every cached device whose id equals the response id, decoding the description the
     * same way parseDevices does. A null description throws inside the loop. The outer catch logs
     * it, and that device's fields are left as they were.
     */
    private void updateDeviceFromResponse(DeviceResponseDTO.DeviceInfo deviceRenameResponseDTO) {

        if (deviceRenameResponseDTO == null)

            return;

        try {

            // Iterating a null registeredDevices list throws, and the outer catch only logs the
            // exception.
            for (UserDataModel.Device device : getUserData().registeredDevices) {

                if (device.deviceId.equals(deviceRenameResponseDTO.getDeviceId())) {

                    String decodedDescription = "";

                    try {
                        byte[] bytes = deviceRenameResponseDTO.getDescription().getBytes("UTF-8");
                        decodedDescription =
                                URLDecoder.decode(new String(bytes, "UTF-8"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    device.deviceDescription = decodedDescription;
                    device.deviceId = deviceRenameResponseDTO.getDeviceId();
                    device.alias = deviceRenameResponseDTO.getAlias();
                    device.deviceIsEnabled = Boolean.parseBoolean(deviceRenameResponseDTO.getEnabled());
                    device.model = deviceRenameResponseDTO.getModel();
                    device.deviceRegisteredDate = deviceRenameResponseDTO.getDateRegistered();

                }

            }


        } catch (Exception e) {

            LogUtils.logException(e);
        }
    }


    /**
     * Looks for a cached device with the same id and removes the argument from the list. Returning
     * right after the removal stops the loop before it moves on through the changed list. Any
     * exception, such as a null device list, is reported to the listener as a failure.
     */
    private void removeDeviceFromCache(UserDataModel.Device device, OnResponseReceivedListener responseListener) {
        if (device == null)
            return;

        try {

            for (UserDataModel.Device rd : getUserData().registeredDevices)
                if (rd.deviceId.equals(device.deviceId)) {

                    getUserData().registeredDevices.remove(device);

                    return;
                }

        } catch (Exception e) {

            responseListener.onResponseReceived(false, context.getResources().getString(R.string.generic_server_error));
        }
    }


    /**
     * The account number for the request comes from the cached profile, so a missing profile logs
     * the user out instead. On success the parsed decoder boxes are stored on the profile and
     * saved to preferences. No listener exists here; failures are only logged.
     */
    void fetchOccurrences(Context context) {
        if (getUserData() == null) {
            userLogout();
            return;
        }

        Retrofit retrofit = LoginRestModule.getRetrofit();
        UserApiService restService = retrofit.create(UserApiService.class);

        restService.getOccurrences(VODUtils.occurrencesURL,
                APIConstants.getProduct(),
                getUserData().accountNumber,
                SkySharedPrefData.getAuthSessionToken(context)).enqueue(new Callback<OccurrenceDTO>() {
            @Override
            public void onResponse(@NonNull Call<OccurrenceDTO> call, @NonNull Response<OccurrenceDTO> response) {

                if (response.isSuccessful()) {
                    retryCount = 0;

                    Log.v(TAG, "Retreive Occurences SUCCESSFUL. " + response.code());
                    getUserData().userDecoderBoxes = parseOccurrences(response.body());
                    SkySharedPrefData.setUserData(context, UserManager.getInstance(context).getUserData());

                } else {
                    Log.d(TAG, "Retreive Occurrences failed with code: " + response.code());

                    if (response.code() == 403 && retryCount < 3) {

                        Log.d(TAG, "Retreive Occurrences failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                        retryAction = 8;
                        // No caller waits on this fetch, so the listener given to the renewal only
                        // logs the message.
                        renewAuthToken(context, (OnResponseReceivedListener) (success, message) -> Log.v(TAG, message));

                    } else {
                        retryCount = 0;
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<OccurrenceDTO> call, @NonNull Throwable t) {

                Log.d(TAG, "Retreive devices failed onFailure()");


            }
        });
    }

    /**
     * A single event sends its id and the pattern. A series sends the id, the series id and the
     * pattern. Any exception while reading or parsing an error body is caught at the end of
     * onResponse and only logged, so the listener is not called in that case.
     */
    public void postRemoteRecord(final OnResponseReceivedListener responseListener, Event eventDetails, boolean isSeries, String seriesPattern) {

        // Rejected with a message to the user when there is no event, or when both id and seriesId
        // are null. The listener is not called on this path.
        if (eventDetails == null || (eventDetails.id == null && eventDetails.seriesId == null)) {

            VODUtils.showMessageToUser(context, "Something went wrong");
            LogUtils.logException(new Exception("Something went wrong in postRemoteRecord"));
            return;
        }

        Call<Void> remoteRecordCall;

        if (isSeries) {

            SeriesRecordRequestDTO seriesRecordRequestDTO = new SeriesRecordRequestDTO(eventDetails.id, eventDetails.seriesId, seriesPattern);

            Retrofit retrofit = LoginRestModule.getRetrofit();
            final UserApiService userApiService = retrofit.create(UserApiService.class);

            remoteRecordCall = userApiService.postSeriesRecord(VODUtils.remoteRecordURL,
                    seriesRecordRequestDTO, SkySharedPrefData.getAuthSessionToken(context));

        } else {

            EventRecordRequestDTO eventRecordRequestDTO = new EventRecordRequestDTO(eventDetails.id, seriesPattern);

            Retrofit retrofit = LoginRestModule.getRetrofit();
            final UserApiService userApiService = retrofit.create(UserApiService.class);

            remoteRecordCall = userApiService.postEventRecord(VODUtils.remoteRecordURL,
                    eventRecordRequestDTO, SkySharedPrefData.getAuthSessionToken(context));

        }

        remoteRecordCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {

                try {
                    if (response.isSuccessful()) {
                        retryCount = 0;

                        if (responseListener != null) {

                            Log.d(TAG, "Post Remote Record SUCCESS. ");
                            responseListener.onResponseReceived(true, response.message());
                        }

                    } else if (response.code() == 400) {

                        Log.d(TAG, "Post Remote Record failed with code: " + response.code());

                        String error = extractJsonMessage(response.errorBody().string(), "description");
                        notifyFailure(responseListener, error);

                    } else if (response.code() == 403 && retryCount < 3) {
                        Log.d(TAG, "Post Remote Record failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                        // The 403 body is read before deciding whether to renew, because the case
                        // checked next is answered with a fixed message instead of a new token.
                        String message = extractJsonMessage(response.errorBody().string(), "message");

                        // A case-sensitive substring test on the server message. A match reports a
                        // fixed message, leaves retryCount unchanged and skips renewal.
                        if (message.contains("smartCardID is not entitled to remote record")) {

                            if (responseListener != null) {

                                notifyFailure(responseListener, "To remote record you will need a MY SKY Box");
                            }
                        }
                        else {

                            // All three arguments are saved so the retryAction 9 replay can call
                            // postRemoteRecord with the same values.
                            retryAction = 9;
                            pendingRecordValue = seriesPattern;
                            pendingIsSeries = isSeries;
                            pendingEvent = eventDetails;
                            renewAuthToken(context, responseListener);
                        }

                    } else {
                        retryCount = 0;

                        Log.d(TAG, "Post Remote Record failed with code: " + response.code());

                        String error = extractJsonMessage(response.errorBody().string(), "message");
                        notifyFailure(responseListener, error);

                    }
                } catch (Exception e) {

                    LogUtils.logException(e);
                }

            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.d(TAG, "Post Remote Record failed. onFaiure()");

                notifyFailure(responseListener, context.getResources().getString(R.string.generic_server_error));

            }
        });

    }


    /**
     * Checks the cached list against the configured maximum before sending anything. For example,
     * with a maximum of 50 and 50 cached items the call fails at once. On success the item
     * returned by the server is appended to the cache and a WatchlistUpdateEvent is posted on the
     * default EventBus.
     */
    public void addToWatchlist(final OnResponseReceivedListener responseListener, final String productId) {

        // A null cached list skips the limit check.
        if (userWatchlist != null && userWatchlist.size() >= SkyConfigManager.maxWatchlistItems) {

            notifyFailure(responseListener, "Sorry, you\u2019ve reached the maximum number of items you can add to your watchlist.");
            return;
        }

        if (productId == null) {

            notifyFailure(responseListener, "Something went wrong. Please try later.");
            LogUtils.logException(new Exception("ProductId is null in addToWatcList()"));
            return;
        }

        // The request carries the product id and the stored profile id.
        WatchlistRequestDTO watchlistRequestDTO = new WatchlistRequestDTO(productId, SkySharedPrefData.getAuthProfileID(context));

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.addToWatchlist(SkyConfigManager.watchListApiEndpoint,
                        watchlistRequestDTO, SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<WatchListData>() {
                    @Override
                    public void onResponse(@NonNull Call<WatchListData> call, @NonNull Response<WatchListData> response) {

                        if (response.isSuccessful()) {
                            retryCount = 0;

                            if (responseListener != null) {

                                Log.d(TAG, "Add To WatchList SUCCESS. ");
                                // The returned item carries the server-side id that
                                // removeFromWatchlist later puts in its URL, so the cache holds
                                // the server's object rather than one built locally.
                                userWatchlist.add(response.body());
                                responseListener.onResponseReceived(true, response.message());

                                EventBus.getDefault().post(new WatchlistUpdateEvent());
                            }

                        } else if (response.code() == 400) {

                            Log.d(TAG, "Add To WatchList failed with code: " + response.code());

                            // errorBodyText gives "" when the body can't be read.
                            // extractJsonMessage cannot parse "", so the listener gets its
                            // fallback sentence.
                            notifyFailure(responseListener, extractJsonMessage(errorBodyText(response), "description"));

                        } else if (response.code() == 403 && retryCount < 3) {
                            Log.d(TAG, "Add To WatchList failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                            retryAction = 10;
                            pendingProductId = productId;
                            renewAuthToken(context, responseListener);

                        } else {
                            retryCount = 0;

                            Log.d(TAG, "Add To WatchList failed with code: " + response.code());

                            notifyFailure(responseListener, extractJsonMessage(errorBodyText(response), "message"));

                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<WatchListData> call, @NonNull Throwable t) {
                        Log.d(TAG, "Add to WatchList failed. onFailure()");
                        notifyFailure(responseListener, context.getResources().getString(R.string.generic_server_error));

                    }
                });

    }


    /**
     * Returns an empty list without touching the DAO when the cached watchlist is null or empty.
     * Otherwise ContentDao selects the watchlist content from all content. Each content item is
     * paired with its watchlist entry, and items with no entry are dropped. The pairs are ordered
     * by WatchlistContentComparator, and only the content objects are returned.
     */
    public ArrayList<Content> getSortedContentList() {

        ArrayList<Content> sortedAssets = new ArrayList<>();

        if (userWatchlist == null || userWatchlist.size() <= 0) {

            return sortedAssets;
        }

        ContentDao contentDao = new ContentDao();

        final ArrayList<Content> watchlistContentObjects = new ArrayList<>(contentDao.getWatchListContent(contentDao.getAllContent(), userWatchlist));

        final List<WatchlistContentItem> watchlistContentItems = new ArrayList<>();

        for (Content content : watchlistContentObjects) {
            // Content ids are matched against the watchlist entries' asset ids.
            WatchListData watchListData = findWatchlistItem(content.getId());
            if (watchListData != null) {
                watchlistContentItems.add(new WatchlistContentItem(content, watchListData));
            }

        }

        Collections.sort(watchlistContentItems, new WatchlistContentComparator());

        for (WatchlistContentItem watchlistContentItem : watchlistContentItems) {
            sortedAssets.add(watchlistContentItem.getContent());
        }

        return sortedAssets;
    }


    /**
     * Takes an asset id, finds the cached watchlist entry for it, and deletes that entry by its
     * server id at the endpoint plus "/" plus the id. A null id or an asset not in the cache shows
     * a message to the user and returns without calling the listener.
     */
    public void removeFromWatchlist(final OnResponseReceivedListener responseListener, final String assetId) {
        if (assetId == null) {
            VODUtils.showMessageToUser(context,"Something went wrong. Please try later.");
            LogUtils.logException(new Exception("ProductId is null in removeFromWatcList()"));
            return;
        }

        final WatchListData watchListData = findWatchlistItem(assetId);

        if (watchListData == null) {
            VODUtils.showMessageToUser(context,"Something went wrong. Please try later.");
            LogUtils.logException(new Exception("ProductId is null in removeFromWatcList()"));
            return;
        }

        String id = watchListData.getId();

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.removeFromWatchlist(SkyConfigManager.watchListApiEndpoint + "/" + id, SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {

                        if (response.isSuccessful()) {
                            retryCount = 0;

                            if (responseListener != null) {

                                Log.d(TAG, "Remove From WatchList SUCCESS. ");

                                // The entry found before the request is removed from the cache,
                                // and the update event is posted after the listener has been told.
                                userWatchlist.remove(watchListData);

                                responseListener.onResponseReceived(true, response.message());

                                EventBus.getDefault().post(new WatchlistUpdateEvent());
                            }

                        } else {

                            Log.d(TAG, "Remove From WatchList failed with code: " + response.code());

                            if (response.code() == 400) {

                                notifyFailure(responseListener, extractJsonMessage(errorBodyText(response), "description"));

                            } else if (response.code() == 403 && retryCount < 3) {
                                Log.d(TAG, "Remove From WatchList failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                                retryAction = 11;
                                // The asset id, not the entry, is saved. The replay looks the
                                // entry up again, so if the cached list no longer holds it, the
                                // replay stops with the user message.
                                pendingProductId = assetId;
                                renewAuthToken(context, responseListener);

                            } else {
                                retryCount = 0;

                                notifyFailure(responseListener, extractJsonMessage(errorBodyText(response), "message"));
                            }
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        Log.d(TAG, "Remove From WatchList failed. onFailure()");
                        notifyFailure(responseListener, context.getResources().getString(R.string.generic_server_error));

                    }
                });

    }

    /**
     * Linear scan returning the first entry whose asset id equals the argument. Returns null for
     * an empty id or an empty or missing list.
     */
    private WatchListData findWatchlistItem(String assetId) {

        if (userWatchlist == null || userWatchlist.size() <= 0 || TextUtils.isEmpty(assetId)) {
            return null;
        }

        for (WatchListData watchListData : userWatchlist) {

            if (assetId.equals(watchListData.getAssetId())) {

                return watchListData;
            }
        }

        return null;
    }


    /**
     * Fetches the watchlist for the stored profile id and partner id. On success the cached list
     * is replaced and a WatchlistUpdateEvent is posted. There is no listener; failures are only
     * logged.
     */
    public void getWatchlistContents() {

        Log.d(TAG, "GET WatchList");

        Retrofit retrofit = LoginRestModule.getRetrofit();
        final UserApiService userApiService = retrofit.create(UserApiService.class);

        userApiService.getWatchlist(SkyConfigManager.watchListApiEndpoint, SkySharedPrefData.getAuthProfileID(context),
                APIConstants.getPartnerID(), SkySharedPrefData.getAuthSessionToken(context))
                .enqueue(new Callback<ArrayList<WatchListData>>() {
                    @Override
                    public void onResponse(@NonNull Call<ArrayList<WatchListData>> call, @NonNull Response<ArrayList<WatchListData>> response) {

                        if (response.isSuccessful()) {
                            retryCount = 0;

                            Log.d(TAG, "GET WatchList SUCCESS. ");

                            // The reference itself is swapped. Code holding the old list does not
                            // see the new entries, and a null body leaves userWatchlist null.
                            setUserWatchlist(response.body());
                            EventBus.getDefault().post(new WatchlistUpdateEvent());

                        } else if (response.code() == 403 && retryCount < 3) {
                            Log.d(TAG, "GET WatchList failed with code: " + response.code() + " RENEW TOKEN CALL REQUIRED");

                            retryAction = 12;
                            // As with occurrences, nobody waits on this fetch, so the renewal
                            // listener only logs.
                            renewAuthToken(context,(OnResponseReceivedListener) (success, message) -> Log.v(TAG, message));

                        } else {
                            retryCount = 0;

                            Log.d(TAG, "GET WatchList failed with code: " + response.code());

                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<ArrayList<WatchListData>> call, @NonNull Throwable t) {
                        Log.d(TAG, "GET WatchList failed. onFailure");
                    }
                });

    }

    private void setUserWatchlist(ArrayList<WatchListData> body) {

        userWatchlist = body;
    }

    /**
     * True as soon as an entry's asset id equals the argument; false for a null list or an empty
     * id.
     */
    public boolean isInWatchList(String productId) {

        if (userWatchlist == null || TextUtils.isEmpty(productId))
            return false;

        for (WatchListData watchListData : userWatchlist) {

            if (watchListData.getAssetId().equals(productId))
                return true;
        }

        return false;
    }

    /**
     * Clears the in-memory profile, the stored profile, email, password, session token and token
     * from getMpxToken, and empties the cached watchlist. It then calls
     * BookmarkDao.markAsDeleted(false) and opens the login screen through LoginActivity.push.
     */
    public void userLogout() {

        userData = null;

        Log.w(TAG, "User is being logged out. All user data will be removed");

        // Recorded as an exception so that logouts appear in exception reporting.
        LogUtils.logException(new Exception("User is being logged out!"));

        SkySharedPrefData.setUserData(context, null);
        SkySharedPrefData.removeEmail(context);
        SkySharedPrefData.removePassword(context);
        SkySharedPrefData.removeAuthSessionToken(context);
        SkySharedPrefData.removeMpxToken(context);

        // clear() empties the shared list object in place, so any holder of that reference also
        // sees it empty.
        if (userWatchlist != null)
            userWatchlist.clear();

        (new BookmarkDao()).markAsDeleted(false);
        LoginActivity.push(context);
    }


    /**
     * The renewal runs on an io thread and its result is observed on the main thread, the same
     * thread as the Retrofit callbacks that change the shared retry fields. The returned
     * Disposable is not kept, which is what the CheckResult suppression covers.
     */
    @SuppressLint("CheckResult")
    private void renewAuthToken(final Context context, final OnResponseReceivedListener responseListener) {

        Log.v(TAG, "Renewing Auth Token");

        AuthManagerKt.renewToken(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((RenewTokenResponseDTO renewTokenResponseDTO) -> onTokenRenewed(context, responseListener, renewTokenResponseDTO),
                        (Throwable throwable) -> onTokenRenewFailed(throwable));
    }


    private void onTokenRenewed(final Context context, final OnResponseReceivedListener responseListener, RenewTokenResponseDTO renewTokenResponseDTO) throws Exception {
        Log.v(TAG, "Success Renewing token");
        updateLoginDataAfterRenew(context, renewTokenResponseDTO, responseListener);
    }


    /**
     * A failed renewal logs the user out. The pending action is dropped and the waiting listener
     * is never called.
     */
    private void onTokenRenewFailed(Throwable throwable) throws Exception {
        Log.v(TAG, "Error renewing token: ", throwable);
        LogUtils.logInfo(new Exception("[UserManager] Renew Auth Token failed."));
        userLogout();
    }


    /**
     * Saves the new token first, because every replayed call reads the token from preferences when
     * it builds its request. It then calls the method recorded in retryAction with the saved
     * arguments. Example: retryAction 10 with pendingProductId "abc" calls
     * addToWatchlist(listener, "abc"), which runs the limit check again. A retryAction with no
     * branch, such as -1, only stores the token.
     */
    private void updateLoginDataAfterRenew(Context context, RenewTokenResponseDTO renewTokenResponseDTO, final OnResponseReceivedListener responseListener) {

        Log.v(TAG, "Updating Login Data after Renew Token");

        SkySharedPrefData.setAuthSessionToken(context, renewTokenResponseDTO.getSessiontoken());

        if (retryAction == 0) {

            // The guard keeps the count at most 3. A further 403 from the replayed call then sees
            // 3 and reports failure instead of renewing.
            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. updateUserParentalPIN will be called with new token ");

            updateUserParentalPIN(pendingUserData.parentalPin, responseListener);

        } else if (retryAction == 2) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. updateUserParentalCheck will be called with new token ");

            updateUserParentalCheck(pendingUserData.parentalControlsEnabled, responseListener);

        } else if (retryAction == 1) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. updateUserParentalLevel will be called with new token ");

            // The int saved in pendingUserData is turned back into the string form that
            // updateUserParentalLevel parses.
            updateUserParentalLevel("" + pendingUserData.parentalRatingLevel, responseListener);

        } else if (retryAction == 3) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. Get Devices will be called with new token ");

            // The context is the one passed through renewAuthToken from the call that got the 403.
            getDevices(context, responseListener);

        } else if (retryAction == 4) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. Rename Devices will be called with new token ");

            // selectedDevice was set by renameDevice just before the renewal started.
            renameDevice(context, responseListener, getSelectedDevice());

        } else if (retryAction == 5) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. Remove Devices will be called with new token ");

            removeDevice(context, responseListener, getSelectedDevice());

        } else if (retryAction == 6) {

            Log.v(TAG, "Renew Token successful. Received a new Session Token. LINK ACCOUNT will be called with new token ");

            linkUserToAccount(context, getPendingRegistrationRequest(), responseListener);
        } else if (retryAction == 7) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. RESET PARENTAL PIN will be called with new token ");

            resetParentalPIN(responseListener);
        } else if (retryAction == 8) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. OCCURRENCES will be called with new token ");

            // fetchOccurrences re-checks the cached profile and can log the user out if it has
            // become null meanwhile.
            fetchOccurrences(context);
        }
        else if (retryAction == 9) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. REMOTE RECORD will be called with new token ");

            // Replays the remote record with the event, series flag and pattern saved when the 403
            // arrived.
            postRemoteRecord(responseListener, getPendingEvent(), getPendingIsSeries(), getPendingRecordValue());
        }
        else if (retryAction == 10) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. ADD TO WATCHLIST will be called with new token ");

          addToWatchlist(responseListener, pendingProductId);
        }
        else if (retryAction == 11) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. REMOVE FROM WATCHLIST will be called with new token ");

            // For this code pendingProductId holds the asset id saved by removeFromWatchlist.
            removeFromWatchlist(responseListener, pendingProductId);
        }
        else if (retryAction == 12) {

            if (retryCount < 3)
                retryCount++;

            Log.v(TAG, "Renew Token successful. Received a new Session Token. GET WATCHLIST will be called with new token ");

         getWatchlistContents();
        }

    }


    /**
     * setMpxToken, getMpxToken and removeMpxToken pass straight through to preferences, with no
     * in-memory copy. userLogout also removes this token.
     */
    public void setMpxToken(String mpxToken) {
        SkySharedPrefData.setMpxToken(context, mpxToken);
    }

    public String getMpxToken() {
        return SkySharedPrefData.getMpxToken(context);
    }

    public void removeMpxToken() {
        SkySharedPrefData.removeMpxToken(context);
    }


    /**
     * Success calls pass the HTTP reason phrase from response.message(). Failures pass user-facing
     * text, which can be "" (renameDevice, register) or null (a 400 from removeDevice whose body
     * trimErrorMessage cannot parse).
     */
    public interface OnResponseReceivedListener {
        void onResponseReceived(boolean success, String message);
    }


    private RegisterUserRequestDTO getPendingRegistrationRequest() {

        return null;
    }


    /**
     * Holds the device for the rename and remove replays. setSelectedDevice and a direct field
     * write in removeDevice both set it.
     */
    private UserDataModel.Device getSelectedDevice() {

        return selectedDevice;
    }


    private void setSelectedDevice(UserDataModel.Device selectedDevice) {

        this.selectedDevice = selectedDevice;
    }

    /**
     * These three getters return the arguments saved by postRemoteRecord for the retryAction 9
     * replay.
     */
    private Event getPendingEvent() {

        return pendingEvent;
    }

    private boolean getPendingIsSeries() {

        return pendingIsSeries;
    }

    private String getPendingRecordValue() {

        return pendingRecordValue;
    }


    /**
     * Starts from the top-level "message" and replaces it with each "errors" element's
     * "defaultMessage" in turn, so the last one wins. Example:
     * {"message":"Bad","errors":[{"defaultMessage":"A"},{"defaultMessage":"B"}]} gives "B".
     * Invalid JSON, or a missing "message", "errors" or "defaultMessage" key, throws
     * JSONException, and the method then returns null.
     */
    private String trimErrorMessage(String message) {

        try {

            Log.d("UserData", "In trimMessage: " + message);

            JSONObject jobj = new JSONObject(message);

            String mainErrorMessage = jobj.getString("message");
            JSONArray errorsArray = jobj.getJSONArray("errors");

            for (int index = 0; index < errorsArray.length(); index++) {

                JSONObject elem = errorsArray.getJSONObject(index);

                // org.json's getString throws on a missing key instead of returning null, so one
                // element without the key aborts the whole parse.
                if (elem.getString("defaultMessage") != null)
                    mainErrorMessage = elem.getString("defaultMessage");

            }

            return mainErrorMessage;

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return null;
    }


    /**
     * The text of an error response's body, or "" when it can't be read.
     */
    private static String errorBodyText(Response<?> response) {
        try {
            return response.errorBody().string();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parses the body as a JSON object and returns the named field. Example: {"message":"Email in
     * use"} with "message" gives "Email in use", while the same body with "description" gives the
     * fallback. Empty, null or non-JSON input, or a missing field, returns the fixed fallback
     * sentence.
     */
    private String extractJsonMessage(String errorBody, String parameter) {

        String message = "Whoops! Looks like something went wrong, please try again later.";

        try {
            JSONObject jsonObject = new JSONObject(errorBody);
            message = jsonObject.getString(parameter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
}
