/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAd (not available here): every load succeeds;
 * a show gives the listener the ad's reward, then ends dismissed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd
{
	private final RewardItem mReward = new RewardItem("coins", 10);

	private RewardedAd(String adUnitId) { super(adUnitId); }

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback)
	{
		post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener)
	{
		post(() -> listener.onUserEarnedReward(mReward));
		dismiss();
	}
}
