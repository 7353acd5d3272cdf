/* Stand-in for the native game library, which is not rebuilt: under Robolectric it receives
 * PurchaseManager's native calls and keeps, in order, what the game was told. */
package host;

import com.telvinix.purchase.manager.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchaseManager.class)
public class NativeGame {
	public static final List<String> told = new ArrayList<String>();

	@Implementation
	protected static void OnSuccessfull(String productCode) {
		told.add("OnSuccessfull " + productCode);
	}

	@Implementation
	protected static void OnFail(String productCode, int nReason) {
		told.add("OnFail " + productCode + " " + nReason);
	}

	@Implementation
	protected static void OnAlreadyPurchased(String productCode) {
		told.add("OnAlreadyPurchased " + productCode);
	}
}
