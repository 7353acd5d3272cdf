/*
 * Runs T store in-app purchases by starting TStoreActivity and tracking each product's state in
 * the "PurchasingStates" SharedPreferences file. Static fields hold the Activity, the PostCallback
 * and the one product id currently in play, sPid. The purchase path is unlock, then start(pid),
 * then start(), which writes PENDING and launches the activity on the main thread. The static
 * listener, handed to TStoreActivity during init, turns SDK results into stored states and
 * inherited onSuccessfull or onFail reports. It always attributes them to whatever sPid was last
 * set.
 */
package com.telvinix.purchase.tstore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.feelingk.iap.IAPLib;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

public class TStorePurchase extends AndroidPurchase {
    private static final String TAG = "TStore";

    /**
     * Used by the static listener and fail() to reach the inherited result-reporting methods.
     */
    public static final TStorePurchase instance = new TStorePurchase();

    private static final String PURCHASINGSTATES = "PurchasingStates";
    private static PostCallback sCallback = null;
    private static Activity sActivity;
    /**
     * Only one product is tracked at a time: every listener callback and fail() report against
     * this value, so starting another purchase redirects later results to the new id.
     */
    private static String sPid;

    @Override
    public void consume(String productId) {
        setAvailable(productId);
    }

    @Override
    public void dispose() {
    }

    public void init(Activity activity, PostCallback callback,
            Map<String, String> arguments) {
        // With null arguments nothing is stored, so sActivity and sCallback stay null, start()
        // only logs, and methods that read preferences would have no Activity.
        if (arguments != null) {
            String aid = arguments.get("aid");
            String purchaseId = arguments.get("purchaseId");
            String purchase_title = arguments.get("purchaseTitle");
            String purchase_message = arguments.get("purchaseMessage");
            String cancel_title = arguments.get("cancelTitle");
            String cancel_message = arguments.get("cancelMessage");
            init(aid, purchaseId, activity, callback, purchase_title, purchase_message, cancel_title, cancel_message);
        }
    }

