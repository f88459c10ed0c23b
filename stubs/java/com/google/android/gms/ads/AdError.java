/* Stand-in for the Google Mobile Ads SDK's AdError (not available here). */
package com.google.android.gms.ads;

public class AdError
{
}
