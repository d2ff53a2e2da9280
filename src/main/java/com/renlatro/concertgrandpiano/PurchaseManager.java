/*
 * Static facade over the billing client for one premium in-app product. Most public calls post
 * their work to the activity's UI thread and return at once. Results land in public volatile
 * fields: most asynchronous calls clear an Updated flag first, and a listener later stores the
 * response code and sets that flag, so callers poll the flags. The expected order is
 * CreateBillingClient, then Connect, then queries. PurchasePremiumProduct needs PremiumSkuDetails,
 * and the check, acknowledge and verify calls need PremiumPurchase.
 */
package com.renlatro.concertgrandpiano;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class PurchaseManager{
    /**
     * Set by the purchase-update listener or by QueryPremiumPurchase, and null until then;
     * CheckPremiumPurchaseState, CheckAcknowledged and VerifyPurchase dereference it, so it must
     * be set before they run.
     */
    public static volatile Purchase PremiumPurchase;
    public static volatile SkuDetails PremiumSkuDetails;
    public static volatile PurchaseHistoryRecord PremiumPurchaseHistoryRecord;
    /**
     * Set by CheckPremiumPurchaseState when a purchased premium item has a null or empty order ID.
     */
    public static volatile boolean IsPromoPurchase;
    /**
     * Completion flag for QueryPremiumPurchase; it turns true once the query ends, whether or not
     * the service was connected.
     */
    public static volatile boolean PremiumPurchaseChecked;

    /**
     * Each response code is paired with an Updated flag. Read a code only after its flag is true,
     * because the helpers write the code before the flag.
     */
    public static volatile int BillingClientStateResponseCode;
    public static volatile int PurchasesUpdatedResponseCode;
    public static volatile int PurchaseHistoryResponseCode;
    public static volatile int SkuDetailsResponseCode;
    public static volatile int AcknowledgePurchaseResponseCode;
    public static volatile boolean BillingClientStateResponseCodeUpdated;
    public static volatile boolean PurchasesUpdatedResponseCodeUpdated;
    public static volatile boolean PurchaseHistoryResponseCodeUpdated;
    public static volatile boolean SkuDetailsResponseCodeUpdated;
    public static volatile boolean AcknowledgePurchaseResponseCodeUpdated;

    /**
     * True when the last QueryPremiumPurchase found the service disconnected.
     */
    public static volatile boolean ServiceDisconnectedOnQueryPremiumPurchase;

    private static volatile Activity activity;
    /**
     * Assigned, used and nulled inside runnables posted to the UI thread.
     */
    private static BillingClient bc;
    private static volatile String premiumProductId;

    private static BillingClientStateListener billingClientStateListener;
    private static PurchasesUpdatedListener purchasesUpdatedListener;
    private static PurchaseHistoryResponseListener purchaseHistoryResponseListener;
    private static SkuDetailsResponseListener skuDetailsResponseListener;
    private static AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    static {
            // The listeners are built once, when the class loads, and are reused by every client
            // and query.
            billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                PurchaseManager.updateBillingClientStateState(result.getResponseCode());
            }
            @Override
            public void onBillingServiceDisconnected() {
                // On disconnect the client reconnects at once if it is not ready. Connect clears
                // the state flag, so pollers wait for the new setup result.
                if(!bc.isReady()) {
                    Connect();
                }
            }
        };

        skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                int responseCode = result.getResponseCode();
                // Only an OK result with a non-empty list is searched. On any other result,
                // PremiumSkuDetails keeps the null that GetPremiumProductSkuDetails set, yet the
                // response code is still published.
                if(responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() != 0) {
                    for(SkuDetails skuDetails : skuDetailsList) {
                        // Only the SKU equal to the premium product ID is kept, and the first
                        // match wins.
                        if(skuDetails.getSku().equals(premiumProductId)) {
                            PremiumSkuDetails = skuDetails;
                            break;
                        }
                    }
                }
                PurchaseManager.updateSkuDetailsState(responseCode);
            }
        };

        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                int responseCode = result.getResponseCode();
                // Fires after the billing flow. An OK result whose list holds the premium SKU sets
                // PremiumPurchase; any other result only publishes its code.
                if(responseCode == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() != 0) {
                    for(Purchase purchase : purchases) {
                        if (purchase.getSku().equals(premiumProductId)) {
                            PremiumPurchase = purchase;
                            break;
                        }
                    }
                }
                PurchaseManager.updatePurchasesUpdatedState(responseCode);
            }
        };

        purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                int responseCode = result.getResponseCode();
                // Same search as the other listeners; PremiumPurchaseHistoryRecord stays null
                // unless the premium SKU is in the answer.
                if(responseCode == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null && purchaseHistoryRecordList.size() != 0) {
                    for(PurchaseHistoryRecord phr : purchaseHistoryRecordList) {
                        if(phr.getSku().equals(premiumProductId)){
                            PremiumPurchaseHistoryRecord = phr;
                            break;
                        }
                    }
                }
                PurchaseManager.updatePurchaseHistoryState(responseCode);
            }
        };

        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                PurchaseManager.acknowledgePurchaseState(result.getResponseCode());
            }
        };
    }

    /**
     * Must run before any other call, since they all use activity or the client. The client is
     * built on the UI thread with pending purchases enabled and the purchase-update listener
     * attached. Calls made afterwards from the same thread that post to the UI thread run after
     * this build.
     */
    public static void CreateBillingClient(Activity activity, String productId) {
        PurchaseManager.activity = activity;
        PurchaseManager.premiumProductId = productId;
        PurchaseManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bc = BillingClient.newBuilder(PurchaseManager.activity)
                        .enablePendingPurchases()
                        .setListener(purchasesUpdatedListener)
                        .build();
            }
        });
    }

    public static void Connect() {
        BillingClientStateResponseCodeUpdated = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result arrives in the state listener, which stores the code and sets
                // BillingClientStateResponseCodeUpdated.
                bc.startConnection(billingClientStateListener);
            }
        });
    }

    public static void GetPremiumProductSkuDetails() {
        SkuDetailsResponseCodeUpdated = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the UI thread just before the query, so a failed lookup leaves it
                // null instead of stale.
                PremiumSkuDetails = null;
                List<String> skuList = new ArrayList<>();
                skuList.add(premiumProductId);
                // Asks only for the premium product ID, as a one-time in-app product.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                bc.querySkuDetailsAsync(params, skuDetailsResponseListener);
            }
        });
    }

    /**
     * Needs PremiumSkuDetails from a successful GetPremiumProductSkuDetails. Two results come
     * back: the launch result, stored as the billing-client-state code, and later the purchase
     * outcome, through the purchase-update listener.
     */
    public static void PurchasePremiumProduct() {
        BillingClientStateResponseCodeUpdated = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared just before launch, so a code from an earlier flow is not read as this
                // one's.
                PurchasesUpdatedResponseCodeUpdated = false;
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(PremiumSkuDetails).build();
                BillingResult result = bc.launchBillingFlow(activity, flowParams);
                // The launch result reuses the billing-client-state fields and overwrites any
                // connection result stored there.
                updateBillingClientStateState(result.getResponseCode());
            }
        });
    }

    /**
     * Runs a synchronous query of cached purchases on the UI thread; PremiumPurchaseChecked turns
     * true when it ends.
     */
    public static void QueryPremiumPurchase(){
        PremiumPurchaseChecked = false;
        PremiumPurchase = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult pr = bc.queryPurchases(BillingClient.SkuType.INAPP);
                ServiceDisconnectedOnQueryPremiumPurchase = false;
                // Any code other than SERVICE_DISCONNECTED, error codes included, counts as a
                // finished query, and the list is searched only when it is present.
                if(pr.getResponseCode() != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    List<Purchase> purchaseList = pr.getPurchasesList();
                    if(purchaseList != null && purchaseList.size() > 0) {
                        for(Purchase purchase : purchaseList) {
                            if(purchase.getSku().equals(premiumProductId)) {
                                PremiumPurchase = purchase;
                                break;
                            }
                        }
                    }
                    PremiumPurchaseChecked = true;
                }
                else{
                    // Lets the caller tell a disconnect apart from having no premium purchase,
                    // since PremiumPurchase is null in both cases.
                    ServiceDisconnectedOnQueryPremiumPurchase = true;
                    PremiumPurchaseChecked = true;
                }
            }
        });
    }

    public static void QueryPremiumPurchaseHistoryAsync() {
        PurchaseHistoryResponseCodeUpdated = false;
        // Cleared first, so the record is null unless the listener finds the premium SKU in the
        // history.
        PremiumPurchaseHistoryRecord = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bc.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryResponseListener);
            }
        });
    }

    /**
     * Returns the state code of PremiumPurchase, which must be non-null. A PURCHASED purchase with
     * a non-empty order ID returns early with IsPromoPurchase false; with a null or empty order ID
     * it sets IsPromoPurchase and still returns PURCHASED.
     */
    public static int CheckPremiumPurchaseState() {
        int state = PremiumPurchase.getPurchaseState();
        // Reset on every call, so any state other than PURCHASED reports false.
        IsPromoPurchase = false;
        if(state == Purchase.PurchaseState.PURCHASED) {
            String orderId = PremiumPurchase.getOrderId();
            if(orderId != null && !orderId.isEmpty()){
                return state;
            }
            else{
                IsPromoPurchase = true;
            }
        }
        return state;
    }

    public static void CheckAcknowledged() {
        AcknowledgePurchaseResponseCodeUpdated = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An already acknowledged purchase publishes OK directly without a request;
                // otherwise the token is sent and the listener publishes the code.
                if(PremiumPurchase.isAcknowledged()) acknowledgePurchaseState(BillingClient.BillingResponseCode.OK);
                else{
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(PremiumPurchase.getPurchaseToken()).build();
                    bc.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
                }
            }
        });
    }

    /**
     * Each of these helpers stores the code before raising its flag, and pollers rely on that
     * order.
     */
    private static void updateBillingClientStateState(int responseCode) {
        BillingClientStateResponseCode = responseCode;
        BillingClientStateResponseCodeUpdated = true;
    }

    private static void updateSkuDetailsState(int responseCode) {
        SkuDetailsResponseCode = responseCode;
        SkuDetailsResponseCodeUpdated = true;
    }

    private static void updatePurchasesUpdatedState(int responseCode) {
        PurchasesUpdatedResponseCode = responseCode;
        PurchasesUpdatedResponseCodeUpdated = true;
    }

    private static void updatePurchaseHistoryState(int responseCode) {
        PurchaseHistoryResponseCode = responseCode;
        PurchaseHistoryResponseCodeUpdated = true;
    }

    private static void acknowledgePurchaseState(int responseCode) {
        AcknowledgePurchaseResponseCode = responseCode;
        AcknowledgePurchaseResponseCodeUpdated = true;
    }

    /**
     * Verifies the SHA1withRSA signature of PremiumPurchase's original JSON against a
     * Base64-encoded X.509 RSA public key. Bad Base64, a malformed key or a signature error
     * returns false instead of throwing. PremiumPurchase must be non-null.
     */
    public static boolean VerifyPurchase(String licenseKey) {
        try {
            byte[] base64EncodedPublicKey = android.util.Base64.decode(licenseKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(base64EncodedPublicKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(PremiumPurchase.getOriginalJson().getBytes());
            if(sig.verify(android.util.Base64.decode(PremiumPurchase.getSignature(), android.util.Base64.DEFAULT))){
                return true;
            }
            else {
                return false;
            }
        }catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeySpecException |
                InvalidKeyException | SignatureException e) {
            return false;
        }
    }

    /**
     * On the UI thread, ends the connection and nulls the client, the activity, the product ID,
     * the cached results and the listeners, and clears the Updated, checked and promo flags. The
     * response code values and ServiceDisconnectedOnQueryPremiumPurchase keep their last values.
     */
    public static void ReleaseBillingClient() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bc.endConnection();
                bc = null;
                activity = null;
                premiumProductId = null;
                PremiumPurchase = null;
                PremiumPurchaseHistoryRecord = null;
                // The listeners are assigned only in the static initializer, so after this they
                // stay null for the life of the class.
                billingClientStateListener = null;
                purchasesUpdatedListener = null;
                purchaseHistoryResponseListener = null;
                skuDetailsResponseListener = null;
                acknowledgePurchaseResponseListener = null;

                PremiumSkuDetails = null;
                BillingClientStateResponseCodeUpdated = false;
                PurchasesUpdatedResponseCodeUpdated = false;
                PurchaseHistoryResponseCodeUpdated = false;
                SkuDetailsResponseCodeUpdated = false;
                AcknowledgePurchaseResponseCodeUpdated = false;
                PremiumPurchaseChecked = false;
                IsPromoPurchase = false;
            }
        });
    }
}
