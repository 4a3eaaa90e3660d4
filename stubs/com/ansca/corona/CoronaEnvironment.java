// Stand-in for the Corona engine's CoronaEnvironment (com.ansca.corona): the activity the engine
// runs in, and the runtime listeners that plug-ins add.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	private static CoronaActivity activity;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	static void setCoronaActivity(CoronaActivity coronaActivity) {
		activity = coronaActivity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
