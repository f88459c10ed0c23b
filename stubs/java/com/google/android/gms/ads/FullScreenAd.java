/*
 * Part of the Google Mobile Ads SDK stand-in (not available here): what its interstitial and
 * rewarded ads share. A shown ad is dismissed on the main thread, as the real ads are closed.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd
{
	private final String mAdUnitId;
	private FullScreenContentCallback mCallback;

	protected FullScreenAd(String adUnitId) { mAdUnitId = adUnitId; }

	public String getAdUnitId() { return mAdUnitId; }
	public void setFullScreenContentCallback(FullScreenContentCallback callback) { mCallback = callback; }

	protected static void post(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }

	protected void dismiss()
	{
		post(() -> { if (mCallback != null) mCallback.onAdDismissedFullScreenContent(); });
	}
}
