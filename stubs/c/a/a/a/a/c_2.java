package c.a.a.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the billing library's client. There is no billing service here, so nothing is
 * ever bought: every check and purchase answers unpaid, and no key or setting changes that. Only
 * a test may mark a product bought, through markPurchasedForTest.
 */
public class c_2 {
    private static final Set<String> purchasedForTest = new HashSet<>();
    private BillingHandler handler;

    /**
     * The key is not checked: nothing here can verify a purchase with it.
     */
    public c_2(Context context, String licenseKey, BillingHandler handler) {
        this.handler = handler;
    }

    /**
     * Whether the product is bought.
     */
    public boolean c(String productId) {
        return purchasedForTest.contains(productId);
    }

    /**
     * Asks to buy the product. No billing service can sell it here, so the answer, also given to
     * the handler, is whether it was bought already.
     */
    public boolean a(Activity activity, String productId) {
        boolean purchased = c(productId);
        if (this.handler != null) {
            this.handler.a(productId, purchased);
        }
        return purchased;
    }

    /**
     * Releases the client; the handler hears nothing more.
     */
    public void e() {
        this.handler = null;
    }

    /**
     * For tests only: marks the product bought.
     */
    public static void markPurchasedForTest(String productId) {
        purchasedForTest.add(productId);
    }

    /**
     * For tests only: forgets every product marked bought.
     */
    public static void clearPurchasesForTest() {
        purchasedForTest.clear();
    }

    /**
     * Hears the answer to a purchase request.
     */
    public interface BillingHandler {
        void a(String productId, boolean purchased);
    }
}
