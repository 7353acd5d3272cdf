/*
 * Static forwarders that open and close a Flurry analytics session for a context.
 */
package com.telvinix.flurry;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public final class FlurryAgentWrapper {
	public static void startSession(Context context) {
		FlurryAgent.onStartSession(context);
	}

	public static void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
