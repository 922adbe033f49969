// Stand-in for Google Play Billing library 1.x (not the real library), written from the app's calls.
// It always answers unpaid: setup succeeds, no purchase is owned and a purchase flow is cancelled.
// Products come from catalogue.json beside this file. Only test code may add to testOwned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers every call from catalogue.json and testOwned, never from the Play service, and checks no
 * connection, so calls made before startConnection succeed where the real client answers
 * SERVICE_DISCONNECTED.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    // Purchases the stand-in reports as owned. Empty unless a test adds to it; the stand-in never does.
    public static final List<Purchase> testOwned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener passes here, though the real builder throws IllegalArgumentException;
         * launchBillingFlow then fails with NullPointerException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // The answer arrives later on the main thread, as from the real service.
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Says OK for any feature, ignoring the argument, where the real client can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        int code = BillingResponse.OK;
        try {
            JSONArray catalogue = loadCatalogue();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject item = catalogue.getJSONObject(i);
                if (item.getString("type").equals(params.getType()) && params.getSkusList().contains(item.getString("sku"))) {
                    found.add(new SkuDetails(item.getString("sku"), item.getString("type"), item.getString("price"), item.optString("subscriptionPeriod")));
                }
            }
        } catch (IOException | JSONException e) {
            code = BillingResponse.ERROR;
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(responseCode, found);
            }
        });
    }

    /**
     * Owned means listed in testOwned with a catalogue entry of this type, never what Play has
     * cached.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        try {
            JSONArray catalogue = loadCatalogue();
            for (Purchase purchase : testOwned) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject item = catalogue.getJSONObject(i);
                    if (item.getString("sku").equals(purchase.getSku()) && item.getString("type").equals(skuType)) {
                        owned.add(purchase);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            return new Purchase.PurchasesResult(BillingResponse.ERROR, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    // No purchase screen: the flow ends cancelled, unless a test owns the product.
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : testOwned) {
            if (purchase.getSku().equals(params.getSku())) bought.add(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, bought);
                }
            }
        });
        return BillingResponse.OK;
    }

    private static JSONArray loadCatalogue() throws IOException, JSONException {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            if (in == null) throw new IOException("catalogue.json not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
        }
    }
}
