package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.ansca.corona.CoronaActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sfbx.appconsentv3.NoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: under Robolectric it does the engine's part for one script of example/. The
 * device has the Play services package and one Google account; the host opens a CoronaActivity,
 * runs the script through the engine stand-in, runs the main looper until nothing is left to do,
 * plays the user's part on each screen that waits for one, and then ends the runtime.
 * Run it with: mvn -q test -Dtest=ExampleHost -Dscript=gpgs (or sfbx, or adquality)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	public static final String ACCOUNT = "player@example.com";

	@Test
	public void run() throws IOException {
		String script = System.getProperty("script", "gpgs") + ".lua";
		ActivityController<CoronaActivity> controller = open_device(true, true);
		String source = new String(Files.readAllBytes(Paths.get("example", script)));
		controller.get().getRuntime().start("package.path = 'example/?.lua;' .. package.path; " + source, script);
		run_until_idle(controller.get(), "Accept");
		controller.pause().stop().destroy();
	}

	/**
	 * A device with or without the Play services package and a Google account, and a
	 * CoronaActivity open on it.
	 */
	public static ActivityController<CoronaActivity> open_device(boolean play_services, boolean account) {
		Application application = RuntimeEnvironment.getApplication();
		if (play_services) {
			PackageInfo info = new PackageInfo();
			info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
			shadowOf(application.getPackageManager()).installPackage(info);
		}
		if (account) shadowOf(AccountManager.get(application)).addAccount(new Account(ACCOUNT, "com.google"));
		return Robolectric.buildActivity(CoronaActivity.class).setup();
	}

	/**
	 * Runs the main looper until nothing is left to do. The user picks the device's account on
	 * the sign-in screen and presses notice_answer on the consent notice; other screens are only
	 * named.
	 */
	public static void run_until_idle(CoronaActivity activity, String notice_answer) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (screen != null) {
				play_screen(activity, screen, notice_answer);
			} else if (looper.isIdle()) {
				return;
			} else {
				looper.runOneTask();
			}
		}
	}

	private static void play_screen(CoronaActivity activity, Intent screen, String notice_answer) {
		String name = screen.getComponent() != null ? screen.getComponent().getClassName() : screen.getAction();
		System.out.println("example host: screen " + name);
		if (SignInActivity.class.getName().equals(name)) {
			Activity sign_in = Robolectric.buildActivity(SignInActivity.class, screen).setup().get();
			click(sign_in, ACCOUNT);
			shadowOf(activity).receiveResult(screen, shadowOf(sign_in).getResultCode(), shadowOf(sign_in).getResultIntent());
		} else if (NoticeActivity.class.getName().equals(name)) {
			click(Robolectric.buildActivity(NoticeActivity.class, screen).setup().get(), notice_answer);
		}
	}

	private static void click(Activity screen, String text) {
		ArrayList<View> views = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				System.out.println("example host: the user presses " + text);
				view.performClick();
				return;
			}
		}
	}
}
