/* Stand-in for the Consent SDK's ConsentStatus (not available here). */
package com.google.ads.consent;

public enum ConsentStatus
{
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
