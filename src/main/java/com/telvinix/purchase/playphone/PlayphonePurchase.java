/*
 * Sends purchase requests to the PSGN billing SDK and keeps each product's purchase state in the
 * "PlayphonePurchases" SharedPreferences file. init must run first, because it stores the Activity
 * and PostCallback that every other method reads. Billing callbacks are registered only once SDK
 * init succeeds. startPurchase lets one purchase run at a time through sPendingFlag. The four
 * PSGNBillingInterface callbacks each clear that flag, write the stored state where one applies,
 * and report through the inherited onSuccessfull, onFail or onAlreadyPurchased.
 */
package com.telvinix.purchase.playphone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.Map;

public class PlayphonePurchase extends AndroidPurchase implements PSGNBillingInterface {
    public static final String TAG = "TelvinixPlayphonePurchase";
    /**
     * Item id used by onCancel and onSuccess when the SDK result has no item id; onSuccess then
     * stores PURCHASED under this key, while onFail uses its own fallback text.
     */
    private static final String INVALID_ITEM_ID = "__UNKNOWN_ID__";
    /**
     * Single object handed to PSGN.setBilling in the init success handler, so SDK billing
     * callbacks arrive on this instance.
     */
    public static final PlayphonePurchase instance = new PlayphonePurchase();

    public void unlock(final Map<String, String> arguments) {
        startPurchase(arguments);
    }
    public void purchaseCurrency(final Map<String, String> arguments) {
        startPurchase(arguments);
    }

    /**
     * A product never written defaults to AVAILABLE, so unknown ids report false; states are
     * stored as enum ordinals, so reordering mStates would change what stored values mean.
     */
    public boolean isPurchased(String productId) {
        SharedPreferences settings = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, 0);
        int state = settings.getInt(productId, mStates.AVAILABLE.ordinal());
        return (state == mStates.PURCHASED.ordinal());
    }

    /**
     * Consuming writes AVAILABLE rather than removing the key, so a later isPurchased returns
     * false; commit writes synchronously before returning.
     */
    public void consume(String productId) {
        SharedPreferences settings = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(productId, mStates.AVAILABLE.ordinal());
        editor.commit();
    }
    
    /**
     * Set only in the init success handler; until then showIcon and login do nothing.
     */
    private static boolean sInited = false;
    private static Activity sActivity = null;
    
    public void init(Activity activity, PostCallback callback, Map<String, String> arguments) {
        sActivity = activity;
        mCallback = callback;
        
        String secretKey = arguments.get("secretKey");
        // A missing or blank key is only logged, and the value, even null, is still passed to the
        // SDK below.
        if (secretKey == null || secretKey.trim().length() == 0)
            Log.e(TAG,"Invalid playphone secret key");
        
        PSGN.setProperty( PSGNConst.PROPERTY_SECRET_KEY, secretKey, sActivity );
        
        // Gravity flags are OR-ed into one bitmask and passed as its decimal string, placing the
        // icon at the bottom-left.
        PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.LEFT | Gravity.BOTTOM), sActivity);
        PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, sActivity);
        
        PSGN.init(sActivity, new PSGNHandler() {

            // On failure setBilling is never called and sInited stays false, so icon and login
            // requests are skipped and no billing callbacks reach this class.
            public void onFail(HashMap<String, Object> result) {
                Log.w(TAG,"Playphone SDK init failed, continuing in offline mode");

            }

            public void onComplete(HashMap<String, Object> result) {
                Log.d(TAG, "PSGN init completed, showing the icon!");
                // Billing is registered before sInited is set and the icon is shown, so purchase
                // results can be delivered as soon as the SDK is ready.
                PSGN.setBilling(PlayphonePurchase.instance);
                sInited = true;
                showIcon(true);
                login();
            }
            
        });
    }
    
    public void resume() {
    }
    
    public void dispose() {
    }
    
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    private PostCallback mCallback;
    
    private static final String PLAYPHONE_PURCHASES = "PlayphonePurchases";
    /**
     * True from the moment startPurchase accepts a request until one of onCancel, onFail,
     * onRestore or onSuccess clears it.
     */
    private static boolean sPendingFlag = false;


    private enum mStates{ AVAILABLE, PURCHASED};
    
    /**
     * A cancel goes through the same inherited failure report as onFail, distinguished only by
     * CANCEL_ERROR_CODE.
     */
    public void onCancel(HashMap<String, Object> info) {
        sPendingFlag = false;
        
        Object obj = info.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        String itemId = obj == null ? INVALID_ITEM_ID : obj.toString(); 
        
        Log.d(TAG, "Canceled. Item id:  "+ itemId);
        
        onFail(itemId, CANCEL_ERROR_CODE);
    }

    public void onFail(HashMap<String, Object> info) {
        sPendingFlag = false;
        
        Log.d(TAG, "Failed");
        
        Object obj = info.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        String itemId = obj == null ? "UNKNOWN ITEM ID" : obj.toString();
        onFail(itemId, DEFAULT_ERROR_CODE);
    }

    /**
     * Restore stores PURCHASED just like onSuccess but reports through onAlreadyPurchased; unlike
     * the other callbacks it reads the item id without a fallback.
     */
    public void onRestore(HashMap<String, Object> info) {
        sPendingFlag = false;
        
        Log.d(TAG, "Restored");
        String pid = info.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID).toString();
        
        SharedPreferences settings = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pid, mStates.PURCHASED.ordinal());
        editor.commit();
        
        onAlreadyPurchased(pid);
    }

    public void onSuccess(HashMap<String, Object> info) {
        sPendingFlag = false;
        
        Object obj = info.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        String pid = obj == null ? INVALID_ITEM_ID : obj.toString();
        SharedPreferences settings = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pid, mStates.PURCHASED.ordinal());
        editor.commit();
        
        Log.d(TAG,"Success");
        
        onSuccessfull(pid);
    }
    
    /**
     * Passing true sets three debug and test properties; passing false resets only two of them, so
     * "TEST_BILLING" keeps its last value.
     */
    @Override
    public void toggleDebugPurchase(boolean flag) {
        super.toggleDebugPurchase(flag);

        if(flag) {
            PSGN.setProperty("GXDEBUG", "1", sActivity);
            PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "1", sActivity);
            PSGN.setProperty("TEST_BILLING", "purchased", sActivity);
        } else {
            PSGN.setProperty("GXDEBUG", "0", sActivity);
            PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "0", sActivity);
        }
    }
    
    /**
     * While a purchase is pending, new requests are dropped without any callback; the id is read
     * on the calling thread and the SDK purchase action runs later on the main thread via
     * mCallback, with a null id sent if "purchaseId" is absent.
     */
    private void startPurchase(final Map<String, String> arguments) {
        if (!sPendingFlag) {
            final String purchaseId = arguments.get("purchaseId");
            sPendingFlag = true;
            
            mCallback.postToMainThread(
                    new Runnable() {
                        public void run() {
                            Log.d(TAG,"Try to buy");
                            HashMap<String, Object> values = new HashMap<String, Object>();
                            
                            values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, purchaseId);
                            
                            PSGN.doAction(PSGNConst.PSGN_PURCHASE, values );
                        }
                    });
        }
    }
    
    /**
     * Static so it can be called without the instance; it has no effect before SDK init completes.
     */
    public static void showIcon(boolean v) {
        if (sInited) {
            if (v)
                PSGN.doAction(PSGNConst.PSGN_SHOW_ICON);
            else 
                PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);
        }
    }
    
    public static void login() {
        if (sInited) {
            PSGN.doAction(PSGNConst.PSGN_LOGIN);
        }
    }
    
}
