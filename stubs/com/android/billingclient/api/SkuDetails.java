// Stand-in for Google Play Billing library 1.x (not the real library): a product from catalogue.json.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String type, String price, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    // ISO 8601 period such as "P1Y"; "" for in-app products.
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
