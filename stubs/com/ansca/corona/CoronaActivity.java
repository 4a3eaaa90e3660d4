// Stand-in for the Corona engine's CoronaActivity (com.ansca.corona): the activity the engine runs
// in. It owns the runtime and its task dispatcher, shows an overlay view over the game, hands each
// activity result to the handler registered under its request code, and suspends, resumes and
// ends the runtime with the activity.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;

public class CoronaActivity extends Activity {

	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final HashMap<Integer, OnActivityResultHandler> result_handlers = new HashMap<>();
	private int next_request_code = 1;
	private final CoronaRuntime runtime = new CoronaRuntime();
	private final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
	private FrameLayout overlay_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlay_view = new FrameLayout(this);
		setContentView(overlay_view);
		CoronaEnvironment.setCoronaActivity(this);
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	public FrameLayout getOverlayView() {
		return overlay_view;
	}

	/**
	 * Returns a request code of its own for the handler, to pass to startActivityForResult.
	 */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		int request_code = next_request_code++;
		result_handlers.put(request_code, handler);
		return request_code;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
		result_handlers.values().removeIf(h -> h == handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = result_handlers.get(requestCode);
		if (handler != null) handler.onHandleActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		runtime.suspend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		runtime.resume();
	}

	@Override
	protected void onDestroy() {
		runtime.exit();
		if (CoronaEnvironment.getCoronaActivity() == this) CoronaEnvironment.setCoronaActivity(null);
		super.onDestroy();
	}
}
