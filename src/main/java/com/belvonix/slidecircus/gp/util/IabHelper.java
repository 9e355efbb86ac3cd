/*
 * Wraps the store's bound billing service: startSetup binds and reports whether version 3 in-app
 * billing is supported, after which mService lets the other calls reach the store. Inventory
 * queries and consumes each run on a new thread and post their listener back through mHandler. A
 * purchase is split in two: launchPurchaseFlow starts the store's screen and remembers request
 * code and listener, and handleActivityResult, fed by the activity's onActivityResult, verifies
 * and reports the answer.
 */
package com.belvonix.slidecircus.gp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) through the store's billing service. Every purchase that the store
 * reports is verified against the app's public key (SHA1withRSA); one that does not verify is refused.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	Context mContext;
	String mSignatureBase64;
	/**
	 * Set only while connected; before setup connects, or after dispose, the billing calls below
	 * throw on it and report that as ERROR (6).
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so listeners posted from worker threads always run on the UI
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Remembered by launchPurchaseFlow for handleActivityResult; a new launch replaces both, so
	 * only one purchase can be awaited at a time.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * The listener runs once: at once with code 3 when nothing answers the bind intent, else when
	 * the connection comes up, with the isBillingSupported answer.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any exception from the call, remote or not, is reported as ERROR rather than
					// thrown out of the callback.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Checking for billing v3 support"));
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/** Owned purchases and, when asked, the details of moreSkus, read off the main thread; the listener runs on it. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					String pkg = mContext.getPackageName();
					// Only the first page is asked for (null continuation token), and any token in
					// the answer is not followed.
					Bundle owned = mService.getPurchases(3, pkg, ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Data and signatures are paired by index; a purchase failing verification
						// is left out, so its SKU reads as unowned, and malformed JSON throws into
						// the catch, failing the whole query.
						for (int i = 0; i < data.size(); i++) {
							if (verified(data.get(i), signatures.get(i))) {
								Purchase purchase = new Purchase(data.get(i));
								inv.mPurchaseMap.put(purchase.getSku(), purchase);
							}
						}
					}
					// Details are fetched only after the purchase query succeeded; a null moreSkus
					// throws in the copy below and ends as ERROR.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						Bundle skus = new Bundle();
						skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(3, pkg, ITEM_TYPE_INAPP, skus);
						// This overwrites the purchase answer, so with details 6 after purchases 0
						// the result is 6 while inv still holds the purchases.
						response = details.getInt("RESPONSE_CODE");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							for (String json : details.getStringArrayList("DETAILS_LIST")) {
								SkuDetails d = new SkuDetails(json);
								inv.mSkuMap.put(d.mSku, d);
							}
						}
					}
					result = new IabResult(response, "Inventory query");
				} catch (Exception e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Inventory query failed: " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Opens the store's purchase screen for sku; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A refusal is reported synchronously with a null purchase, and nothing is stored for
			// handleActivityResult.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so the result, which arrives later through the
			// activity, can be matched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase flow failed: " + e), null);
		}
	}

	/** Reads the store's answer to the purchase screen and tells the purchase listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False tells the caller the result belongs to another request, such as the camera's, so
		// it can handle it itself.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// Null data gives ERROR and a missing RESPONSE_CODE counts as OK, but any result other
		// than RESULT_OK then becomes USER_CANCELED: a cancel with null data goes 6, then 1.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK)
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		IabResult result = new IabResult(response, "Purchase");
		Purchase purchase = null;
		if (result.isSuccess()) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// Missing data or signature extras make verified fail, giving -1003; data that
				// verifies but is not JSON gives ERROR.
				if (verified(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
					purchase = new Purchase(purchaseData);
				else
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			} catch (Exception e) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data: " + e);
			}
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consuming removes the store's ownership of the token so the SKU can be bought again; the
	 * listener gets the store's code on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** True when signature is the store's signature of data under the app's public key. */
	boolean verified(String data, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and read as an X.509 public key on every call; a malformed key
			// throws and refuses the purchase.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return true;
		} catch (Exception e) {
			Log.e(TAG, "Signature not verified: " + e);
		}
		// Both a failed check and an exception end here, so every refusal leaves this log line
		// under the IabHelper tag.
		Log.e(TAG, "Purchase refused, its signature does not verify: " + data);
		return false;
	}
}
