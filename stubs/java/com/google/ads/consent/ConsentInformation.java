/* Stand-in for the Consent SDK's ConsentInformation (not available here): keeps the status that was set. */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation
{
	private static final ConsentInformation sInstance = new ConsentInformation();
	private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;

	public static ConsentInformation getInstance(Context context) { return sInstance; }

	public ConsentStatus getConsentStatus() { return mConsentStatus; }
	public void setConsentStatus(ConsentStatus status) { mConsentStatus = status; }
}
