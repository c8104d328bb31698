/*
 * Stand-in for the store's billing service, which this build does not have: every purchase is
 * answered as not paid. Only tests may set paid, to follow the paid path.
 */
package stubs.billing;

import android.os.Handler;
import android.os.Looper;

public class BillingStandIn {

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    static boolean paid = false;

    public static void purchase(String productId, PurchaseListener listener) {
        boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(productId, answer));
    }
}
