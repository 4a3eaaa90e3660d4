/*
 * Tests the IronSource Ad Quality plug-in's init from Lua. It covers the argument check, a refused
 * key followed by a retry, the settings handed to the SDK, the runtime event used when no listener
 * is given, and the mapping of log level names. Results are read from Lua return values, recorded
 * AdQualityEvent lines and the SDK singleton's config.
 */
package plugin.bubadu.ironsource.adquality;

import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import plugin.bubadu.LuaTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdQualityTest extends LuaTestCase {

	private void start_adquality() {
		start("adquality = require 'plugin.bubadu.ironsource.adquality'");
	}

	@Test
	public void init_without_an_app_key_returns_false() {
		start_adquality();
		// With no app_key, init returns false, sends nothing and leaves the SDK uninitialized.
		exec("ok = adquality.init{}");
		assertEquals("false false", eval("tostring(ok) .. ' ' .. tostring(adquality.is_initialized())"));
		assertEquals(List.of(), events());
	}

	@Test
	public void a_refused_app_key_fails_and_a_retry_starts_the_sdk_with_its_settings() {
		start_adquality();
		// A key the SDK refuses still returns true. The failure arrives as the event, and
		// is_initialized stays false.
		exec("ok = adquality.init{app_key = 'bad key!', listener = record}");
		assertEquals("true false", eval("tostring(ok) .. ' ' .. tostring(adquality.is_initialized())"));
		assertEquals(List.of("{action=init error=Illegal app key 'bad key!': it must be letters and digits, and not empty "
				+ "name=AdQualityEvent provider=IronSource result=failed}"), events());
		exec("ok = adquality.init{app_key = 'appKey1', user_id = 'player-1', test_mode = true, log_level = 'debug', gdpr_consent = true, listener = record}");
		assertEquals("true true", eval("tostring(ok) .. ' ' .. tostring(adquality.is_initialized())"));
		assertEquals(List.of("{action=init name=AdQualityEvent provider=IronSource result=success}"), events());
		// The retry passes user id, test mode, log level and GDPR consent through to the SDK
		// config.
		ISAdQualityConfig config = IronSourceAdQuality.getInstance().getConfig();
		assertEquals("player-1 true DEBUG true", config.getUserId() + " " + config.isTestMode() + " " + config.getLogLevel() + " "
				+ IronSourceAdQuality.getInstance().getUserConsent());
		exec("adquality.SetDebugMode(true)");
		// Once initialized, a further init with another key prints Already initialized in debug
		// mode, returns true and sends no event.
		assertTrue(output(() -> exec("ok = adquality.init{app_key = 'appKey2', listener = record}")).contains("Already initialized"));
		assertEquals("true", eval("ok"));
		assertEquals(List.of(), events());
	}

	@Test
	public void without_a_listener_the_result_is_a_runtime_event() {
		start_adquality();
		// The listener is added before init in the same chunk, so it catches the result that has
		// no Lua listener to go to.
		exec("Runtime:addEventListener('AdQualityEvent', function(e) runtime_event = e.result end) adquality.init{app_key = 'appKey1'}");
		assertEquals("success", eval("runtime_event"));
	}

	@Test
	public void log_level_names_pick_the_sdk_level() {
		// Names match in any case, and an unknown name such as loud gives INFO.
		Map<String, ISAdQualityLogLevel> levels = Map.of("verbose", ISAdQualityLogLevel.VERBOSE, "Warning", ISAdQualityLogLevel.WARNING,
				"ERROR", ISAdQualityLogLevel.ERROR, "none", ISAdQualityLogLevel.NONE, "info", ISAdQualityLogLevel.INFO, "loud", ISAdQualityLogLevel.INFO);
		for (Map.Entry<String, ISAdQualityLogLevel> level : levels.entrySet()) {
			// Each name gets a freshly started script before its init.
			start_adquality();
			exec("adquality.init{app_key = 'appKey1', log_level = '" + level.getKey() + "'}");
			assertEquals(level.getKey(), level.getValue(), IronSourceAdQuality.getInstance().getConfig().getLogLevel());
		}
	}
}
