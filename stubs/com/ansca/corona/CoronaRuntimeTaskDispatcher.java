// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher (com.ansca.corona): queues tasks
// for the runtime's Lua thread, which here is the main looper's thread. A task runs later, never
// inside send, and not at all once the runtime has ended.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public boolean send(final CoronaRuntimeTask task) {
		return handler.post(() -> {
			if (runtime.isRunning()) task.executeUsing(runtime);
		});
	}
}
