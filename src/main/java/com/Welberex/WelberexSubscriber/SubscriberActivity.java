/*
 * Shows a name and email form and checks the email against the platform's address pattern. It then
 * posts the fields, plus the game name from the launch intent, as form-encoded text to a fixed URL
 * on a background thread. A progress dialog covers the wait, and the result returns to the UI
 * thread. Success swaps the form layout for a thank-you layout; failure shows an error dialog.
 * Callers start the screen through subscribe, which sets the extra that send reads.
 */
package com.Welberex.WelberexSubscriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SubscriberActivity extends Activity implements View.OnClickListener {
	/**
	 * Public and non-final, so other code can change the endpoint before a send.
	 */
	public static String sServerUrl = "http://www.welberex.com/subscribe";

	public static void subscribe(Activity activity, String gameName) {
		activity.startActivity(new Intent(activity, SubscriberActivity.class).putExtra("gameName", gameName));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welberex_subscriber_layout);
		findViewById(R.id.welberex_subscriber_SubscribeButton).setOnClickListener(this);
		findViewById(R.id.welberex_subscriber_BackButton).setOnClickListener(this);
		findViewById(R.id.welberex_subscriber_ThankButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Both fields are read on every click, including Back and Thank, before the branch decides
		// what to do.
		final String name = ((TextView) findViewById(R.id.welberex_subscriber_NameEditText)).getText().toString();
		final String email = ((TextView) findViewById(R.id.welberex_subscriber_EmailEditText)).getText().toString();
		// Every button other than Subscribe just closes the screen.
		if (view.getId() != R.id.welberex_subscriber_SubscribeButton) {
			finish();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showError(R.string.welberex_subscriber_invalid_email_text);
		} else {
			// The dialog stays up until the inner runnable dismisses it on the UI thread.
			final ProgressDialog wait = ProgressDialog.show(this, null, getString(R.string.welberex_subscriber_wait));
			new Thread(new Runnable() {
				public void run() {
					final boolean sent = send(name, email, getIntent().getStringExtra("gameName"));
					// Views may only be touched on the UI thread, so the outcome is handed back
					// through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							wait.dismiss();
							if (sent) {
								findViewById(R.id.welberex_subscriber_SubscribeLayout).setVisibility(View.GONE);
								findViewById(R.id.welberex_subscriber_ThankLayout).setVisibility(View.VISIBLE);
							} else {
								showError(R.string.welberex_subscriber_request_failed);
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Returns true only when the server answers HTTP 200; any IOException, such as a failed
	 * connect, yields false. Enabling output makes the connection send the body as a POST. Each
	 * value is URL-encoded, so a name of A B goes out as name=A+B.
	 */
	private boolean send(String name, String email, String game) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(sServerUrl).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(("name=" + URLEncoder.encode(name, "UTF-8") + "&email="
					+ URLEncoder.encode(email, "UTF-8") + "&game=" + URLEncoder.encode(game, "UTF-8")).getBytes("UTF-8"));
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The single OK button only dismisses the dialog, so the form keeps what the user typed.
	 */
	private void showError(int message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.welberex_subscriber_error_title)
				.setMessage(message)
				.setPositiveButton(R.string.welberex_subscriber_ok, null)
				.show();
	}
}
