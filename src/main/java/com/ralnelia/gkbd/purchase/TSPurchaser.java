/*
 * Starts a Play Billing purchase for one of five item types and reports the outcome to a
 * caller-supplied Callback. doConnectMarket gets the item id and SkuDetails from
 * TSPurchaseManager. On the first call it creates and connects the BillingClient, and later calls
 * reuse it to launch the billing flow. Purchase updates go to TSPurchaseManager, which is
 * registered as the client's listener. Every callback is posted through TSPurchaserHandler 10 ms
 * later, so it runs on the handler's looper thread and not inside the caller's stack.
 */
package com.ralnelia.gkbd.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class TSPurchaser {
	private String TAG = "TSPurchaser";
	
	static final int RC_REQUEST = 10001;
	
	/**
	 * Result codes passed as the first argument of Callback.onPurchaseDone.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_ERROR_INVALID_PARAM = 1;
	public static final int RESULT_ERROR_FROM_HELPER = 2;
	
	/**
	 * onPurchaseConnected fires once the billing client is usable, before the flow is launched. On
	 * success onPurchaseDone carries the purchase time as a string; on any error that string is
	 * null.
	 */
	public interface Callback {
		void onPurchaseDone(int result,String okNumber);
		void onPurchaseConnected();
	}
	
	int mIapType;
	Context mContext;
	
	private Activity mActivity;
	private Callback mCallback;
	
	private String mPurchaseSKU;
	
	private BillingClient mBillingClient;
	
	private TSPurchaserHandler mHandler;

	/**
	 * The Handler is created here with the no-argument constructor, so it binds to this thread's
	 * Looper. Construct this object on a thread that has one, such as the main thread.
	 */
	public TSPurchaser(Activity activity , Callback callback){
		mContext = mActivity;
		mActivity = activity;
		mCallback = callback;
		mHandler = new TSPurchaserHandler(this);
	}
	
	/**
	 * Turns direct callback calls into queued messages, so the Callback is always invoked from
	 * handleMessage on the handler's thread.
	 */
	static class TSPurchaserHandler extends Handler
	{
		public void callOnPurchaseDone(int result,String okNumber){
			Message msg = this.obtainMessage(MSG_CALL_BACK_DONE);
			msg.what = MSG_CALL_BACK_DONE;
			msg.arg1 = result;
			msg.obj = okNumber;
			
			// The 10 ms delay keeps the callback out of the call that triggered it, even when that
			// call is on the same thread.
			this.sendMessageDelayed(msg,10);
		}
		public void callOnPurchaseConnected(){
			this.sendEmptyMessageDelayed(MSG_CALL_BACK_CONNECTED, 10);
		}		
		
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case MSG_CALL_BACK_DONE:
				{
					if(mPurchaser.mCallback!=null)
						mPurchaser.mCallback.onPurchaseDone(msg.arg1,(String)msg.obj);
				}
				break;
				
			case MSG_CALL_BACK_CONNECTED:
				{
					if(mPurchaser.mCallback!=null)
						mPurchaser.mCallback.onPurchaseConnected();					
				}
				break;
			}			
			
			super.handleMessage(msg);
		}

		public TSPurchaserHandler(TSPurchaser purchaser){
			mPurchaser = purchaser;
		}
		
		/**
		 * Static, so it is shared by all handler instances, and the most recently constructed
		 * TSPurchaser is the one whose Callback receives every message.
		 */
		static TSPurchaser mPurchaser;
		
		private static final int MSG_CALL_BACK_DONE = 0;
		private static final int MSG_CALL_BACK_CONNECTED = 1;
	}

	/**
	 * Response code 0 means success and reports the purchase time as a decimal string, e.g.
	 * 1500000000000 becomes "1500000000000". Any other code reports RESULT_ERROR_FROM_HELPER with
	 * null and never touches purchase, so it may be null then.
	 */
	public void callcallOnPurchaseDone(BillingResult billingResult,
			Purchase purchase) {
		  String purchaseTime = null;
		  int reason = RESULT_SUCCESS;
		  
	      if (billingResult.getResponseCode() != 0 /* SUCCESS */) {
	            Log.e(TAG, "+++115 Error" );
	            reason = RESULT_ERROR_FROM_HELPER;
	      } else {
	            purchaseTime = String.valueOf(purchase.getPurchaseTime());
	      }
	      
	      mHandler.callOnPurchaseDone(reason, purchaseTime);
	}
	
	public void doConnectMarket(int iapType){
		TSPurchaseManager pm = TSPurchaseManager.getInstance(mActivity);
		String key_item = pm.getItemIDForPurchase(iapType);
		
		// The array is indexed directly by iapType, so entry i must hold the details for type i.
		SkuDetails[] skuDetails = pm.mSkuDetails;
		
		// Out-of-range types are ignored without any callback
		if(iapType<0 || iapType>4)
			return;
		// A missing or empty item id is reported as RESULT_ERROR_INVALID_PARAM.
		if(key_item==null || key_item.length()<1){
			mHandler.callOnPurchaseDone(RESULT_ERROR_INVALID_PARAM, null);
			return;
		}
		mPurchaseSKU = key_item;		

		// The first call connects asynchronously and launches the flow from the setup callback.
		// Later calls launch immediately on the existing client.
		if(mBillingClient==null){
			mBillingClient = BillingClient.newBuilder(pm.mContext)
                    .setListener(pm).enablePendingPurchases().build();    
			
			mBillingClient.startConnection(new BillingClientStateListener() {
						
						@Override
						public void onBillingSetupFinished(BillingResult billingResult) {
							if (billingResult.getResponseCode() ==  0 /* SUCCESS */) {
								mHandler.callOnPurchaseConnected();	
								// A null array, a short array or a null entry throws here and is
								// reported as RESULT_ERROR_FROM_HELPER instead of escaping the
								// listener.
								try{
									if(iapType==0){
								            BillingFlowParams purchaseParams =
								              BillingFlowParams.newBuilder()
								                .setSkuDetails(skuDetails[0])
								                .build();
								            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
									}
									else if(iapType==1){
								            BillingFlowParams purchaseParams =
								              BillingFlowParams.newBuilder()
								                .setSkuDetails(skuDetails[1])
								                .build();
								            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
									}
									else if(iapType==2){
								            BillingFlowParams purchaseParams =
								              BillingFlowParams.newBuilder()
								                .setSkuDetails(skuDetails[2])
								                .build();
								            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
									}
									else if(iapType==3){
								            BillingFlowParams purchaseParams =
								              BillingFlowParams.newBuilder()
								                .setSkuDetails(skuDetails[3])
								                .build();
								            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
									}
									else if(iapType==4){
								            BillingFlowParams purchaseParams =
								              BillingFlowParams.newBuilder()
								                .setSkuDetails(skuDetails[4])
								                .build();
								            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
									}
								}catch(Exception e){
									mHandler.callOnPurchaseDone(RESULT_ERROR_FROM_HELPER, null);				
									return;
								}
								
							} 
							else{
								mHandler.callOnPurchaseDone(RESULT_ERROR_FROM_HELPER, null);				                                	
		                        return;
							}	
						}

						// Disconnection is not handled and mBillingClient stays set, so later
						// calls take the reuse branch without reconnecting.
						@Override
						public void onBillingServiceDisconnected() {
						}
					});
		}else{
			mHandler.callOnPurchaseConnected();	
			try{
				if(iapType==0){
			            BillingFlowParams purchaseParams =
			              BillingFlowParams.newBuilder()
			                .setSkuDetails(skuDetails[0])
			                .build();
			            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
				}
				else if(iapType==1){
			            BillingFlowParams purchaseParams =
			              BillingFlowParams.newBuilder()
			                .setSkuDetails(skuDetails[1])
			                .build();
			            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
				}
				else if(iapType==2){
			            BillingFlowParams purchaseParams =
			              BillingFlowParams.newBuilder()
			                .setSkuDetails(skuDetails[2])
			                .build();
			            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
				}
				else if(iapType==3){
			            BillingFlowParams purchaseParams =
			              BillingFlowParams.newBuilder()
			                .setSkuDetails(skuDetails[3])
			                .build();
			            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
				}
				else if(iapType==4){
			            BillingFlowParams purchaseParams =
			              BillingFlowParams.newBuilder()
			                .setSkuDetails(skuDetails[4])
			                .build();
			            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
				}
			}catch(Exception e){
				mHandler.callOnPurchaseDone(RESULT_ERROR_FROM_HELPER, null);				
				return;
			}
		}
	}

	/**
	 * Returns true only when a billing client exists and the result was cancelled. The request
	 * code and intent are not examined.
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent extra) {
		if(mBillingClient ==null)
			return false;
		if(resultCode==Activity.RESULT_CANCELED){
			return true;
		}
		return false;
	}
 
}
