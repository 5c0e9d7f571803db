// Stand-in for the app's in-app billing helper classes (billing.utils), which the first commit lacks:
// only the members HomeActivity calls. One owned purchase: the product's sku and the purchase token.
package com.zalrebex.zangi.billing.utils;

public class PurchaseInfo {

    private final String sku;
    private final String token;

    public PurchaseInfo(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
