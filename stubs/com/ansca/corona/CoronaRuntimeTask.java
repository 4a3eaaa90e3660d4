// Stand-in for the Corona engine's CoronaRuntimeTask (com.ansca.corona): work that Java sends to
// the runtime, to run on its Lua thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
