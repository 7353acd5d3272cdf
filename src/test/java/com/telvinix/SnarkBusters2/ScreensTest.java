/*
 * Checks two screens that MainActivity's static calls start: the rate-the-app prompt and the
 * newsletter subscription form. Each helper makes the static call, idles the main looper, then
 * builds the started activity from its intent, since Robolectric does not launch it. Rate tests
 * check labels, buttons and whether a later call starts the prompt again. Subscription tests point
 * SubscriberActivity.sServerUrl at a local SubscriptionServer and check what it stored and which
 * layout or dialog shows.
 */
package com.telvinix.SnarkBusters2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.Welberex.SnarkBusters2.Connect2Media.R;
import com.Welberex.WelberexSubscriber.SubscriberActivity;
import com.telvinix.RateMyAppActivity;

import host.SubscriptionServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A fresh game activity per test instance; its started intents are what the helpers pick up.
	 */
	private final MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

	private RateMyAppActivity askToRate() {
		// The labels land as header, body text, no-thanks button and later button, as the first
		// test checks; the fourth argument's use is not checked.
		MainActivity.rateMyApp("Like it?", "Rate the game", "No thanks", "Rate it", "Later");
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		// Null means the game started nothing, which is how the tests see that the prompt will not
		// be shown again.
		return intent == null ? null : Robolectric.buildActivity(RateMyAppActivity.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void rateItOpensTheStorePageAndNeverAsksAgain() {
		RateMyAppActivity screen = askToRate();
		assertEquals("Like it?", text(screen, R.id.rate_my_app_header));
		assertEquals("Rate the game", text(screen, R.id.rate_text));
		assertEquals("No thanks", text(screen, R.id.button_no_thanks));
		assertEquals("Later", text(screen, R.id.button_remind_me_later));
		screen.findViewById(R.id.button_rate_it).performClick();
		assertEquals("market://details?id=" + game.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
		assertNull(askToRate());
	}

	@Test
	public void remindMeLaterAsksAgainAndNoThanksNever() {
		// Later closes this prompt without stopping the next call from showing it.
		askToRate().findViewById(R.id.button_remind_me_later).performClick();
		RateMyAppActivity again = askToRate();
		again.findViewById(R.id.button_no_thanks).performClick();
		assertTrue(again.isFinishing());
		assertNull(askToRate());
	}

	private SubscriberActivity subscribeScreen(SubscriptionServer server) {
		// The field is static, so it is set before the screen is built and stays set for any later
		// test that does not set it again.
		SubscriberActivity.sServerUrl = server.url();
		MainActivity.subscribe("Game");
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(SubscriberActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private static void subscribe(SubscriberActivity screen, String name, String email) {
		((TextView) screen.findViewById(R.id.welberex_subscriber_NameEditText)).setText(name);
		((TextView) screen.findViewById(R.id.welberex_subscriber_EmailEditText)).setText(email);
		screen.findViewById(R.id.welberex_subscriber_SubscribeButton).performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void subscribeSendsNameEmailAndGameThenThanks() throws Exception {
		SubscriptionServer server = new SubscriptionServer();
		SubscriberActivity screen = subscribeScreen(server);
		subscribe(screen, "Ann", "ann@example.com");
		View thanks = screen.findViewById(R.id.welberex_subscriber_ThankLayout);
		// The request goes over HTTP to the local server, so the test waits for the thanks layout
		// to become visible.
		GameHost.idleUntil(() -> thanks.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.welberex_subscriber_SubscribeLayout).getVisibility());
		// The server keeps only complete forms, so this map shows that all three fields arrived,
		// with game taken from subscribe("Game").
		assertEquals(Map.of("name", "Ann", "email", "ann@example.com", "game", "Game"), server.subscriptions.get(0));
		screen.findViewById(R.id.welberex_subscriber_ThankButton).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void invalidEmailOrRefusedRequestShowsTheError() throws Exception {
		SubscriptionServer server = new SubscriptionServer();
		SubscriberActivity screen = subscribeScreen(server);
		// The invalid-email dialog is checked at once, with no wait for any server answer.
		subscribe(screen, "Ann", "ann@");
		assertEquals(screen.getString(R.string.welberex_subscriber_invalid_email_text), dialogMessage());

		// The server drops empty values, so a form without a name gets 400, and the screen shows
		// the request-failed dialog.
		subscribe(screen, "", "ann@example.com");
		String failed = screen.getString(R.string.welberex_subscriber_request_failed);
		GameHost.idleUntil(() -> failed.equals(dialogMessage()));
		assertEquals(failed, dialogMessage());
		assertTrue(server.subscriptions.isEmpty());
		// A refused request leaves the thanks layout hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.welberex_subscriber_ThankLayout).getVisibility());
	}
}
