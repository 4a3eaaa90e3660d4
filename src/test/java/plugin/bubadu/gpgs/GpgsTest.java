/*
 * Tests the gpgs plug-in's Lua API on the host device: availability and init, the sign-in paths,
 * leaderboards, achievements, snapshots and debug output. Each test builds its state through Lua,
 * with start_gpgs and often signed_in, and then compares the events recorded by the runtime
 * listener or by a passed listener, with keys sorted alphabetically. run_until_idle answers the
 * sign-in screen by pressing the device's single account.
 */
package plugin.bubadu.gpgs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import plugin.bubadu.LuaTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GpgsTest extends LuaTestCase {
	/**
	 * These are the first two events of a successful init, in this order.
	 */
	private static final String AVAILABLE = "{action=availability info=available name=gpgs_event status=success}";
	private static final String INIT = "{action=init name=gpgs_event status=success}";

	private void start_gpgs() {
		start("gpgs = require 'plugin.bubadu.gpgs'");
	}

	/**
	 * Leaves the account signed in and the event list empty, so each test sees only its own
	 * events.
	 */
	private void signed_in() {
		start_gpgs();
		exec("gpgs.init{} gpgs.sign_in{}");
		events();
	}

	@Test
	public void a_request_before_init_reports_not_initialized() {
		start_gpgs();
		exec("gpgs.sign_in{}");
		// A request made before init fails, and the error names the mode it was made in.
		assertEquals(List.of("{action=request info=gpgs_not_initialized mode=sign_in name=gpgs_event status=error}"), events());
	}

	@Test
	public void init_reports_availability_then_init_and_the_account_still_signed_in() {
		start_gpgs();
		// With Play services installed, init returns true even when show_unavailable_dialog is
		// set.
		exec("ok = gpgs.init{show_unavailable_dialog = true}");
		assertEquals("true", eval("ok"));
		assertEquals(List.of(AVAILABLE, INIT), events());
		exec("gpgs.sign_in{}");
		// start_gpgs restarts the script on the same device, so the sign-in carries over. The
		// second init therefore adds already_signed_in after availability and init.
		start_gpgs();
		exec("gpgs.init{}");
		assertEquals(List.of(AVAILABLE, INIT, "{action=sign_in info=already_signed_in mode=init name=gpgs_event status=success}"), events());
	}

	@Test
	public void init_without_play_services_fails_and_shows_the_dialog() {
		// The device has no Play services package but does have one account.
		open(false, true);
		start_gpgs();
		exec("ok = gpgs.init{show_unavailable_dialog = true}");
		assertEquals("false", eval("ok"));
		assertEquals(List.of("{action=availability info=SERVICE_MISSING name=gpgs_event status=error}",
				"{action=plugin info=gpgs_not_available mode=init name=gpgs_event status=fatal_error}"), events());
		// With show_unavailable_dialog set, init also shows a dialog besides sending the
		// fatal_error event.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		exec("gpgs.sign_in{}");
		// After a failed init, requests report gpgs_not_available rather than
		// gpgs_not_initialized.
		assertEquals(List.of("{action=request info=gpgs_not_available mode=sign_in name=gpgs_event status=error}"), events());
		assertEquals("false", eval("gpgs.is_connected()"));
	}

	@Test
	public void sign_in_signs_in_the_account_picked_on_the_screen() {
		start_gpgs();
		exec("gpgs.init{}");
		assertEquals("false", eval("gpgs.is_connected()"));
		exec("gpgs.sign_in{}");
		// mode=user marks a sign-in through the screen, where the host clicked the account button.
		assertEquals(List.of(AVAILABLE, INIT, "{action=sign_in mode=user name=gpgs_event status=success}"), events());
		assertEquals("true", eval("gpgs.is_connected()"));
		// While the account is connected, both forms of silent sign-in report already_signed_in.
		exec("gpgs.silent_sign_in{} gpgs.sign_in{silent = true}");
		assertEquals(List.of("{action=sign_in info=already_signed_in mode=silent name=gpgs_event status=success}",
				"{action=sign_in info=already_signed_in mode=silent name=gpgs_event status=success}"), events());
	}

	@Test
	public void silent_sign_in_after_a_sign_out_and_after_a_full_sign_out() {
		signed_in();
		exec("gpgs.sign_out{}");
		assertEquals(List.of("{action=sign_out mode=user name=gpgs_event status=success}"), events());
		assertEquals("false", eval("gpgs.is_connected()"));
		// After a plain sign_out, silent sign-in succeeds again without the screen.
		exec("gpgs.silent_sign_in{}");
		assertEquals(List.of("{action=sign_in mode=silent name=gpgs_event status=success}"), events());
		assertEquals("true", eval("gpgs.is_connected()"));
		exec("gpgs.sign_out{full_signout = true}");
		events();
		// After full_signout no account is signed in to the game, so the silent path fails with
		// the sign-in-required error.
		exec("gpgs.sign_in{silent = true}");
		assertEquals(List.of("{action=sign_in info=4: Sign in required: no account has signed in to this game mode=silent name=gpgs_event status=error}"), events());
	}

	@Test
	public void sign_in_without_an_account_on_the_device_fails() {
		// The device has Play services but no account, so the screen offers nothing to pick.
		open(true, false);
		start_gpgs();
		exec("gpgs.init{} gpgs.sign_in{}");
		// Index 2 skips the availability and init events.
		assertEquals("{action=sign_in info=No Google account on this device mode=user name=gpgs_event status=error}", events().get(2));
		assertEquals("false", eval("gpgs.is_connected()"));
	}

	@Test
	public void calls_after_sign_out_report_not_signed_in() {
		signed_in();
		exec("gpgs.sign_out{}");
		events();
		// Three calls run in one chunk. Each error keeps its call's action and mode, and the
		// errors arrive in call order.
		exec("gpgs.leaderboards_submit{leaderboard_id = 'lb', score = 1, listener = record} gpgs.achievements_show{} "
				+ "gpgs.snapshots_open{filename = 'slot1', listener = record}");
		assertEquals(List.of("{action=leaderboards info=not_signed_in mode=submit name=gpgs_event status=error}",
				"{action=achievements info=not_signed_in mode=show name=gpgs_event status=error}",
				"{action=snapshots info=not_signed_in mode=open name=gpgs_event status=error}"), events());
	}

	@Test
	public void leaderboards_submit_and_show() {
		signed_in();
		exec("gpgs.leaderboards_submit{leaderboard_id = 'leaderboard_high_score', score = 1234, listener = record}");
		// data echoes the score, and info echoes the leaderboard id.
		assertEquals(List.of("{action=leaderboards data=1234 info=leaderboard_high_score mode=submit name=gpgs_event status=success}"), events());
		// Each show opens a screen, and the host prints the screen's action name.
		String screens = output(() -> exec("gpgs.leaderboards_show{leaderboard_id = 'leaderboard_high_score'} gpgs.leaderboards_show{}"));
		assertEquals(List.of("{action=leaderboards info=leaderboard_high_score mode=show name=gpgs_event status=success}",
				"{action=leaderboards mode=show name=gpgs_event status=success}"), events());
		// An id opens the single-leaderboard screen; no id opens the all-leaderboards screen.
		assertTrue(screens.contains("screen com.google.android.gms.games.SHOW_LEADERBOARD\n"));
		assertTrue(screens.contains("screen com.google.android.gms.games.SHOW_ALL_LEADERBOARDS\n"));
	}

	@Test
	public void leaderboards_submit_needs_an_id_and_a_score() {
		signed_in();
		// The three calls give a missing score, a missing id, and a score passed as a string. The
		// string '77' is accepted and echoed as data=77. The third call has no listener, so its
		// result arrives through the runtime listener.
		exec("gpgs.leaderboards_submit{leaderboard_id = 'lb', listener = record} gpgs.leaderboards_submit{score = 5, listener = record} "
				+ "gpgs.leaderboards_submit{leaderboard_id = 'lb', score = '77'}");
		assertEquals(List.of("{action=leaderboards info=no_score mode=submit name=gpgs_event status=error}",
				"{action=leaderboards info=no_leaderboard mode=submit name=gpgs_event status=error}",
				"{action=leaderboards data=77 info=lb mode=submit name=gpgs_event status=success}"), events());
	}

	@Test
	public void achievements_increment_unlock_load_and_show() {
		signed_in();
		// Increment gives the same event with or without immediate. Only unlock with immediate
		// adds data=immediate.
		exec("gpgs.achievements_increment{achievement_id = 'achievement_star_collector', steps = 2, listener = record}");
		exec("gpgs.achievements_increment{achievement_id = 'achievement_star_collector', steps = 2, immediate = true, listener = record}");
		exec("gpgs.achievements_unlock{achievement_id = 'achievement_first_win', listener = record}");
		exec("gpgs.achievements_unlock{achievement_id = 'achievement_secret_room', immediate = true, listener = record}");
		assertEquals(List.of("{action=achievements data=2 info=achievement_star_collector mode=increment name=gpgs_event status=success}",
				"{action=achievements data=2 info=achievement_star_collector mode=increment name=gpgs_event status=success}",
				"{action=achievements info=achievement_first_win mode=unlock name=gpgs_event status=success}",
				"{action=achievements data=immediate info=achievement_secret_room mode=unlock name=gpgs_event status=success}"), events());
		// After two increments of 2, star_collector stands at 4 of 10.
		exec("gpgs.achievements_load{reload = true, listener = record}");
		assertEquals("unlocked revealed 4/10 unlocked", eval("last.data[0].state .. ' ' .. last.data[1].state .. ' ' .. "
				+ "last.data[1].currentSteps .. '/' .. last.data[1].totalSteps .. ' ' .. last.data[2].state"));
		// tostring shows an image URI the entry lacks as nil.
		assertEquals("content://com.google.android.gms.games/achievements/first_win/unlocked nil",
				eval("last.data[0].unlockedImageUri .. ' ' .. tostring(last.data[2].revealedImageUri)"));
		// Six more steps take 4 to 10 of 10, which turns the achievement unlocked.
		exec("gpgs.achievements_increment{achievement_id = 'achievement_star_collector', steps = 6, immediate = true} gpgs.achievements_load{}");
		assertEquals("unlocked 10", eval("last.data[1].state .. ' ' .. last.data[1].currentSteps"));
		events();
		exec("gpgs.achievements_show{}");
		assertEquals(List.of("{action=achievements mode=show name=gpgs_event status=success}"), events());
	}

	@Test
	public void achievements_reject_bad_steps_and_missing_or_unknown_ids() {
		signed_in();
		// steps = 0 is rejected as bad_steps, and an unlock with no id as no_achievement.
		exec("gpgs.achievements_increment{achievement_id = 'achievement_star_collector', steps = 0, listener = record} "
				+ "gpgs.achievements_unlock{immediate = true, listener = record}");
		// An unknown id comes back as the games client's error, still tagged data=immediate.
		exec("gpgs.achievements_unlock{achievement_id = 'no_such_achievement', immediate = true, listener = record}");
		assertEquals(List.of("{action=achievements info=bad_steps mode=increment name=gpgs_event status=error}",
				"{action=achievements info=no_achievement mode=unlock name=gpgs_event status=error}",
				"{action=achievements data=immediate info=3001: Unknown achievement: no_such_achievement mode=unlock name=gpgs_event status=error}"), events());
	}

	@Test
	public void snapshots_save_open_and_show() {
		signed_in();
		// create = true lets save make slot1. The saved event is kept so the open result can be
		// compared with it.
		exec("gpgs.snapshots_save{filename = 'slot1', create = true, contents = 'level=3', description = 'Level 3', listener = record}");
		exec("saved = last");
		assertEquals("save success Level 3 slot1", eval("saved.mode .. ' ' .. saved.status .. ' ' .. saved.data.description .. ' ' .. saved.data.name"));
		exec("gpgs.snapshots_open{filename = 'slot1', listener = record}");
		// Open returns the saved contents, and the same timestamp, snapshot id and description.
		assertEquals("open level=3 true", eval("last.mode .. ' ' .. last.data.contents .. ' ' .. tostring(last.data.timestamp == saved.data.timestamp "
				+ "and last.data.snapshot_id == saved.data.snapshot_id and last.data.description == saved.data.description)"));
		events();
		// slot2 was never saved, so open reports SNAPSHOT_NOT_FOUND, while show succeeds with its
		// options.
		exec("gpgs.snapshots_open{filename = 'slot2', listener = record} "
				+ "gpgs.snapshots_show{title = 'Saved games', allow_add = true, allow_delete = true, limit = 3}");
		assertEquals(List.of("{action=snapshots info=SNAPSHOT_NOT_FOUND mode=open name=gpgs_event status=error}",
				"{action=snapshots mode=show name=gpgs_event status=success}"), events());
	}

	@Test
	public void set_debug_mode_prints_from_the_loader_the_client_and_the_events() {
		start_gpgs();
		// Debug mode prints from the plug-in, its client and lua_utils in one init.
		String out = output(() -> exec("gpgs.SetDebugMode(true) gpgs.init{}"));
		assertTrue(out.contains("plugin.gpgs 1.03: init\n"));
		assertTrue(out.contains("plugin.gpgs.client 1.03: init()\n"));
		assertTrue(out.contains("lua_utils: sendRuntimeEvent: "));
		// Turning debug mode off silences all three, so silent_sign_in prints nothing.
		assertEquals("", output(() -> exec("gpgs.SetDebugMode(false) gpgs.silent_sign_in{}")));
	}
}
