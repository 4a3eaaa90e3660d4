/*
 * Bridges a Lua script to the IronSource Ad Quality SDK. invoke registers the Lua functions under
 * the module name passed as argument 1. init reads a Lua options table, then builds the SDK
 * configuration and starts the SDK on the UI thread. The nested InitListener reports the outcome
 * back to Lua, through the listener function given to init or, without one, as an "AdQualityEvent"
 * runtime event. The initialized flag is shared: init sets it as soon as the UI-thread work is
 * queued, and a failure callback clears it so that a later init call can retry. debug_mode gates
 * all logging.
 */
package plugin.bubadu.ironsource.adquality;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.BL_Events;
import com.bubadu.utils.lua_utils;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for a Corona plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Prefix for every debug line printed by print_debug.
	 */
	private static final String TAG = "plugin.adQuality 1.0.2";
	private boolean debug_mode = false;
	/**
	 * True from the moment init queues the SDK start, not from the SDK's success callback; only
	 * adQualitySdkInitFailed sets it back to false.
	 */
	private boolean initialized = false;
	/**
	 * Lua callback from the most recent init call that reached the options parsing; null sends
	 * results as runtime events instead.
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
		// debug_mode starts false, so nothing is printed until Lua calls SetDebugMode(true).
		if (debug_mode)
			System.out.println(TAG+": "+s);
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public int invoke(LuaState L) {

		NamedJavaFunction[] LuaFunctions = {
				new init(),
				new is_initialized(),
				new SetDebugMode()
		};

		// Fills the table named by the first Lua argument with the functions, and returning 1
		// hands that table back to the caller.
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
	 * Both callbacks send the same action and provider keys; the failure path adds the SDK's error
	 * message and clears initialized.
	 */
	private class InitListener implements ISAdQualityInitListener{
		@Override
		public void adQualitySdkInitSuccess() {
			print_debug("adQualitySdkInitSuccess");
			if (init_listener != null) {
				init_listener.add_event_param("action", "init");
				init_listener.add_event_param("provider", "IronSource");
				init_listener.add_event_param("result", "success");
				init_listener.dispatch();
			} else{
				Map<String, String> event_params = new HashMap<String, String>();
				event_params.put("action","init");
				event_params.put("provider","IronSource");
				event_params.put("result","success");
				BL_Events.sendRuntimeEvent("AdQualityEvent", event_params);
			}
		}

		@Override
		public void adQualitySdkInitFailed(ISAdQualityInitError iSAdQualityInitError, String errorMsg) {
			print_debug("adQualitySdkInitFailed: "+errorMsg);
			if (init_listener != null) {
				init_listener.add_event_param("action", "init");
				init_listener.add_event_param("provider", "IronSource");
				init_listener.add_event_param("result", "failed");
				init_listener.add_event_param("error", errorMsg);
				init_listener.dispatch();
			} else{
				Map<String, String> event_params = new HashMap<String, String>();
				event_params.put("action","init");
				event_params.put("provider","IronSource");
				event_params.put("result","failed");
				event_params.put("error",errorMsg);
				BL_Events.sendRuntimeEvent("AdQualityEvent", event_params);
			}
			// Clearing the flag lets the next init call pass the !initialized guard and start the
			// SDK again.
			initialized = false;
		}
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

			// Repeated init calls skip all setup and just return true.
			if (!initialized) {
				try {
					final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

					if (coronaActivity == null) {
						print_debug("No activity");
					} else {
						final lua_utils.lua_params params = new lua_utils.lua_params(L, 1);

						final String app_key = params.get_string("app_key");
						final String user_id = params.get_string("user_id");
						final boolean test_mode = params.get_boolean("test_mode");
						final String log_level = params.get_string("log_level");
						final boolean gdpr_consent = params.get_boolean("gdpr_consent");

						// A listener is replaced on every init that gets this far, so an init call
						// without one drops any earlier listener.
						final Integer init_listener_id = params.get_function_ref("listener");
						if(init_listener_id!=null)
							init_listener = new lua_utils.lua_listener(init_listener_id, "AdQualityEvent");
						else
							init_listener = null;

						// With no app key nothing is queued and initialized stays false, so init
						// returns false without sending any event.
						if (app_key == null) {
							print_debug("Missing app key");
						} else {
							print_debug("Init Ironsource Ad Quality SDK with app key: " + app_key);

							// The configuration is built and the SDK started on the UI thread,
							// using the final copies of the options captured above.
							coronaActivity.runOnUiThread(() -> {
								ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
								builder.setAdQualityInitListener(new InitListener());

								if(user_id!=null) {
									builder.setUserId(user_id);
									print_debug("Set user id: " + user_id);
								}

								// Test mode is only set when true; false leaves the builder's
								// default.
								if(test_mode) {
									builder.setTestMode(test_mode);
									print_debug("Set test mode to: " + test_mode);
								}

								if(log_level!=null) {
									ISAdQualityLogLevel logLevel;
									// Matching is case-insensitive, so "warning" maps to WARNING,
									// while any unknown string, such as "trace", falls to INFO.
									switch (log_level.toUpperCase()) {
										case "VERBOSE":
											logLevel = ISAdQualityLogLevel.VERBOSE;
											break;
										case "DEBUG":
											logLevel = ISAdQualityLogLevel.DEBUG;
											break;
										case "WARNING":
											logLevel = ISAdQualityLogLevel.WARNING;
											break;
										case "ERROR":
											logLevel = ISAdQualityLogLevel.ERROR;
											break;
										case "NONE":
											logLevel = ISAdQualityLogLevel.NONE;
											break;
										default: //"INFO":
											logLevel = ISAdQualityLogLevel.INFO;
									}
									builder.setLogLevel(logLevel);
									print_debug("Set log level: " + log_level);
								}

								ISAdQualityConfig iSAdQualityConfig = builder.build();
								IronSourceAdQuality.getInstance().initialize(coronaActivity, app_key, iSAdQualityConfig);

								// Consent is pushed only when true and only after initialize has
								// been called, so a false value is never sent to the SDK.
								if(gdpr_consent) {
									IronSourceAdQuality.getInstance().setUserConsent(gdpr_consent);
									print_debug("GDPR - set user consent: " + gdpr_consent);
								}
							});
							// Set right after queuing, so init returns true before the SDK has
							// reported success or failure through InitListener.
							initialized = true;
						}
					}
				} catch (Exception e) {
					// The exception is only printed; initialized keeps its previous value and init
					// still returns normally.
					e.printStackTrace();
				}
			} else
				print_debug("Already initialized");


			// False when there is no activity, no app key, or an exception before the flag was
			// set; true otherwise.
			L.pushBoolean(initialized);
			return 1;
		}
	}
	//-----------------------------------------------

	//-----------------------------------------------
	private class is_initialized implements NamedJavaFunction {
		@Override
		public String getName() {
			return "is_initialized";
		}

		@Override
		public int invoke( LuaState L ) {
			// May read true while the SDK is still initializing or about to fail.
			L.pushBoolean(initialized);
			return 1;
		}
	}
	//-----------------------------------------------

	// Enable debug mode: log extra log messages into LogCat
	private class SetDebugMode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L) {
			// A missing argument counts as false and turns debug logging off.
			debug_mode = L.checkBoolean(1, false);
			return 0;
		}
	}
}
