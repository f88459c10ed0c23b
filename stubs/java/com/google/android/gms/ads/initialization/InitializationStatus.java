/* Stand-in for the Google Mobile Ads SDK's InitializationStatus (not available here). */
package com.google.android.gms.ads.initialization;

public class InitializationStatus
{
}
