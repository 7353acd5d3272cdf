/*
 * Lets code hand a Runnable to the thread the implementer treats as main.
 */
package com.telvinix;

public interface PostCallback {
	void postToMainThread(Runnable runnable);
}
