/* Stand-in for the Playphone PSGN SDK's init callbacks (see PSGN). */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNHandler {
	void onFail(HashMap<String, Object> result);

	void onComplete(HashMap<String, Object> result);
}
