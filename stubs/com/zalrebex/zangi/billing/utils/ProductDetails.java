// Stand-in for the app's in-app billing helper classes (billing.utils), which the first commit lacks:
// only the members HomeActivity calls. The store listing of one product. The stand-in has no store, so
// an Inventory it returns holds none of these.
package com.zalrebex.zangi.billing.utils;

public class ProductDetails {

    private final String sku;
    private final String price;
    private final String currencyCode;

    public ProductDetails(String sku, String price, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
