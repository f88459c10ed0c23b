/* Stand-in for the User Messaging Platform's entry point (not available here): no consent form can be loaded. */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform
{
	public interface OnConsentFormLoadSuccessListener
	{
		void onConsentFormLoadSuccess(ConsentForm consentForm);
	}

	public interface OnConsentFormLoadFailureListener
	{
		void onConsentFormLoadFailure(FormError formError);
	}

	public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(); }

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
		OnConsentFormLoadFailureListener failureListener)
	{
		new Handler(Looper.getMainLooper()).post(() -> failureListener.onConsentFormLoadFailure(new FormError("No consent form is available")));
	}
}
