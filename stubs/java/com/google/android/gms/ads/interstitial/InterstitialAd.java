/* Stand-in for the Google Mobile Ads SDK's InterstitialAd (not available here): every load succeeds, a show ends dismissed. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd
{
	private InterstitialAd(String adUnitId) { super(adUnitId); }

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
	{
		post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
	}

	public void show(Activity activity) { dismiss(); }
}
