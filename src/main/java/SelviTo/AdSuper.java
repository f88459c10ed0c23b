/*
 * Base ad-provider type. Load, Show and IsLoaded turn an ad name into calls to per-format hooks,
 * and here those hooks do nothing or report the ad as not loaded and dismissed. Setup stores the
 * owning service, which Load and Show use to log names they do not recognise, so Setup must run
 * before either of them gets an unknown name. Show also records the banner position requested in
 * the name in mAdPosition.
 */
package SelviTo;

import androidx.annotation.Keep;

@Keep
public class AdSuper
{
    
    public RaptAdServices mService;
    public String mProviderName;
    public enum AdPosition{NOWHERE, TOP, BOTTOM}
    public AdPosition mAdPosition = AdPosition.TOP;
    public AdPosition mLastAdPosition = AdPosition.NOWHERE;
    
    public String GetResult(){
        return "";
    }
    
    public boolean IsBannerLoaded(){
        return false;
    }
    
    public boolean IsDismissed(){
        return true;
    }
    
    public boolean IsInterstitialLoaded(){
        return false;
    }
    
    /**
     * Matching ignores case. Any name beginning with "banner", such as "BannerTop", counts as a
     * banner, and any name starting with "-", such as "-banner", reports loaded.
     */
    public boolean IsLoaded(String OneAd){
        if (OneAd.equalsIgnoreCase("interstitial")){
            return IsInterstitialLoaded();
        }else if (OneAd.equalsIgnoreCase("reward")){
            return IsRewardLoaded();
        }else if (OneAd.toLowerCase().startsWith("banner")){
            return IsBannerLoaded();
        }else if (OneAd.startsWith("-")){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean IsRewardLoaded(){
        return false;
    }

    
    /**
     * Unlike IsLoaded and Show, only the exact name "banner" loads a banner. A name like
     * "bannertop" reaches the invalid-name log, which dereferences mService.
     */
    public void Load(String OneAd){
        if (OneAd.equalsIgnoreCase("interstitial")){
            LoadInterstitial();
        }else if (OneAd.equalsIgnoreCase("reward")){
            LoadReward();
        }else if (OneAd.equalsIgnoreCase("banner")){
            LoadBanner();
        }else{
            mService.Out("Invalid Ad to load: " + OneAd);
        }
    }
    
    public void LoadBanner(){
    }
    
    public void LoadInterstitial(){
    }
    
    public void LoadReward(){
    }
    
    public void Pause(){
    }
    
    public int Query(String Name){
        return 0;
    }
    
    public void Resume(){
    }
    
    public void Setup(RaptAdServices Service, String OneAd){
        mService = Service;
    }
    
    public void Show(String OneAd){
        if (OneAd.equalsIgnoreCase("interstitial")){
            ShowInterstitial();
        }else if (OneAd.equalsIgnoreCase("reward")){
            ShowReward();
        }else{
            boolean GoShow = true;
            // The position comes from the name: "bannerbottom" sets BOTTOM, and a plain "banner"
            // keeps the previous position. A name holding both words ends on BOTTOM because that
            // check runs second.
            if (OneAd.toLowerCase().startsWith("banner")){
                if (OneAd.toLowerCase().contains("top")){
                    mAdPosition = AdPosition.TOP;
                }
                if (OneAd.toLowerCase().contains("bottom")){
                    mAdPosition = AdPosition.BOTTOM;
                }
            }else if (OneAd.equalsIgnoreCase("-banner")){
                GoShow = false;
            }else{
                mService.Out("Invalid Ad to show: " + OneAd);
                return;
            }
            ShowBanner(GoShow);            
        }
    }
    public void ShowBanner(boolean Show){
    }

    public void ShowInterstitial(){
    }
    
    public void ShowReward(){
    }
    
    public void Shutdown(){
    }    
    


    
}
