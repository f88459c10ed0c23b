/* Stand-in for the User Messaging Platform's ConsentForm (not available here); the stand-in has no form to show. */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm
{
	interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError formError);
	}

	void show(Activity activity, OnConsentFormDismissedListener listener);
}
