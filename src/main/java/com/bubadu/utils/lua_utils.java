package com.bubadu.utils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;
import java.util.Map;

/**
 * Reads Lua params and sends events to Lua. Events are handed to the engine's runtime task
 * dispatcher, so they reach Lua later, on its Lua thread, never inside the Java call that sent
 * them.
 */
public class lua_utils {
	private static final String TAG = "lua_utils";

	public static boolean debug_mode = false;

	private static void print_debug(String s) {
		if (debug_mode)
			System.out.println(TAG + ": " + s);
	}

	private static void send_to_lua(CoronaRuntimeTask task) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("no activity, event dropped");
			return;
		}
		activity.getRuntimeTaskDispatcher().send(task);
	}

	/**
	 * The table holds the event's own "name".
	 */
	public static void sendRuntimeEvent(final Hashtable<Object, Object> event) {
		print_debug("sendRuntimeEvent: " + event);
		send_to_lua(runtime -> {
			LuaState L = runtime.getLuaState();
			push_table(L, event);
			CoronaLua.dispatchRuntimeEvent(L);
		});
	}

	/**
	 * Calls the listener function that ref holds with the event table.
	 */
	public static void dispatchEvent(final int ref, final Hashtable<Object, Object> event) {
		print_debug("dispatchEvent to " + ref + ": " + event);
		send_to_lua(runtime -> {
			LuaState L = runtime.getLuaState();
			push_table(L, event);
			CoronaLua.dispatchEvent(L, ref);
		});
	}

	private static void push_value(LuaState L, Object value) {
		if (value instanceof String)
			L.pushString((String) value);
		else if (value instanceof Boolean)
			L.pushBoolean((Boolean) value);
		else if (value instanceof Number)
			L.pushNumber(((Number) value).doubleValue());
		else if (value instanceof byte[])
			L.pushByteArray((byte[]) value);
		else if (value instanceof Hashtable)
			push_table(L, (Hashtable<?, ?>) value);
		else
			L.pushString(String.valueOf(value));
	}

	private static void push_table(LuaState L, Hashtable<?, ?> table) {
		L.newTable();
		for (Map.Entry<?, ?> entry : table.entrySet()) {
			push_value(L, entry.getKey());
			push_value(L, entry.getValue());
			L.setTable(-3);
		}
	}

	/**
	 * The params table at a stack index, copied when it is made, since callers read it later on
	 * the UI thread; a missing table gives no params. The getters convert across types: a boolean
	 * reads as "true"/"false" and as 1/0; a number reads as its string (with no ".0" when whole)
	 * and as true when it is not 0; a string reads as the number it holds, and as true when it is
	 * "true" in any case or a number that is not 0. A missing key or a value that does not convert
	 * gives null, or false from get_boolean.
	 */
	public static class lua_params {
		private final LuaState L;
		private final int index;
		private final Hashtable<String, Object> values = new Hashtable<>();

		public lua_params(LuaState L, int index) {
			this.L = L;
			this.index = index;
			if (L.type(index) != LuaType.TABLE)
				return;
			L.pushNil();
			while (L.next(index)) {
				String key = L.toString(-2);
				LuaType type = L.type(-1);
				Object value = type;
				if (type == LuaType.BOOLEAN)
					value = L.toBoolean(-1);
				else if (type == LuaType.NUMBER)
					value = L.toNumber(-1);
				else if (type == LuaType.STRING)
					value = L.toString(-1);
				if (key != null)
					values.put(key, value);
				L.pop(1);
			}
		}

		public String get_string(String key) {
			Object value = values.get(key);
			if (value instanceof Double) {
				double number = (Double) value;
				return number == Math.rint(number) && !Double.isInfinite(number) ? Long.toString((long) number) : Double.toString(number);
			}
			return value instanceof String || value instanceof Boolean ? value.toString() : null;
		}

		public boolean get_boolean(String key) {
			Object value = values.get(key);
			if (value instanceof Boolean)
				return (Boolean) value;
			if ("true".equalsIgnoreCase(String.valueOf(value)))
				return true;
			Double number = get_double(key);
			return number != null && number != 0;
		}

		public Double get_double(String key) {
			Object value = values.get(key);
			if (value instanceof Double)
				return (Double) value;
			if (value instanceof Boolean)
				return (Boolean) value ? 1.0 : 0.0;
			if (value instanceof String) {
				try {
					return Double.valueOf(((String) value).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		public Integer get_integer(String key) {
			Double number = get_double(key);
			return number == null ? null : number.intValue();
		}

		public Long get_long(String key) {
			Double number = get_double(key);
			return number == null ? null : number.longValue();
		}

		/**
		 * A reference to the function under key, made at once, while the params are still on
		 * the stack; null when key holds no function.
		 */
		public Integer get_function_ref(String key) {
			if (values.get(key) != LuaType.FUNCTION)
				return null;
			L.getField(index, key);
			int ref = CoronaLua.newRef(L, -1);
			L.pop(1);
			return ref;
		}

		/**
		 * Prints every param, whether or not debug mode is on.
		 */
		public void print_params() {
			System.out.println(TAG + ": params (" + values.size() + ")");
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				String text = get_string(entry.getKey());
				System.out.println(TAG + ":   " + entry.getKey() + " = " + (text != null ? text : entry.getValue()));
			}
		}
	}

	/**
	 * Collects an event's params for the Lua listener that ref holds; the event starts as
	 * {name = event_name}.
	 */
	public static class lua_listener {
		private final int ref;
		private final String event_name;
		private Hashtable<Object, Object> event;

		public lua_listener(int ref, String event_name) {
			this.ref = ref;
			this.event_name = event_name;
			new_event();
		}

		private void new_event() {
			event = new Hashtable<>();
			event.put("name", event_name);
		}

		public void add_event_param(String key, Object value) {
			event.put(key, value);
		}

		/**
		 * Sends the params added so far; the next params make a new event.
		 */
		public void dispatch() {
			dispatchEvent(ref, event);
			new_event();
		}
	}
}
