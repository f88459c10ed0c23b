/*
 * Wraps Google Mobile Ads and the User Messaging Platform behind string-keyed calls. Start reads
 * the ad unit IDs and a family flag from string resources, then initializes the SDK on the UI
 * thread. LoadAd starts an asynchronous rewarded or interstitial load and tracks it in the shared
 * mIsAdReady and mIsAdLoading arrays, retrying on failure. ShowAd first runs CheckConsent, which
 * blocks the caller until the consent flow ends, then shows the ad; dismissal or a show failure
 * goes through ResetAd, which starts the next load. SetActivity must come before every other call,
 * and Start before LoadAd, since the ID fields stay null until Start fills them.
 */
package SelviTo;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import javax.annotation.Nullable;

@Keep public class RaptAdServices_Admob 
{

	public String				mPublisherID = "pub-XXXXXXXXXXXXXXXX";	
	public void SetActivity(Activity _Activity)	{ mActivity = _Activity; }	public Activity mActivity;
	public void SetLayout(RelativeLayout layout) { mLayout = layout; }	public RelativeLayout mLayout;
	public void Out(String message)	{ Log.v("::CALLAREX", "RAPT> ADMOB>"+message); }
	/**
	 * Resolves a string resource by name in the app's own package; if no such resource exists the
	 * lookup throws, the failure is logged and the empty string is returned.
	 */
	private String GetStringsXML(String theId)
	{
		String result = "";
		try
		{
			result = mActivity.getApplicationContext().getResources().getString ( mActivity.getApplicationContext().getResources().getIdentifier ( theId, "string", mActivity.getApplicationContext().getPackageName() ) );
		}
		catch(Exception ee)	{ Out("Could not find \"theID\" in strings.xml!"); }
		return result;
	}

	public String mRewardedAdID;
	public String mInterstitialAdID;
	public String mBannerAdID;
	public RewardedAd mRewardedAd;
	public InterstitialAd mInterstitialAd;
	public AdView mBannerAd;
	
	public final int REWARD = 0;
	public final int INTERSTITIAL = 1;
	public final int BANNER = 2;

	/**
	 * Set on the calling thread and cleared from SDK callbacks on another thread; volatile makes
	 * the clear visible to the polling loop in Wait.
	 */
	public volatile boolean mWaiting = false;
	public void StartWaiting()	{ mWaiting = true; }
	public void FinishWaiting()	{ mWaiting = false; } 
	// Blocks the calling thread until FinishWaiting() is called
	public void Wait() 	{ while(mWaiting)	{try {Thread.sleep(100);} catch(Exception ee) {} } }

	/**
	 * Indexed by the REWARD, INTERSTITIAL and BANNER constants (0, 1, 2); no code here ever sets
	 * the BANNER slot of mIsAdReady to true.
	 */
	public boolean[] mIsAdReady = {false,false,false};
	public boolean[] mIsAdLoading = {false,false,false};
	public boolean mIsAdDismissed = false;
	public String mAdResult = "";
	/**
	 * Treats an ID starting with "REPLACE" as a placeholder to be logged and one starting with
	 * "NULL" as absent; both yield "", so "NULLX" becomes "" while a real unit ID passes through
	 * unchanged.
	 */
	public String GetAdString(String code)
	{
		String result = "";
		if (code.startsWith("REPLACE")) { Out(""); Out("-----------------------------------------------------------"); Out("Strings.xml... fix: "+code); Out("-----------------------------------------------------------"); }
		else if (code.startsWith("NULL")) { }
		else { result = code; }
		return result;
	}
	/**
	 * Only the first character counts: digits 0 to 2, or R, I, C and B in either case. For example
	 * "Reward" gives 0 and "xyz" falls through to INTERSTITIAL; an empty name throws
	 * StringIndexOutOfBoundsException.
	 */
	public int GetAdType(String name)
	{
		if (name.charAt(0)=='0') return REWARD;
		if (name.charAt(0)=='1') return INTERSTITIAL;
		if (name.charAt(0)=='2') return BANNER;
		if (name.charAt(0)=='R' || name.charAt(0)=='r') return REWARD;
		if (name.charAt(0)=='I' || name.charAt(0)=='i') return INTERSTITIAL;
		if (name.charAt(0)=='C' || name.charAt(0)=='c') return INTERSTITIAL;
		if (name.charAt(0)=='B' || name.charAt(0)=='b') return BANNER;
		return INTERSTITIAL;
	}
	
