/*
 * Checks the welcome screen end to end, using StartApp's open and click to launch it and press its
 * buttons, then reading results from dialogs, started-activity intents, SharedPreferences and the
 * "DianJin" log tag. Points live in the stub SDK's "dianjin_points" file, which starts at 0 unless
 * a test seeds a balance before open. The app's own state is read from the "data" file.
 * Robolectric gives each test a fresh application, so preferences reset between tests but are
 * shared by several open calls within one test.
 */
package com.braveren.anniu.beiche;

import static com.braveren.anniu.beiche.StartApp.click;
import static com.braveren.anniu.beiche.StartApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.seleuco.mame4all.MAME4all;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import switchserver.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Asserts the latest alert dialog is still showing before returning its message, so a test
	 * fails here when nothing is on screen.
	 */
	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, and the welcome activity must also
	 * have finished itself after starting the game.
	 */
	private static void assertGameStarted(Activity welcome) {
		assertEquals(MAME4all.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	/**
	 * Only the first "DianJin" log line is compared, so a test can check one offer-wall opening
	 * this way.
	 */
	private static void assertOfferWall(String style) {
		assertEquals("offer wall PORTRAIT " + style, ShadowLog.getLogsForTag("DianJin").get(0).msg);
	}

	@Test
	public void startShowsTheButtonsOnTheAssetImagesOnceLoaded() throws Exception {
		Activity welcome = open();
		// open gives up after 20 s, so this confirms that the first shown dialog, the loading one,
		// really closed.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		String[] texts = {"开始游戏", "免费试玩", "作弊模式"};
		for (int i = 0; i < texts.length; i++) {
			// The ids are 1111 × (i + 1), that is 1111, 2222 and 3333, paired in order with the
			// three texts.
			Button button = welcome.findViewById(1111 * (i + 1));
			assertEquals(texts[i], button.getText());
			// Each width check confirms the view's background is a bitmap of the expected size:
			// 200 for buttons, 480 for the splash and 110 for the apple view.
			assertEquals(200, ((BitmapDrawable) button.getBackground()).getBitmap().getWidth());
		}
		ViewGroup splash = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(480, ((BitmapDrawable) splash.getBackground()).getBitmap().getWidth());
		// The apple view is the first child of the splash layout's second child.
		View apple = ((ViewGroup) splash.getChildAt(1)).getChildAt(0);
		assertEquals(110, ((BitmapDrawable) apple.getBackground()).getBitmap().getWidth());
		assertTrue((welcome.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void freeTrialWithTheSwitchOnPlaysTwiceThenAsksForPoints() throws Exception {
		// Each open makes a new activity in the same application, so the play count in preferences
		// carries over. Two plays start the game, and the third click shows the trial-over message
		// and starts nothing.
		for (int play = 0; play < 2; play++) {
			Activity welcome = open();
			click(welcome, "2222");
			assertGameStarted(welcome);
		}
		Activity welcome = open();
		click(welcome, "2222");
		assertTrue(shownMessage().contains("试用已经结束"));
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void freeTrialWithTheSwitchOffAsksForPointsAtOnce() throws Exception {
		// The server reads its URL from ser.obj and answers "0". stop(0) in finally closes it at
		// once, so the port is free for later tests.
		HttpServer server = SwitchServer.start("0");
		try {
			Activity welcome = open();
			click(welcome, "2222");
			assertTrue(shownMessage().contains("试用已经结束"));
			assertNull(shadowOf(welcome).getNextStartedActivity());
			// With the switch off, no play is counted, so "times" stays at its default of 0.
			assertEquals(0, prefs("data").getInt("times", 0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void startGameUnpaidShowsThePointsAndOpensTheOrangeOfferWall() throws Exception {
		Activity welcome = open();
		click(welcome, "1111");
		// The stub's balance defaults to 0 and is read as a float, so the message shows "0.0"
		// against the 65-point price.
		assertTrue(shownMessage().contains("仅需要65个积分，您当前有0.0个积分"));
		// Pressing the positive button opens the ORANGE offer wall and starts no activity.
		click(welcome, "ok");
		assertOfferWall("ORANGE");
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void cheatModeUnpaidShowsTheCheatModeMessage() throws Exception {
		click(open(), "3333");
		assertTrue(shownMessage().contains("开启作弊模式"));
	}

	@Test
	public void appleButtonOpensThePinkOfferWall() throws Exception {
		click(open(), "apple");
		assertOfferWall("PINK");
	}

	@Test
	public void aBalanceUnder65IsSavedAndShown() throws Exception {
		// A balance of 30 is seeded before open, and the app copies it into "jin_coin" at start.
		// Since 30 is under 65, the game stays locked and the message shows 30.0.
		prefs("dianjin_points").edit().putFloat("balance", 30).commit();
		Activity welcome = open();
		assertEquals(30f, prefs("data").getFloat("jin_coin", 0), 0);
		click(welcome, "1111");
		assertTrue(shownMessage().contains("您当前有30.0个积分"));
	}

	@Test
	public void aBalanceOf65ActivatesTheGameAndConsumesThePoints() throws Exception {
		// With 100 points the app activates the game at open. The stub's consume leaves 100 − 65 =
		// 35, so "start game" then launches the game directly.
		prefs("dianjin_points").edit().putFloat("balance", 100).commit();
		Activity welcome = open();
		assertTrue(prefs("data").getBoolean("jin_isAct", false));
		assertEquals(35f, prefs("dianjin_points").getFloat("balance", 0), 0);
		click(welcome, "1111");
		assertGameStarted(welcome);
	}

	@Test
	public void backKeyAsksBeforeClosing() throws Exception {
		Activity welcome = open();
		click(welcome, "back");
		assertTrue(shownMessage().contains("是否确定退出"));
		click(welcome, "cancel");
		assertFalse(welcome.isFinishing());
		// click fetches the latest dialog each time, so this "ok" presses the confirm dialog
		// opened by the second back.
		click(welcome, "back");
		click(welcome, "ok");
		assertTrue(welcome.isFinishing());
	}
}
