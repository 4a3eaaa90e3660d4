/*
 * Builds the event payload that reports plugin results to Lua and sends it either as a runtime
 * event or through a per-call lua_listener. Each overload puts only its non-null arguments under
 * the fixed keys "action", "status", "mode", "info" and "data", so a key that is absent means its
 * argument was null. The listener overloads add those keys to the listener and dispatch it, and
 * fall back to the runtime-event overload with the same arguments when the listener is null. The
 * variants with string data go through BL_Events with a Map, while those with a Hashtable go
 * through lua_utils and carry the event name inside the table. The only shared state is the static
 * debug_mode flag, which LuaLoader's SetDebugMode sets.
 */
package plugin.bubadu.gpgs;

import com.bubadu.utils.BL_Events;
import com.bubadu.utils.lua_utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class GpgsEvent {

    /**
     * Prefix for debug output, so these lines can be told apart from LuaLoader's, which uses its
     * own TAG.
     */
    private static final String TAG = "plugin.gpgs.event 1.01";

    /**
     * Event name shared by every runtime event sent here; LuaLoader also tags its listeners with
     * the same "gpgs_event" string.
     */
    private static final String event_name = "gpgs_event";

    /**
     * Static so that it can be switched for the whole class from LuaLoader.SetDebugMode without an
     * instance.
     */
    static boolean debug_mode = false;

    private void print_debug(String msg)
    {
        // Output goes to standard output only while debug_mode is set.
        if (debug_mode) {
            System.out.println(TAG+": "+msg);
        }
    }

    /**
     * A null action still sends an event, just with an empty map.
     */
    static void dispatch(String action_value) {
        Map<String,String> event_map = new HashMap<>();
        if (action_value != null) event_map.put("action", action_value);
        BL_Events.sendRuntimeEvent(event_name, event_map);
    }

    /**
     * Example: dispatch("sign_in", null) sends a map holding only action=sign_in, with no "status"
     * key at all.
     */
    static void dispatch(String action_value, String status_value) {
        Map<String,String> event_map = new HashMap<>();
        if (action_value != null) event_map.put("action", action_value);
        if (status_value != null) event_map.put("status", status_value);
        BL_Events.sendRuntimeEvent(event_name, event_map);
    }

    static void dispatch(String action_value, String status_value, String mode_value) {
        Map<String,String> event_map = new HashMap<>();
        if (action_value != null) event_map.put("action", action_value);
        if (status_value != null) event_map.put("status", status_value);
        if (mode_value != null) event_map.put("mode", mode_value);
        BL_Events.sendRuntimeEvent(event_name, event_map);
    }

    /**
     * LuaLoader.request reports its failures through this overload, for example ("request",
     * "error", "sign_in", "gpgs_not_initialized") becomes action=request, status=error,
     * mode=sign_in, info=gpgs_not_initialized.
     */
    static void dispatch(String action_value, String status_value, String mode_value, String info_value) {
        Map<String,String> event_map = new HashMap<>();
        if (action_value != null) event_map.put("action", action_value);
        if (status_value != null) event_map.put("status", status_value);
        if (mode_value != null) event_map.put("mode", mode_value);
        if (info_value != null) event_map.put("info", info_value);
        BL_Events.sendRuntimeEvent(event_name, event_map);
    }

    static void dispatch(String action_value, String status_value, String mode_value, String info_value, String data_value) {
        Map<String,String> event_map = new HashMap<>();
        if (action_value != null) event_map.put("action", action_value);
        if (status_value != null) event_map.put("status", status_value);
        if (mode_value != null) event_map.put("mode", mode_value);
        if (info_value != null) event_map.put("info", info_value);
        if (data_value != null) event_map.put("data", data_value);
        BL_Events.sendRuntimeEvent(event_name, event_map);
    }

    /**
     * Hashtable throws on a null value, so every put after "name" must stay behind its null check.
     */
    static void dispatch(String action_value, String status_value, String mode_value, String info_value, Hashtable <Object, Object> data_table) {
        Hashtable <Object, Object> table = new Hashtable <>();
        // lua_utils.sendRuntimeEvent takes only the table, so the event name has to travel inside
        // it under "name".
        table.put("name", event_name);
        if (action_value != null) table.put("action", action_value);
        if (status_value != null) table.put("status", status_value);
        if (mode_value != null) table.put("mode", mode_value);
        if (info_value != null) table.put("info", info_value);
        if (data_table != null) table.put("data", data_table);
        lua_utils.sendRuntimeEvent(table);
    }

    // send event to the given callback listener, or as a runtime event when there is no listener
    static void dispatch(String action_value, lua_utils.lua_listener listener) {

        // Params have to be added before dispatch() so that they are part of the event the
        // listener sends.
        if (listener != null) {
            if (action_value != null) listener.add_event_param("action", action_value);
            listener.dispatch();
        }
        else dispatch(action_value);

    }

    /**
     * Same pattern with a status added; when there is no listener, the two-string runtime overload
     * sends the same keys.
     */
    static void dispatch(String action_value, String status_value, lua_utils.lua_listener listener) {

        if (listener != null) {
            if (action_value != null) listener.add_event_param("action", action_value);
            if (status_value != null) listener.add_event_param("status", status_value);
            listener.dispatch();
        }
        else dispatch(action_value, status_value);

    }

    static void dispatch(String action_value, String status_value, String mode_value, lua_utils.lua_listener listener) {

        if (listener != null) {
            if (action_value != null) listener.add_event_param("action", action_value);
            if (status_value != null) listener.add_event_param("status", status_value);
            if (mode_value != null) listener.add_event_param("mode", mode_value);
            listener.dispatch();
        }
        else dispatch(action_value, status_value, mode_value);

    }

    /**
     * The key set matches the four-string runtime overload, so a Lua handler sees the same fields
     * whichever path is taken.
     */
    static void dispatch(String action_value, String status_value, String mode_value, String info_value, lua_utils.lua_listener listener) {

        if (listener != null) {
            if (action_value != null) listener.add_event_param("action", action_value);
            if (status_value != null) listener.add_event_param("status", status_value);
            if (mode_value != null) listener.add_event_param("mode", mode_value);
            if (info_value != null) listener.add_event_param("info", info_value);
            listener.dispatch();
        }
        else dispatch(action_value, status_value, mode_value, info_value);

    }

    static void dispatch(String action_value, String status_value, String mode_value, String info_value, String data_value, lua_utils.lua_listener listener) {

        if (listener != null) {
            if (action_value != null) listener.add_event_param("action", action_value);
            if (status_value != null) listener.add_event_param("status", status_value);
            if (mode_value != null) listener.add_event_param("mode", mode_value);
            if (info_value != null) listener.add_event_param("info", info_value);
            if (data_value != null) listener.add_event_param("data", data_value);
            listener.dispatch();
        }
        else dispatch(action_value, status_value, mode_value, info_value, data_value);

    }

    /**
     * Only this listener variant adds "name" itself, mirroring the Hashtable runtime overload it
     * falls back to; the string-only listener variants leave it out.
     */
    static void dispatch(String action_value, String status_value, String mode_value, String info_value, Hashtable <Object, Object> data_table, lua_utils.lua_listener listener) {

        if (listener != null) {
            listener.add_event_param("name", event_name);
            if (action_value != null) listener.add_event_param("action", action_value);
            if (status_value != null) listener.add_event_param("status", status_value);
            if (mode_value != null) listener.add_event_param("mode", mode_value);
            if (info_value != null) listener.add_event_param("info", info_value);
            // The data table is passed on as a nested value rather than flattened into the event's
            // own keys.
            if (data_table != null) listener.add_event_param("data", data_table);
            listener.dispatch();
        }
        else dispatch(action_value, status_value, mode_value, info_value, data_table);

    }

}
