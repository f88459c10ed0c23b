/*
 * Facade the app calls for ads: almost every public method forwards to one RaptAdServices_Admob
 * instance. This class itself handles the advertising ID, GDPR consent and a polling wait flag.
 * SetActivity should come first, since GetAdvertisingID and SetGDPR read mActivity's application
 * context. Consent choices go to the consent library, optionally to the private "AdServices"
 * preferences, and then on to the Admob object. StartWaiting, FinishWaiting and Wait let one
 * thread block on mWaiting until another thread clears it.
 */
package SelviTo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Keep
public class RaptAdServices {
    public Activity mActivity;
    public RaptAdServices_Admob mAdmob = new RaptAdServices_Admob();
    /**
     * Volatile so that a FinishWaiting call on another thread is seen by the loop in Wait.
     */
    public volatile boolean mWaiting = false;
    public boolean mNeedConsent = false;
    public List<AdSuper> mAdList = new ArrayList<AdSuper>();
    public int mAdBannerHeight = 0;
    public String mContentRating = "PG";
    public boolean mShuffle = false;
    public boolean mCustomBanner = false;
    public int mCustomBannerX = 320;
    public int mCustomBannerY = 100;
    public String mAdvertisingID = "";
    public RelativeLayout mLayout;
    
    public void FinishWaiting() {
        mWaiting = false;
    }

    public String GetAdResult(){
        return mAdmob.GetAdResult();
    }
    
    /**
     * Asks Google Play services for the advertising ID. Any exception is logged through Out and
     * becomes an empty string, which QueryString treats as not yet fetched. The library lookup
     * blocks, so this belongs off the main thread.
     */
    public String GetAdvertisingID() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
            return adInfo.getId();
        } catch (IOException e) {
            Out("getAdvertisingID IOException = " + e);
        } catch (GooglePlayServicesRepairableException e) {
            Out("getAdvertisingID RepairableException = " + e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Out("getAdvertisingID NotAvailableException = " + e);
        } catch (Exception e) {
            Out("getAdvertisingID Exception = " + e);
        }
        return "";
    }
    
    public boolean IsAdDismissed(){
        return mAdmob.IsAdDismissed();
    }

    public boolean IsAdReady(String OneAd){
        return mAdmob.IsAdReady(OneAd);
    }
    
    public void LoadAd(String OneAd, String Options){
        mAdmob.LoadAd(OneAd);
    }    
    
    /**
     * Each message is written at verbose level under one fixed tag and prefixed with "RAPT>".
     */
    public void Out(String Message) {
        Log.v("::CALLAREX", "RAPT>" + Message);
    }

    public void Pause(){
        mAdmob.Pause();
    }
    
    /**
     * The two consent keys are handled here and return 0. They pass Setup true, so the choice is
     * persisted, and SetGDPR still forwards it to the Admob object. All other keys go straight to
     * mAdmob.Query.
     */
    public int Query(String Key, String Options){
        if (Key.equals("ads:relevant")){
            SetGDPR(Key,true);
            return 0;
        }else if (Key.equals("ads:lessrelevant")){
            SetGDPR(Key,true);
            return 0;            
        }else{
            return mAdmob.Query(Key,Options);
        }
    }

    public byte [] QueryBytes(String Key, String Options){
        return mAdmob.QueryBytes(Key, Options);
    }

    public String QueryString(String Key, String Options){
        if (Key.equals("ads:id")){
            // Fetched once and cached
            if (mAdvertisingID.length() == 0){
                mAdvertisingID = GetAdvertisingID();
            }
            return mAdvertisingID;
        }else{
            return mAdmob.QueryString(Key, Options);
        }
    }
    
    public void Resume(){
        mAdmob.Resume();
    }
    
    
    public void SetActivity(Activity activity) {
        mActivity = activity;
        mAdmob.SetActivity(mActivity);
    }

    
    public void SetCustomBanner(String Options) {
        mAdmob.SetCustomBanner(Options);
    }


    public void SetGDPR(String TypeAds,boolean Setup){
        // Keys match regardless of case. Any other key, for example "ads:unknown", falls back to
        // PERSONALIZED.
        if(TypeAds.equalsIgnoreCase("ADS:RELEVANT")){
            ConsentInformation.getInstance(mActivity.getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
        }else   if(TypeAds.equalsIgnoreCase("ADS:LESSRELEVANT")){
            ConsentInformation.getInstance(mActivity.getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }else{
            ConsentInformation.getInstance(mActivity.getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
        }
        // Persist the choice so it can be restored later
        if (Setup == true){
            // The raw key string, such as "ads:relevant", is stored under "GDPR".
            SharedPreferences sharedPreferences = mActivity.getApplicationContext().getSharedPreferences("AdServices", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("GDPR", TypeAds);
            // apply writes the preference in the background, so this call returns without waiting
            // for storage.
            editor.apply();            
        }
        // Runs whether or not Setup is true, so the Admob object sees every consent change,
        // persisted or not.
        mAdmob.SetGDPR(TypeAds,Setup);
    }
    
    public void SetLayout(RelativeLayout OneLayout){
        mLayout = OneLayout;
        mAdmob.SetLayout(mLayout);
    }


    public boolean ShowAd(String OneAd){
        return mAdmob.ShowAd(OneAd);
    }

    
    public void Shutdown(){
        mAdmob.Shutdown();
    }
    
    public void StartAds(String Options){
        mAdmob.Start();
    }
    

    
    public void StartWaiting() {
        mWaiting = true;
    }
    
    // Blocks until FinishWaiting is called
    public void Wait() {
        // Polls every 100 ms. Any exception from sleep, interruption included, is swallowed, and
        // the loop keeps going until mWaiting is false.
        while (mWaiting) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }
}
