/*
 * Runs PurchaseManager under Robolectric against each store name it can be given (GooglePlay,
 * Amazon, TStore, Playphone and an unknown one). It then checks two things: what the game was
 * told, as recorded in NativeGame.told, and what isPurchased reports. Each test inits the manager
 * with a store name and a settings map, makes the store side pay or refuse, and unlocks. It then
 * runs the main looper so that queued store answers arrive. Purchase states persist in the
 * "PurchasingStates" preferences, which tests clear so that a later init must restore ownership
 * from the store.
 */
package com.telvinix.SnarkBusters2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.feelingk.iap.IAPLib;
import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;
import com.telvinix.WaitActivity;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.purchase.tstore.TStoreActivity;

import host.NativeGame;
import host.PlayStore;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity, taken through
	 * create, start and resume by setup().
	 */
	private final MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * The same preferences file the manager saves into; tests read it (offset, per-item ints) and
	 * clear it to drop saved ownership.
	 */
	private final SharedPreferences states = game.getSharedPreferences("PurchasingStates", 0);

	@Before
	public void gameToldNothing() {
		// told is static, so without this, entries from an earlier test would break the whole-list
		// equality checks.
		NativeGame.told.clear();
	}

	private static Map<String, String> item(String purchaseId) {
		return Map.of("purchaseId", purchaseId);
	}

	private static String lastTold() {
		// Throws IndexOutOfBoundsException when nothing has been told yet, since get(-1) is out of
		// range.
		return NativeGame.told.get(NativeGame.told.size() - 1);
	}

	private static void idle() {
		// Robolectric holds posted work on the main looper until it is idled, so store answers
		// posted there reach the manager only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void initGooglePlay(String publicKey) throws InterruptedException {
		// Counting before init lets the wait tell this init's query from earlier ones; on the
		// second init in a test the count starts at 1 and the wait ends at 2.
		long queries = inventoryQueries();
		PurchaseManager.init(MainActivity.self(), MainActivity.self(), "GooglePlay", Map.of("publicKey", publicKey));
		GameHost.idleUntil(() -> inventoryQueries() > queries);
	}

	/**
	 * Each finished initial inventory query logs this line under BillingV3Wrapper, so the count
	 * marks when an init has restored what the store owns.
	 */
	private static long inventoryQueries() {
		return ShadowLog.getLogsForTag("BillingV3Wrapper").stream()
				.filter(log -> log.msg.equals("Initial inventory query finished.")).count();
	}

	@Test
	public void googlePlayPaidConsumedAndUnpaid() throws Exception {
		PlayStore store = new PlayStore();
		initGooglePlay(store.publicKey);
		PurchaseManager.unlock(item("sword"));
		// Completes the purchase through onActivityResult with data signed by this store's key, so
		// the signature checks against the key given to init.
		store.answer(game, true);
		assertEquals(List.of("OnSuccessfull sword"), NativeGame.told);
		assertTrue(PurchaseManager.isPurchased("sword"));
		PurchaseManager.consume("sword");
		// Consuming is waited for, not checked at once as in the Amazon and TStore tests.
		GameHost.idleUntil(() -> !PurchaseManager.isPurchased("sword"));
		assertFalse(PurchaseManager.isPurchased("sword"));

		PurchaseManager.unlock(item("shield"));
		store.answer(game, false);
		// Two spaces: the told line is "OnFail " + code + " " + reason, so the product code is
		// empty here and the reason is -1, unlike Amazon's "OnFail shield -1".
		assertEquals("OnFail  -1", lastTold());
		assertFalse(PurchaseManager.isPurchased("shield"));
	}

	@Test
	public void googlePlayRestoresOwnedItemsAndRefusesABadSignature() throws Exception {
		// Made first, because each PlayStore binds itself to the billing intent, and the store
		// made next must be the one bound; this key pair signs nothing the bound store sends.
		String otherKey = new PlayStore().publicKey;
		PlayStore store = new PlayStore();
		initGooglePlay(store.publicKey);
		PurchaseManager.unlock(item("sword"));
		store.answer(game, true);
		// With saved states gone, the second init can only learn of sword from the store's owned
		// list, which is why sword is told twice.
		states.edit().clear().commit();
		initGooglePlay(store.publicKey);
		assertEquals(List.of("OnSuccessfull sword", "OnSuccessfull sword"), NativeGame.told);
		assertTrue(PurchaseManager.isPurchased("sword"));

		states.edit().clear().commit();
		// The store's signatures no longer verify against this key, so sword is not restored and
		// even a paid shield fails.
		initGooglePlay(otherKey);
		assertFalse(PurchaseManager.isPurchased("sword"));
		PurchaseManager.unlock(item("shield"));
		store.answer(game, true);
		assertEquals("OnFail  -1", lastTold());
		assertFalse(PurchaseManager.isPurchased("shield"));
	}

	@Test
	public void amazonPaidClosesTheWaitScreenAndUnpaidFails() {
		PurchaseManager.init(game, game, "Amazon", null);
		// The stub decides paid or unpaid when the request is made, so pay must come before
		// unlock.
		PurchasingManager.pay("sword");
		PurchaseManager.unlock(item("sword"));
		// Robolectric does not launch started activities, so the wait screen is built from the
		// intent the game started to check that the answer finishes it.
		WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		idle();
		assertTrue(wait.isFinishing());
		assertEquals(List.of("OnSuccessfull sword"), NativeGame.told);
		assertTrue(PurchaseManager.isPurchased("sword"));
		PurchaseManager.consume("sword");
		assertFalse(PurchaseManager.isPurchased("sword"));

		// Nothing was paid for shield, so the posted response is FAILED and the told line carries
		// the product code.
		PurchaseManager.unlock(item("shield"));
		idle();
		assertEquals("OnFail shield -1", lastTold());
		assertFalse(PurchaseManager.isPurchased("shield"));
	}

	@Test
	public void amazonUpdatesRestoreItemsSinceTheSavedOffset() {
		PurchaseManager.init(game, game, "Amazon", null);
		PurchasingManager.pay("map");
		PurchaseManager.unlock(item("map"));
		idle();
		PurchaseManager.consume("map");
		// Saved by the init above, before map was paid, so the next init asks for updates that
		// include map and then saves a later offset.
		String offset = states.getString("offset", null);
		PurchaseManager.init(game, game, "Amazon", null);
		idle();
		assertTrue(PurchaseManager.isPurchased("map"));
		assertFalse(offset.equals(states.getString("offset", null)));

		PurchaseManager.consume("map");
		// The saved offset now lies past map, so this init gets no receipt for it and the consumed
		// map stays unowned.
		PurchaseManager.init(game, game, "Amazon", null);
		idle();
		assertFalse(PurchaseManager.isPurchased("map"));
	}

	private TStoreActivity tStoreBuys(String pid) {
		// TStore confirms with a prompt built from purchaseTitle and purchaseMessage.
		PurchaseManager.unlock(Map.of("purchaseId", pid, "purchaseTitle", "Buy", "purchaseMessage", "Buy the " + pid + "?"));
		idle();
		TStoreActivity screen = Robolectric.buildActivity(TStoreActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy the " + pid + "?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return screen;
	}

	@Test
	public void tStorePaidAndCancelled() {
		// The cancel title and message feed the dialog shown when a purchase is not paid.
		PurchaseManager.init(game, game, "TStore", Map.of("aid", "A1", "cancelTitle", "Cancelled", "cancelMessage", "Not bought"));
		IAPLib.pay("sword");
		assertTrue(tStoreBuys("sword").isFinishing());
		assertEquals(List.of("OnSuccessfull sword"), NativeGame.told);
		assertTrue(PurchaseManager.isPurchased("sword"));
		PurchaseManager.consume("sword");
		assertFalse(PurchaseManager.isPurchased("sword"));

		// shield was never paid, so confirming leads to the cancel dialog instead of a sale.
		TStoreActivity screen = tStoreBuys("shield");
		AlertDialog cancel = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not bought", shadowOf(cancel).getMessage().toString());
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertEquals("OnFail shield -1", lastTold());
		// The manager wrote int 0 under the item's id; an absent key would read as the default -1.
		assertEquals(0, states.getInt("shield", -1));
	}

	@Test
	public void playphonePaidRestoredAndCancelled() {
		// actions is static, so it is cleared to check only what this init does.
		PSGN.actions.clear();
		PurchaseManager.init(game, game, "Playphone", Map.of("secretKey", "secret"));
		assertEquals(List.of(PSGNConst.PSGN_SHOW_ICON, PSGNConst.PSGN_LOGIN), PSGN.actions);
		PSGN.pay("sword");
		PurchaseManager.unlock(item("sword"));
		idle();
		assertEquals(List.of("OnSuccessfull sword"), NativeGame.told);
		assertTrue(PurchaseManager.isPurchased("sword"));
		PurchaseManager.consume("sword");
		assertFalse(PurchaseManager.isPurchased("sword"));
		// After a local consume, a second unlock of sword is told OnAlreadyPurchased and marks it
		// owned again.
		PurchaseManager.unlock(item("sword"));
		idle();
		assertEquals("OnAlreadyPurchased sword", lastTold());
		assertTrue(PurchaseManager.isPurchased("sword"));

		PurchaseManager.unlock(item("shield"));
		idle();
		// An unpaid Playphone purchase fails with reason -2, where the Amazon and TStore tests
		// show -1.
		assertEquals("OnFail shield -2", lastTold());
		assertFalse(PurchaseManager.isPurchased("shield"));
		PurchaseManager.toggleDebugPurchase(true);
		assertEquals("1", PSGN.properties.get(PSGNConst.PROPERTY_TEST_MODE));
	}

	@Test
	public void playphoneWithoutSecretKeyGoesOnOffline() {
		PSGN.actions.clear();
		// Without a secretKey the manager logs an error and makes no PSGN calls at all.
		PurchaseManager.init(game, game, "Playphone", Map.of());
		assertTrue(PSGN.actions.isEmpty());
		assertEquals("Invalid playphone secret key", ShadowLog.getLogsForTag("TelvinixPlayphonePurchase").get(0).msg);
	}

	@Test
	public void unknownStoreDoesNothing() {
		// An unknown store name leaves unlock silent: no told line and nothing owned.
		PurchaseManager.init(game, game, "Nokia", Map.of());
		PurchaseManager.unlock(item("sword"));
		assertFalse(PurchaseManager.isPurchased("sword"));
		assertTrue(NativeGame.told.isEmpty());
	}
}
