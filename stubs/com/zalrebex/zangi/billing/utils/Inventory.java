// Stand-in for the app's in-app billing helper classes (billing.utils), which the first commit lacks:
// only the members HomeActivity calls. What one inventory query found: product details and owned
// purchases, by sku.
package com.zalrebex.zangi.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, ProductDetails> details = new HashMap<>();
    private final Map<String, PurchaseInfo> purchases = new HashMap<>();

    void addPurchase(PurchaseInfo purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The details of sku, or null when the query found none. */
    public ProductDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** The owned purchase of sku, or null. */
    public PurchaseInfo getPurchase(String sku) {
        return purchases.get(sku);
    }
}
