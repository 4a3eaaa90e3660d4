/*
 * Serves as the Lua entry point of the plugin: invoke registers the Lua functions under the
 * library name and fetches the GpgsClient singleton. init must run before any request works; it
 * stores the activity, asks GpgsClient whether Play Services is available and records the
 * initialized and gpgs_available flags. Most Lua functions go through request(), which checks
 * those flags, reads the Lua params table and an optional listener function, and then runs the
 * matching GpgsClient call on the activity's UI thread. Failures are reported as "gpgs_event"
 * events rather than as return values. SetDebugMode passes one flag to GpgsClient, GpgsEvent and
 * lua_utils.
 */
package plugin.bubadu.gpgs;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.bubadu.utils.lua_utils;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;

/**
 * Implements JavaFunction so that Corona can call invoke when the library is required, and
 * CoronaRuntimeListener to receive lifecycle callbacks.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    private static final String PLUGIN_VERSION = "plugin.bubadu.gpgs 1.03";
    private static final String TAG = "plugin.gpgs 1.03";

    /**
     * Per-instance flag; SetDebugMode also copies it to the static flags of GpgsEvent and
     * lua_utils.
     */
    private boolean debug_mode = false;

    private void print_debug(String text) {
        if (debug_mode) System.out.println(TAG+": "+text);
    }

    /**
     * Set only by init; request refuses to run while it is null.
     */
    private CoronaActivity coronaActivity;

    private GpgsClient gpgsClient;

    /**
     * Stays false until init finds Play Services available; request and is_connected both depend
     * on it.
     */
    private boolean gpgs_available = false;

    /**
     * Set by init as soon as the activity and client checks pass, before availability is known, so
     * a device without Play Services later reports gpgs_not_available rather than
     * gpgs_not_initialized.
     */
    private boolean initialized = false;

    /**
     * -1 means no Lua registry reference is held; onExiting resets it to this value after deleting
     * the reference.
     */
    private int fListener = -1;

    public LuaLoader() {
        // Registering here ties the lifecycle callbacks to this loader instance from the moment
        // Corona creates it.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {

        // getName() of each entry becomes its key in the Lua table, so renaming a Lua function
        // means changing that class's getName.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                new sign_in(),
                new silent_sign_in(),
                new sign_out(),
                new is_connected(),
                new leaderboards_show(),
                new leaderboards_submit(),
                new achievements_show(),
                new achievements_increment(),
                new achievements_unlock(),
                new achievements_load(),
                new snapshots_show(),
                new snapshots_open(),
                new snapshots_save(),
                new SetDebugMode(),
                new parse_params()
        };
        // The first Lua argument is the module name given to require, and the functions are
        // registered under that name.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // The client is fetched at load time because init and is_connected test it for null rather
        // than creating it.
        gpgsClient = GpgsClient.getInstance();

        // Returns one value, the library table that register leaves on the Lua stack.
        return 1;

    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug("onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");

        // Frees the registry slot so that the Lua reference does not outlive the runtime.
        CoronaLua.deleteRef( runtime.getLuaState(), fListener );
        fListener = -1;

    }

    /**
     * The guards run in a fixed order and the first failure wins, so a call made before init
     * always reports gpgs_not_initialized. Each failure sends action=request, status=error,
     * mode=the requested action, info=the reason, and returns without touching the Lua stack.
     * Callers return 0, so Lua learns of failures only through events.
     */
    private void request(final LuaState L, final String action) {

        print_debug("request");

        if (!initialized) {
            GpgsEvent.dispatch("request", "error", action, "gpgs_not_initialized");
            return;
        }
        if (!gpgs_available) {
            GpgsEvent.dispatch("request", "error", action, "gpgs_not_available");
            return;
        }
        if (coronaActivity == null) {
            print_debug("no activity");
            GpgsEvent.dispatch("request", "error", action, "no_activity");
            return;
        }
        if (gpgsClient == null) {
            print_debug("no client");
            GpgsEvent.dispatch("request", "error", action, "no_client");
            return;
        }
        if (action == null) {
            print_debug("no action");
            // Passing null for mode means the event carries no "mode" key at all.
            GpgsEvent.dispatch("request", "error", null, "no_action");
            return;
        }

        // get params and listener:
        final lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
        // The params object is built here, before the UI-thread hop, from the table at Lua stack
        // index 1.
        if (debug_mode) params.print_params();

        // A listener exists only when the params hold a function under "listener". Otherwise
        // GpgsClient receives null, and results of the calls that take a listener go out as runtime
        // events.
        Integer listener_ref = params.get_function_ref("listener");
        // The listener carries the same "gpgs_event" name that GpgsEvent uses for runtime events,
        // so both paths reach Lua under one event name.
        final lua_utils.lua_listener listener = (listener_ref != null) ? new lua_utils.lua_listener(listener_ref, "gpgs_event") : null;

        // The GpgsClient calls are posted to the UI thread, so request returns to Lua before they
        // run and results can only come back through events or the listener.
        coronaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only leaderboards_submit, the three achievement calls other than show,
                // snapshots_open and snapshots_save pass the listener on; the other cases do not
                // use it.
                switch (action) {
                    case "sign_in":
                        // With silent=true, sign_in takes the same path as the separate
                        // silent_sign_in action.
                        boolean is_silent = params.get_boolean("silent");
                        print_debug("is silent sign in: "+is_silent);
                        if (is_silent) gpgsClient.silent_sign_in();
                        else gpgsClient.sign_in();
                        break;
                    case "silent_sign_in":
                        gpgsClient.silent_sign_in();
                        break;
                    case "sign_out":
                        // The full_signout param is passed to GpgsClient.sign_out unchanged.
                        boolean is_full_signout = params.get_boolean("full_signout");
                        print_debug("is full sign out: "+is_full_signout);
                        gpgsClient.sign_out(is_full_signout);
                        break;
                    case "leaderboards_show":
                        String leaderboard_show_id = params.get_string("leaderboard_id");
                        gpgsClient.show_leaderboards(leaderboard_show_id);
                        break;
                    case "leaderboards_submit":
                        String leaderboard_id = params.get_string("leaderboard_id");
                        // The score is read as a Long and passed straight to GpgsClient without
                        // any range check here.
                        Long score = params.get_long("score");
                        gpgsClient.submit_leaderboard_score(leaderboard_id, score, listener);
                        break;
                    case "achievements_show":
                        gpgsClient.show_achievements();
                        break;
                    // The braces give each case its own scope, so achievement_id, immediate and
                    // filename can be declared again in later cases.
                    case "achievements_increment": {
                        String achievement_id = params.get_string("achievement_id");
                        Integer steps = params.get_integer("steps");
                        boolean immediate = params.get_boolean("immediate");
                        gpgsClient.increment_achievement(achievement_id, steps, immediate, listener);
                        break;
                    }
                    case "achievements_unlock": {
                        String achievement_id = params.get_string("achievement_id");
                        boolean immediate = params.get_boolean("immediate");
                        gpgsClient.unlock_achievement(achievement_id, immediate, listener);
                        break;
                    }
                    case "achievements_load":
                        boolean force_reload = params.get_boolean("reload");
                        gpgsClient.load_achievements(force_reload, listener);
                        break;
                    case "snapshots_show": {
                        String title = params.get_string("title");
                        boolean allow_add = params.get_boolean("allow_add");
                        boolean allow_delete = params.get_boolean("allow_delete");
                        // The Lua key "limit" feeds the client's maximum number of saved games to
                        // show.
                        Integer maxNumberOfSavedGamesToShow = params.get_integer("limit");
                        gpgsClient.show_snapshots_ui(title, allow_add, allow_delete, maxNumberOfSavedGamesToShow);
                        break;
                    }
                    case "snapshots_open": {
                        String filename = params.get_string("filename");
                        boolean create_if_not_found = params.get_boolean("create");
                        // conflict_policy is passed as a raw integer, and its meaning is left to
                        // GpgsClient.
                        Integer conflict_policy = params.get_integer("conflict_policy");
                        gpgsClient.open_snapshot(filename, create_if_not_found, conflict_policy, listener);
                        break;
                    }
                    case "snapshots_save": {
                        String filename = params.get_string("filename");
                        boolean create_if_not_found = params.get_boolean("create");
                        Integer conflict_policy = params.get_integer("conflict_policy");
                        // The snapshot body and its description are both read as strings from
                        // "contents" and "description".
                        String game_content = params.get_string("contents");
                        String game_description = params.get_string("description");
                        gpgsClient.save_snapshot(filename, create_if_not_found, game_content, game_description, conflict_policy, listener);
                        break;
                    }
                    default:
                        // An unknown action is only logged and sends no event, so a Lua caller
                        // gets no reply.
                        print_debug("bad request action: "+action);
                        break;
                }

            }
        });

    }

    // [Lua] gpgs.init( [params] )
    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {

            print_debug("init");

            // The activity is looked up again on every init call, so a later init replaces the
            // stored one.
            coronaActivity = CoronaEnvironment.getCoronaActivity();

            if (coronaActivity == null) {
                print_debug("no activity");
                // The boolean is pushed before the event is sent, so the Lua caller gets false
                // directly and a fatal_error event as well.
                L.pushBoolean(false);
                GpgsEvent.dispatch("plugin", "fatal_error", "init", "no_activity");
                return 1;
            }

            if (gpgsClient == null) {
                print_debug("no gpgsClient");
                L.pushBoolean(false);
                GpgsEvent.dispatch("plugin", "fatal_error", "init", "no_client");
                return 1;
            }

            // The flag is set before the availability check, so it stays true even when that check
            // fails.
            initialized = true;

            lua_utils.lua_params params_init = new lua_utils.lua_params(L, 1);
            // When true, GpgsClient may show the platform's dialog for missing or outdated Play
            // Services.
            boolean show_unavailable_dialog = params_init.get_boolean("show_unavailable_dialog");

            gpgs_available = gpgsClient.isGooglePlayServicesAvailable(coronaActivity, show_unavailable_dialog);

            if (gpgs_available) {
                print_debug("GPGS available");
                // The client is initialised only when Play Services is available, and the true
                // result is pushed only on that branch.
                gpgsClient.init(coronaActivity);
                L.pushBoolean(true);
            }
            else {
                print_debug("GPGS not available");
                GpgsEvent.dispatch("plugin", "fatal_error", "init", "gpgs_not_available");
                L.pushBoolean(false);
            }

            return 1;

        }
    }

    // [Lua] gpgs.sign_in( [params] )
    private class sign_in implements NamedJavaFunction {
        @Override
        public String getName() {
            return "sign_in";
        }

        /**
         * Returns no Lua values; the result of the sign-in arrives later as a gpgs_event.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("sign_in");
            request(L, "sign_in");
            return 0;
        }
    }

    // [Lua] gpgs.silent_sign_in( [params] )
    private class silent_sign_in implements NamedJavaFunction {
        @Override
        public String getName() {
            return "silent_sign_in";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("silent_sign_in");
            request(L, "silent_sign_in");
            return 0;
        }
    }

    // [Lua] gpgs.sign_out( [params] )
    private class sign_out implements NamedJavaFunction {
        @Override
        public String getName() {
            return "sign_out";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("sign_out");
            request(L, "sign_out");
            return 0;
        }
    }

    // [Lua] gpgs.is_connected()
    private class is_connected implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_connected";
        }

        /**
         * Returns false while there is no client or while init has not found Play Services,
         * without asking the client in either case.
         */
        @Override
        public int invoke(LuaState L) {

            boolean is_connected = false;
            if (gpgsClient == null) {
                print_debug("no gpgsClient");
            }
            else if (gpgs_available) {
                is_connected = gpgsClient.is_signed_in();
            }

            print_debug("is_connected: "+is_connected);

            L.pushBoolean(is_connected);
            return 1;
        }
    }

    // [Lua] gpgs.leaderboards_show( [params] )
    private class leaderboards_show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "leaderboards_show";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("leaderboards_show");
            request(L, "leaderboards_show");
            return 0;
        }
    }

    // [Lua] gpgs.leaderboards_submit( [params] )
    private class leaderboards_submit implements NamedJavaFunction {
        @Override
        public String getName() {
            return "leaderboards_submit";
        }
        @Override
        public int invoke(LuaState L) {
            // The score and leaderboard id come from the params table that request reads at stack
            // index 1.
            print_debug("leaderboards_submit");
            request(L, "leaderboards_submit");
            return 0;
        }
    }

    // [Lua] gpgs.achievements_show( [params] )
    private class achievements_show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_show";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_show");
            request(L, "achievements_show");
            return 0;
        }
    }

    // [Lua] gpgs.achievements_increment( [params] )
    private class achievements_increment implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_increment";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_increment");
            request(L, "achievements_increment");
            return 0;
        }
    }

    // [Lua] gpgs.achievements_unlock( [params] )
    private class achievements_unlock implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_unlock";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_unlock");
            request(L, "achievements_unlock");
            return 0;
        }
    }

    // [Lua] gpgs.achievements_load( [params] )
    private class achievements_load implements NamedJavaFunction {
        @Override
        public String getName() {
            return "achievements_load";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("achievements_load");
            request(L, "achievements_load");
            return 0;
        }
    }

    // [Lua] gpgs.snapshots_show( [params] )
    private class snapshots_show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "snapshots_show";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("snapshots_show");
            request(L, "snapshots_show");
            return 0;
        }
    }

    // [Lua] gpgs.snapshots_open( [params] )
    private class snapshots_open implements NamedJavaFunction {
        @Override
        public String getName() {
            return "snapshots_open";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("snapshots_open");
            request(L, "snapshots_open");
            return 0;
        }
    }

    // [Lua] gpgs.snapshots_save( [params] )
    private class snapshots_save implements NamedJavaFunction {
        @Override
        public String getName() {
            return "snapshots_save";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("snapshots_save");
            request(L, "snapshots_save");
            return 0;
        }
    }

    // [Lua] gpgs.SetDebugMode( enable )
    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }
        @Override
        public int invoke(LuaState L) {

            // checkBoolean raises a Lua error if the first argument is not a boolean, and in that
            // case no flag is changed.
            debug_mode = L.checkBoolean(1);

            // The client receives the flag only if invoke has already fetched it, while the static
            // flags of GpgsEvent and lua_utils are set in every case.
            if (gpgsClient != null) {
                gpgsClient.debug_mode = debug_mode;
            }

            GpgsEvent.debug_mode = debug_mode;

            lua_utils.debug_mode = debug_mode;

            return 0;
        }
    }

    // [Lua] gpgs.parse_params()
    private class parse_params implements NamedJavaFunction {
        @Override
        public String getName() {
            return "parse_params";
        }
        /**
         * Acts as a diagnostic: it prints the parsed params, calls back any function found under
         * "function_param", and logs how six fixed keys come out through each of the four typed
         * getters.
         */
        @Override
        public int invoke(LuaState L) {

            print_debug("parse_params");

            lua_utils.lua_params my_params = new lua_utils.lua_params(L, 1);
            my_params.print_params();

            Integer mylistener = my_params.get_function_ref("function_param");
            if (mylistener != null) {
                // The callback table has fixed values, so a Lua tester can check that a string, a
                // boolean and a number all arrive intact.
                Hashtable <Object, Object> callback = new Hashtable <Object, Object>();
                callback.put("name", "callback");
                callback.put("action", "test");
                callback.put("bool", true);
                callback.put("num", 44);
                lua_utils.dispatchEvent(mylistener, callback);
            }

            // These lines print only while debug_mode is on, unlike the print_params call above,
            // which this method runs without checking the flag.
            print_debug("boolean test:");
            print_debug("f_silent: "+my_params.get_boolean("f_silent"));
            print_debug("t_silent: "+my_params.get_boolean("t_silent"));
            print_debug("f_silent_string: "+my_params.get_boolean("f_silent_string"));
            print_debug("t_silent_string: "+my_params.get_boolean("t_silent_string"));
            print_debug("f_silent_int: "+my_params.get_boolean("f_silent_int"));
            print_debug("t_silent_int: "+my_params.get_boolean("t_silent_int"));
            print_debug("string test:");
            print_debug("f_silent: "+my_params.get_string("f_silent"));
            print_debug("t_silent: "+my_params.get_string("t_silent"));
            print_debug("f_silent_string: "+my_params.get_string("f_silent_string"));
            print_debug("t_silent_string: "+my_params.get_string("t_silent_string"));
            print_debug("f_silent_int: "+my_params.get_string("f_silent_int"));
            print_debug("t_silent_int: "+my_params.get_string("t_silent_int"));
            print_debug("integer test:");
            print_debug("f_silent: "+my_params.get_integer("f_silent"));
            print_debug("t_silent: "+my_params.get_integer("t_silent"));
            print_debug("f_silent_string: "+my_params.get_integer("f_silent_string"));
            print_debug("t_silent_string: "+my_params.get_integer("t_silent_string"));
            print_debug("f_silent_int: "+my_params.get_integer("f_silent_int"));
            print_debug("t_silent_int: "+my_params.get_integer("t_silent_int"));
            print_debug("double test:");
            print_debug("f_silent: "+my_params.get_double("f_silent"));
            print_debug("t_silent: "+my_params.get_double("t_silent"));
            print_debug("f_silent_string: "+my_params.get_double("f_silent_string"));
            print_debug("t_silent_string: "+my_params.get_double("t_silent_string"));
            print_debug("f_silent_int: "+my_params.get_double("f_silent_int"));
            print_debug("t_silent_int: "+my_params.get_double("t_silent_int"));

            return 0;
        }
    }


}
