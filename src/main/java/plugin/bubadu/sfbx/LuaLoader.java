/*
 * Bridges a Lua script to the SFBX AppConsent consent SDK. init stores the fullscreen and forced
 * flags and the listener, then either starts the SDK through initCmpModule or, when the SDK is
 * already running, takes its existing instance. Once the SDK's ready callback stores app_consent,
 * the other Lua functions act on that instance; each first checks isSdkInitialized and a non-null
 * app_consent, and otherwise only logs. Init results go to the init listener. Notice and
 * update-check outcomes go out as "cmp_event" runtime events with provider "SFBX". init reassigns
 * forced_mode and fullscreen_mode from its table, so values from their setters last only until the
 * next init.
 */
package plugin.bubadu.sfbx;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.BL_Events;
import com.bubadu.utils.lua_utils;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sfbx.appconsentv3.AppConsent;
import com.sfbx.appconsentv3.ui.AppConsentSDK;
import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener;
import com.sfbx.appconsentv3.ui.model.ACConfiguration;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * Implements the Lua interface for a Corona plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String TAG = "plugin.sfbx 1.03";
	public boolean debug_mode = false;
	/**
	 * Null until the SDK ready callback runs or init finds the SDK already initialized; every Lua
	 * function except init checks it before use.
	 */
	private AppConsent app_consent = null;
	/**
	 * forced_mode and fullscreen_mode are read only when initCmpModule builds the configuration,
	 * so later changes do not affect a running SDK.
	 */
	private boolean forced_mode = false;
	private boolean fullscreen_mode = false;
	/**
	 * Kept across init calls: an init call without a listener leaves the previous one in place.
	 */
	lua_utils.lua_listener init_listener = null;

	private int fListener = -1;   // This corresponds to the event listener in the Lua script.

	/**
	 * Constructor for Lua interface.
	 */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events.
		CoronaEnvironment.addRuntimeListener(this);
	}

	private void print_debug(String s){
		if (debug_mode)
			System.out.println(TAG+": "+s);
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public int invoke(LuaState L) {

		NamedJavaFunction[] LuaFunctions = {
				new init(),
				new clear_consent(),
				new display_consent(),
				new consent_given(),
				new is_subject_to_gdpr(),
				new set_forced_mode(),
				new set_fullscreen_mode(),
				new set_debug_mode()
		};

		// Fills the table named by the first Lua argument with the functions and returns it to
		// Lua.
		L.register(L.toString( 1 ), LuaFunctions);

		return 1;
	}

	// Corona Runtime Listener implementation
	// onLoaded() called after this plugin's lua script is loaded but not yet executed.
	// onStarted() called just before the first frame of the Corona scene is rendered.
	// onSuspended() called when the app is being put in the background.
	// onResumed() called when the app is coming back from the background.
	// onExiting() called just prior to Corona runtime terminating.
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		print_debug(  "onLoaded"  );
	}

	// Corona Runtime Listener implementation
	@Override
	public void onStarted(CoronaRuntime runtime) {
		print_debug( "onStarted" );
	}

	// Corona Runtime Listener implementation
	@Override
	public void onSuspended(CoronaRuntime runtime) {
		print_debug(  "onSuspended"  );
	}

	// Corona Runtime Listener implementation
	@Override
	public void onResumed(CoronaRuntime runtime) {
		print_debug( "onResumed" );
	}

	// Corona Runtime Listener implementation
	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug(  "onExiting"  );
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener);
		fListener = -1;
	}

	/**
	 * With no init listener there is no fallback event, so init results are then only logged.
	 */
	private void notify_about_init_success(boolean is_success, String info){
		print_debug("notify_about_init_success: "+is_success+" ("+info+")");
		if (init_listener != null) {
			init_listener.add_event_param("action", "init");
			init_listener.add_event_param("result", is_success ? "success" : "failed");
			init_listener.add_event_param("info", info);
			init_listener.dispatch();
		}
	}

	/**
	 * Builds the configuration from the current flags. The SDK calls the lambda when ready; it
	 * stores the instance, attaches the notice listener, then reports success. No failure is
	 * reported from this path.
	 */
	private void initCmpModule(final String appKey){
		AppConsentSDK.initialize(appKey,
				new ACConfiguration.Builder()
						.setForceApplyGDPR(forced_mode)
						.setFullScreenMode(fullscreen_mode).build(),
				app_consent -> {
					// Qualified with LuaLoader.this because the lambda parameter shadows the
					// field.
					LuaLoader.this.app_consent = app_consent;
					print_debug("AppConsentSDK.isLimitedTrackingEnabled: "+app_consent.isLimitedTrackingEnabled());
					print_debug("AppConsentSDK.getUserId: "+ app_consent.getUserId());

					// Both notice outcomes are sent as present_notice events carrying the current
					// consent state, stringified as "true" or "false".
					app_consent.setOnPresentNoticeListener(new OnPresentNoticeListener() {

						@Override
						public void presentConsentError(Throwable throwable) {
							print_debug("presentConsentError: "+throwable.getMessage());
							Map<String, String> event_params = new HashMap<>();
							event_params.put("provider", "SFBX");
							event_params.put("action", "present_notice");
							event_params.put("result", "failed");
							event_params.put("consent_given", String.valueOf(app_consent.consentGiven()));
							event_params.put("error", throwable.getMessage());
							BL_Events.sendRuntimeEvent("cmp_event", event_params);
						}

						@Override
						public void presentConsentGiven() {
							print_debug("presentConsentGiven");
							Map<String, String> event_params = new HashMap<>();
							event_params.put("provider", "SFBX");
							event_params.put("action", "present_notice");
							event_params.put("result", "success");
							event_params.put("consent_given", String.valueOf(app_consent.consentGiven()));
							BL_Events.sendRuntimeEvent("cmp_event", event_params);
						}
					});

					// Success is reported only here, so Lua hears about it after the SDK is ready,
					// not when init returns.
					notify_about_init_success(true, "SDK initialized");
					return Unit.INSTANCE;
				}
		);
	}

	/**
	 * Asks the SDK whether the notice has changed. If so, it clears stored consent and tries a
	 * non-forced display; otherwise, or on error, it sends a check_update event with the current
	 * consent state.
	 */
	private void checkIfNoticeHasBeenUpdated() {
		app_consent.checkForUpdate(noticeUpdated -> {
			if(noticeUpdated) {
				print_debug("display updated consent notice");
				// Stored consent is cleared before the display attempt that follows.
				app_consent.clearConsent();
				// The display result is ignored here, and this branch sends no check_update event.
				tryToDisplayCMP();
			} else {
				print_debug("no need to display consent notice");

				Map<String, String> event_params = new HashMap<>();
				event_params.put("provider", "SFBX");
				event_params.put("action", "check_update");
				event_params.put("info", "No updated notice");
				event_params.put("result", "success");
				event_params.put("consent_given", String.valueOf(app_consent.consentGiven()));
				BL_Events.sendRuntimeEvent("cmp_event", event_params);
			}

			return Unit.INSTANCE;
		}, throwable -> {
			print_debug("An error has occurred while checking for updated notice");
			Map<String, String> event_params = new HashMap<>();
			event_params.put("provider", "SFBX");
			event_params.put("action", "check_update");
			event_params.put("error", "error checking for updated notice");
			event_params.put("result", "failed");
			event_params.put("consent_given", String.valueOf(app_consent.consentGiven()));
			BL_Events.sendRuntimeEvent("cmp_event", event_params);
			return Unit.INSTANCE;
		});
	}

	private Boolean tryToDisplayCMP() {
		return app_consent.tryToDisplayNotice(false);
	}

	/**
	 * The update check runs only when the non-forced display reports false, i.e. no notice was
	 * shown.
	 */
	private void tryToDisplayCmpAndCheckUpdateIfNeeded() {
		if(!tryToDisplayCMP())
			checkIfNoticeHasBeenUpdated();
	}

	//-----------------------------------------------
	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke( LuaState L ) {
			print_debug( "init" );
			final lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
			final String app_key = params.get_string("app_key");
			// Reassigned on every init call, even when the SDK is already running and they no
			// longer apply.
			fullscreen_mode = params.get_boolean("fullscreen");
			forced_mode = params.get_boolean("forced");

			final Integer init_listener_id = params.get_function_ref("listener");
			// No else branch, so an earlier listener survives an init call that passes none.
			if(init_listener_id!=null)
				init_listener = new lua_utils.lua_listener(init_listener_id, "cmp_event");

			// Both early failures return false and notify the listener; an empty app_key counts as
			// missing.
			if (CoronaEnvironment.getCoronaActivity() == null) {
				print_debug("No activity");
				L.pushBoolean(false);
				notify_about_init_success(false, "No activity");
			} else if(app_key == null || app_key.equals("")){
				print_debug("No app_key passed to init");
				L.pushBoolean(false);
				notify_about_init_success(false, "No app_key passed to init");
			} else {

				// A second init after the SDK has started skips initCmpModule and reuses the SDK's
				// instance.
				if(!AppConsentSDK.isSdkInitialized()) {
					print_debug("Init with app_key: " + app_key);
					print_debug("Init with fullscreen_mode: " + fullscreen_mode);
					print_debug("Init with forced_mode: " + forced_mode);
					initCmpModule(app_key);
				} else {
					print_debug("Already initialized");
					if(app_consent==null)
						app_consent = AppConsentSDK.getInstance();
					notify_about_init_success(true, "Already initialized");
				}
				// True means the start was requested or the SDK was already running, not that the
				// ready callback has fired.
				L.pushBoolean(true);
			}

			return 1;
		}
	}
	//-----------------------------------------------

	//-----------------------------------------------
	private class clear_consent implements NamedJavaFunction {
		@Override
		public String getName() {
			return "clear_consent";
		}
		@Override
		public int invoke( LuaState L ) {
			print_debug( "clear_consent" );
			if(AppConsentSDK.isSdkInitialized()){
				if(app_consent!=null) {
					print_debug("clear consent locally");
					app_consent.clearConsent();
				} else{
					print_debug("app_consent not initialized");
				}
			} else{
				print_debug("SDK not initialized");
			}
			return 0;
		}
	}
	//-----------------------------------------------

	//-----------------------------------------------
	private class display_consent implements NamedJavaFunction {
		@Override
		public String getName() {
			return "display_consent";
		}
		@Override
		public int invoke( LuaState L ) {
			// Argument 1 defaults to false. true displays the notice directly and skips the update
			// check; false goes through tryToDisplayCmpAndCheckUpdateIfNeeded.
			boolean force = L.checkBoolean(1, false);

			if(AppConsentSDK.isSdkInitialized()){
				if(app_consent!=null) {
					if(force) {
						print_debug("force showing consent popup");
						app_consent.tryToDisplayNotice(true);
					}
					else {
						print_debug("check if showing consent popup is needed");
						tryToDisplayCmpAndCheckUpdateIfNeeded();
					}
				} else{
					print_debug("app_consent not initialized");
				}
			} else{
				print_debug("SDK not initialized");
			}
			return 0;
		}
	}
	//-----------------------------------------------

	//-----------------------------------------------
	private class consent_given implements NamedJavaFunction {
		@Override
		public String getName() {
			return "consent_given";
		}
		@Override
		public int invoke( LuaState L ) {
			// Stays false when the SDK or the instance is missing, so Lua cannot tell "not given"
			// from "not ready".
			boolean result = false;
			if(AppConsentSDK.isSdkInitialized()){
				if(app_consent!=null)
					result = app_consent.consentGiven();
				else
					print_debug("app_consent not initialized");
			} else
				print_debug("SDK not initialized");

			print_debug("consent_given: "+result);
			L.pushBoolean(result);
			return 1;
		}
	}
	//-----------------------------------------------

	//-----------------------------------------------
	private class is_subject_to_gdpr implements NamedJavaFunction {
		@Override
		public String getName() {
			return "is_subject_to_gdpr";
		}
		@Override
		public int invoke( LuaState L ) {
			// Stays false when the SDK or the instance is missing, so Lua cannot tell "not
			// subject" from "not ready".
			boolean result = false;
			if(AppConsentSDK.isSdkInitialized()){
				if(app_consent!=null) {
					result = app_consent.isSubjectToGDPR();

				} else
					print_debug("app_consent not initialized");
			} else
				print_debug("SDK not initialized");

			print_debug("is_subject_to_gdpr: "+result);
			L.pushBoolean(result);
			return 1;
		}
	}
	//-----------------------------------------------

	// Force applying GDPR when the consent SDK is initialized
	private class set_forced_mode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "set_forced_mode";
		}

		@Override
		public int invoke(LuaState L) {
			// Takes effect only at the next initCmpModule, and the next init call overwrites it
			// from its table.
			forced_mode = L.checkBoolean(1, false);
			return 0;
		}
	}

	// Enable fullscreen display mode of consent screen
	private class set_fullscreen_mode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "set_fullscreen_mode";
		}

		@Override
		public int invoke(LuaState L) {
			// Takes effect only at the next initCmpModule, and the next init call overwrites it
			// from its table.
			fullscreen_mode = L.checkBoolean(1, false);
			return 0;
		}
	}

	// Enable debug mode: log extra log messages into LogCat
	private class set_debug_mode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "set_debug_mode";
		}

		@Override
		public int invoke(LuaState L) {
			// A missing argument counts as false and turns debug logging off.
			debug_mode = L.checkBoolean(1, false);
			return 0;
		}
	}
}
