// Stand-in for the app's in-app billing helper classes (billing.utils), which the first commit lacks:
// only the members HomeActivity calls. There is no store behind it and it answers UNPAID: setup
// succeeds, an inventory query finds no product details and no purchase, and consuming a purchase that
// is not owned fails. Only a test may make a purchase owned, through addOwnedPurchaseForTest.
// Query and consume results are delivered on the main thread, after the call returns.
package com.zalrebex.zangi.billing.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    /** Thrown when an asynchronous operation is started, or the helper disposed, while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface SetupListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(PurchaseInfo purchase, BillingResult result);
    }

    /** Purchases that tests have made owned; no other code adds to it. */
    private static final List<PurchaseInfo> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String asyncOperation;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the purchase owned, so queries report it until it is consumed. */
    public static void addOwnedPurchaseForTest(PurchaseInfo purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /** For tests only: no purchase is owned any more. */
    public static void clearOwnedPurchasesForTest() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
    }

    public void startSetup(SetupListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "ready; no store is behind this helper"));
        }
    }

    /** Reports the owned purchases; no product details, since there is no store to list them. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryListener listener) throws IabAsyncInProgressException {
        startAsync("inventory query");
        final Inventory inventory = new Inventory();
        final int owned;
        synchronized (ownedPurchases) {
            for (PurchaseInfo purchase : ownedPurchases) {
                inventory.addPurchase(purchase);
            }
            owned = ownedPurchases.size();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(new BillingResult(BillingResult.RESPONSE_OK, "inventory read, " + owned + " purchase(s) owned"), inventory);
                }
            }
        });
    }

    /** Consumes an owned purchase (it is owned no more); a purchase that is not owned fails. */
    public void consumeAsync(final PurchaseInfo purchase, final ConsumeListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        boolean consumed;
        synchronized (ownedPurchases) {
            consumed = ownedPurchases.remove(purchase);
        }
        final BillingResult result = consumed
                ? new BillingResult(BillingResult.RESPONSE_OK, "consumed " + purchase.getSku())
                : new BillingResult(BillingResult.RESPONSE_ITEM_NOT_OWNED, purchase.getSku() + " is not owned");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Nothing is bound, so nothing is released; it refuses while an operation is still pending. */
    public synchronized void dispose() throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("dispose refused: " + asyncOperation + " is still pending");
        }
    }

    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException(operation + " refused: " + asyncOperation + " is still pending");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }
}
