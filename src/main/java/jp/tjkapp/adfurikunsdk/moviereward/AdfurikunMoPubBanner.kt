/*
 * Plugs an Adfurikun banner into MoPub's mediation as a BaseAd. MoPub passes the Adfurikun app ID
 * in the "appid" extra, and both checkAndInitializeSdk and load store it in appId. load creates a
 * 320x50 dp AdfurikunBanner and starts loading it. The load listener plays the banner and reports
 * loaded or NO_FILL to mLoadListener, while the video listener forwards clicks and impressions to
 * mInteractionListener. onInvalidate tears down the banner and clears all cached state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import com.mopub.common.LifecycleListener
import com.mopub.mobileads.AdData
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode

class AdfurikunMoPubBanner : BaseAd() {
    companion object {
        private const val KEY_APP_ID = "appid"
    }

    private val logTag = AdfurikunMoPubBanner::class.java.simpleName

    private var appId: String? = null
    private var banner: AdfurikunBanner? = null

    /**
     * Falls back to an empty string while no app ID has been read yet or after onInvalidate has
     * cleared it.
     */
    override fun getAdNetworkId(): String {
        return appId ?: ""
    }

    /**
     * Empty extras and a missing or blank "appid" are both reported as
     * ADAPTER_CONFIGURATION_ERROR, and nothing is created. The context is passed as an Activity
     * only when it is one, otherwise as null.
     */
    override fun load(context: Context, adData: AdData) {
        val extras = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun","$logTag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        appId = if (extras.containsKey(KEY_APP_ID)) extras[KEY_APP_ID] else null
        if (appId.isNullOrBlank()) {
            LogUtil.debug("adfurikun","$logTag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        // The standard 320x50 banner size is converted from dp to pixels for the current display
        // density.
        val width = Util.convertDpToPx(context, 320)
        val height = Util.convertDpToPx(context, 50)
        banner = AdfurikunBanner(context as? Activity, appId, width, height).also {
            LogUtil.debug("adfurikun", "$logTag: AdfurikunBanner init")
            it.setAdfurikunBannerLoadListener(getBannerLoadListener())
            it.setAdfurikunBannerVideoListener(getBannerVideoListener())
            it.load()
        }
    }

    private var bannerLoadListener: AdfurikunBannerLoadListener? = null
    private fun getBannerLoadListener(): AdfurikunBannerLoadListener {
        if (bannerLoadListener == null) {
            bannerLoadListener = object : AdfurikunBannerLoadListener {
                override fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?) {
                    LogUtil.debug("adfurikun","$logTag: AdfurikunBannerLoadListener.onBannerLoadError appId=${appId}, errorCode=${error?.errorCode}")
                    mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                }

                // The return statements inside let leave onBannerLoadFinish itself, not just the
                // lambda. Without them, the NO_FILL call at the end would fire even after
                // onAdLoaded. The final NO_FILL therefore runs only when adInfo is null; a
                // non-null adInfo with no banner view after play() also reports NO_FILL.
                override fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?) {
                    LogUtil.debug("adfurikun","$logTag: AdfurikunBannerLoadListener.onBannerLoadFinish appId=${appId}")
                    adInfo?.let {
                        banner?.play()
                        if (banner?.getBannerView() != null) {
                            mLoadListener?.onAdLoaded()
                            return
                        } else {
                            mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                            return
                        }
                    }
                    mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                }
            }
        }
        return bannerLoadListener!!
    }

    private var bannerVideoListener: AdfurikunBannerVideoListener? = null
    private fun getBannerVideoListener(): AdfurikunBannerVideoListener {
        if (bannerVideoListener == null) {
            bannerVideoListener = object : AdfurikunBannerVideoListener {
                // Only clicks and play starts reach MoPub, as onAdClicked and onAdImpression; play
                // failures and finishes are just logged.
                override fun onBannerViewClicked(appId: String?) {
                    LogUtil.debug("adfurikun","$logTag: AdfurikunBannerVideoListener.onBannerViewClicked appId=${appId}")
                    mInteractionListener?.onAdClicked()
                }

                override fun onBannerViewPlayFail(appId: String?, error: AdfurikunMovieError?) {
                    LogUtil.debug("adfurikun","$logTag: AdfurikunBannerVideoListener.onBannerViewPlayFail appId=${appId}, errorCode=${error?.errorCode}")
                }

                override fun onBannerViewPlayFinish(appId: String?, isVideoAd: Boolean) {
                    LogUtil.debug("adfurikun","$logTag: AdfurikunBannerVideoListener.onBannerViewPlayFinish appId=${appId}")
                }

                override fun onBannerViewPlayStart(appId: String?) {
                    LogUtil.debug("adfurikun","$logTag: AdfurikunBannerVideoListener.onBannerViewPlayStart appId=${appId}")
                    mInteractionListener?.onAdImpression()
                }
            }
        }
        return bannerVideoListener!!
    }

    override fun getLifecycleListener(): LifecycleListener? {
        return null
    }

    override fun getAdView(): View? {
        return banner?.getBannerView()
    }

    /**
     * Only checks the extras and stores the app ID; no SDK is actually initialised here. It
     * returns true exactly when a non-blank "appid" is present.
     */
    override fun checkAndInitializeSdk(launcherActivity: Activity, adData: AdData): Boolean {
        val extras = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun","$logTag: checkAndInitializeSdk No extras provided")
            return false
        }
        appId = if (extras.containsKey(KEY_APP_ID)) extras[KEY_APP_ID] else null
        if (appId.isNullOrBlank()) {
            return false
        }
        return true
    }

    /**
     * The cached listeners are dropped along with the banner, so a later load builds fresh
     * listener objects.
     */
    override fun onInvalidate() {
        banner?.remove()
        banner = null

        appId = null
        bannerLoadListener = null
        bannerVideoListener = null
    }
}
