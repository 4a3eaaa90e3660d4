/*
 * Bridges a Corona activity to Google Play Games Services: it handles sign-in, leaderboards,
 * achievements and saved-game snapshots, and reports each outcome through GpgsEvent.dispatch as a
 * category, a result ("success" or "error"), an action and optional details. A single shared
 * instance holds all state. init must run first, because it stores the activity and builds the
 * sign-in and API clients. Then a sign-in path creates the per-account games clients: an account
 * already signed in at init, silent_sign_in, or sign_in, whose result comes back through
 * onHandleActivityResult. Each feature method checks the activity, the signed-in account and its
 * own client, in that order, before calling the service, and reports the first missing one as an
 * error detail.
 */
package plugin.bubadu.gpgs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.bubadu.utils.lua_utils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Hashtable;

/**
 * Registered as the activity-result handler only while an interactive sign-in is pending, so the
 * sign-in screen's result is delivered here; all other state lives on the one static instance.
 */
public class GpgsClient implements CoronaActivity.OnActivityResultHandler {

    /**
     * Prefix put on every debug line so plugin output can be picked out of the log.
     */
    private static final String TAG = "plugin.gpgs.client 1.03";

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same
     * activity reference, clients and pending sign-in request code.
     */
    private static final GpgsClient instance = new GpgsClient();

    /**
     * Request codes passed with the error dialog and the games UI activities; interactive sign-in
     * uses a code handed out by the activity instead, kept in sign_in_request_code.
     */
    private static final int RC_ERROR_DIALOG = 9000;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    private static final int RC_SAVED_GAMES = 9009;

    /**
     * Set only by init; while it is null, every public entry point stops early with a
     * "no_activity" error, and get_context returns null.
     */
    private CoronaActivity coronaActivity;

    /**
     * Built by init_signInClient from get_sign_in_options; it stays null if init was never called
     * or no context was available, which the sign-in and sign-out paths report as "no_client".
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Built and connected during init with the same sign-in options; in the shown code it is used
     * only by reconnect_api_client, during a full sign-out.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Per-account clients created together in on_connected; on_disconnected resets the
     * achievements, leaderboards and snapshots fields to null, and the feature methods check those
     * fields before each call.
     */
    private GamesClient mGamesClient;
    private LeaderboardsClient mLeaderboardsClient;
    private AchievementsClient mAchievementsClient;
    private SnapshotsClient mSnapshotsClient;

    /**
     * Value returned by registerActivityResultHandler in sign_in; onHandleActivityResult compares
     * incoming request codes against it to recognise the sign-in result.
     */
    private int sign_in_request_code;

    /**
     * Package-private so the plugin entry code can switch it; while it is false print_debug writes
     * nothing.
     */
    boolean debug_mode = false;

    /**
     * Writes to standard output, prefixed with TAG, only when debug_mode is on.
     */
    private void print_debug(String msg) {
        if (debug_mode) {
            System.out.println(TAG + ": " + msg);
        }
    }

    /**
     * Returns the single eagerly created instance; there is no lazy creation, so no
     * synchronisation is needed here.
     */
    static GpgsClient getInstance() {
        return instance;
    }

    /**
     * Returns the application context of the stored activity, or null before init or after an init
     * with a null activity; the init helpers, is_signed_in and get_sign_in_account treat null as
     * "not ready".
     */
    private Context get_context () {
        Context context = null;
        if (coronaActivity == null) {
            print_debug("get_context: no activity");
        }
        else {
            context = coronaActivity.getApplicationContext();
        }
        return context;
    }

