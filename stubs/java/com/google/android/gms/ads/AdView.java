/* Stand-in for the Google Mobile Ads SDK's banner AdView (not available here); the code only declares one. */
package com.google.android.gms.ads;

public class AdView
{
}
