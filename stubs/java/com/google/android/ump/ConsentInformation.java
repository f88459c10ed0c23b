/*
 * Stand-in for the User Messaging Platform's ConsentInformation (not available here): an info
 * update always succeeds on the main thread, consent is then not required, and no consent form
 * is available.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation
{
	public interface ConsentStatus
	{
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError formError);
	}

	private int mConsentStatus = ConsentStatus.UNKNOWN;

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
		OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			mConsentStatus = ConsentStatus.NOT_REQUIRED;
			successListener.onConsentInfoUpdateSuccess();
		});
	}

	public int getConsentStatus() { return mConsentStatus; }
	public boolean isConsentFormAvailable() { return false; }
}
