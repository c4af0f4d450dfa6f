/*
 * Wraps the Play Billing client so the keyboard can show prices for five fixed product IDs,
 * restore what the user already owns, and finish new purchases. updatePurchaseItemInfos connects
 * the client, then querySkuDetailsAsync sends one subscription query and one in-app query, and
 * both answers come back to onSkuDetailsResponse. That method files the details into mSkuDetails
 * by index, then queries existing purchases of the same type to call setPurchased or consume an
 * expired flat-fee item. New purchases arrive at onPurchasesUpdated, which acknowledges some of
 * them and reports each outcome to the purchaser held by TSPurchaser.TSPurchaserHandler. One
 * instance is kept in a static field, and the static purchased flag is read by callers through
 * getPurchased.
 */
package com.ralnelia.gkbd.purchase;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.TSDateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself both as the purchase-update listener and as the listener for SKU detail
 * queries, so the subscription and in-app detail answers both land in onSkuDetailsResponse.
 */
public class TSPurchaseManager extends  PurchaseManagerCommon implements PurchasesUpdatedListener, SkuDetailsResponseListener {
    private static final String TAG = "TSPurchaseManager";

    /**
     * Holds the single shared instance; getInstance(context, true) replaces it with a fresh one.
     */
    private static TSPurchaseManager singletone;
    /**
     * Stays null until a purchase query answers. It becomes TRUE when either query returns at
     * least one purchase, and FALSE only when the in-app query returns none; an empty subscription
     * answer leaves it unchanged.
     */
    static Boolean purchased;
    /**
     * Has five slots aligned with mSKUID indices, so slot 0 is the subscription and slots 1 to 4
     * are in-app items. It is null until the first detail query.
     */
    SkuDetails[] mSkuDetails = null;
    /**
     * The index order is shared by getItemIDForPurchase, the price getters and mSkuDetails, so
     * reordering these IDs changes which price and product each index means.
     */
    public static final String[] mSKUID = {"subscription6monthsoriginalnew", "flatfeesixmonth", "flatfeetwelvemonths", "tskeyboardpremiumdev", "tskeyboardunlockdev"};
    List<String> knownSubscriptionSKUs = Arrays.asList(mSKUID[0]);
    List<String> knownInappSKUs = Arrays.asList(mSKUID[1], mSKUID[2], mSKUID[3], mSKUID[4]);

    private BillingClient mBillingClient;

    private TSPurchaser mPurchaser;
    private static final String PUBLIC_KEY_BASED64_ENCODED = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg4dX/6i0yVzvUDvn9/" +
            "cBL6X69VKUz3tWJL3VnxaKHL2g7DiJZs3a+NgeMOYxJJ40XbKWucC0FfHco7bJEcD9yx3rqAS9x" +
            "XLy61tLYzLWw5aSYAh34PQvaX/rPF6npps2KEQS1FMwDcitx4oCuLR1PZ4PX2Af5SgFmIvi3M17" +
            "Gq0ElTkWzN/3IGgj+GuA10VFYNxVdTsw8+cjqVt3HHrmAgkcwtgje/CoGOkaVb6b42AXE4bQEbY" +
            "ZqAaIGmpKNL11DrAfRQGrwnWjeUcVjMdYCpF2R0VNgj82ZX/g3oC6mtHZEsGaul94fC61fMkUgf" +
            "98DEsv8BxgKLEVJz0VbUr2ZwIDAQAB";
    public static final String getPublicKey() {
        return PUBLIC_KEY_BASED64_ENCODED;
    }

    public static Boolean getPurchased() {
        return purchased;
    }
    /**
     * Stores the context after the base constructor, then passes blankinst on to the base class
     * hook.
     */
    protected TSPurchaseManager(Context context, boolean blankinst) {
        super(context);
        mContext = context;
        onCreateCompleted(blankinst);
    }

    /**
     * Creates the instance on first use; once it exists, the context passed on later calls is
     * ignored.
     */
    public static TSPurchaseManager getInstance(Context context) {
        if (singletone == null) singletone = new TSPurchaseManager(context, false);
        return singletone;
    }

    /**
     * With blankinst true, a new instance is always built and the old one is dropped even if it
     * exists; with false, this behaves like the one-argument version.
     */
    public static TSPurchaseManager getInstance(Context context, boolean blankinst) {
        if (singletone == null || blankinst == true) {
            singletone = new TSPurchaseManager(context, blankinst);
        }
        return singletone;
    }

