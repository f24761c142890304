/*
 * Loads purchase data through a billing client for two SKUs taken from string resources, and
 * reports a product list to a PurchaseListener. setListener starts the chain: it clears products
 * and builds the client on a background thread, with this object as its callback. When a() runs
 * and c_2.a(activity) passes, billingReady is set and PurchaseHistoryTask runs in the background.
 * That task feeds the list from billingClient.e() to WidgetPrefs, then posts the filtered entries
 * to the listener on the UI thread. Failures in the callbacks and in the task post null to the
 * listener.
 */
package net.mivira.android.sticker.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import c.b.a.a.a.h;
import c.b.a.a.a.i;

import java.util.ArrayList;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.util2.WidgetPrefs;

public class IapManager  implements c.b.a.a.a.c_2.c_3 {

    /**
     * Host activity: supplies the SKU strings, the context for the client and WidgetPrefs, and the
     * UI thread that listener calls are posted to.
     */
    private Activity activity;
    private c.b.a.a.a.c_2 billingClient;
    /**
     * The same list instance is handed to the listener; reloadProducts clears it and
     * PurchaseHistoryTask appends to it, so a listener holding the reference sees later changes.
     */
    public List<Product> products = new ArrayList<>();
    private PurchaseListener listener;
    /**
     * Set to true only in a(), once c_2.a(activity) passes, and never set back to false in this
     * class; launchPurchase and queryOwnedProducts act only after that.
     */
    private boolean billingReady = false;


    public IapManager(Activity a) {
        activity = a;
    }

    /**
     * Clears first so a reload does not append onto earlier results, then builds a fresh client in
     * the background; the load continues from the a() callback.
     */
    private void reloadProducts() {
        products.clear();
        new InitBillingTask().execute();
    }

    private boolean isBillingReady() {
        // d() is consulted only when the client exists and billingReady is set, so it is never
        // called on a null client; otherwise the result is false.
        return billingClient != null && billingReady ? billingClient.d() : false;
    }


    /**
     * Returns the entries from billingClient.a for the two resource SKUs, minus any whose b field
     * matches a string in billingClient.e(), ignoring case. For example, entries with b values X
     * and Y, with e() holding "x", leave only Y. Returns null when billing is not ready or when a
     * gives null or empty; if every entry matches, the result is an empty list rather than null.
     */
    private List<h> queryOwnedProducts() {
        List<h> skList = null;
        if (billingReady) {

            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(activity.getString(R.string.disable_ad_id));
            skuList.add(activity.getString(R.string.remove_limit_id));


            billingClient.f();
            List<String> purchasedSkus = billingClient.e();
            skList = billingClient.a(skuList);
            List<h> uskList = new ArrayList<>();

            if (skList != null && !skList.isEmpty()) {
                // Removal works on a copy so the index loop over skList is not disturbed; a second
                // match for an already removed entry does nothing.
                uskList.addAll(skList);
                for (int i = 0; i < skList.size(); i++) {
                    for (String sku : purchasedSkus) {
                        if (sku.equalsIgnoreCase(skList.get(i).b)) {
                            uskList.remove(skList.get(i));
                        }
                    }
                }

                return uskList;

            }
        } else {
            Log.e("IapManager", "Billing NOT available");
        }

        return null;
    }

    private void queryPurchaseHistory() {
        new PurchaseHistoryTask().execute();
    }


    /**
     * BILLING API
     */

    // BILLING For Disable Ad
    public void purchaseDisableAds() {
        launchPurchase(activity.getString(R.string.disable_ad_id));
    }
    // BILLING For Remove Limit
    public void purchaseRemoveLimit() {
        launchPurchase(activity.getString(R.string.remove_limit_id));
    }
    // BILLING callback for PurchaseHistory restored
    @Override
    public void b() {
        Log.e("IapManager", "Purchase History Restored");
    }


    /**
     * Registering a listener is what starts loading; each call rebuilds the client.
     */
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
        reloadProducts();
    }

    /**
     * When billing is not ready the request is dropped and the listener is not told.
     */
    private void launchPurchase(String sku) {
        if(isBillingReady()) {
            billingClient.a(activity, sku);
        }
    }

    /**
     * setListener must have run and InitBillingTask finished first, since billingClient is
     * assigned only there.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingClient.a(requestCode, resultCode, data);
    }

    @Override
    public void a(String purchaseId, i p) {
        // Both arguments are ignored; the history task runs again, reapplying e()'s list to
        // WidgetPrefs and appending entries to products.
        queryPurchaseHistory();
    }

    @Override
    public void a(int errorCode, Throwable error) {
        Log.e("IapManager", "Billing Error:" + errorCode);

            activity.runOnUiThread(() -> {
                if(listener != null) {
                    listener.onProductsLoaded(null);
                }
            });

    }
    @Override
    public void a() {
        Log.e("IapManager", "onBillingInitialized");
        // Only when this static check passes does loading continue; otherwise the listener gets
        // null.
        boolean isAvailable = c.b.a.a.a.c_2.a(activity);
        if(isAvailable) {
            billingReady = true;
            queryPurchaseHistory();
        } else {
            if(listener != null) {
                activity.runOnUiThread(() -> listener.onProductsLoaded(null));
            }
        }
    }

    /**
     * Copies b, p, c and d of the entry into sku, price, title and description.
     */
    private Product toProduct(h sk) {
        Product p = new Product();
        p.sku = sk.b;;
        p.price = sk.p;
        String currencyCode = sk.f;
        p.title = sk.c;
        p.description = sk.d;
        PurchaseType type = sk.e ? PurchaseType.SUBSCRIPTION : PurchaseType.NON_CONSUMABLE;
        return p;
    }


    /**
     * Assigns billingClient from the background thread and passes this object as the callback
     * whose a() continues the load.
     */
    class InitBillingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            billingClient = new c.b.a.a.a.c_2(activity,
                    "YOUR_LICENSE_KEY",
                    IapManager.this);
            return null;
        }
    }


    private class PurchaseHistoryTask extends AsyncTask<Void, Void, List<h>> {

        List<String> purchasedSkus = new ArrayList<>();

        @Override
        protected List<h> doInBackground(Void... params) {

            // When f() is false the task returns null, so the listener gets null. Otherwise
            // loadFlags reads the stored flags before e()'s list is applied, and then
            // queryOwnedProducts is called.
            boolean isReceiptReady = billingClient.f();
            if (isReceiptReady) {
                purchasedSkus = billingClient.e();
                WidgetPrefs prefs = new WidgetPrefs();
                prefs.loadFlags(activity);
                prefs.applyPurchases(activity, purchasedSkus);
                for (String p : purchasedSkus) {
                    Log.e("IapManager", "pur item " + p);
                }
            } else {
                return null;
            }

            return queryOwnedProducts();
        }

        @Override
        protected void onPostExecute(List<h> skDetails) {
            // Entries are appended without clearing products here; only reloadProducts clears it.
            if(skDetails != null) {
                for(h sku : skDetails) {
                    products.add(toProduct(sku));
                }


                    activity.runOnUiThread(() -> {
                        if (listener != null) {
                            listener.onProductsLoaded(products);
                        }
                    });


            } else {
                activity.runOnUiThread(() -> {
                    if(listener != null) {
                        listener.onProductsLoaded(null);
                    }
                });
            }
        }
    }

    /**
     * A null list means loading failed; a non-null list may be empty when every entry was filtered
     * out.
     */
    public interface PurchaseListener {
        void onProductsLoaded(List<Product> products);
    }

}
