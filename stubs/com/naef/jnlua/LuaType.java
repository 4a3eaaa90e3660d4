// Stand-in for JNLua's LuaType (com.naef.jnlua): the type of a value on the Lua stack.
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
