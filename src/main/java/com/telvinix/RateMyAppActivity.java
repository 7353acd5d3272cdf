/*
 * Shows a rate-this-app screen whose header, body and three button labels all come from intent
 * extras set by rateMyApp. rateMyApp skips the launch once the user has chosen. Rate it opens the
 * store link and, like No thanks, stores a never-ask-again flag in private preferences. Remind me
 * later just closes without storing it.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RateMyAppActivity extends Activity implements View.OnClickListener {
	private static final String PREFERENCES = "RateMyApp";
	private static final String DONT_ASK_AGAIN = "dontAskAgain";

	public static void rateMyApp(Activity activity, String header, String text, String cancelText, String rateText,
			String remindText, String link) {
		// Checked before the intent is built, so a user who rated or declined never sees the
		// screen again.
		if (activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(DONT_ASK_AGAIN, false)) {
			return;
		}
		Intent intent = new Intent(activity, RateMyAppActivity.class);
		intent.putExtra("header", header);
		intent.putExtra("text", text);
		intent.putExtra("cancelText", cancelText);
		intent.putExtra("rateText", rateText);
		intent.putExtra("remindText", remindText);
		intent.putExtra("link", link);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_my_app);
		setText(R.id.rate_my_app_header, "header");
		setText(R.id.rate_text, "text");
		setText(R.id.button_no_thanks, "cancelText").setOnClickListener(this);
		setText(R.id.button_rate_it, "rateText").setOnClickListener(this);
		setText(R.id.button_remind_me_later, "remindText").setOnClickListener(this);
	}

	/**
	 * Fills a view from the named extra and returns it, so onCreate can chain the click listener
	 * onto the buttons.
	 */
	private TextView setText(int id, String extra) {
		TextView view = findViewById(id);
		view.setText(getIntent().getStringExtra(extra));
		return view;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_rate_it) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("link"))));
		}
		// Rate it and No thanks both reach here, so either choice sets the flag; commit writes it
		// synchronously before finish.
		if (view.getId() != R.id.button_remind_me_later) {
			getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(DONT_ASK_AGAIN, true).commit();
		}
		finish();
	}
}
