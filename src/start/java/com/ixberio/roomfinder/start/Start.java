/*
 * Drives the app end to end inside one JUnit run. main passes the command line through a system
 * property; run parses it, points the app at local servers, launches the launcher activity and
 * then alternates taps, typing or restarts with clock steps. _current is the only state: launch
 * replaces it, follow swaps it whenever the app starts or schedules another of its own activities,
 * and every tap, draw and print works on whatever it holds at that moment. Nothing is compared
 * with expected values; a missing view or a failed launch ends the run as a test failure with exit
 * code 1.
 */
package com.ixberio.roomfinder.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomfinder.R;
import com.ixberio.stubs.calendar.CalendarServer;
import com.ixberio.stubs.management.ManagementServer;
import com.ixberio.stubs.update.UpdateServer;
import com.worxforus.android.ObscuredSharedPreferences;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in Robolectric the way Android does, outside the tests:
 * Start [view-id | view-id=text | restart ...] [minutes]. The stand-in servers of stubs/servers start on
 * 127.0.0.1 and the app's address settings point at them (data files: -Dstart.management,
 * -Dstart.calendar, update folder: -Dstart.updates). The Application the manifest names is
 * created, then the activity behind the MAIN/LAUNCHER intent; each activity the app starts
 * (directly or through a restart alarm) is followed. Each view-id is tapped (the tap lands on
 * the view or the nearest clickable one around it), view-id=text types into it, restart
 * closes the screen and starts the launcher activity again (the app's data stays). After the taps
 * and the minutes of clock, a screenshot is written to target/screen.png and the visible texts
 * are printed as "id: text". The window is drawn before each tap and before the print, so that
 * what is tapped and printed is what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Controller of the activity treated as the one in front; every launch reassigns it, and the
	 * previous controller is destroyed only when its activity was finishing or on restart.
	 */
	private ActivityController<? extends Activity> _current;

	public static void main(String[] args) {
		// The run happens in Robolectric's class loader: a static set here would not be seen there.
		System.setProperty("start.args", String.join(" ", args));
		System.setProperty("robolectric.usePreinstrumentedJars", "false");

		// JUnitCore runs the single @Test method under RobolectricTestRunner, which supplies the
		// application, the screen qualifiers and native graphics.
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Robolectric's main looper thread is not a daemon.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		quietRobolectric();
		// Splits on whitespace; with no arguments this gives one empty string, which the loop
		// below skips.
		List<String> args = Arrays.asList(System.getProperty("start.args", "").trim().split("\\s+"));
		int minutes = 1;
		// A trailing number is the minutes and not a view id: "wf_setup_button_demo 3" taps once
		// and then runs three minutes; without a number one minute is used.
		if (!args.isEmpty() && args.get(args.size() - 1).matches("\\d+")) {
			minutes = Integer.parseInt(args.get(args.size() - 1));
			args = args.subList(0, args.size() - 1);
		}
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		// Started before any activity, so the first screen already reads the local addresses.
		startStandIns(app);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity answering the launcher intent; get(0) throws if the manifest declares
		// none.
		ResolveInfo main = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// setClassName changes launcher itself, so the restart step relaunches the same resolved
		// activity.
		launch(launcher.setClassName(app, main.activityInfo.name));
		// Any activity the first screen starts right away is followed before the arguments are
		// applied.
		run(5);

		for (String id : args) {
			if (id.isEmpty()) {
				continue;
			}
			if (id.equals("restart")) {
				System.out.println("restart");
				// The old controller goes through pause, stop and destroy before the relaunch; the
				// application object and its stored data stay.
				_current.pause().stop().destroy();
				launch(launcher);
				run(10);
				continue;
			}
			// Limit 2 keeps an "=" inside the typed text: "name=a=b" types "a=b" into name.
			String[] typed = id.split("=", 2);
			// getIdentifier returns 0 for an unknown name, which becomes the error below instead
			// of a search for id 0.
			int resId = app.getResources().getIdentifier(typed[0], "id", app.getPackageName());
			// Drawn first so pagers have settled on their current page before the visible views
			// are searched.
			draw(_current.get().getWindow().getDecorView());
			View view = resId == 0 ? null : findOnScreen(_current.get().getWindow().getDecorView(), resId);
			if (view == null) {
				throw new IllegalArgumentException("no view " + typed[0] + " on " + _current.get().getClass().getSimpleName());
			}
			// Typing sets the text directly, with no key events or focus change; an id that is not
			// a TextView throws ClassCastException.
			if (typed.length == 2) {
				System.out.println("type: " + id);
				((TextView) view).setText(typed[1]);
				continue;
			}
			System.out.println("tap: " + id);
			// Climbs to the nearest clickable ancestor; if none is clickable, the topmost view
			// reached is clicked anyway.
			while (!view.isClickable() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			view.performClick();
			run(10);
		}
		// The minutes become clock seconds: 3 gives run(180), 180 simulated seconds and about 45
		// real ones.
		run(minutes * 60);

		Activity activity = _current.get();
		System.out.println("screen: " + activity.getClass().getName());
		View decor = activity.getWindow().getDecorView();
		// The target folder must already exist, as FileOutputStream creates no folders.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// Drawn once more here, so the file shows the state after the last clock step.
			draw(decor).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(decor);
		System.out.println("screenshot: target/screen.png");
	}

	/**
	 * Draws the window, as the screen would: a ViewPager moves to its new page only when drawn.
	 */
	private static Bitmap draw(View decor) {
		// Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Robolectric reports each drawable it loads without a resource id; that is not the app's.
	 */
	private static void quietRobolectric() {
		final PrintStream out = System.out;
		// Bytes are collected up to each newline and only whole lines are judged, so the prefix
		// test works even when text arrives in pieces.
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream _line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				_line.write(b);
				if (b == '\n') {
					if (!_line.toString().startsWith("Invalid ID 0x00000000.")) {
						out.print(_line);
					}
					_line.reset();
				}
			}
		}, true));
		// Errors go through the same filter and land on the original standard output, including
		// the failure traces main prints later.
		System.setErr(System.out);
	}

	/**
	 * The management, calendar and update stand-ins, with the app's address settings on them.
	 */
	private static void startStandIns(Context app) throws Exception {
		ManagementServer management = new ManagementServer(System.getProperty("start.management", "stubs/servers/management-data.json"), 0);
		CalendarServer calendar = new CalendarServer(System.getProperty("start.calendar", "stubs/servers/calendar-data.json"), 0);
		UpdateServer updates = new UpdateServer(new File(System.getProperty("start.updates", "stubs/servers/updates")), 0);
		String calendars = "http://127.0.0.1:" + calendar.getPort();
		SharedPreferences.Editor prefs = new ObscuredSharedPreferences(app, PreferenceManager.getDefaultSharedPreferences(app)).edit();
		for (int key : new int[]{R.string.rd4_server_url, R.string.rd4_server_url_test, R.string.rd4_server_url_staging}) {
			prefs.putString(app.getString(key), management.getUrl());
		}
		for (int key : new int[]{R.string.config_v4_o365_login_url, R.string.config_v4_o365_graph_url, R.string.config_v4_gcalapi_token_url, R.string.config_v4_gcalapi_url}) {
			prefs.putString(app.getString(key), calendars);
		}
		// One apply writes all eight values.
		prefs.putString(app.getString(R.string.rd4_update_url), updates.url()).apply();
		System.out.println("stand-ins: management " + management.getUrl() + ", calendars " + calendars + ", updates " + updates.url());
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		System.out.println("start: " + intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start, post-create, resume and visible, as a
		// real start would.
		_current = Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Lets the clock run for the given seconds, and the app's threads a quarter of that in real
	 * time, following the activities the app starts.
	 */
	private void run(int seconds) throws Exception {
		for (int second = 0; second < seconds; second++) {
			// The real 250 ms sleep gives the app's own threads time, since idleFor only advances
			// the main looper's clock.
			Thread.sleep(250);
			// Runs every main-looper task due within that simulated second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			follow();
		}
	}

	private void follow() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent next;
		do {
			// Takes started intents in order until one names a component of this app; intents for
			// other packages are skipped silently and implicit ones are logged.
			next = shadowOf(_current.get()).getNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				System.out.println("asks Android: " + next.toUri(0));
			}
		} while (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())));
		// A finishing activity that started nothing is the restart case: it is destroyed, and the
		// saved intent of the next scheduled alarm, if any, becomes the next screen.
		if (next == null && _current.get().isFinishing()) {
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			_current.pause().stop().destroy();
			// Only the next alarm is taken; cancelling it keeps a later follow from launching the
			// same intent again.
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			if (alarm != null && alarm.operation != null) {
				alarms.cancel(alarm.operation);
				next = shadowOf(alarm.operation).getSavedIntent();
			}
		} else if (next != null && _current.get().isFinishing()) {
			// A finishing activity that started another is destroyed before the new launch; one
			// that is not finishing is left as it is and only replaced in _current.
			_current.pause().stop().destroy();
		}
		if (next != null) {
			launch(next);
		}
	}

	/**
	 * The first view with the id that is on the screen (rooms on other pages are not).
	 */
	private static View findOnScreen(View view, int id) {
		// A view that is hidden, itself or through a parent, or that lies wholly outside the
		// window prunes its whole subtree, which keeps rooms on other pages out.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		// Depth-first in child order, so the first match in layout order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findOnScreen(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Views with no id print as "-".
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
			System.out.println(id + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