    public void goHanPark() {}
    @Override
    public void updatePurchaseItemInfos(boolean reset) {

        // A missing client, or an explicit reset, leads to a new connection attempt. Otherwise the
        // connected client is reused and details are fetched only if they were never cached.
        if( mBillingClient == null || (reset == true)) {
            if( mBillingClient == null ) {
                // The Billing library requires pending purchases to be enabled before build
                // succeeds, and setListener routes purchase results to onPurchasesUpdated.
                mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
            }
            try {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        final int responseCode = billingResult.getResponseCode();
                        final String msg = billingResult.getDebugMessage();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // Only the first successful connection fetches details; later
                            // reconnects with cached details just dismiss the helper.
                            if (mSkuDetails == null)
                                querySkuDetailsAsync();
                            else
                                mMsgHandler.removeHelperWithDelay();
                        } else {
                            // A failed setup dismisses the helper without retrying, so prices fall
                            // back to the defaults passed to the getters.
                            mMsgHandler.removeHelperWithDelay();
                        }
                    }

                    // A disconnect is not handled here; a later updatePurchaseItemInfos(true)
                    // starts the connection again.
                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            } catch (Exception e) {
                mMsgHandler.removeHelperWithDelay();
                e.printStackTrace();
            }
        }else if(reset == false) {
            if (mSkuDetails == null || reset == true) {
                querySkuDetailsAsync();
            }
        }
    }

    /**
     * Reset to null at the start of every purchase query answer. A non-null value means an expired
     * flat-fee purchase was found and must be consumed.
     */
    private List<Purchase> purchsedItemArr;
    private void querySkuDetailsAsync() {
        // The array is allocated once. The two queries below are sent back to back, may answer in
        // either order, and each answer fills only its own slots.
        if(mSkuDetails == null) {
            mSkuDetails = new SkuDetails[5];
        }

        SkuDetailsParams params1 = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(knownSubscriptionSKUs)
                .build();
        mBillingClient.querySkuDetailsAsync(params1, this);

        SkuDetailsParams params2 = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(knownInappSKUs)
                .build();
        mBillingClient.querySkuDetailsAsync(params2, this);
    }

    @Override
    public String getPriceString(int idx, String defaultPrice) {
        // Any failure, such as no array yet, an index outside 0 to 4 or an empty slot, leaves
        // result null, so defaultPrice is returned.
        String result = null;
        try {
            result = mSkuDetails[idx].getPrice();
        }catch (Exception e) {}

        if( result == null)
            result = defaultPrice;

        return result;
    }

    @Override
    public String getPriceMonthly(int idx, String defaultPrice) {
        String result = null;
        try {
            // Keeps only whole currency units by cutting the last six digits of the micros amount.
            // For example, 5990000 becomes "5", and 12000000 becomes "12". An amount under one
            // unit, such as 990000, leaves an empty string that fails to parse, so defaultPrice is
            // returned.
            String strPrice = ""+mSkuDetails[idx].getOriginalPriceAmountMicros();
            strPrice = strPrice.substring(0, strPrice.length()-6);
            result = String.valueOf(Integer.parseInt(strPrice));
        }catch (Exception e) {}

        if( result == null)
            result = defaultPrice;

        return result;
    }

    @Override
    public String getPriceStringFromLocal(int idx, String defaultPrice) {
        // Ignores idx and always returns the caller's default.
        return defaultPrice;
    }

    @Override
    protected void releasePurchaseObjects() {
        // The connection is ended only when it is ready. Nulling the field makes the next
        // updatePurchaseItemInfos build and connect a new client.
        if( mBillingClient != null ) {
            try {
                if (mBillingClient.isReady()) {
                    mBillingClient.endConnection();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBillingClient = null;
        }
    }

    @Override
    public String getItemIDForPurchase(int idx) {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException, unlike the price getters,
        // which fall back to a default.
        return mSKUID[idx];
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        final int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.i("TSPurchaseManager", "+++163 Failed to query inventory");
            return;
        }
        if(skuDetails != null) {
            // The first entry's SKU tells which of the two queries answered: mSKUID[0] means the
            // subscription query, and any of the other four means the in-app query.
            if(skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[0])) {
                mSkuDetails[0] = skuDetails.get(0);
            }else  if(skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[1]) ||
                    skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[2]) ||
                    skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[3]) ||
                    skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[4])) {
                // Entries are placed by list position, not by their own SKU, so the in-app answer
                // must hold four entries in mSKUID order.
                for(int idx = 1 ; idx < 5 ; idx++) {
                    mSkuDetails[idx] = skuDetails.get(idx-1);
                }
            }
        }else
            Log.i("TSPurchaseManager", "+++178 skuDetails is null");

        // Once details are stored, the code queries existing purchases of the same product type so
        // that saved ownership matches the store.
        if ((skuDetails != null)) { // Query the existing purchases of the returned product type
            if(skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[0])) {
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            // On the subscription path nothing adds to this list, so the helper is
                            // always dismissed after an OK answer.
                            purchsedItemArr = null;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (purchases.size() > 0) {
                                    purchased = Boolean.TRUE;
                                    // Only the first returned purchase is inspected.
                                    Purchase item = purchases.get(0);
                                    if (item.getSkus().get(0).equalsIgnoreCase(mSKUID[0])) {
                                        String strPurchaseTime = String.valueOf(item.getPurchaseTime());
                                        setPurchased(mSKUID[0], strPurchaseTime);
                                    } else
                                        Log.i("TSPurchaseManager", "+++206 else subscription6monthsoriginalnew is not purchased.");
                                } else {
                                    // With no subscription owned, the stored purchase is cleared
                                    // through setPurchased(null, null).
                                    setPurchased(null, null);
                                }
                                if (purchsedItemArr == null)
                                    mMsgHandler.removeHelperWithDelay();

                            } else
                                Log.i("TSPurchaseManager", "+++217 onQueryPurchasesResponse is not OK");
                        }
                    }
                );
            }else  if(skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[1]) ||
                    skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[2]) ||
                    skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[3]) ||
                    skuDetails.get(0).getSku().equalsIgnoreCase(mSKUID[4])) {
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            purchsedItemArr = null;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (purchases.size() > 0) {
                                    // Any returned in-app purchase sets the flag, even one that is
                                    // consumed just below.
                                    purchased = Boolean.TRUE;
                                    Purchase item = purchases.get(0);
                                    String strPurchaseTime = String.valueOf(item.getPurchaseTime());
                                    if (item.getSkus().get(0).equalsIgnoreCase(mSKUID[1])) {
                                        // When TSDateUtil.exfiredValidate returns true for the
                                        // purchase time and the iapmonth_1 period, the item is
                                        // queued for consumption instead of being recorded.
                                        // Otherwise its ID and time are saved.
                                        if (TSDateUtil.exfiredValidate(item.getPurchaseTime(), TSDateUtil.iapmonth_1())) {
                                            if (purchsedItemArr == null) {
                                                purchsedItemArr = new ArrayList<>();
                                            }
                                            purchsedItemArr.add(item);
                                        } else
                                            setPurchased(mSKUID[1], strPurchaseTime);
                                    } else if (item.getSkus().get(0).equalsIgnoreCase(mSKUID[2])) {
                                        // This applies the same check with the iapmonth_2 period
                                        // to the twelve-month flat fee.
                                        if (TSDateUtil.exfiredValidate(item.getPurchaseTime(), TSDateUtil.iapmonth_2())) {
                                            if (purchsedItemArr == null) {
                                                purchsedItemArr = new ArrayList<>();
                                            }
                                            purchsedItemArr.add(item);
                                        } else
                                            setPurchased(mSKUID[2], strPurchaseTime);
                                    } else if (item.getSkus().get(0).equalsIgnoreCase(mSKUID[3])) {
                                        // The last two IDs are recorded without any time check.
                                        setPurchased(mSKUID[3], strPurchaseTime);
                                    } else if (item.getSkus().get(0).equalsIgnoreCase(mSKUID[4])) {
                                        setPurchased(mSKUID[4], strPurchaseTime);
                                    } else
                                        Log.i("TSPurchaseManager", "+++275 flatfeesixmonth/flatfeetwelvemonths/tskeyboardpremiumdev/tskeyboardunlockdev is not purchased.");
                                    // A queued item is consumed and the helper is not dismissed on
                                    // that path. Only the inspected item is passed on, not the
                                    // whole list.
                                    if (purchsedItemArr != null) {
                                        handleConsumableProduct(item);
                                    } else {
                                        mMsgHandler.removeHelperWithDelay();
                                    }
                                } else {
                                    // With no in-app purchases, the flag is cleared, but unlike
                                    // the subscription path setPurchased is not called.
                                    TSKeyboardSettings.getInstance(mContext);
                                    purchased = Boolean.FALSE;
                                }
                            } else {
                                Log.i("TSPurchaseManager", "+++297 BillingResponse is not OK");
                            }
                        }
                    }
                );
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Only the first purchase in the update is processed. The early return keeps the
                // purchaser from being notified a second time with null below.
                if (purchases != null && purchases.size() > 0){
                    Purchase purchase = purchases.get(0);
                    handlePurchase(purchase);
                    // The purchaser is read from the static holder each time, so it must be set
                    // before a purchase result arrives.
                    mPurchaser = TSPurchaser.TSPurchaserHandler.mPurchaser;
                    mPurchaser.callcallOnPurchaseDone(billingResult, purchase);
                    return;
                } else {
                    Log.i("TSPurchaseManager", "+++395 Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i("TSPurchaseManager","+++399 onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i("TSPurchaseManager","+++402 onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e("TSPurchaseManager","+++485 onPurchasesUpdated: Developer error means that Google Play "
                        + "does not recognize the configuration. If you are just getting started, "
                        + "make sure you have configured the application correctly in the "
                        + "Google Play Console. The SKU product ID must match and the APK you "
                        + "are using must be signed with release keys."
                );
                break;
            default:
                Log.i("TSPurchaseManager","+++413 BillingResult ["+billingResult.getResponseCode()+"]: "+ billingResult.getDebugMessage());
                break;
        }
        // Cancellations, already-owned items, errors and empty OK lists all reach the purchaser
        // with a null purchase.
        mPurchaser = TSPurchaser.TSPurchaserHandler.mPurchaser;
        mPurchaser.callcallOnPurchaseDone(billingResult, null);
    }

    public void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
            // Only the subscription and the two flat-fee IDs are acknowledged here. The two
            // remaining IDs only log, and flat-fee items are consumed later, during restore, once
            // they expire.
            if(purchase.getSkus().contains(mSKUID[0]) ||
                purchase.getSkus().contains(mSKUID[1]) ||
                purchase.getSkus().contains(mSKUID[2])) {
                    handleNonConsumableProduct(purchase);
            }else {
                Log.i("TSPurchaseManager", "+++432 None of Products");
            }
        } else {
            Log.i("TSPurchaseManager", "+++435 Not Purchased");
        }
    }

    /**
     * Consuming lets the same in-app product be bought again. The result is only logged and does
     * not change purchased or the saved purchase.
     */
    public void handleConsumableProduct(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Step 1. Create a ConsumeParams object
            ConsumeParams consumeParams = ConsumeParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // Step 2. Create a Consume Listener
            ConsumeResponseListener listener = (billingResult, outToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("TSPurchaseManager", "+++452 Consumption successful. Delivering entitlement.");
                } else {
                    Log.e("TSPurchaseManager", "+++454 Error while consuming: " + billingResult.getDebugMessage());
                }
            };

            // Step 3. Consume product purchased from the user
            mBillingClient.consumeAsync(consumeParams, listener);
        } else {
            Log.i("TSPurchaseManager", "+++462 not PURCHASED");
        }
    }

    public void handleNonConsumableProduct(Purchase purchase) {
      if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) { // The product is purchased
        // Purchases that are already acknowledged need no further call.
        if(!purchase.isAcknowledged())
        {
            // A new client is built if none exists, and a connection is started on every call
            // before acknowledging, even when a client is already connected.
            if( mBillingClient == null) {
                mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
            }
            try {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) { // Acknowledge once connected
                            // Acknowledging needs only the purchase token; success only touches
                            // TSKeyboardSettings.getInstance and records nothing else here.
                            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build(), billingResult1 -> {
                                        int responcode = billingResult1.getResponseCode();
                                        if (responcode == BillingClient.BillingResponseCode.OK) {
                                            TSKeyboardSettings.getInstance(mContext);
                                        }
                                        else
                                            Log.e("TSPurchaseManager","+++499 acknowledgePurchase failed.");
                                    }
                            );
                        }
                    }

                    // A disconnect before setup finishes means no acknowledgement is sent, and
                    // nothing retries it.
                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            } catch(Exception e) {
                Log.e("TSPurchaseManager","+++512 try failed");
            }
        } else {
            Log.i("TSPurchaseManager","+++518 isAcknowledged.");
        }
      } else {
          Log.i("TSPurchaseManager","+++521 not PURCHASED");
      }
    }

    public void showNeedPurchsePopup() {
    }
}
