/*
 * Wraps a Play Billing client for one activity and reports its results to a
 * BillingUpdatesListener. The constructor builds the client with this object as its purchase
 * listener and starts the connection. When setup succeeds, the listener first hears that setup
 * finished and then gets the owned purchases. A purchase launch that is refused at once and a
 * later failed purchase update both end in onBillingFailed.
 */
package com.DalvoVan;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onBillingFailed(int error);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    // The setup callback comes later through the main looper, after the caller holds this object.
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) routes every purchase result to onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingResponse.OK) {
                    // Setup is announced before the purchase query, so the listener sees
                    // onBillingClientSetupFinished first and the owned purchases after it.
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                } else {
                    // Any other code is only logged: the listener hears nothing and no reconnect
                    // is tried.
                    Log.w("SRPBilling", "Billing setup failed: " + responseCode);
                }
            }
        });
    }

    public boolean areSubscriptionsSupported() {
        // isFeatureSupported returns a response code, and any code but OK counts as not supported.
        return mBillingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS) == BillingResponse.OK;
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    // oldSkus (subscription upgrade) is not passed on: the only caller passes null.
    public void initiatePurchaseFlow(String skuId, ArrayList<String> oldSkus, String billingType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        // The returned code covers only the launch; the outcome of the purchase itself arrives
        // later in onPurchasesUpdated.
        int responseCode = mBillingClient.launchBillingFlow(mActivity, params);
        if (responseCode != BillingResponse.OK) {
            mBillingUpdatesListener.onBillingFailed(responseCode);
        }
    }

    // Owned purchases, in-app and subscriptions; an empty list when none.
    private void queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();

        Purchase.PurchasesResult result = mBillingClient.queryPurchases(SkuType.INAPP);
        // A failed in-app query adds nothing and is not reported, so the listener may get a
        // partial or empty list.
        if (result.getResponseCode() == BillingResponse.OK) {
            purchases.addAll(result.getPurchasesList());
        }

        // Subscriptions are queried only where the feature is supported, and their purchases
        // follow the in-app ones in the list.
        if (areSubscriptionsSupported()) {
            result = mBillingClient.queryPurchases(SkuType.SUBS);
            if (result.getResponseCode() == BillingResponse.OK) {
                purchases.addAll(result.getPurchasesList());
            }
        }

        mBillingUpdatesListener.onPurchasesUpdated(purchases);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK code with a null list is also treated as a failure, so any non-OK code, a
        // cancelled purchase included, reaches onBillingFailed.
        if (responseCode == BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            mBillingUpdatesListener.onBillingFailed(responseCode);
        }
    }
}