    /**
     * Checks Play Services on the given activity, optionally shows the system resolution dialog,
     * and always dispatches an "availability" event before returning: "error" with the service
     * error string and false, or "success" with "available" and true. A null activity returns
     * false without dispatching anything.
     */
    boolean isGooglePlayServicesAvailable(CoronaActivity activity, boolean show_error_dialog) {
        print_debug("isGooglePlayServicesAvailable?");

        if (activity == null) {
            print_debug("no activity");
            return false;
        }

        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any code other than SUCCESS counts as unavailable, including states the user could fix,
        // such as an out-of-date services app.
        final int result_code = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (result_code != ConnectionResult.SUCCESS) {
            // The dialog is offered only when the caller asks for it and the error is one the user
            // can resolve; the Dialog is built and shown on the UI thread because Android views
            // must be touched there.
            if (show_error_dialog && googleApiAvailability.isUserResolvableError(result_code)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // An exception while building or showing the dialog is only printed, so it
                        // cannot stop the error event that follows.
                        try {
                            Dialog dialog = googleApiAvailability.getErrorDialog(activity, result_code, RC_ERROR_DIALOG);
                            if (dialog != null) {
                                dialog.show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The readable error string becomes the event detail; it is computed whether or not a
            // dialog was shown.
            String error_message = googleApiAvailability.getErrorString(result_code);
            print_debug("GPGS not available: " + error_message);
            GpgsEvent.dispatch("availability", "error", null, error_message);
            return false;
        }
        else {
            // Success is reported before the debug line and the true return, so listeners hear of
            // availability even when the caller ignores the return value.
            GpgsEvent.dispatch("availability", "success", null, "available");
        }

        print_debug("GPGS available");
        return true;
    }

    /**
     * Stores the activity and then builds both clients. A null activity is still stored, so later
     * calls fail with "no_activity", and only an "init" error is dispatched. Building the sign-in
     * client last means its "init" success, and any already-signed-in "sign_in" event, comes after
     * the API client exists.
     */
    void init(CoronaActivity activity) {
        print_debug("init()");

        coronaActivity = activity;
        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("init", "error", null, "no_activity");
            return;
        }

        // create the new connection to the google api
        init_googleApiClient();

        // create the new connection to the google sign in client
        init_signInClient();
    }

    /**
     * Starts from the default games sign-in and adds the app-folder Drive scope and the lite games
     * scope; both clients use these same options, so they request the same access.
     */
    private GoogleSignInOptions get_sign_in_options() {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .build();
    }

    /**
     * Builds the GoogleApiClient on the application context and starts an asynchronous connect. A
     * missing context is only logged here, because init_signInClient runs next and dispatches the
     * "no_context" error.
     */
    private void init_googleApiClient() {
        print_debug("init_googleApiClient");

        Context context = get_context();
        if (context == null) {
            print_debug("no context");
            return;
        }

        GoogleSignInOptions options = get_sign_in_options();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Used only for a full sign-out. When the API client is connected it clears the default
     * account and reconnects, then disconnects once that result arrives, so the client ends up
     * disconnected with no default account. When the client is missing or not connected, nothing
     * happens beyond a debug line.
     */
    private void reconnect_api_client() {
        if (mGoogleApiClient != null) {
            print_debug("reconnect_api_client");

            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.clearDefaultAccountAndReconnect()
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                // ... disconnect
                                mGoogleApiClient.disconnect();
                                print_debug("api client disconnected");
                            }
                        });
            }
            else {
                print_debug("api client not connected");
            }
        }
        else {
            print_debug("no api client");
        }
    }

    /**
     * Creates the sign-in client and dispatches "init" success. If the device still holds a last
     * signed-in account, it builds the games clients at once and dispatches "sign_in" success with
     * action "init", so callers can see a sign-in event without ever requesting one.
     */
    private void init_signInClient() {
        print_debug("init_signInClient");

        Context context = get_context();
        if (context == null) {
            print_debug("no context");
            GpgsEvent.dispatch("init", "error", null, "no_context");
            return;
        }

        // Needs the context from get_context; the options come from get_sign_in_options so they
        // match the API client's scopes.
        mGoogleSignInClient = GoogleSignIn.getClient(context, get_sign_in_options());
        GpgsEvent.dispatch("init", "success");

        // if already signed in, then get the last saved sign in state from the users device and run on_connected()
        if (is_signed_in()) {
            on_connected(get_sign_in_account());
            GpgsEvent.dispatch("sign_in", "success", "init", "already_signed_in");
        }
    }

    /**
     * Tries to sign in without showing any UI. It fails early on a missing activity or client. If
     * an account is already stored it reports success without rebuilding the games clients, since
     * init or an earlier sign-in created them. Otherwise the result arrives on the listener below.
     */
    void silent_sign_in() {
        print_debug("silent_sign_in()");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("sign_in", "error", "silent", "no_activity");
            return;
        }

        if (mGoogleSignInClient == null) {
            print_debug("no sign in client");
            GpgsEvent.dispatch("sign_in", "error", "silent", "no_client");
            return;
        }

        // already signed in on this device
        if (is_signed_in()) {
            print_debug("already signed in");
            GpgsEvent.dispatch("sign_in", "success", "silent", "already_signed_in");
            return;
        }

        // attempts a sign in without triggering the sign in user interface
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(coronaActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    print_debug("silent_sign_in success");
                    GoogleSignInAccount signedInAccount = task.getResult();
                    on_connected(signedInAccount);
                    GpgsEvent.dispatch("sign_in", "success", "silent");
                } else {
                    // Error detail falls back in two steps: "exception" when the task carries no
                    // exception, and "unknown_exception" when the exception message is null or
                    // empty.
                    String error_message = "exception";
                    Exception exception = task.getException();
                    if (exception != null) {
                        error_message = exception.getMessage();
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = "unknown_exception";
                        }
                    }
                    print_debug("silent_sign_in failure " + error_message);
                    // Clearing the feature clients on failure makes later feature calls report
                    // "no_client" instead of using clients from an earlier account.
                    on_disconnected();
                    GpgsEvent.dispatch("sign_in", "error", "silent", error_message);
                }
            }
        });
    }

    /**
     * Starts the interactive sign-in screen. It has the same early exits as silent_sign_in,
     * reported with action "user". The outcome is handled in onHandleActivityResult, which is why
     * this object is registered as a result handler just before the activity starts.
     */
    void sign_in() {
        print_debug("sign_in()");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("sign_in", "error", "user", "no_activity");
            return;
        }

        if (mGoogleSignInClient == null) {
            print_debug("no sign in client");
            GpgsEvent.dispatch("sign_in", "error", "user", "no_client");
            return;
        }

        // already signed in on this device
        if (is_signed_in()) {
            print_debug("already signed in");
            GpgsEvent.dispatch("sign_in", "success", "user", "already_signed_in");
            return;
        }

        // Registering before startActivityForResult guarantees the code exists when the result
        // comes back; each call registers again and gets a fresh code.
        sign_in_request_code = coronaActivity.registerActivityResultHandler(this);
        print_debug("sign_in_request_code: " + sign_in_request_code);

        // create the user interface to trigger the sign in process
        final Intent sign_in_intent = mGoogleSignInClient.getSignInIntent();

        // start the activity
        coronaActivity.startActivityForResult(sign_in_intent, sign_in_request_code);
    }

    @Override
    public void onHandleActivityResult(final CoronaActivity activity, int requestCode, int resultCode, final Intent data) {
        print_debug("onHandleActivityResult request code:" + requestCode + " result code: " + resultCode);
        try {
            if (activity != null) {
                activity.unregisterActivityResultHandler(this);
                if (requestCode == sign_in_request_code) {
                    // Parses the sign-in outcome from the returned intent; a null result is
                    // reported as "no result", and failure statuses without a message become
                    // "unknown_error".
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (result != null) {
                        if (result.isSuccess()) {
                            // The signed in account is stored in the result.
                            print_debug("Sign in success");
                            on_connected(result.getSignInAccount());
                            GpgsEvent.dispatch("sign_in", "success", "user");

                        } else {
                            // There was an error. Print to a log.
                            String error_message = result.getStatus().getStatusMessage();
                            if (error_message == null || error_message.isEmpty()) {
                                error_message = "unknown_error";
                            }
                            print_debug("Sign in failed: " + error_message);
                            on_disconnected();
                            GpgsEvent.dispatch("sign_in", "error", "user", error_message);
                        }
                    }
                    else {
                        print_debug("Sign in failed: no result");
                        on_disconnected();
                        GpgsEvent.dispatch("sign_in", "error", "user", "no result");
                    }
                }
            } else {
                print_debug("Sign in failed: no activity");
                on_disconnected();
                GpgsEvent.dispatch("sign_in", "error", "user", "no activity");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            String error_message = e.getLocalizedMessage();
            print_debug("Sign in failed: exception - " + error_message);
            on_disconnected();
            GpgsEvent.dispatch("sign_in", "error", "user", "exception: " + error_message);
        }
    }

    /**
     * Signs out the current account. If no account is stored it still clears the clients and
     * reports success with "already_signed_out"; that check comes before the client check, so a
     * missing client only matters when someone is signed in. When full_signout is true, the API
     * client's default account is also cleared after sign-out completes.
     */
    void sign_out(final boolean full_signout) {
        print_debug("sign_out()");

        if (!is_signed_in()) {
            print_debug("already signed out");
            on_disconnected();
            GpgsEvent.dispatch("sign_out", "success", "user", "already_signed_out");
            return;
        }

        if (mGoogleSignInClient == null) {
            print_debug("no sign in client");
            GpgsEvent.dispatch("sign_out", "error", "user", "no_client");
            return;
        }

        // the sign out result is not checked
        mGoogleSignInClient.signOut().addOnCompleteListener(coronaActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                print_debug("signed out");
                on_disconnected();
                GpgsEvent.dispatch("sign_out", "success", "user");
                if (full_signout) {
                    reconnect_api_client();
                }
            }
        });
    }

    /**
     * Points Play Games pop-ups, such as achievement toasts, at Corona's overlay view, centred at
     * the top. It does nothing but log when on_connected has not yet created the games client or
     * the activity has no overlay view.
     */
    private void setup_popups() {
        print_debug("setup popups");
       if (mGamesClient != null) {
            FrameLayout popup_view = coronaActivity.getOverlayView();
            if (popup_view != null) {
                mGamesClient.setViewForPopups(popup_view);
                mGamesClient.setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            }
            else {
                print_debug("no view");
            }
        }
        else {
            print_debug("no games client");
        }
    }

    /**
     * Builds all four games clients for the given account, then configures pop-ups, which need the
     * games client just created. A null activity clears the clients without an event; a null
     * account clears them and dispatches a "sign_in" error with action "on_connected".
     */
    private void on_connected(GoogleSignInAccount account) {
        print_debug("on_connected");

        if (coronaActivity == null) {
            print_debug("no activity");
            on_disconnected();
            return;
        }

        if (account == null) {
            print_debug("no account");
            on_disconnected();
            GpgsEvent.dispatch("sign_in", "error", "on_connected", "no_account");
            return;
        }

        mGamesClient = Games.getGamesClient(coronaActivity, account);
        mAchievementsClient = Games.getAchievementsClient(coronaActivity, account);
        mLeaderboardsClient = Games.getLeaderboardsClient(coronaActivity, account);
        mSnapshotsClient = Games.getSnapshotsClient(coronaActivity, account);

        setup_popups();
    }

    /**
     * Resets the three feature clients so that each feature method reports "no_client" until the
     * next successful on_connected.
     */
    private void on_disconnected() {
        print_debug("on_disconnected");
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotsClient = null;
    }

    /**
     * True only when a context exists and the device holds a last signed-in account. Feature
     * methods check this and their client field separately, so each missing piece gives its own
     * error detail.
     */
    boolean is_signed_in() {
        boolean signed_in = false;
        Context context = get_context();
        if (context != null) {
            signed_in = GoogleSignIn.getLastSignedInAccount(context) != null;
        }
        return signed_in;
    }

    /**
     * Same device lookup as is_signed_in, but returns the account itself, or null when there is no
     * context or no stored account.
     */
    private GoogleSignInAccount get_sign_in_account() {
        GoogleSignInAccount sign_in_account = null;
        Context context = get_context();
        if (context != null) {
            sign_in_account = GoogleSignIn.getLastSignedInAccount(context);
        }
        return sign_in_account;
    }

    /**
     * Opens the leaderboard UI: a null id shows all leaderboards, and any other id shows just that
     * one. The success event is dispatched before the activity starts, so it means the intent was
     * obtained, not that the screen was seen. Failures dispatch "show_exception" plus the
     * exception message.
     */
    void show_leaderboards(final String leaderboard_id) {
        print_debug("show_leaderboards");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("leaderboards", "error", "show", "no_activity");
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("leaderboards", "error", "show", "not_signed_in");
            return;
        }

        if (mLeaderboardsClient == null) {
            print_debug("no leaderboards client");
            GpgsEvent.dispatch("leaderboards", "error", "show", "no_client");
            return;
        }

        if (leaderboard_id != null) {
            print_debug("show_leaderboard for: " + leaderboard_id);
            mLeaderboardsClient.getLeaderboardIntent(leaderboard_id)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            GpgsEvent.dispatch("leaderboards", "success", "show", leaderboard_id);
                            coronaActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            print_debug("show_leaderboard failed: " + e.getMessage());
                            GpgsEvent.dispatch("leaderboards", "error", "show", "show_exception", e.getMessage());
                        }
                    });
        }
        else {
            mLeaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            GpgsEvent.dispatch("leaderboards", "success", "show");
                            coronaActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            print_debug("show_leaderboards failed: " + e.getMessage());
                            GpgsEvent.dispatch("leaderboards", "error", "show", "show_exception", e.getMessage());
                        }
                    });
        }
    }

    /**
     * Checks, in order, the activity, the signed-in account, the leaderboards client, the id and
     * the score, and reports the first one missing with the listener. submitScore is
     * fire-and-forget here, and success is dispatched straight after it with the id and the score
     * as text, without waiting for any server reply.
     */
    void submit_leaderboard_score(final String leaderboard_id, final Long score, lua_utils.lua_listener listener) {
        print_debug("submit_leaderboard_score");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("leaderboards", "error", "submit", "no_activity", listener);
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("leaderboards", "error", "submit", "not_signed_in", listener);
            return;
        }

        if (mLeaderboardsClient == null) {
            print_debug("no leaderboards client");
            GpgsEvent.dispatch("leaderboards", "error", "submit", "no_client", listener);
            return;
        }

        if (leaderboard_id == null) {
            print_debug("no leaderboard id");
            GpgsEvent.dispatch("leaderboards", "error", "submit", "no_leaderboard", listener);
            return;
        }

        if (score == null) {
            print_debug("no score");
            GpgsEvent.dispatch("leaderboards", "error", "submit", "no_score", listener);
            return;
        }

        print_debug("submit_leaderboard_score for: " + leaderboard_id + ": " + score);

        mLeaderboardsClient.submitScore(leaderboard_id, score);
        // The Long score is sent as its decimal string; for example, 1500 becomes "1500".
        GpgsEvent.dispatch("leaderboards", "success", "submit", leaderboard_id, score.toString(), listener);
    }

    /**
     * Opens the achievements UI after the same three checks as the leaderboard methods; success is
     * dispatched once the intent arrives and before the activity starts.
     */
    void show_achievements() {
        print_debug("show_achievements");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("achievements", "error", "show", "no_activity");
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("achievements", "error", "show", "not_signed_in");
            return;
        }

        if (mAchievementsClient == null) {
            print_debug("no achievements client");
            GpgsEvent.dispatch("achievements", "error", "show", "no_client");
            return;
        }

        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        GpgsEvent.dispatch("achievements", "success", "show");
                        coronaActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        print_debug("show_achievements failed: " + e.getMessage());
                        GpgsEvent.dispatch("achievements", "error", "show", "show_exception", e.getMessage());
                    }
                });
    }

    /**
     * Adds steps to an incremental achievement. Steps must be a positive number, so null, 0 or -2
     * all give "bad_steps". With immediate, the result is reported when the task completes;
     * without it, increment is fire-and-forget and success is reported at once with the step count
     * as text.
     */
    void increment_achievement(final String achievement_id, final Integer steps, final boolean immediate, lua_utils.lua_listener listener) {
        print_debug("increment_achievement");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("achievements", "error", "increment", "no_activity", listener);
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("achievements", "error", "increment", "not_signed_in", listener);
            return;
        }

        if (mAchievementsClient == null) {
            print_debug("no achievements client");
            GpgsEvent.dispatch("achievements", "error", "increment", "no_client", listener);
            return;
        }

        if (achievement_id == null) {
            print_debug("no achievement");
            GpgsEvent.dispatch("achievements", "error", "increment", "no_achievement", listener);
            return;
        }

        // A null or non-positive step count is rejected before the client is called.
        if (steps == null || steps <= 0) {
            GpgsEvent.dispatch("achievements", "error", "increment", "bad_steps", listener);
            print_debug("no steps or steps < 0");
            return;
        }

        print_debug("increment_achievement for: " + achievement_id + ": " + steps);

        if (immediate) {
            mAchievementsClient.incrementImmediate(achievement_id, steps)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                print_debug("incrementImmediate success");
                                GpgsEvent.dispatch("achievements", "success", "increment", achievement_id, steps.toString(), listener);
                            }
                            else {
                                String error_message = "exception";
                                Exception exception = task.getException();
                                if (exception != null) {
                                    error_message = exception.getMessage();
                                    if (error_message == null || error_message.isEmpty()) {
                                        error_message = "unknown_exception";
                                    }
                                }
                                print_debug("incrementImmediate failure " + error_message);
                                // The failure event carries the error message first and
                                // "immediate" second, the reverse of where success puts its id.
                                GpgsEvent.dispatch("achievements", "error", "increment", error_message, "immediate", listener);
                            }
                        }
                    });
        }
        else {
            mAchievementsClient.increment(achievement_id, steps);
            GpgsEvent.dispatch("achievements", "success", "increment", achievement_id, steps.toString(), listener);
        }
    }

    /**
     * Unlocks an achievement after the same checks as increment_achievement, minus the steps
     * check. The immediate path waits for the task and adds "immediate" to the success event; the
     * other path calls unlock without waiting and reports success with the id alone.
     */
    void unlock_achievement(final String achievement_id, final boolean immediate, lua_utils.lua_listener listener) {
        print_debug("unlock_achievement");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("achievements", "error", "unlock", "no_activity", listener);
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("achievements", "error", "unlock", "not_signed_in", listener);
            return;
        }

        if (mAchievementsClient == null) {
            print_debug("no achievements client");
            GpgsEvent.dispatch("achievements", "error", "unlock", "no_client", listener);
            return;
        }

        if (achievement_id == null) {
            print_debug("no achievement");
            GpgsEvent.dispatch("achievements", "error", "unlock", "no_achievement", listener);
            return;
        }

        print_debug("unlock_achievement: " + achievement_id);

        if (immediate) {
            mAchievementsClient.unlockImmediate(achievement_id)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                print_debug("unlockImmediate success");
                                GpgsEvent.dispatch("achievements", "success", "unlock", achievement_id, "immediate", listener);
                            }
                            else {
                                String error_message = "exception";
                                Exception exception = task.getException();
                                if (exception != null) {
                                    error_message = exception.getMessage();
                                    if (error_message == null || error_message.isEmpty()) {
                                        error_message = "unknown_exception";
                                    }
                                }
                                print_debug("unlockImmediate failure " + error_message);
                                GpgsEvent.dispatch("achievements", "error", "unlock", error_message, "immediate", listener);
                            }
                        }
                    });
        }
        else {
            mAchievementsClient.unlock(achievement_id);
            GpgsEvent.dispatch("achievements", "success", "unlock", achievement_id, listener);
        }
    }

    /**
     * Loads every achievement, passing force_reload straight to the client, and converts each one
     * into a Hashtable of plain values for the listener. Results go into an outer table keyed by
     * buffer position, so three achievements give keys 0, 1 and 2. A null buffer, a null annotated
     * result and a failed task each give their own error detail.
     */
    void load_achievements(final boolean force_reload, lua_utils.lua_listener listener) {
        print_debug("load_achievements");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("achievements", "error", "load", "no_activity", listener);
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("achievements", "error", "load", "not_signed_in", listener);
            return;
        }

        if (mAchievementsClient == null) {
            print_debug("no achievements client");
            GpgsEvent.dispatch("achievements", "error", "load", "no_client", listener);
            return;
        }

        mAchievementsClient.load(force_reload).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    AnnotatedData<AchievementBuffer> annotated_data = task.getResult();
                    if (annotated_data != null) {
                        Hashtable<Object, Object> achievements_data = new Hashtable<>();
                        AchievementBuffer buffer = annotated_data.get();
                        if (buffer != null) {
                            // All fields are copied out inside the loop because the buffer is
                            // released right after it, and entries must not be read after release.
                            for (int i = 0; i < buffer.getCount(); i++) {
                                Hashtable<Object, Object> item_data = new Hashtable<>();
                                Achievement achievement = buffer.get(i);

                                item_data.put("id", achievement.getAchievementId());
                                item_data.put("description", achievement.getDescription());
                                // The timestamp is stored as its decimal string, not as a number.
                                item_data.put("lastUpdatedTimestamp", String.valueOf(achievement.getLastUpdatedTimestamp()));
                                item_data.put("name", achievement.getName());
                                // An achievement set up with no image has a null URI, so its key is left out.
                                if (achievement.getRevealedImageUri() != null) item_data.put("revealedImageUri", achievement.getRevealedImageUri());
                                if (achievement.getUnlockedImageUri() != null) item_data.put("unlockedImageUri", achievement.getUnlockedImageUri());
                                item_data.put("xp", achievement.getXpValue());

                                String state = "";
                                // States outside the three listed stay as an empty string, so
                                // "state" is always present.
                                switch (achievement.getState()) {
                                    case Achievement.STATE_UNLOCKED:
                                        state = "unlocked";
                                        break;
                                    case Achievement.STATE_REVEALED:
                                        state = "revealed";
                                        break;
                                    case Achievement.STATE_HIDDEN:
                                        state = "hidden";
                                        break;
                                }
                                item_data.put("state", state);

                                // Step counts are added only for incremental achievements, while
                                // "isIncremental" is set for every entry, so a reader can test it
                                // before looking for step keys.
                                boolean is_incremental = (achievement.getType() == Achievement.TYPE_INCREMENTAL);
                                if (is_incremental) {
                                    item_data.put("currentSteps", achievement.getCurrentSteps());
                                    item_data.put("totalSteps", achievement.getTotalSteps());
                                    item_data.put("formattedCurrentSteps", achievement.getFormattedCurrentSteps());
                                    item_data.put("formattedTotalSteps", achievement.getFormattedTotalSteps());
                                }
                                item_data.put("isIncremental", is_incremental);

                                achievements_data.put(i, item_data);
                            }
                            // Releasing the buffer frees the data it holds; it happens before
                            // dispatch, which is fine because only the copied tables are passed
                            // on.
                            buffer.release();
                            GpgsEvent.dispatch("achievements", "success", "load", null, achievements_data, listener);
                        }
                        else {
                            GpgsEvent.dispatch("achievements", "error", "load", "no_data", listener);
                        }
                    }
                    else {
                        GpgsEvent.dispatch("achievements", "error", "load", "no_buffer", listener);
                    }
                }
                else {
                    String error_message = "exception";
                    Exception exception = task.getException();
                    if (exception != null) {
                        error_message = exception.getMessage();
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = "unknown_exception";
                        }
                    }
                    print_debug("load_achievements failure " + error_message);
                    GpgsEvent.dispatch("achievements", "error", "load", error_message, listener);
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The complete listener has already reported this failure.
                print_debug("load_achievements failed: " + e.getMessage());
            }
        });
    }

    /**
     * Opens the saved-games picker. A null title becomes "Saved games" and a null maximum becomes
     * 5, so passing 10 shows up to ten saves. The add and delete flags go to the client unchanged.
     * Success is dispatched once the intent arrives and before the activity starts.
     */
    void show_snapshots_ui(String title, boolean allow_add_button, boolean allow_delete, final Integer max_snapshots) {
        print_debug("show_snapshots_ui");

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("snapshots", "error", "show", "no_activity");
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("snapshots", "error", "show", "not_signed_in");
            return;
        }

        if (mSnapshotsClient == null) {
            print_debug("no snapshots client");
            GpgsEvent.dispatch("snapshots", "error", "show", "no_client");
            return;
        }

        if (title == null) {
            title = "Saved games";
        }

        int iMaxNumberOfSavedGamesToShow = (max_snapshots != null ? max_snapshots : 5);

        Task<Intent> intentTask = mSnapshotsClient.getSelectSnapshotIntent(
                title, allow_add_button, allow_delete, iMaxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                GpgsEvent.dispatch("snapshots", "success", "show");
                coronaActivity.startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }

    /**
     * Skips null values because Hashtable throws on a null value; a missing field is therefore
     * absent from the table rather than stored as null.
     */
    private void put(Hashtable<Object, Object> table, String key, Object value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    /**
     * Copies the snapshot metadata fields into the given table through put, so any field that is
     * null is left out. It only logs when the table or the metadata is null, and never throws for
     * either.
     */
    private void get_metadata(Hashtable<Object, Object> snapshot_data, SnapshotMetadata metadata) {
        if (snapshot_data != null) {
            if (metadata != null) {
                put(snapshot_data, "snapshot_id", metadata.getSnapshotId());
                put(snapshot_data, "description", metadata.getDescription());
                put(snapshot_data, "timestamp", metadata.getLastModifiedTimestamp());
                put(snapshot_data, "game", metadata.getGame());
                put(snapshot_data, "title", metadata.getTitle());
                put(snapshot_data, "name", metadata.getUniqueName());
                put(snapshot_data, "device", metadata.getDeviceName());
                put(snapshot_data, "hasChangePending", metadata.hasChangePending());
            }
            else {
                print_debug("missing metadata");
            }
        }
        else {
            print_debug("missing hashtable");
        }
    }

    /**
     * Opens a named snapshot to read it. After the activity, sign-in, client and filename checks,
     * it opens with create_if_missing and the conflict policy, dispatches the metadata and the raw
     * bytes under "contents", and then discards and closes the snapshot, so nothing read here is
     * written back.
     */
    void open_snapshot(final String filename, final boolean create_if_missing, final Integer conflict_policy, lua_utils.lua_listener listener) {
        print_debug("open_snapshot: " + filename);

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("snapshots", "error", "open", "no_activity", listener);
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("snapshots", "error", "open", "not_signed_in", listener);
            return;
        }

        if (mSnapshotsClient == null) {
            print_debug("no snapshots client");
            GpgsEvent.dispatch("snapshots", "error", "open", "no_client", listener);
            return;
        }

        if (filename == null) {
            print_debug("no filename");
            GpgsEvent.dispatch("snapshots", "error", "open", "no_filename", listener);
            return;
        }

        // A null policy falls back to 3; any other value is passed to the client unchanged.
        int policy = (conflict_policy == null ? 3 : conflict_policy);
        mSnapshotsClient.open(filename, create_if_missing, policy)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (task.isSuccessful()) {
                            print_debug("snapshot open success");
                            try {
                                Hashtable<Object, Object> snapshot_data = new Hashtable<>();
                                SnapshotsClient.DataOrConflict<Snapshot> snapshot_result = task.getResult();
                                if (snapshot_result != null) {
                                    // getData is null when the open ended in a conflict, and that
                                    // case is reported as "no_data".
                                    Snapshot snapshot = snapshot_result.getData();
                                    if (snapshot != null) {
                                        SnapshotMetadata metadata = snapshot.getMetadata();
                                        get_metadata(snapshot_data, metadata);

                                        // Reads the whole snapshot into memory as a byte array,
                                        // which becomes the "contents" entry.
                                        byte[] bytes = snapshot.getSnapshotContents().readFully();
                                        put(snapshot_data, "contents", bytes);

                                        // Dispatched before the close starts, so the close outcome
                                        // is only logged and never reaches the listener.
                                        GpgsEvent.dispatch("snapshots", "success", "open", null, snapshot_data, listener);

                                        // Close the currently open snapshot.
                                        mSnapshotsClient.discardAndClose(snapshot)
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        print_debug("There was a problem closing the snapshot! " + e.getMessage());
                                                    }
                                                })
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void v) {
                                                        print_debug("Snapshot successfully closed!");
                                                    }
                                                });

                                    }
                                    else {
                                        print_debug("no_snapshot");
                                        GpgsEvent.dispatch("snapshots", "error", "open", "no_data", listener);
                                    }
                                }
                                else {
                                    print_debug("no_result");
                                    GpgsEvent.dispatch("snapshots", "error", "open", "no_result", listener);
                                }
                            }
                            catch (Exception e) {
                                String error_message = e.getMessage();
                                print_debug(error_message);
                                e.printStackTrace();
                                GpgsEvent.dispatch("snapshots", "error", "open", error_message, listener);
                            }
                        }
                        else {
                            String error_message = "exception";
                            Exception e = task.getException();
                            if (e != null) {
                                // Only an ApiException carries a status code; any other exception
                                // keeps 0, falls through the comparison below and uses its
                                // message.
                                int status_code = 0;
                                if (e instanceof ApiException) {
                                    status_code = ((ApiException) e).getStatusCode();
                                }
                                // status codes reported as a missing snapshot
                                if (status_code == 26570 ||
                                        status_code == 26572 ||
                                        status_code == 26575) {
                                    error_message = "SNAPSHOT_NOT_FOUND";
                                } else {
                                    error_message = e.getMessage();
                                }
                            }

                            // An empty or null message, and the no-exception case, end as
                            // "unknown_exception" here, because "exception" is replaced only when
                            // an exception exists.
                            if (error_message == null || error_message.isEmpty()) {
                                error_message = "unknown_exception";
                            }
                            print_debug(error_message);
                            GpgsEvent.dispatch("snapshots", "error", "open", error_message, listener);
                        }
                    }
                });
    }

    /**
     * Writes a string into a named snapshot. After checks for the activity, sign-in, client,
     * filename and contents, it opens the snapshot (creating it if allowed, with policy 3 when
     * none is given), writes the bytes and commits with an optional description. The success event
     * carries the committed metadata, and each failure stage has its own error detail.
     */
    void save_snapshot(final String filename, final boolean create_if_missing, final String contents,
                       final String description, final Integer conflict_policy, lua_utils.lua_listener listener) {
        print_debug("save_snapshot: " + filename);

        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("snapshots", "error", "save", "no_activity", listener);
            return;
        }

        if (!is_signed_in()) {
            print_debug("not signed in");
            GpgsEvent.dispatch("snapshots", "error", "save", "not_signed_in", listener);
            return;
        }

        if (mSnapshotsClient == null) {
            print_debug("no snapshots client");
            GpgsEvent.dispatch("snapshots", "error", "save", "no_client", listener);
            return;
        }

        if (filename == null) {
            print_debug("no filename");
            GpgsEvent.dispatch("snapshots", "error", "save", "no_filename", listener);
            return;
        }

        if (contents == null) {
            print_debug("no contents");
            GpgsEvent.dispatch("snapshots", "error", "save", "no_contents", listener);
            return;
        }

        int policy = (conflict_policy == null ? 3 : conflict_policy);
        mSnapshotsClient.open(filename, create_if_missing, policy)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (task.isSuccessful()) {
                            print_debug("snapshot open success");
                            try {
                                SnapshotsClient.DataOrConflict<Snapshot> snapshot_result = task.getResult();
                                if (snapshot_result != null) {
                                    Snapshot snapshot = snapshot_result.getData();
                                    if (snapshot != null) {
                                        // EMPTY_CHANGE commits the contents without touching the
                                        // metadata; a non-null description builds a change that
                                        // sets only the description.
                                        SnapshotMetadataChange mchange = SnapshotMetadataChange.EMPTY_CHANGE;
                                        if (description != null) {
                                            mchange = new SnapshotMetadataChange.Builder()
                                                    .setDescription(description)
                                                    .build();
                                        }
                                        // String.getBytes uses the platform default charset to
                                        // turn the string into bytes.
                                        byte[] bytes = contents.getBytes();

                                        // The bytes are written into the opened snapshot and then
                                        // saved together with the metadata change by
                                        // commitAndClose; the snapshot is closed by that call on
                                        // either outcome.
                                        snapshot.getSnapshotContents().writeBytes(bytes);
                                        mSnapshotsClient.commitAndClose(snapshot, mchange)
                                                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                        if (task.isSuccessful()) {
                                                            print_debug("save success");
                                                            // The table is built from the metadata returned by
                                                            // the commit, so it reflects what was saved,
                                                            // including the new description.
                                                            Hashtable<Object, Object> snapshot_data = new Hashtable<>();
                                                            SnapshotMetadata metadata = task.getResult();
                                                            get_metadata(snapshot_data, metadata);
                                                            GpgsEvent.dispatch("snapshots", "success", "save", null, snapshot_data, listener);
                                                        }
                                                        else {
                                                            String error_message = "exception";
                                                            Exception exception = task.getException();
                                                            if (exception != null) {
                                                                error_message = exception.getMessage();
                                                                if (error_message == null || error_message.isEmpty()) {
                                                                    error_message = "unknown_exception";
                                                                }
                                                            }
                                                            print_debug(error_message);
                                                            GpgsEvent.dispatch("snapshots", "error", "save", error_message, listener);
                                                        }
                                                    }
                                                });
                                    }
                                    else {
                                        print_debug("no_snapshot");
                                        GpgsEvent.dispatch("snapshots", "error", "save", "no_data", listener);
                                    }
                                }
                                else {
                                    print_debug("no_result");
                                    GpgsEvent.dispatch("snapshots", "error", "save", "no_result", listener);
                                }
                            }
                            catch (Exception e) {
                                String error_message = e.getMessage();
                                print_debug(error_message);
                                e.printStackTrace();
                                GpgsEvent.dispatch("snapshots", "error", "save", error_message, listener);
                            }
                        }
                        else {
                            // Unlike open_snapshot, no status codes are mapped here; the exception
                            // message, or the same "exception" and "unknown_exception" fallbacks,
                            // is passed on as is.
                            String error_message = "exception";
                            Exception exception = task.getException();
                            if (exception != null) {
                                error_message = exception.getMessage();
                                if (error_message == null || error_message.isEmpty()) {
                                    error_message = "unknown_exception";
                                }
                            }
                            print_debug(error_message);
                            GpgsEvent.dispatch("snapshots", "error", "save", error_message, listener);
                        }
                    }
                });
    }
}