	public  String GetAdResult() 	{ return mAdResult; }
	public  void LoadAd(String name)
	{
		int theType = GetAdType(name);
		// Skips an ad that is already loaded or still in flight, so repeated calls never start a
		// second request for the same type.
		if (mIsAdReady[theType]) return;
		if (mIsAdLoading[theType]) return;
		mIsAdReady[theType] = false;
		mIsAdLoading[theType] = true;
		switch(theType)
		{
			case REWARD:
			{
				if (mRewardedAdID.isEmpty()) return;
				if (mRewardedAdID.startsWith("REPLACE")) return;
				{
					Out("Start Load Reward Ad");
					// The load is posted to the UI thread and completes in a callback, so LoadAd
					// returns before any ad is ready.
					mActivity.runOnUiThread(new Runnable() {public void run()
					{
						try
						{
							AdRequest adRequest = new AdRequest.Builder().build();
							RewardedAd.load(mActivity,mRewardedAdID, adRequest, new RewardedAdLoadCallback() 
							{
								@Override
								public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) 
								{
									Out("Reward Ad Load Error: "+loadAdError.toString());											
									// The loading flag is cleared before the retry so the guard at
									// the top of LoadAd lets it through; failed loads retry at
									// once, with no delay or limit.
									mRewardedAd = null;
									mIsAdLoading[REWARD] = false;
									LoadAd("R");
								}
								@Override
								public void onAdLoaded(@NonNull RewardedAd rewardedAd) 
								{
									if (rewardedAd==null)
									{ 
										Out("Reward Ad NULL Error"); 
										mRewardedAd = null;
										mIsAdLoading[REWARD] = false;
										LoadAd("R");
									}
									else 
									{ 
										// This is the only place the reward ready flag becomes
										// true; ShowAd itself checks mRewardedAd rather than the
										// flag.
										mRewardedAd = rewardedAd; 
										mIsAdReady[REWARD] = true;
										mIsAdLoading[REWARD] = false;
										Out("Reward Ad Loaded!"); 
									}
								}
							});
						}
						catch(Exception ee)
						{
							Out("LoadAd(Reward) Exception: "+ee);											
							LoadAd("R");
							// The retry returns at once while the flag is set; clearing it after lets the
							// next LoadAd try again instead of recursing here on the UI thread.
							mIsAdLoading[REWARD] = false;
						}
					}});
				}
			}; break;
			// Same sequence as the reward case, using the interstitial index and callback types.
			case INTERSTITIAL:
			{
				if (mInterstitialAdID.isEmpty()) return;
				if (mInterstitialAdID.startsWith("REPLACE")) return;
				{
					Out("Start Load Interstitial Ad");
					mActivity.runOnUiThread(new Runnable() {public void run()
					{
						try
						{
							AdRequest adRequest = new AdRequest.Builder().build();
							InterstitialAd.load(mActivity,mInterstitialAdID, adRequest, new InterstitialAdLoadCallback() 
							{
								@Override
								public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) 
								{
									Out("Interstitial Ad Load Error: "+loadAdError.toString());											
									mInterstitialAd = null;
									mIsAdLoading[INTERSTITIAL] = false;
									LoadAd("I");
								}
								@Override
								public void onAdLoaded(@NonNull InterstitialAd interstitialAd) 
								{
									if (interstitialAd==null)
									{ 
										Out("Interstitial Ad NULL Error"); 
										mInterstitialAd = null;
										mIsAdLoading[INTERSTITIAL] = false;
										LoadAd("I");
									}
									else 
									{ 
										mInterstitialAd = interstitialAd; 
										mIsAdReady[INTERSTITIAL] = true;
										mIsAdLoading[INTERSTITIAL] = false;
										Out("Interstitial Ad Loaded!"); 
									}
								}
							});
						}
						catch(Exception ee)
						{
							Out("LoadAd(Interstitial) Exception: "+ee);											
							LoadAd("I");
							// The retry returns at once while the flag is set; clearing it after lets the
							// next LoadAd try again instead of recursing here on the UI thread.
							mIsAdLoading[INTERSTITIAL] = false;
						}
					}});
				}
			}; break;
		}
		
	}
	public  boolean IsAdReady(String name)
	{
		int theType = GetAdType(name);
		// Logs on every call, so frequent polling produces one log line per poll.
		Out("IsAdReady:"+name+" ("+mIsAdReady[theType]+")");
		return mIsAdReady[theType];
	}
	public  boolean IsAdDismissed() { return mIsAdDismissed; }

	/**
	 * Returns true once the show has been posted to the UI thread, not when it appears; it returns
	 * false when no ad of that type is loaded and always for banners.
	 */
	public  boolean ShowAd(String name)
	{
		Out("ShowAd:"+name);
		int theType = GetAdType(name);
		// Both are cleared first, so a caller polling IsAdDismissed and GetAdResult sees only the
		// outcome of this show.
		mIsAdDismissed = false;
		mAdResult = "";
		switch(theType)
		{
			case REWARD:
			{
				if (mRewardedAd==null) { return false; }
				// Blocks this thread until the consent flow signals completion; only the first
				// successful call does any work.
				CheckConsent();
				mActivity.runOnUiThread(new Runnable() {public void run()
				{
					try
					{
						// The callback is attached before show so that either dismissal or a
						// failure to show reaches ResetAd and triggers a reload.
						mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() 
						{
							@Override
							public void onAdDismissedFullScreenContent() { ResetAd(REWARD); }
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) { ResetAd(REWARD); }
						});
						mRewardedAd.show(mActivity, new OnUserEarnedRewardListener() 
						{
							@Override
							public void onUserEarnedReward(RewardItem rewardItem)
							{
								// Produces "type:amount", such as "coins:10" for a reward of type
								// coins and amount 10; it stays "" if the user leaves before
								// earning.
								if (rewardItem==null) { mAdResult = ""; }
								else { mAdResult = rewardItem.getType()+":"+rewardItem.getAmount(); }
							}		
						});
					}
					catch(Exception ee)
					{
						ResetAd(REWARD);
						mAdResult = "";
					}
				}});
			}; break;
			case INTERSTITIAL:
			{
				if (mInterstitialAd==null) { return false; }
				CheckConsent();
				mActivity.runOnUiThread(new Runnable() {public void run()
				{
					try
					{
						mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() 
						{
							@Override
							public void onAdDismissedFullScreenContent() { ResetAd(INTERSTITIAL); }
							@Override
							public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) { ResetAd(INTERSTITIAL); }		
						});
						mInterstitialAd.show(mActivity);
					}
					catch(Exception ee)
					{
						ResetAd(INTERSTITIAL);
					}
				}});
			}; break;
			case BANNER: return false;
		}
		return true;
	}
	
	/**
	 * Each loaded ad object is shown once, so it is dropped here. The flags are cleared before
	 * LoadAd so its guards let the new load start, and mIsAdDismissed tells the poller the show
	 * has ended.
	 */
	public void ResetAd(int type)
	{
		mIsAdReady[type] = false;
		mIsAdLoading[type] = false;
		mIsAdDismissed = true;
		switch(type)
		{
			case REWARD: mRewardedAd = null; LoadAd("R"); break;
			case INTERSTITIAL: mInterstitialAd = null; LoadAd("I"); break;
		}
	}

	public  void SetCustomBanner(String name)
	{
		Out("SetCustomBanner:"+name);
	}
	/**
	 * Returned by the "ads:bannerheight" query; nothing in this class changes it.
	 */
	public int mAdBannerHeight  = 90;

	
	
	
	public ConsentForm mConsentForm;
	public ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;
	public ConsentInformation mConsentInformation;

	/**
	 * Set by Start when the "Family" string resource equals "true"; it drives the under-age
	 * consent tag and the child-directed request settings.
	 */
	public boolean mFamily = false;
	public boolean mStarted = false;
	
	public void SetGDPR(String code, boolean enabled)
	{
		Out("SetGDPR:"+code);
	}
	
	/**
	 * Requests updated consent information and loads the form when one is available, then parks
	 * the caller in Wait until some callback calls FinishWaiting. mDidConsent is set before the
	 * request so later calls return immediately; it always returns true.
	 */
	public boolean CheckConsent()
	{
		if (mDidConsent) return true;
		mDidConsent = true;
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().
		setTagForUnderAgeOfConsent(mFamily).
		build();
		mConsentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
		StartWaiting();
		try
		{
			mConsentInformation.requestConsentInfoUpdate(mActivity,params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() 
			{
				@Override
				public void onConsentInfoUpdateSuccess() 
				{
					Out("Starting consent form (maybe)");

					if (mConsentInformation.isConsentFormAvailable()) { LoadConsentForm(); }
					else { FinishWaiting(); }
				}
			},
			new ConsentInformation.OnConsentInfoUpdateFailureListener() 
			{
				@Override
				public void onConsentInfoUpdateFailure(@NonNull FormError formError) 
				{
					Out("Get Consent Info Failure!  "+formError.getMessage());
					FinishWaiting();
				}
			});
		}
		catch(Exception ee)
		{
			Out("CheckConsent exception: "+ee.toString());
			// Reset on an exception so the next call tries the consent request again.
			mDidConsent = false;
			FinishWaiting();
		}
		
		
		// Polls every 100 ms until a success, failure or form callback clears mWaiting.
		Wait();
		return true;
	}
	public boolean mDidConsent = false;
	/**
	 * Shows the form only when consent status is REQUIRED; a dismissal without OBTAINED loads and
	 * shows it again, so the caller stays blocked until consent is obtained. A form that is not
	 * required or fails to load releases the wait.
	 */
	public void LoadConsentForm() 
	{
		UserMessagingPlatform.loadConsentForm(mActivity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() 
		{
			@Override
			public void onConsentFormLoadSuccess(ConsentForm consentForm) 
			{
				if (mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
				{
					consentForm.show(mActivity,new ConsentForm.OnConsentFormDismissedListener() 
					{
						   @Override
						   public void onConsentFormDismissed(@Nullable FormError formError) 
						   {					if (mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
							{
								Out("  -------------------------------  WE DID CONSENT THING ----------------------");
								FinishWaiting();
							}
						  else {
							      // Handle dismissal by reloading form.
							      LoadConsentForm();
							    }
					    }
					});
				}
				else
				{
					FinishWaiting();
				}
			}
		},
		new UserMessagingPlatform.OnConsentFormLoadFailureListener() 
		{
			@Override
			public void onConsentFormLoadFailure(@NonNull FormError formError) 
			{
				Out("  -------------------------------  CONSENT FORM ERROR ----------------------");
				FinishWaiting();
			}
		});
	}
	
	
	
	
	
	public  void Start()
	{
		// Makes Start idempotent, so the resources are read and the SDK initialized only once.
		if (mStarted) return;
		mStarted = true;
		mRewardedAdID = GetAdString(GetStringsXML("MyAdmobReward"));
		mInterstitialAdID = GetAdString(GetStringsXML("MyAdmobInterstitial"));
		mBannerAdID = GetAdString(GetStringsXML("MyAdmobBanner"));
		if (GetStringsXML("Family").equals("true")) {mFamily = true;}
				
		mActivity.runOnUiThread(new Runnable() {public void run()
		{
			if (mFamily)
			{
				// Applied before initialize, so the child-directed tag and G rating are in place
				// for every request made afterwards.
				MobileAds.setRequestConfiguration(
				    MobileAds.getRequestConfiguration()
				        .toBuilder()
				        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
				        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
				        .build());
			}
			
			MobileAds.initialize(mActivity, 
			new OnInitializationCompleteListener() 
			{
				@Override public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) 
				{ 
					Out("Ads Started:"+initializationStatus+"  Mode:"+mFamily); 
				}
			});
		}});
	}

	/**
	 * Only "ads:bannerheight" yields a nonzero result; "ads:bannersize:" commands go to
	 * SetCustomBanner, which only logs, and everything else returns 0.
	 */
	public int Query(String command, String param) 
	{
		if (command.equals("ads:bannerheight")) { return mAdBannerHeight; }
		else if (command.startsWith("ads:bannersize:")) { SetCustomBanner(command); }
		else { Out("Unhandled AdServices Query = "+command); }
		return 0; 
	}
	/**
	 * Both give fixed answers: QueryString always returns "" and QueryBytes always returns null.
	 */
	public String QueryString(String command, String param) { return ""; } 
	public byte[] QueryBytes(String command, String param) { return null; } 

	
	/**
	 * Lifecycle hooks with empty bodies, so pausing, resuming or shutting down leaves loaded ads
	 * and flags untouched.
	 */
	public void Pause() {}
	public void Resume(){}
	public void Shutdown() {}
}
