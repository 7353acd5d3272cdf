/* Stand-in for the Playphone PSGN SDK's billing callbacks (see PSGN). */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface {
	void onCancel(HashMap<String, Object> info);

	void onFail(HashMap<String, Object> info);

	void onRestore(HashMap<String, Object> info);

	void onSuccess(HashMap<String, Object> info);
}
