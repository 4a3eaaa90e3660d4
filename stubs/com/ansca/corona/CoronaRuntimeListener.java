// Stand-in for the Corona engine's CoronaRuntimeListener (com.ansca.corona): the runtime's
// lifecycle callbacks, called by CoronaRuntime for each listener added to CoronaEnvironment.
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