    /**
     * PENDING and AVAILABLE both count as not purchased; an unknown id defaults to AVAILABLE.
     */
    public boolean isPurchased(String productId) {
        SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, 0);
        int mState = settings.getInt(productId, mStates.AVAILABLE.ordinal());
        return mState == mStates.PURCHASED.ordinal();
    }

    public void purchaseCurrency(final Map<String, String> arguments) {
        unlock(arguments);
    }

    public void resume() {
    }

    /**
     * Purchase dialog text is refreshed from the arguments before every start; null arguments
     * start nothing.
     */
    public void unlock(final Map<String, String> arguments) {
        if(arguments != null) {
            String purchase_title = arguments.get("purchaseTitle");
            String purchase_message = arguments.get("purchaseMessage");
            setPurchaseMessages(purchase_title, purchase_message);
            String purchaseId = arguments.get("purchaseId");
            start(purchaseId);
        }
    }

    /**
     * Static so it can be passed to TStoreActivity.initSettings; its callbacks read sActivity and
     * sPid, so they rely on init having run.
     */
    private static IAPLib.OnClientListener sClientListener = new IAPLib.OnClientListener() {

        @Override
        public Boolean onItemQueryComplete() {
            Log.w(TAG, "onItemQueryComplete");
            return true;
        }

        @Override
        public void onItemPurchaseComplete() {
            Log.w(TAG, "Purchase complete");
            // The state is stored as PURCHASED before the activity closes and success is reported,
            // so isPurchased is already true when listeners hear of the success.
            SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(sPid, mStates.PURCHASED.ordinal());
            editor.commit();

            TStoreActivity.close();
            instance.onSuccessfull(sPid);
        }

        @Override
        public void onItemAuthInfo(ItemAuthInfo itemAuth) {
            // The token bytes are turned into a String with the platform default charset only for
            // logging.
            if (itemAuth.pToken != null)
                Log.w(TAG, new String(itemAuth.pToken));
        }

        @Override
        public void onError(int error_category, int error_code) {
            Log.w(TAG, String.format("onError(%d, %d)", error_category, error_code));
            // Any SDK error turns the PENDING entry back to AVAILABLE, then reports error_category
            // as the failure code; error_code is only logged.
            setAvailable(sPid);
            instance.onFail(sPid, error_category);
        }

        @Override
        public void onItemUseQuery(ItemUse itemUse) {
        }

        @Override
        public void onWholeQuery(ItemAuth[] itemAuths) {
        }

        @Override
        public void onDlgError() {
            Log.w(TAG, "onDlgError");
            TStoreActivity.setAvailableAndClose();
        }

        @Override
        public void onDlgPurchaseCancel() {
            // This and the other cancel-style callbacks report nothing here and only ask
            // TStoreActivity to show its cancel dialog.
            Log.w(TAG, "onDlgPurchaseCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        @Override
        public void onJoinDialogCancel() {
            Log.w(TAG, "onJoinDialogCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        @Override
        public void onDlgAutoPurchaseInfoCancel() {
            Log.w(TAG, "onDlgAutoPurchaseInfoCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        @Override
        public void onPurchaseDismiss() {
            Log.w(TAG, "onPurchaseDismiss");
            TStoreActivity.showCancelPurchaseDialog();
        }
    };

    /**
     * sPid is assigned even when pid is null or empty, but only a non-empty pid is forwarded to
     * TStoreActivity.
     */
    private static void init(String aid, String pid, Activity activity, PostCallback callback,
            String purchase_title, String purchase_message, String cancel_title, String cancel_message) {
        sActivity = activity;
        sCallback = callback;
        sPid = pid;
        TStoreActivity.initSettings(aid, sClientListener);
        setMessages(purchase_title, purchase_message, cancel_title, cancel_message);
        if (pid != null && pid.length() > 0) {
            TStoreActivity.setPid(pid);
        }
    }

    private static void setMessages(String purchase_title, String purchase_message, String cancel_title, String cancel_message) {
        TStoreActivity.setMessages(purchase_title, purchase_message, cancel_title, cancel_message);
    }

    private static void setPurchaseMessages(String purchase_title, String purchase_message) {
        TStoreActivity.setPurchaseMessages(purchase_title, purchase_message);
    }

    /**
     * PENDING is committed before the activity is posted, so a crash mid-purchase leaves the
     * product not purchased. FLAG_ACTIVITY_NEW_TASK lets the activity start from the stored
     * Activity's context.
     */
    private static void start() {
        if (sActivity != null && sCallback != null) {
            SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(sPid, mStates.PENDING.ordinal());
            editor.commit();

            sCallback.postToMainThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(sActivity, TStoreActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sActivity.startActivity(intent);
                }
            });
        } else
            Log.w(TAG,"can't start");
    }

    private static void setPid(String pid) {
        sPid = pid;
        TStoreActivity.setPid(pid);
    }

    /**
     * An empty id is rejected before sPid changes, so a failed call leaves the previous product in
     * place.
     */
    private static void start(String pid) {
        if (pid == null || pid.length() == 0) {
            Log.e(TAG, "start(pid) : pid is empty");
            return;
        }

        setPid(pid);
        start();
    }

    private static void setAvailable(String pid) {
        SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pid, mStates.AVAILABLE.ordinal());
        editor.commit();
    }

    /**
     * Stored ordinals are AVAILABLE 0, PENDING 1 and PURCHASED 2; the order must stay fixed for
     * existing saved values to keep their meaning.
     */
    private enum mStates{ AVAILABLE, PENDING, PURCHASED};

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    /**
     * Reports a failure for the current sPid with DEFAULT_ERROR_CODE without touching its stored
     * state, so a PENDING entry stays PENDING.
     */
    public static void fail() {
        instance.onFail(sPid, DEFAULT_ERROR_CODE);
    }
}
