/*
 * Launches the app's launcher activity under Robolectric and prints a text snapshot of the screen
 * after opening and after each step named in the clicks system property. open builds the activity
 * and pumps the main looper until the most recent dialog stops showing. click and describe both
 * read the latest dialog from ShadowDialog and find buttons by walking the window's view tree with
 * buttons. Every action ends by idling the main looper, so posted work has run before describe
 * reads the screen. WelcomeActivityTest reuses open and click.
 */
package com.braveren.anniu.beiche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: opens the app as Android's launcher does, with Robolectric as Android's host, and prints
 * what the screen shows. Clicks in -Dclicks=..., comma separated: a button id (1111, 2222, 3333),
 * apple, back, ok (a dialog's positive button) or cancel (its negative one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Routing ShadowLog to System.out makes android.util.Log lines, such as the stub's
		// offer-wall line, appear in the printed output.
		ShadowLog.stream = System.out;
		Activity activity = open();
		System.out.println(describe(activity));
		// An unset property gives "", which splits into one empty entry that the isEmpty check
		// skips; "1111,,ok" also skips its empty middle entry.
		for (String what : System.getProperty("clicks", "").split(",")) {
			if (!what.isEmpty()) {
				click(activity, what);
				System.out.println("after " + what + ":\n" + describe(activity));
			}
		}
	}

	/** Opens the launcher activity of the manifest and waits until its loading dialog has gone. */
	static Activity open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is loaded by the name in the launch intent, so the test names no
		// activity at compile time; setup() takes it through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The newest dialog after setup is taken to be the loading dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		// Polls every 10 ms and idles the main looper so posted tasks can dismiss the dialog;
		// after 20 s it returns anyway, with the dialog perhaps still showing.
		for (long end = System.currentTimeMillis() + 20000; loading.isShowing() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static void click(Activity activity, String what) {
		// The dialog is fetched before acting, so "ok" and "cancel" press buttons on whatever
		// dialog was on top before this step.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (what.equals("back")) {
			// Only a key-down event is dispatched; no key-up follows.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else if (what.equals("ok") || what.equals("cancel")) {
			dialog.getButton(what.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			// "apple" matches the first button with no id; any other word is parsed as an id, so a
			// non-numeric word throws NumberFormatException and an id with no button makes get()
			// throw NoSuchElementException.
			buttons(activity.getWindow().getDecorView(), new ArrayList<Button>()).stream()
					.filter(b -> b.getId() == (what.equals("apple") ? View.NO_ID : Integer.parseInt(what)))
					.findFirst().get().performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes one line per button in view-tree order, then the dialog's title, message and visible
	 * buttons if one is showing, then the next started activity and whether this one is finishing.
	 */
	static String describe(Activity activity) {
		StringBuilder screen = new StringBuilder();
		for (Button button : buttons(activity.getWindow().getDecorView(), new ArrayList<Button>())) {
			screen.append(button.getId() == View.NO_ID ? "  [apple: offer wall]\n"
					: "  [" + button.getText() + "] id " + button.getId() + "\n");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("  dialog: " + shadowOf(dialog).getTitle() + " / "
					+ shadowOf((AlertDialog) dialog).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					screen.append(" [" + button.getText() + "]");
				}
			}
			screen.append("\n");
		}
		// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity in the
		// tests, so repeated describe calls keep reporting the same started activity.
		Intent started = shadowOf(activity).peekNextStartedActivity();
		screen.append("  started: " + (started == null ? "none" : started.getComponent().getClassName()));
		return screen.append(", welcome screen " + (activity.isFinishing() ? "closed" : "open")).toString();
	}

	/**
	 * Depth-first and pre-order: buttons are appended to the passed list in the order they are
	 * drawn, and that same list is returned.
	 */
	private static List<Button> buttons(View view, List<Button> found) {
		if (view instanceof Button) {
			found.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				buttons(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
