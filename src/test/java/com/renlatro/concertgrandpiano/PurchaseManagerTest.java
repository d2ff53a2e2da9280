/*
 * Drives PurchaseManager's static API against a BillingClient whose setOwnedPurchases decides what
 * a purchase query returns. Each call finishes before it returns, so its response code and the
 * matching Updated flag are checked right after it. The manager's state is static and shared by
 * both tests. That is why one test also covers acknowledgement, history and signature checks, and
 * the other covers product details, the purchase flow and release.
 */
package com.renlatro.concertgrandpiano;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;

// ReleaseBillingClient drops the manager's listeners for the rest of the process, so the test that
// releases runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private static final int OK = BillingClient.BillingResponseCode.OK;

    @After
    public void tearDown() {
        // Clears the owned purchases so a query in the next test finds none.
        BillingClient.setOwnedPurchases();
    }

    /**
     * Every test needs a connected client for the "premium" product first; a state code of OK
     * confirms the connection.
     */
    private static void connect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager.CreateBillingClient(activity, "premium");
        PurchaseManager.Connect();
        assertTrue(PurchaseManager.BillingClientStateResponseCodeUpdated);
        assertEquals(OK, PurchaseManager.BillingClientStateResponseCode);
    }

    /**
     * Builds a purchased "premium" purchase from JSON with the given order id and acknowledged
     * flag, plus a fixed signature string.
     */
    private static Purchase purchase(String orderId, boolean acknowledged) {
        return new Purchase("{\"productId\":\"premium\",\"orderId\":\"" + orderId + "\",\"purchaseToken\":\"token\","
                + "\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + ",\"acknowledged\":" + acknowledged + "}", "c2lnbmF0dXJl");
    }

    @Test
    public void checksAnOwnedPurchase() throws Exception {
        connect();
        // Empty order id: counted below as a promo purchase.
        BillingClient.setOwnedPurchases(purchase("", true));
        PurchaseManager.QueryPremiumPurchase();
        assertTrue(PurchaseManager.PremiumPurchaseChecked);
        assertFalse(PurchaseManager.ServiceDisconnectedOnQueryPremiumPurchase);
        assertEquals(Purchase.PurchaseState.PURCHASED, PurchaseManager.CheckPremiumPurchaseState());
        assertTrue("no order id: a promo code", PurchaseManager.IsPromoPurchase);
        // Already acknowledged here; the code is still OK.
        PurchaseManager.CheckAcknowledged();
        assertTrue(PurchaseManager.AcknowledgePurchaseResponseCodeUpdated);
        assertEquals(OK, PurchaseManager.AcknowledgePurchaseResponseCode);
        PurchaseManager.QueryPremiumPurchaseHistoryAsync();
        assertTrue(PurchaseManager.PurchaseHistoryResponseCodeUpdated);
        assertEquals("premium", PurchaseManager.PremiumPurchaseHistoryRecord.getSku());

        // Replaced directly with an unacknowledged purchase that has an order id, so
        // CheckAcknowledged has one to acknowledge.
        PurchaseManager.PremiumPurchase = purchase("GPA.1", false);
        PurchaseManager.CheckPremiumPurchaseState();
        assertFalse(PurchaseManager.IsPromoPurchase);
        PurchaseManager.CheckAcknowledged();
        assertEquals(OK, PurchaseManager.AcknowledgePurchaseResponseCode);

        // A key that isn't base64 fails. So does a freshly generated RSA key, which cannot match
        // the purchase's signature.
        assertFalse(PurchaseManager.VerifyPurchase("not base64 !"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        assertFalse(PurchaseManager.VerifyPurchase(publicKey));
    }

    @Test
    public void premiumPurchaseIsUnpaid() {
        connect();
        PurchaseManager.GetPremiumProductSkuDetails();
        assertTrue(PurchaseManager.SkuDetailsResponseCodeUpdated);
        assertEquals(OK, PurchaseManager.SkuDetailsResponseCode);
        assertEquals("premium", PurchaseManager.PremiumSkuDetails.getSku());

        // The purchase flow doesn't complete in this environment, so the purchases-updated code is
        // USER_CANCELED while the connection stays OK.
        PurchaseManager.PurchasePremiumProduct();
        assertTrue(PurchaseManager.BillingClientStateResponseCodeUpdated);
        assertEquals(OK, PurchaseManager.BillingClientStateResponseCode);
        assertTrue(PurchaseManager.PurchasesUpdatedResponseCodeUpdated);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, PurchaseManager.PurchasesUpdatedResponseCode);

        // With nothing owned, the query still counts as checked but leaves PremiumPurchase null;
        // history likewise has no record.
        PurchaseManager.QueryPremiumPurchase();
        assertTrue(PurchaseManager.PremiumPurchaseChecked);
        assertNull(PurchaseManager.PremiumPurchase);
        PurchaseManager.QueryPremiumPurchaseHistoryAsync();
        assertEquals(OK, PurchaseManager.PurchaseHistoryResponseCode);
        assertNull(PurchaseManager.PremiumPurchaseHistoryRecord);

        // Release resets every Updated flag, the checked flag and the cached product details.
        PurchaseManager.ReleaseBillingClient();
        assertFalse(PurchaseManager.BillingClientStateResponseCodeUpdated);
        assertFalse(PurchaseManager.SkuDetailsResponseCodeUpdated);
        assertFalse(PurchaseManager.PurchasesUpdatedResponseCodeUpdated);
        assertFalse(PurchaseManager.PremiumPurchaseChecked);
        assertNull(PurchaseManager.PremiumSkuDetails);
    }
}
