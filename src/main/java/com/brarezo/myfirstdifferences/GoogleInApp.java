/*
 * Wraps the Play in-app billing service for one activity. The constructor binds to the service,
 * requestPurchase launches the buy flow, and handleActivityResult, fed from the activity's result
 * callback, turns the outcome into a call to the subclass's onEntitlementChanged. mService is
 * filled in asynchronously by the connection callback. It is therefore null until the bind
 * completes and again after a disconnect, and both requestPurchase and isPurchaseSupported
 * dereference it directly.
 */
package com.brarezo.myfirstdifferences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public abstract class GoogleInApp {
	private static String TAG = "BillingTransactions";
	private IInAppBillingService mService;
	private final Activity mParentActivity;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the raw binder to the AIDL billing interface.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	public GoogleInApp(Activity pParent) {
		mParentActivity = pParent;
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app's service.
		serviceIntent.setPackage("com.android.vending");
		mParentActivity.bindService(serviceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		// Unbinds only while a connection is held.
		if (mService != null) {
			mParentActivity.unbindService(mServiceConnection);
		}
	}

	public void requestPurchase(String productID) {
		try {
			// Uses API version 3 with item type "inapp" and an empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3,
			        mParentActivity.getPackageName(), productID, "inapp", "");
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code 648 is the value handleActivityResult filters on; the trailing
				// zeros are the flag mask, flag values and extra flags.
				mParentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						648,
						new Intent(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue());
			} else if (response == 7) {
				// Item already owned
				onEntitlementChanged(true);
			}
		} catch (RemoteException e) {
			Log.w(TAG, e);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isPurchaseSupported() {
		boolean result = false;
		try {
			// A RemoteException leaves result false, so a failed query reads as unsupported.
			int response = mService.isBillingSupported(3, mParentActivity.getPackageName(), "inapp");
			if (response == 0) {
				result = true;
			}
		} catch (RemoteException e) {
			Log.w(TAG, e);
		}
		return result;
	}

	protected abstract void onEntitlementChanged(boolean entitled);

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 648) {
			// Ignore it. It cannot be for us
			return;
		}
		// A missing RESPONSE_CODE extra defaults to 0 and so counts as success. Code 7 also grants
		// entitlement, and any other code revokes it.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (responseCode == 0
				|| responseCode == 7) {
			onEntitlementChanged(true);
		} else {
			onEntitlementChanged(false);
		}
	}

	private int getResponseCodeFromBundle(Bundle b) {
		// The code may arrive as an Integer or a Long. null is taken as 0, and any other type
		// becomes -1, which requestPurchase treats as neither success nor already owned.
		Object code = b.get("RESPONSE_CODE");
		if (code == null) {
			Log.d(TAG,
					"Bundle with null response code, assuming OK (known issue)");
			return 0;
		} else if (code instanceof Integer) {
			return (int) ((Integer) code);
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			Log.w(TAG, "Unexpected type for bundle response code.");
			Log.w(TAG, code.getClass().getName());
			return -1;
		}
	}
}
