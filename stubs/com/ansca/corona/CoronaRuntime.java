// Stand-in for the Corona engine's CoronaRuntime (com.ansca.corona): one run of a main Lua script.
// It makes `require "plugin.x.y"` create the Java class plugin.x.y.LuaLoader and invoke it with
// the module name, gives Lua the Runtime object (addEventListener, removeEventListener,
// dispatchEvent), and calls the runtime listeners.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.function.Consumer;

public class CoronaRuntime {
	private static final String BOOT =
			"table.insert(package.searchers, 2, ...)\n" +
			"local listeners = {}\n" +
			"Runtime = {}\n" +
			"function Runtime:addEventListener(name, f)\n" +
			"  listeners[name] = listeners[name] or {}\n" +
			"  table.insert(listeners[name], f)\n" +
			"  return true\n" +
			"end\n" +
			"function Runtime:removeEventListener(name, f)\n" +
			"  for i, g in ipairs(listeners[name] or {}) do\n" +
			"    if g == f then table.remove(listeners[name], i) return true end\n" +
			"  end\n" +
			"  return false\n" +
			"end\n" +
			"function Runtime:dispatchEvent(event)\n" +
			"  for _, f in ipairs({table.unpack(listeners[event.name] or {})}) do f(event) end\n" +
			"end\n";

	private LuaState L;
	private boolean running = false;
	private boolean suspended = false;

	/**
	 * Calls each listener, over a copy of the list, since a call may add listeners.
	 */
	private void each_listener(Consumer<CoronaRuntimeListener> call) {
		new ArrayList<>(CoronaEnvironment.listeners).forEach(call);
	}

	public LuaState getLuaState() {
		return L;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Runs the main script, then calls onLoaded and onStarted on the listeners that it added.
	 */
	public void start(String script, String chunkname) {
		CoronaEnvironment.listeners.clear();
		L = new LuaState();
		L.load(BOOT, "=boot");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.toString(1);
				try {
					Class<?> loader = Class.forName(name + ".LuaLoader");
					L.pushJavaFunction((JavaFunction) loader.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno Java class '" + name + ".LuaLoader'");
				}
				return 1;
			}
		});
		L.call(1, 0);
		running = true;
		L.load(script, "@" + chunkname);
		L.call(0, 0);
		each_listener(listener -> listener.onLoaded(this));
		each_listener(listener -> listener.onStarted(this));
	}

	void suspend() {
		if (!running || suspended) return;
		suspended = true;
		each_listener(listener -> listener.onSuspended(this));
	}

	void resume() {
		if (!running || !suspended) return;
		suspended = false;
		each_listener(listener -> listener.onResumed(this));
	}

	/**
	 * Ends the run: onExiting reaches each listener, then no task runs any more.
	 */
	public void exit() {
		if (!running) return;
		each_listener(listener -> listener.onExiting(this));
		CoronaEnvironment.listeners.clear();
		running = false;
	}
}
