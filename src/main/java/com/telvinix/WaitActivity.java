/*
 * A full-screen spinner that keeps its latest instance in a static field. This lets close finish
 * it from anywhere; close does nothing when no instance is recorded.
 */
package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

public class WaitActivity extends Activity {
	private static WaitActivity sInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(new ProgressBar(this));
	}

	public static void close() {
		if (sInstance != null) {
			sInstance.finish();
			sInstance = null;
		}
	}
}
