/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It holds only the
 * members that GoogleInApp calls. Without a billing service of a test's own, asInterface answers
 * unpaid: billing is supported, and every purchase is cancelled, so nothing is ever bought.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj instanceof IInAppBillingService) {
				return (IInAppBillingService) obj;
			}
			return new Stub() {
				@Override
				public int isBillingSupported(int apiVersion, String packageName, String type) {
					return 0;
				}

				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
						String type, String developerPayload) {
					// 1: the user cancelled; there is no BUY_INTENT
					final Bundle result = new Bundle();
					result.putInt("RESPONSE_CODE", 1);
					return result;
				}
			};
		}
	}
}
