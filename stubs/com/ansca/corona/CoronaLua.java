// Stand-in for the Corona engine's CoronaLua (com.ansca.corona): references to Lua values in the
// registry, and dispatch of an event table to a listener or to Runtime.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
	private CoronaLua() {
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/**
	 * Pops the event table at the top and calls the function that ref holds with it.
	 */
	public static void dispatchEvent(LuaState L, int ref) {
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.type(-1) != LuaType.FUNCTION) {
			L.pop(2);
			return;
		}
		L.pushValue(-2);
		L.call(1, 0);
		L.pop(1);
	}

	/**
	 * Pops the event table at the top and hands it to Runtime:dispatchEvent.
	 */
	public static void dispatchRuntimeEvent(LuaState L) {
		L.getGlobal("Runtime");
		L.getField(-1, "dispatchEvent");
		L.pushValue(-2);
		L.pushValue(-4);
		L.call(2, 0);
		L.pop(2);
	}
}
