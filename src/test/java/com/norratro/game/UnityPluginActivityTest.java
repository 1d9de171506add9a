/*
 * Drives GameActivity through the static bridges unityToNativeOutputMessage and
 * unityToNativeMessage and checks each answer, reading ResultData's three fields by reflection.
 * Commands that wait for a screen run on a daemon thread wrapped in a FutureTask. Meanwhile the
 * test thread idles the main looper until a started screen shows up, then delivers the person's
 * answer with receiveResult. Sign-in is driven through the ggee.* system properties, which are
 * always cleared again before the test that sets them ends. Purchases recorded through buy are
 * what the history and completion queries are later expected to report.
 */
package com.norratro.game;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norratro.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

/**
 * Each job of shared/JOBS.md, run as the game runs it: GameActivity launched by Robolectric,
 * commands sent through the static bridges, blocking ones from a thread of Unity's own while
 * this thread runs the main looper and answers the screens the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginActivityTest {

	/**
	 * The request codes the test expects the purchase and terms screens to be started with; they
	 * are compared with IntentForResult.requestCode.
	 */
	private static final int REQUEST_PURCHASE = 0x82001;
	private static final int REQUEST_TERMS = 0x82002;
	private static final String PURCHASE_SCREEN = "com.norratro.PURCHASE";

	private GameActivity activity;

	@Before
	public void launch() {
		// Each test gets a new activity; setup() takes it through create, start and resume before
		// any command is sent.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/**
	 * Pads to the five entries the output bridge reads, with "" for those not given:
	 * cmdList("ggeeUserId") gives {"ggeeUserId", "", "", "", ""}. More than five arguments makes
	 * arraycopy throw.
	 */
	private static String[] cmdList(String... command) {
		String[] cmdList = {"", "", "", "", ""};
		System.arraycopy(command, 0, cmdList, 0, command.length);
		return cmdList;
	}

	/** ResultData's fields, read as Unity reads them. */
	private static Object[] fields(Object resultData) throws Exception {
		// The fields are read in the order result, resultString1, resultString2, which is the
		// order the expected arrays in the assertions use.
		Object[] values = new Object[3];
		String[] names = {"result", "resultString1", "resultString2"};
		for (int i = 0; i < names.length; i++) {
			Field field = resultData.getClass().getDeclaredField(names[i]);
			field.setAccessible(true);
			values[i] = field.get(resultData);
		}
		return values;
	}

	private Object[] output(String... command) throws Exception {
		// fields dereferences its argument, so a command that yields no ResultData has to go
		// through the bridge directly, as unknownCommandsGiveNothing does.
		return fields(UnityPluginActivity.unityToNativeOutputMessage(activity, cmdList(command)));
	}

	private int message(String command, String args1) {
		// The second argument list is always "" here; launchStoreOpensMarketPage calls the bridge
		// itself when it needs a third argument.
		return UnityPluginActivity.unityToNativeMessage(activity, command, args1, "");
	}

	private static <T> FutureTask<T> onUnityThread(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		Thread thread = new Thread(task);
		// A daemon thread, so a call still blocked after a failed assertion does not keep the JVM
		// running. Any exception thrown by the call comes back from get as an ExecutionException.
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	private FutureTask<Object[]> unity(String... command) {
		// Blocking commands wait for a screen's answer, and that answer is only given when this
		// test thread idles the looper. They therefore have to run on a thread other than the one
		// that answers.
		return onUnityThread(() -> output(command));
	}

	/** Runs the main looper until the plug-in has started a screen. */
	private IntentForResult nextScreen() throws InterruptedException {
		// Each round idles the main looper so that work the Unity thread posted can start its
		// screen, then sleeps 5 ms. The test fails once five seconds pass with no screen.
		long deadline = System.currentTimeMillis() + 5000;
		IntentForResult screen;
		while ((screen = shadowOf(activity).getNextStartedActivityForResult()) == null) {
			assertTrue("no screen started", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return screen;
	}

	/** Closes a screen as the person at the device; paid when paymentId is given. */
	private void answer(IntentForResult screen, String paymentId) {
		// With no paymentId the screen closes RESULT_CANCELED with no data; GgeeSdk counts that as
		// unpaid. With a paymentId it closes RESULT_OK carrying that id.
		Intent data = paymentId == null ? null : new Intent().putExtra("paymentId", paymentId);
		int code = paymentId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		shadowOf(activity).receiveResult(screen.intent, code, data);
		// Idling the looper runs the result delivery before the helper returns, so the waiting
		// call can finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void buy(String itemCode, String paymentId) throws Exception {
		FutureTask<Object[]> call = unity("purchaseItem", "/icons", itemCode, "u1");
		answer(nextScreen(), paymentId);
		// Waits until the paid purchase has ended with code 0, so later queries in the same test
		// can see the recorded payment.
		assertEquals(0, call.get(5, SECONDS)[0]);
	}

	@Test
	public void launchHandsActivityToSdk() {
		assertEquals("com.norratro.game", activity.getPackageName());
		// On the main thread the terms screen is started at once, from this activity.
		assertEquals(0, message("purchaseTerms", ""));
		// No idling is needed: the expected behaviour is that the call starts the screen before
		// returning, when it is made on the main thread.
		IntentForResult terms = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.norratro.PURCHASE_TERMS", terms.intent.getAction());
		assertEquals(REQUEST_TERMS, terms.requestCode);
	}

	@Test
	public void cancelledScreenEndsWaitingPurchaseUnpublished() throws Exception {
		FutureTask<Object[]> call = unity("purchaseList", "/icons", "u1");
		IntentForResult screen = nextScreen();
		assertEquals(PURCHASE_SCREEN, screen.intent.getAction());
		assertEquals(REQUEST_PURCHASE, screen.requestCode);
		answer(screen, null);
		assertArrayEquals(new Object[] {Purchase.CANCELED, "", ""}, call.get(5, SECONDS));
	}

	@Test
	public void didLoginRemovesSessionOncePerInstall() {
		activity.didLogin();
		activity.didLogin();
		Robolectric.buildActivity(GameActivity.class).setup().get().didLogin();
		List<String> messages = ShadowLog.getLogsForTag("Unity").stream()
				.map(log -> log.msg).collect(Collectors.toList());
		assertEquals(List.of("GgeeDelegates.removeSessionData()", "GgeeDelegates.didLogin()",
				"GgeeDelegates.didLogin()"), messages);
	}

	@Test
	public void identityComesFromSdk() throws Exception {
		try {
			// The properties are not set yet, so GgeeSdk returns null for each of them and the
			// test expects -32768 from both commands.
			assertEquals(-32768, output("ggeeUserId")[0]);
			assertEquals(-32768, output("ggeeRequestToken")[0]);
			System.setProperty("ggee.applicationId", "app-1");
			System.setProperty("ggee.uid", "u1");
			System.setProperty("ggee.requestToken", "token-1");
			assertArrayEquals(new Object[] {0, "app-1", ""}, output("getApplicationId"));
			assertArrayEquals(new Object[] {0, "u1", ""}, output("ggeeUserId"));
			assertArrayEquals(new Object[] {0, "token-1", ""}, output("ggeeRequestToken"));
			System.setProperty("ggee.uid", "u2");
			// The uid is changed to u2, but the answer stays u1, the first value that was read.
			assertArrayEquals(new Object[] {0, "u1", ""}, output("ggeeUserId"));
		} finally {
			// Cleared in finally so that later tests run with no one signed in, even if an
			// assertion above fails.
			System.clearProperty("ggee.applicationId");
			System.clearProperty("ggee.uid");
			System.clearProperty("ggee.requestToken");
		}
	}

	@Test
	public void paidPurchaseItemPublishesItemAndPayment() throws Exception {
		FutureTask<Object[]> call = unity("purchaseItem", "jar:file:/game.apk!/icons!1", "coin100", "u1");
		IntentForResult screen = nextScreen();
		assertEquals(PURCHASE_SCREEN, screen.intent.getAction());
		// The test expects the prefix up to the first "!" to be dropped and the rest kept:
		// "jar:file:/game.apk!/icons!1" becomes "/icons!1".
		assertEquals("/icons!1", screen.intent.getStringExtra("iconDir"));
		assertEquals("coin100", screen.intent.getStringExtra("itemCode"));
		answer(screen, "pay-5");
		assertArrayEquals(new Object[] {0, "coin100", "pay-5"}, call.get(5, SECONDS));
	}

	@Test
	public void setItemListAndCoinSelectOpenTheirScreens() throws Exception {
		// "a,b" is passed as one argument and reaches the screen unchanged. The expected result
		// carries null as resultString1.
		FutureTask<Object[]> call = unity("StartSetItemList", "/icons", "a,b", "u1");
		IntentForResult screen = nextScreen();
		assertEquals(PURCHASE_SCREEN, screen.intent.getAction());
		assertEquals("a,b", screen.intent.getStringExtra("itemList"));
		answer(screen, "pay-list");
		assertArrayEquals(new Object[] {0, null, "pay-list"}, call.get(5, SECONDS));

		call = unity("StartCoinSelect", "/icons", "coin100", "u1");
		screen = nextScreen();
		assertEquals("com.norratro.COIN_SELECT", screen.intent.getAction());
		answer(screen, "pay-select");
		assertArrayEquals(new Object[] {0, "coin100", "pay-select"}, call.get(5, SECONDS));
	}

	@Test
	public void blockingCallsRefusedWhileAnotherWaitsOrOnMainThread() throws Exception {
		String[][] blocking = {{"purchaseList", "/icons", "u1"}, {"StartCoinSelect", "/icons", "c", "u1"},
				{"StartCoinCharge", "c", "", "1", "u1"}};
		// This purchase stays pending while its screen is open. While it waits, every other
		// blocking command, and purchaseTerms made off the main thread, is expected to give -1.
		FutureTask<Object[]> waiting = unity("purchaseItem", "/icons", "coin100", "u1");
		IntentForResult screen = nextScreen();
		for (String[] command : blocking) {
			assertEquals(-1, unity(command).get(5, SECONDS)[0]);
		}
		assertEquals(-1, (int) onUnityThread(() -> message("purchaseTerms", "")).get(5, SECONDS));
		answer(screen, null);
		assertEquals(Purchase.CANCELED, waiting.get(5, SECONDS)[0]);

		// Once nothing is waiting, the same commands sent from this test thread, which runs the
		// main looper, still give -1.
		assertEquals(-1, output("purchaseItem", "/icons", "coin100", "u1")[0]);
		for (String[] command : blocking) {
			assertEquals(-1, output(command)[0]);
		}
	}

	@Test
	public void coinChargeReturnsListenerCode() throws Exception {
		FutureTask<Object[]> call = unity("StartCoinCharge", "coin100", "opt", "3", "u1");
		IntentForResult screen = nextScreen();
		assertEquals("com.norratro.COIN_CHARGE", screen.intent.getAction());
		// The coin id argument "3" is expected to reach the screen as the int extra 3.
		assertEquals(3, screen.intent.getIntExtra("coinId", 0));
		answer(screen, "pay-6");
		assertArrayEquals(new Object[] {0, null, null}, call.get(5, SECONDS));
	}

	@Test
	public void coinIdNotNumberGivesMinus6AndFreesNextCall() throws Exception {
		// "three" is not a number, so the call gives -6. The purchaseList that follows must still
		// open its screen, which shows the failure leaves no call marked as waiting.
		assertArrayEquals(new Object[] {-6, null, null},
				unity("StartCoinCharge", "coin100", "opt", "three", "u1").get(5, SECONDS));
		FutureTask<Object[]> next = unity("purchaseList", "/icons", "u1");
		answer(nextScreen(), null);
		assertEquals(Purchase.CANCELED, next.get(5, SECONDS)[0]);
	}

	@Test
	public void termsOffMainThreadWaitsUntilStarted() throws Exception {
		// The call is expected to return 0 only after the terms screen has started. That happens
		// while nextScreen idles the looper.
		FutureTask<Integer> terms = onUnityThread(() -> message("purchaseTerms", ""));
		IntentForResult screen = nextScreen();
		assertEquals("com.norratro.PURCHASE_TERMS", screen.intent.getAction());
		assertEquals(0, (int) terms.get(5, SECONDS));
	}

	@Test
	public void catalogueQueriesAnswerFromSdk() throws Exception {
		// The expected values are the ones Purchase returns for a non-empty user. GetItemInfo
		// echoes the item code quoted inside a JSON object.
		assertArrayEquals(new Object[] {0, "0", ""}, output("purchaseCoinBalance", "u1"));
		assertArrayEquals(new Object[] {0, "[]", ""}, output("purchaseGetItemList", "u1"));
		assertArrayEquals(new Object[] {0, "{\"itemCode\":\"coin100\"}", null},
				output("GetItemInfo", "coin100", "u1"));
		assertArrayEquals(new Object[] {0, "{}", null}, output("Option", "u1"));
		assertArrayEquals(new Object[] {0, "[]", null}, output("GetCoinList", "coin100", "u1"));
		// GetPaymentId returns a random UUID each time, so only a non-empty result is checked.
		assertTrue(((String) output("GetPaymentId", "coin100", "u1")[1]).length() > 0);
	}

	@Test
	public void catalogueFailuresGiveMinus6() throws Exception {
		// Every command here has an empty user id. Purchase.require throws
		// IllegalArgumentException for it, and each command is expected to answer -6.
		String[][] failing = {{"purchaseCoinBalance", ""}, {"purchaseGetItemList", ""},
				{"GetItemInfo", "coin100", ""}, {"GetPaymentId", "coin100", ""}, {"Option", ""},
				{"GetCoinList", "coin100", ""}};
		for (String[] command : failing) {
			assertEquals(command[0], -6, output(command)[0]);
		}
	}

	@Test
	public void historyQueriesShowBoughtPayment() throws Exception {
		assertArrayEquals(new Object[] {0, "", ""}, output("IsPurchased", "pay-9", "u1"));
		buy("item9", "pay-9");
		Object[] bought = output("IsPurchased", "pay-9", "u1");
		// After the purchase, the answer is 1, with a non-empty order date and the bought item
		// code.
		assertEquals(1, bought[0]);
		assertTrue(((String) bought[1]).length() > 0);
		assertEquals("item9", bought[2]);
		// The date must be eight digits that parse strictly as yyyyMMdd. Purchase uses it only for
		// that check and lists all of this user's payments for the item.
		assertArrayEquals(new Object[] {0, "[\"pay-9\"]", ""},
				output("queryHistoryString", "item9", "20260101", "1", "u1"));

		// An empty payment id and a hyphenated date each make Purchase throw, and both commands
		// are expected to give -5.
		assertArrayEquals(new Object[] {-5, "", ""}, output("IsPurchased", "", "u1"));
		assertArrayEquals(new Object[] {-5, "", ""},
				output("queryHistoryString", "item9", "2026-01-01", "0", "u1"));
	}

	@Test
	public void itemPurchaseWithoutScreen() throws Exception {
		// Purchase.startItemPurchase returns CANCELED in every case. Completing before a purchase
		// finds no record, so -32768 is expected; after buy it gives 0.
		assertEquals(Purchase.CANCELED, output("StartItemPurchase", "item10", "u1")[0]);
		assertEquals(-32768, output("CompleteItemPurchase", "item10", "pay-10", "u1")[0]);
		buy("item10", "pay-10");
		assertEquals(0, output("CompleteItemPurchase", "item10", "pay-10", "u1")[0]);
		// An empty payment id fails Purchase.require, and the call is expected to give -6.
		assertEquals(-6, output("CompleteItemPurchase", "item10", "", "u1")[0]);
	}

	@Test
	public void unmarkedHistoryHoldsPaymentUntilMarked() throws Exception {
		assertEquals(0, message("purchaseMarkHistory", ""));
		// An empty unmarked history is expected as "[\n\n]". After a purchase it lists the payment
		// between the newlines, and marking the history empties it again.
		assertArrayEquals(new Object[] {0, "[\n\n]", ""}, output("purchaseGetUnmarkedHistory"));
		buy("item11", "pay-11");
		assertArrayEquals(new Object[] {0, "[\n\"pay-11\"\n]", ""}, output("purchaseGetUnmarkedHistory"));
		assertEquals(0, message("purchaseMarkHistory", ""));
		assertArrayEquals(new Object[] {0, "[\n\n]", ""}, output("purchaseGetUnmarkedHistory"));
	}

	@Test
	public void socialScreensStart() {
		// Social screens are started with startActivity, not for result, so they are read with
		// getNextStartedActivity.
		ShadowActivity screens = shadowOf(activity);
		assertEquals(0, message("jacketNavigateToTop", ""));
		assertEquals("com.norratro.SOCIAL_TOP", screens.getNextStartedActivity().getAction());
		assertEquals(0, message("jacketNavigateToUser", "u2"));
		Intent user = screens.getNextStartedActivity();
		assertEquals("com.norratro.SOCIAL_USER", user.getAction());
		assertEquals("u2", user.getStringExtra("userId"));
		assertEquals(0, message("jacketNavigateToCircle", ""));
		assertEquals("com.norratro.SOCIAL_CIRCLE", screens.getNextStartedActivity().getAction());
	}

	@Test
	public void launchStoreOpensMarketPage() {
		assertEquals(0, message("launchStore", ""));
		assertEquals("market://details?id=com.norratro.game",
				shadowOf(activity).getNextStartedActivity().getDataString());

		Intent[] started = new Intent[1];
		// An Activity whose package name ends "_free", standing in for another install. It records
		// the intent it is asked to start instead of starting it.
		Activity free = new Activity() {
			@Override
			public String getPackageName() {
				return "com.example.game_free";
			}

			@Override
			public void startActivity(Intent intent) {
				started[0] = intent;
			}
		};
		// With the argument "full", the market page is expected for "com.example.game_full" rather
		// than the caller's own package.
		assertEquals(0, UnityPluginActivity.unityToNativeMessage(free, "launchStore", "full", ""));
		assertEquals("market://details?id=com.example.game_full", started[0].getDataString());

		// With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
		// resolves the intent. The test expects -2 in that case.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals(-2, message("launchStore", ""));
	}

	@Test
	public void unknownCommandsGiveNothing() {
		// An unknown command gives -32768 from the message bridge and null from the output bridge.
		assertEquals(-32768, message("noSuchCommand", ""));
		assertNull(UnityPluginActivity.unityToNativeOutputMessage(activity, cmdList("noSuchCommand")));
	}
}
