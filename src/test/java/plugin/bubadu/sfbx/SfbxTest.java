/*
 * Tests the SFBX consent plug-in from Lua: the init rules, queries and calls made before init, the
 * GDPR check by device region, and the notice from display through answer, clearing, and a stored
 * answer to an older notice. The host opens NoticeActivity and presses notice_answer, so a test
 * changes the answer by setting that field before the call. Results are the cmp_event lines
 * recorded by the runtime listener or by a passed listener.
 */
package plugin.bubadu.sfbx;

import android.content.Context;
import android.content.Intent;

import com.naef.jnlua.LuaState;
import com.sfbx.appconsentv3.AppConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import plugin.bubadu.LuaTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SfbxTest extends LuaTestCase {
	/**
	 * The host prints this line whenever the notice is started, so finding it in captured output
	 * means the notice was shown.
	 */
	private static final String NOTICE_SCREEN = "screen com.sfbx.appconsentv3.NoticeActivity";
	private static final String ACCEPTED = "{action=present_notice consent_given=true name=cmp_event provider=SFBX result=success}";
	private static final String NO_UPDATE = "{action=check_update consent_given=true info=No updated notice name=cmp_event provider=SFBX result=success}";

	/**
	 * forced = true makes is_subject_to_gdpr true on the default region too, as the first notice
	 * test checks.
	 */
	private void init_forced() {
		start("sfbx = require 'plugin.bubadu.sfbx'");
		exec("sfbx.init{app_key = 'key', forced = true}");
	}

	@Test
	public void init_needs_an_app_key() {
		start("sfbx = require 'plugin.bubadu.sfbx'");
		// An empty key counts as no key: init returns false and reports failed.
		exec("ok = sfbx.init{app_key = '', listener = record}");
		assertEquals("false", eval("ok"));
		assertEquals(List.of("{action=init info=No app_key passed to init name=cmp_event result=failed}"), events());
	}

	@Test
	public void init_starts_the_sdk_once() {
		start("sfbx = require 'plugin.bubadu.sfbx'");
		exec("ok = sfbx.init{app_key = 'key', listener = record}");
		assertEquals("true", eval("ok"));
		assertEquals(List.of("{action=init info=SDK initialized name=cmp_event result=success}"), events());
		// A second init returns true and reports Already initialized instead of starting the SDK
		// again.
		exec("ok = sfbx.init{app_key = 'key'}");
		assertEquals("true", eval("ok"));
		assertEquals(List.of("{action=init info=Already initialized name=cmp_event result=success}"), events());
	}

	@Test
	public void before_init_queries_are_false_and_calls_do_nothing() {
		start("sfbx = require 'plugin.bubadu.sfbx' sfbx.set_debug_mode(true)");
		// With debug on, the first call prints SDK not initialized, and only that first line is
		// checked. Both queries return false and no notice opens.
		String out = output(() -> exec("sfbx.display_consent(true) sfbx.clear_consent() given = sfbx.consent_given() subject = sfbx.is_subject_to_gdpr()"));
		assertEquals("false false", eval("tostring(given) .. ' ' .. tostring(subject)"));
		assertEquals("plugin.sfbx 1.03: SDK not initialized\n", out.substring(0, out.indexOf('\n') + 1));
		assertTrue(!out.contains(NOTICE_SCREEN));
		assertEquals(List.of(), events());
	}

	@Test
	public void is_subject_to_gdpr_is_false_outside_the_eea() {
		start("sfbx = require 'plugin.bubadu.sfbx'");
		exec("sfbx.init{app_key = 'key'}");
		assertEquals("false", eval("sfbx.is_subject_to_gdpr()"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void is_subject_to_gdpr_in_the_eea() {
		start("sfbx = require 'plugin.bubadu.sfbx'");
		exec("sfbx.init{app_key = 'key'}");
		assertEquals("true", eval("sfbx.is_subject_to_gdpr()"));
	}

	@Test
	public void display_consent_shows_the_notice_until_it_is_answered() {
		init_forced();
		assertEquals("true", eval("sfbx.is_subject_to_gdpr()"));
		// The first display shows the notice, and the host presses Accept.
		assertTrue(output(() -> exec("sfbx.display_consent()")).contains(NOTICE_SCREEN));
		assertEquals(List.of(ACCEPTED), events());
		assertEquals("true", eval("sfbx.consent_given()"));
		// Once the notice is answered, a plain display only checks for an update and reports
		// NO_UPDATE without a screen.
		assertTrue(!output(() -> exec("sfbx.display_consent()")).contains(NOTICE_SCREEN));
		assertEquals(List.of(NO_UPDATE), events());
		notice_answer = "Refuse";
		// display_consent(true) shows the notice even after an answer; this time Refuse gives
		// consent_given=false.
		assertTrue(output(() -> exec("sfbx.display_consent(true)")).contains(NOTICE_SCREEN));
		assertEquals(List.of("{action=present_notice consent_given=false name=cmp_event provider=SFBX result=success}"), events());
		assertEquals("false", eval("sfbx.consent_given()"));
	}

	@Test
	public void clear_consent_forgets_the_answer() {
		init_forced();
		exec("sfbx.display_consent()");
		// Clearing forgets the answer, so the next display shows the notice again.
		exec("sfbx.clear_consent()");
		assertEquals("false", eval("sfbx.consent_given()"));
		assertTrue(output(() -> exec("sfbx.display_consent()")).contains(NOTICE_SCREEN));
	}

	@Test
	public void an_answer_to_an_older_notice_is_cleared_and_the_notice_shown() {
		// Stores a refusal to the notice before CURRENT_NOTICE before the script starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConsent.ANSWERS, Context.MODE_PRIVATE).edit()
				.putBoolean(AppConsent.CONSENT, false).putInt(AppConsent.NOTICE, AppConsent.CURRENT_NOTICE - 1).commit();
		init_forced();
		// The stored answer counts as outdated: the notice is shown, and Accept replaces the
		// answer, so the next display only finds no update.
		assertTrue(output(() -> exec("sfbx.display_consent()")).contains(NOTICE_SCREEN));
		assertEquals(List.of(ACCEPTED), events());
		exec("sfbx.display_consent()");
		assertEquals(List.of(NO_UPDATE), events());
	}

	@Test
	public void init_fullscreen_reaches_the_notice() {
		start("sfbx = require 'plugin.bubadu.sfbx'");
		exec("sfbx.init{app_key = 'key', forced = true, fullscreen = true}");
		LuaState L = controller.get().getRuntime().getLuaState();
		// display_consent runs straight on the Lua state without run_until_idle, so the started
		// intent stays queued for peekNextStartedActivity instead of being taken by the host.
		L.load("sfbx.display_consent()", "=test");
		L.call(0, 0);
		Intent notice = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// fullscreen given to init reaches the notice as the full_screen extra.
		assertTrue(notice.getBooleanExtra("full_screen", false));
	}
}
