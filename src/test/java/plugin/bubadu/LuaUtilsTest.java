/*
 * Checks lua_utils through the gpgs plug-in's Lua calls: how lua_params converts each type, what
 * print_params prints, that events reach Lua only after the Java call has returned, and that every
 * plug-in hears the runtime's lifecycle. Each test starts a fresh script with start, drives more
 * Lua with exec, and reads back captured output, recorded events or evaluated expressions.
 */
package plugin.bubadu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaUtilsTest extends LuaTestCase {

	@Test
	public void parse_params_converts_across_types_and_calls_the_function() {
		start("gpgs = require 'plugin.bubadu.gpgs' gpgs.SetDebugMode(true)");
		// The six keys give false and true as booleans, as strings and as numbers. The one
		// recorded event {action=test ...} is expected to come from record, passed as
		// function_param.
		String out = output(() -> exec("gpgs.parse_params{f_silent = false, t_silent = true, f_silent_string = 'false', "
				+ "t_silent_string = 'true', f_silent_int = 0, t_silent_int = 1, function_param = record}"));
		// Debug lines printed before the conversion report are cut off, and the plug-in tag is
		// stripped, so only the report is compared.
		String conversions = out.substring(out.indexOf("plugin.gpgs 1.03: boolean test:")).replace("plugin.gpgs 1.03: ", "");
		// Each row follows the lua_params rules. A boolean reads as 0/1 and 0.0/1.0. The string
		// 'false' gives null as a number because Double.valueOf fails. The number 0 reads as "0"
		// since it is whole, and as false.
		assertEquals(String.join("\n",
				"boolean test:", "f_silent: false", "t_silent: true", "f_silent_string: false", "t_silent_string: true", "f_silent_int: false", "t_silent_int: true",
				"string test:", "f_silent: false", "t_silent: true", "f_silent_string: false", "t_silent_string: true", "f_silent_int: 0", "t_silent_int: 1",
				"integer test:", "f_silent: 0", "t_silent: 1", "f_silent_string: null", "t_silent_string: null", "f_silent_int: 0", "t_silent_int: 1",
				"double test:", "f_silent: 0.0", "t_silent: 1.0", "f_silent_string: null", "t_silent_string: null", "f_silent_int: 0.0", "t_silent_int: 1.0", ""),
				conversions);
		assertEquals(List.of("{action=test bool=true name=callback num=44}"), events());
	}

	@Test
	public void parse_params_prints_params_without_debug_mode_and_takes_a_missing_table() {
		start("gpgs = require 'plugin.bubadu.gpgs'");
		// 3 is a Lua number and is printed without ".0" because it is whole. It appears with debug
		// mode off, since print_params ignores debug_mode.
		assertEquals("lua_utils: params (1)\nlua_utils:   level = 3\n", output(() -> exec("gpgs.parse_params{level = 3}")));
		// With no table at the index, the constructor returns before reading, so the count is 0.
		assertEquals("lua_utils: params (0)\n", output(() -> exec("gpgs.parse_params()")));
		assertEquals(List.of(), events());
	}

	@Test
	public void listener_and_runtime_events_reach_lua_later_with_nested_tables() {
		start("gpgs = require 'plugin.bubadu.gpgs'");
		// The account is signed in first so achievements_load can run; events() then drops the
		// events from that setup.
		exec("gpgs.init{} gpgs.sign_in{}");
		events();
		// during_call is read in the same chunk as the call. It is 0 because the listener event
		// waits in the runtime task dispatcher until idle runs, after the chunk returns.
		exec("gpgs.achievements_load{listener = function(e) e.via = 'listener' record(e) end} during_call = #events");
		assertEquals("0", eval("during_call"));
		// data arrives as a nested table, since push_table recurses into Hashtable values, and its
		// entries start at key 0.
		assertEquals("listener First win", eval("last.via .. ' ' .. last.data[0].name"));
		exec("gpgs.achievements_load{}");
		// With no listener the result goes out as the runtime event gpgs_event instead, so via
		// stays nil.
		assertEquals("nil gpgs_event 10", eval("tostring(last.via) .. ' ' .. last.name .. ' ' .. last.data[1].totalSteps"));
		// Keys arrive as Lua numbers, not strings, because push_value pushes any Number with
		// pushNumber.
		assertEquals("number", eval("type(next(last.data))"));
	}

	@Test
	public void plugins_hear_the_runtime_lifecycle() {
		// Each plug-in's debug setter is called, under whichever of the two names it has, so its
		// lifecycle prints show in the captured output.
		String started = output(() -> start("for _, name in ipairs{'gpgs', 'sfbx', 'ironsource.adquality'} do "
				+ "local plugin = require('plugin.bubadu.' .. name); (plugin.SetDebugMode or plugin.set_debug_mode)(true) end"));
		for (String tag : new String[]{"plugin.gpgs 1.03", "plugin.sfbx 1.03", "plugin.adQuality 1.0.2"}) {
			// Loading and starting print during start, suspending on pause and resuming on resume.
			assertTrue(started.contains(tag + ": onLoaded\n") && started.contains(tag + ": onStarted\n"));
			assertTrue(output(() -> controller.pause()).contains(tag + ": onSuspended\n"));
			assertTrue(output(() -> controller.resume()).contains(tag + ": onResumed\n"));
		}
		// Only the adQuality tag is checked for onExiting when the activity is destroyed.
		assertTrue(output(() -> controller.pause().stop().destroy()).contains("plugin.adQuality 1.0.2: onExiting\n"));
	}
}
