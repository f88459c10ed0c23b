/*
 * Checks the ad services of a fully set-up activity under Robolectric. It covers starting and
 * loading ads, the child-directed request settings, showing a reward and an interstitial, the
 * queries and consent changes, name dispatch in the provider base class, and lifecycle forwarding
 * to the Admob part. Ad calls run through EngineThread so the main looper can run the load and
 * show callbacks while the test waits on readiness flags. Log checks count lines under the app tag
 * through GameViewTest.logged.
 */
package com.callarex.hoggy2;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import SelviTo.AdSuper;
import SelviTo.RaptAdServices;
import SelviTo.RaptAdServices_Admob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdServicesTest
{
	ActivityController<Hoggy2Activity> controller;
	Hoggy2Activity activity;
	RaptAdServices ads;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(Hoggy2Activity.class).setup();
		activity = controller.get();
		ads = activity.mAdServices;
	}

	/**
	 * Starts ads and loads both slots on an engine thread. It then idles the main looper until
	 * both slots report ready, because loading finishes in callbacks there.
	 */
	void startAndLoad() throws Exception
	{
		EngineThread.call(() -> {
			ads.StartAds("");
			ads.LoadAd("reward", "");
			ads.LoadAd("interstitial", "");
			return null;
		});
		EngineThread.idleUntil(() -> ads.IsAdReady("reward") && ads.IsAdReady("interstitial"));
	}

	@Test
	public void startReadsTheAppStrings() throws Exception
	{
		startAndLoad();
		assertEquals("ca-app-pub-3940256099942544/5224354917", ads.mAdmob.mRewardedAd.getAdUnitId());
		assertEquals("ca-app-pub-3940256099942544/1033173712", ads.mAdmob.mInterstitialAd.getAdUnitId());
		assertEquals("ca-app-pub-3940256099942544/6300978111", ads.mAdmob.mBannerAdID);
		assertFalse(ads.mAdmob.mFamily);
		// A count of exactly one shows that StartAds logged its start line a single time during
		// this test.
		assertEquals(1, GameViewTest.logged("RAPT> ADMOB>Ads Started:").size());

		// A slot disabled in strings.xml ("NULL") is not loaded.
		ads.mAdmob.mRewardedAdID = ads.mAdmob.GetAdString("NULL");
		EngineThread.call(() -> { ads.mAdmob.ResetAd(ads.mAdmob.REWARD); return null; });
		assertFalse(ads.IsAdReady("reward"));
	}

	@Test
	public void familyStartSetsChildDirectedRequests() throws Exception
	{
		// mFamily is set before StartAds, so the request configuration read below is the one built
		// at start.
		ads.mAdmob.mFamily = true;
		EngineThread.call(() -> { ads.StartAds(""); return null; });
		RequestConfiguration configuration = MobileAds.getRequestConfiguration();
		assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, configuration.getTagForChildDirectedTreatment());
		assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, configuration.getMaxAdContentRating());
	}

	@Test
	public void showRewardGivesTheRewardAndReloads() throws Exception
	{
		// Before any start or load, ShowAd returns false instead of showing anything.
		assertFalse(EngineThread.call(() -> ads.ShowAd("reward")));
		startAndLoad();
		assertTrue(EngineThread.call(() -> ads.ShowAd("reward")));
		// Waits for both the dismissal and the reload, so the result and readiness are read after
		// the whole show cycle ends.
		EngineThread.idleUntil(() -> ads.IsAdDismissed() && ads.IsAdReady("reward"));
		assertEquals("coins:10", ads.GetAdResult());
		assertTrue(ads.mAdmob.mDidConsent);

		assertTrue(EngineThread.call(() -> ads.ShowAd("interstitial")));
		EngineThread.idleUntil(() -> ads.IsAdDismissed() && ads.IsAdReady("interstitial"));
		// An interstitial leaves an empty result, so the earlier "coins:10" does not carry over to
		// the next show.
		assertEquals("", ads.GetAdResult());
	}

	@Test
	public void queries() throws Exception
	{
		// Query returns ints: the banner height is 90 here, and an unknown key gives 0 instead of
		// failing.
		assertEquals(90, ads.Query("ads:bannerheight", ""));
		// A banner size query returns 0 but logs the custom banner request with the full key.
		assertEquals(0, ads.Query("ads:bannersize:320x50", ""));
		assertEquals(1, GameViewTest.logged("RAPT> ADMOB>SetCustomBanner:ads:bannersize:320x50").size());
		assertEquals(0, ads.Query("ads:nosuchkey", ""));

		// Each relevance query returns 0 and sets the consent status. The less-relevant choice is
		// also stored under "GDPR" in the "AdServices" preferences.
		ConsentInformation consent = ConsentInformation.getInstance(activity);
		assertEquals(0, ads.Query("ads:relevant", ""));
		assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
		assertEquals(0, ads.Query("ads:lessrelevant", ""));
		assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
		assertEquals("ads:lessrelevant", activity.getSharedPreferences("AdServices", Context.MODE_PRIVATE).getString("GDPR", null));

		// The ID query first runs on the engine thread. A second call from the test thread returns
		// the same value, which is kept in mAdvertisingID.
		String id = EngineThread.call(() -> ads.QueryString("ads:id", ""));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), id);
		assertEquals(id, ads.mAdvertisingID);
		assertEquals(id, ads.QueryString("ads:id", ""));
	}

	@Test
	public void adSuperDispatchesByName()
	{
		List<String> calls = new ArrayList<String>();
		// The anonymous provider overrides only a few hooks and records their names, so the calls
		// list shows which hook each ad name reaches.
		AdSuper provider = new AdSuper()
		{
			@Override public void LoadReward() { calls.add("LoadReward"); }
			@Override public void LoadBanner() { calls.add("LoadBanner"); }
			@Override public void ShowInterstitial() { calls.add("ShowInterstitial"); }
			@Override public void ShowBanner(boolean show) { calls.add("ShowBanner " + show + " " + mAdPosition); }
			@Override public boolean IsRewardLoaded() { return true; }
		};
		provider.Setup(ads, "admob");
		// "Reward" matches the reward hook whatever its case, and "-banner" counts as a banner,
		// while "bannerTop" and "video" report not loaded.
		assertTrue(provider.IsLoaded("Reward"));
		assertFalse(provider.IsLoaded("bannerTop"));
		assertTrue(provider.IsLoaded("-banner"));
		assertFalse(provider.IsLoaded("video"));

		provider.Load("REWARD");
		provider.Load("banner");
		provider.Load("bannertop");
		provider.Show("interstitial");
		provider.Show("bannerBottom");
		provider.Show("banner");
		provider.Show("bannertop");
		provider.Show("-banner");
		provider.Show("video");
		// Trace: "bannertop" loads nothing and "video" shows nothing, and each logs an invalid
		// line. "bannerBottom" and "banner" show at the bottom and "bannertop" at the top.
		// "-banner" hides the banner, leaving the position at TOP.
		assertEquals(List.of("LoadReward", "LoadBanner", "ShowInterstitial", "ShowBanner true BOTTOM", "ShowBanner true BOTTOM",
			"ShowBanner true TOP", "ShowBanner false TOP"), calls);
		assertEquals(List.of("RAPT>Invalid Ad to load: bannertop", "RAPT>Invalid Ad to show: video"), GameViewTest.logged("RAPT>Invalid"));
	}

	@Test
	public void lifecycleReachesTheAdmobPart()
	{
		List<String> calls = new ArrayList<String>();
		ads.mAdmob = new RaptAdServices_Admob()
		{
			@Override public void Pause() { calls.add("Pause"); }
			@Override public void Resume() { calls.add("Resume"); }
			@Override public void Shutdown() { calls.add("Shutdown"); }
		};
		// Pause, resume, pause, stop, destroy: stop adds no call, so four calls are expected. The
		// part is replaced after setup, so the resume inside setup is not recorded.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("Pause", "Resume", "Pause", "Shutdown"), calls);
	}
}
