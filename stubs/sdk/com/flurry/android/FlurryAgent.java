/* Stand-in for the Flurry Analytics SDK, which no registry here serves and whose service has shut
 * down: it keeps the open sessions and sends nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
	public static final List<Context> openSessions = new ArrayList<Context>();

	public static void onStartSession(Context context) {
		openSessions.add(context);
	}

	public static void onEndSession(Context context) {
		openSessions.remove(context);
	}
}
