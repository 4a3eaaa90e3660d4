package com.bubadu.utils;

import java.util.Hashtable;
import java.util.Map;

public class BL_Events {

	/**
	 * Sends the runtime event {name = name, ...fields} to Lua's Runtime listeners, on the engine's
	 * Lua thread.
	 */
	public static void sendRuntimeEvent(String name, Map<String, String> fields) {
		Hashtable<Object, Object> event = new Hashtable<>(fields);
		event.put("name", name);
		lua_utils.sendRuntimeEvent(event);
	}
}
