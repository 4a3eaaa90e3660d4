// Stand-in for JNLua's NamedJavaFunction (com.naef.jnlua): a Java function with the name that
// LuaState.register gives it in a module table.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
