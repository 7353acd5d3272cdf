/* Stand-in for the Google Play store's in-app billing v3 service, which can't be had here. Bound under
 * Robolectric, it keeps the owned items and signs them with a key pair made when it starts (its public
 * key is what a run passes as publicKey). It answers unpaid: only a test's own call to answer(activity,
 * true) completes a payment. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class PlayStore extends IInAppBillingService.Stub {
	public final String publicKey;
	private final PrivateKey privateKey;
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private String buying;

	public PlayStore() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		privateKey = keys.getPrivate();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), this);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		buying = sku;
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Ignores type and continuationToken and returns every owned item in one page; the real
	 * service answers by type and may page with a continuation token.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> signatures = new ArrayList<String>();
		for (String data : owned.values()) {
			signatures.add(sign(data));
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) == null ? 8 : 0;
	}

	/** The store's purchase screen closes: paid, or cancelled by the buyer. */
	public void answer(Activity activity, boolean paid) throws JSONException {
		Intent result = new Intent();
		if (paid) {
			// Purchase data here holds only productId and purchaseToken, and the token is the sku
			// itself; the real store's data also carries fields such as orderId, purchaseTime and
			// purchaseState, and its token is an opaque string.
			String data = new JSONObject().put("productId", buying).put("purchaseToken", buying).toString();
			owned.put(buying, data);
			result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
		}
		ShadowActivity shadow = shadowOf(activity);
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
				paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
	}

	private String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(privateKey);
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
