// Stand-in for JNLua's JavaFunction (com.naef.jnlua): a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/**
	 * Reads its arguments from the stack of L (1 is the first) and returns how many values it
	 * pushed as results.
	 */
	int invoke(LuaState L);
}
