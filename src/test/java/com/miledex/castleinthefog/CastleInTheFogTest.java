/*
 * Robolectric tests that drive the game activity through its pay, login and quit flows. Matrix
 * starts each SDK screen and answers from a static map keyed by function code, which each test
 * fills before it acts. A shadow records the buy confirmations that would go to the native side. A
 * MockWebServer answers the user lookup, and its address goes into a system property before the
 * activity is first built. startGame must run before each test so that both static collections
 * start empty.
 */
package com.miledex.castleinthefog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CastleInTheFogTest.ShadowCastleInTheFog.class)
public class CastleInTheFogTest {

	/** The game's native side, which only records what it is told. */
	@Implements(CastleInTheFog.class)
	public static class ShadowCastleInTheFog extends ShadowActivity {
		/**
		 * Static, so that it outlives each activity instance; it holds the confirmed types in call
		 * order and is cleared in startGame.
		 */
		static final List<Integer> confirmed = new ArrayList<Integer>();

		@Implementation
		public void nativeBuyConfirm(int type) {
			confirmed.add(type);
		}
	}

	/** The 360 user endpoint; the game reads its address once, when its class loads. */
	private static MockWebServer userEndpoint;
	private CastleInTheFog game;

	@Before
	public void startGame() throws Exception {
		// The server is made once and kept for later tests, because a new server per test would
		// get a new port that the already loaded game never reads.
		if (userEndpoint == null) {
			userEndpoint = new MockWebServer();
			userEndpoint.start();
			System.setProperty("castleinthefog.user_url", userEndpoint.url("/user/me.json").toString());
		}
		// Clearing both statics stops one test's answers and confirmations from leaking into the
		// next.
		Matrix.answers.clear();
		ShadowCastleInTheFog.confirmed.clear();
		game = Robolectric.buildActivity(CastleInTheFog.class).setup().get();
	}

	/**
	 * Pops the next activity the game started, or gives null, so a null result proves that no SDK
	 * screen opened.
	 */
	private Intent sdkScreen() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void startsTheGame() {
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals("com.miledex.castleinthefog", CastleInTheFog.getPackage());
		assertEquals("qihu", CastleInTheFog.getQudao());
		assertFalse(game.isFinishing());
		// The next assertion passes only if the game registered itself with SysApplication when it
		// was created.
		SysApplication.getInstance().exit();
		assertTrue(game.isFinishing());
	}

	@Test
	public void paidBuyIsConfirmedOnceToTheGame() {
		// 1025 is the pay code, and error_code 0 is the paid answer.
		Matrix.answers.put(1025, "{\"error_code\":0}");
		CastleInTheFog.startIapBuy(3, 6, "gold");

		Intent pay = sdkScreen();
		assertEquals(1025, pay.getIntExtra("function_code", 0));
		// The call's second argument, 6, is expected to arrive as the amount 600.
		assertEquals("600", pay.getStringExtra("amount"));
		assertEquals("gold", pay.getStringExtra("product_name"));
		assertEquals("3", pay.getStringExtra("product_id"));
		assertEquals("http://mgame.360.cn/gamecp/status", pay.getStringExtra("notify_uri"));
		assertEquals("暗月城堡", pay.getStringExtra("app_name"));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		// A repeat of the same buy opens no pay screen, and the confirmation list later holds 3
		// just once.
		CastleInTheFog.startIapBuy(3, 6, "gold");
		assertNull(sdkScreen());
		// The confirmation shows up only after the main looper has run its posted tasks.
		ShadowLooper.idleMainLooper();
		assertEquals("[3]", ShadowCastleInTheFog.confirmed.toString());
	}

	@Test
	public void unpaidBuyIsNotConfirmed() {
		// With no answer set, Matrix answers pay with error_code 1, an unpaid result.
		CastleInTheFog.startIapBuy(3, 6, "gold");
		// Idling first means any posted confirmation would already be recorded before the empty
		// check.
		ShadowLooper.idleMainLooper();

		assertTrue(ShadowCastleInTheFog.confirmed.isEmpty());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invalidLoginLeadsToLoginThenPaysAsThatUser() throws Exception {
		// Login (257) with errno -1 fails; the raw JSON is expected as the toast, and no user
		// lookup is made.
		Matrix.answers.put(257, "{\"errno\":-1}");
		game.doSdkLogin(false);
		assertEquals("{\"errno\":-1}", ShadowToast.getTextOfLatestToast());
		assertEquals(0, userEndpoint.getRequestCount());

		// These two pay error codes are shown below to lead to a fresh login: the third buy opens
		// the login screen (257) instead of pay.
		Matrix.answers.put(1025, "{\"error_code\":4010201}");
		CastleInTheFog.startIapBuy(3, 6, "gold");
		Matrix.answers.put(1025, "{\"error_code\":4009911}");
		CastleInTheFog.startIapBuy(3, 6, "gold");
		// Drops the pay screens from the two buys above, so the next sdkScreen() sees only what
		// follows.
		shadowOf(game).clearNextStartedActivities();

		Matrix.answers.put(257, "{\"errno\":0,\"data\":{\"access_token\":\"T1\"}}");
		// User id 42 from this body is expected later as both qihoo_user_id and app_user_id.
		userEndpoint.enqueue(new MockResponse().setBody("{\"id\":\"42\",\"name\":\"knight\"}"));
		CastleInTheFog.startIapBuy(3, 6, "gold");
		assertEquals(257, sdkScreen().getIntExtra("function_code", 0));
		// The path carries the token T1 from the login answer, plus a fixed list of fields.
		assertEquals("/user/me.json?access_token=T1&fields=id,name,avatar,sex,area",
				userEndpoint.takeRequest().getPath());
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());

		// Once logged in, the buy goes to pay with the stored token and user id.
		CastleInTheFog.startIapBuy(3, 6, "gold");
		Intent pay = sdkScreen();
		assertEquals("T1", pay.getStringExtra("access_token"));
		assertEquals("42", pay.getStringExtra("qihoo_user_id"));
		assertEquals("42", pay.getStringExtra("app_user_id"));
	}

	@Test
	public void backKeyOpensQuitDialogAndQuitsOnlyWhenChosen() {
		// Back is consumed and opens the quit dialog (2050); with no answer set, Matrix gives
		// which 0 and the game keeps running.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2050, sdkScreen().getIntExtra("function_code", 0));
		assertFalse(game.isFinishing());

		// which 1 is the choice that finishes the game.
		Matrix.answers.put(2050, "{\"which\":1}");
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void sendGetGivesNullWhenNothingAnswers() {
		// Nothing answers on loopback port 1, and sendGet reports that failure as null.
		assertNull(HttpRequest.sendGet("http://127.0.0.1:1/user/me.json", "access_token=T1"));
	}
}
