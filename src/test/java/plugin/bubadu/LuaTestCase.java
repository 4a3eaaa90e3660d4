package plugin.bubadu;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import host.ExampleHost;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs Lua through the engine stand-in and the example host, as the engine joins the plug-ins.
 * Every event that reaches record (the runtime listener of the three event names, and the
 * listener the tests pass) is kept as one line, keys sorted: {action=init name=gpgs_event}.
 */
public abstract class LuaTestCase {
	private static final String PRELUDE =
			"events = {} " +
			"function dump(v) if type(v) ~= 'table' then return tostring(v) end " +
			"  local keys = {} for k in pairs(v) do keys[#keys + 1] = k end " +
			"  table.sort(keys, function(a, b) return tostring(a) < tostring(b) end) " +
			"  local parts = {} for _, k in ipairs(keys) do parts[#parts + 1] = tostring(k) .. '=' .. dump(v[k]) end " +
			"  return '{' .. table.concat(parts, ' ') .. '}' end " +
			"function record(e) last = e events[#events + 1] = dump(e) end " +
			"for _, name in ipairs{'gpgs_event', 'cmp_event', 'AdQualityEvent'} do Runtime:addEventListener(name, record) end\n";

	protected ActivityController<CoronaActivity> controller;
	protected String notice_answer = "Accept";

	protected void open(boolean play_services, boolean account) {
		controller = ExampleHost.open_device(play_services, account);
	}

	/**
	 * Runs a main script on a device with Play services and one account, unless one is open.
	 */
	protected void start(String lua) {
		if (controller == null) open(true, true);
		controller.get().getRuntime().exit();
		controller.get().getRuntime().start(PRELUDE + lua, "test.lua");
		idle();
	}

	protected void idle() {
		ExampleHost.run_until_idle(controller.get(), notice_answer);
	}

	/**
	 * Runs more Lua in the running script, then the main looper until nothing is left.
	 */
	protected void exec(String lua) {
		LuaState L = controller.get().getRuntime().getLuaState();
		L.load(lua, "=test");
		L.call(0, 0);
		idle();
	}

	protected String eval(String expression) {
		LuaState L = controller.get().getRuntime().getLuaState();
		L.load("return tostring(" + expression + ")", "=test");
		L.call(0, 1);
		String value = L.toString(-1);
		L.pop(1);
		return value;
	}

	/**
	 * The events recorded since the last call.
	 */
	protected List<String> events() {
		String all = eval("table.concat(events, '\\n')");
		exec("events = {}");
		return all.isEmpty() ? Collections.emptyList() : Arrays.asList(all.split("\n"));
	}

	/**
	 * What the action printed to standard output from Java.
	 */
	protected String output(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@After
	public void end_runtime() {
		if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
	}
}
