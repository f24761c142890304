// Stand-in for the in-app billing library's client, under the names this app's code uses (not
// served by a registry; a billing service is not rebuilt). It answers unpaid: the store lists no
// product and the user owns none unless a test adds one to LISTED or OWNED, and every purchase fails.
package c.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /** Products the store lists. */
    public static final List<h> LISTED = new ArrayList<>();
    /** Product ids the user owns. */
    public static final List<String> OWNED = new ArrayList<>();

    /** Error code a purchase reports: the store took no payment. */
    public static final int PURCHASE_NOT_PAID = 1;

    private final c_3 handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean initialized;

    /** Connects to the store; the handler hears of it on the main thread. */
    public c_2(Context context, String licenseKey, c_3 handler) {
        this.handler = handler;
        mainHandler.post(() -> {
            initialized = true;
            handler.a();
        });
    }

    /** Whether the store's billing service is on this device. */
    public static boolean a(Context context) {
        return true;
    }

    /** Whether purchases can be made. */
    public boolean d() {
        return initialized;
    }

    /** Loads the owned purchases from the store; false when not connected. */
    public boolean f() {
        return initialized;
    }

    /** Ids of the owned products. */
    public List<String> e() {
        return new ArrayList<>(OWNED);
    }

    /** Details of the listed products among the given ids. */
    public List<h> a(List<String> productIds) {
        List<h> details = new ArrayList<>();
        for (h product : LISTED) {
            if (productIds.contains(product.b)) {
                details.add(product);
            }
        }
        return details;
    }

    /** Starts a purchase; it is never paid, so the handler hears of an error. */
    public boolean a(Activity activity, String productId) {
        mainHandler.post(() -> handler.a(PURCHASE_NOT_PAID, null));
        return false;
    }

    /** Takes the result of the store's purchase screen, which this stand-in never opens. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Billing events: b history restored, a(id, details) purchased, a(code, error) error, a() ready. */
    public interface c_3 {
        void b();

        void a(String productId, i details);

        void a(int errorCode, Throwable error);

        void a();
    }
}
