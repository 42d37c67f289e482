/*
 * Wraps a MoPub banner view of height 250 as a rectangle ad worker. initWorker reads the ad unit
 * id from the network options and starts the MoPub SDK if it is not yet initialized. preload
 * builds a fresh view and loads it. The shared listener keeps the view only when its unit id
 * matches, and that stored view is what isPrepared and nativeAdView report. play then marks
 * playback and starts a viewable checker, so initWorker must run before preload, and preload must
 * succeed before play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

/**
 * MoPub レクタングル広告のワーカー
 */
class RectangleWorker_6020 : RectangleWorker() {

    /**
     * Set only by onBannerLoaded, not when preload creates the view, so it stays null while a load
     * is pending.
     */
    private var bannerView: MoPubView? = null
    private var bannerAdListener: MoPubView.BannerAdListener? = null
    private var adUnitId: String? = null

    /**
     * Built on first access and then reused, so every view created by preload reports to the same
     * listener instance.
     */
    private val bannerListener: MoPubView.BannerAdListener
        get() {
            if (bannerAdListener == null) {
                bannerAdListener = object : MoPubView.BannerAdListener {
                    override fun onBannerLoaded(banner: MoPubView) {
                        LogUtil.debug("adfurikun", "${logTag()}: BannerAdListener.onBannerLoaded adUnitId=${banner.adUnitId}")
                        // A load from a view whose unit id differs from the configured one is
                        // ignored. A blank configured id never matches.
                        if (!adUnitId.isNullOrBlank() && adUnitId == banner.adUnitId) {
                            bannerView = banner
                            notifyLoadSuccess(AdfurikunRectangleAdInfo(this@RectangleWorker_6020, adNetworkKey, banner.adUnitId))
                        }
                    }

                    override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                        LogUtil.debug("adfurikun", "${logTag()}: BannerAdListener.onBannerFailed adUnitId=${banner?.adUnitId}, errorCode=${errorCode?.name}")
                        // A null error code is sent as 0 with a null name.
                        sendLoadError(adNetworkKey, errorCode?.ordinal ?: 0, errorCode?.name)
                        banner?.destroy()
                        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD), adNetworkKey)
                    }

                    override fun onBannerClicked(banner: MoPubView?) {
                        LogUtil.debug("adfurikun", "${logTag()}: BannerAdListener.onBannerClicked adUnitId=${banner?.adUnitId}")
                        notifyClick()
                    }

                    override fun onBannerExpanded(banner: MoPubView?) {
                        LogUtil.debug("adfurikun", "${logTag()}: BannerAdListener.onBannerExpanded adUnitId=${banner?.adUnitId}")
                    }

                    override fun onBannerCollapsed(banner: MoPubView?) {
                        LogUtil.debug("adfurikun", "${logTag()}: BannerAdListener.onBannerCollapsed adUnitId=${banner?.adUnitId}")
                    }
                }
            }
            return bannerAdListener!!
        }

    override val adNetworkKey: String get() = "6020"
    override val adNetworkName: String get() = "MoPub"
    override val isEnable: Boolean
        get() = isEnable(adNetworkKey, "com.mopub.common.MoPub")
    override val isProvideTestMode: Boolean get() = false
    override val isPrepared: Boolean
        get() {
            // True only after a matching load succeeds, whether or not play has run since.
            val isPrepared = bannerView != null
            LogUtil.debug("adfurikun", "${logTag()}: try isPrepared: $isPrepared")
            return isPrepared
        }

    override val nativeAdView: View? get() = bannerView

    /**
     * Valid only when options holds an ad unit id that passes isAdNetworkParamsValid. Any
     * exception while reading counts as invalid.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) return false
        return try {
            isAdNetworkParamsValid(options.getString(KEY_AD_UNIT_ID))
        } catch (e: Exception) {
            false
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag()}: init")
        val activity = currentActivity()
        // With no activity, adUnitId stays unset, so later preload calls return at once.
        activity ?: return

        adUnitId = adNetworkOptions()?.getString(KEY_AD_UNIT_ID)
        if (adUnitId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${logTag()}: init is failed. ad_unit_id is empty")
            return
        }

        // SDKの初期化
        if (!MoPub.isSdkInitialized()) {
            // Runs only when the SDK is not yet initialized. The listener only logs, and
            // initWorker returns without waiting for it.
            MoPub.initializeSdk(
                activity,
                SdkConfiguration.Builder(adUnitId ?: "").build(),
                object : SdkInitializationListener {
                    override fun onInitializationFinished() {
                        LogUtil.debug("adfurikun", "${logTag()}: SdkInitializationListener.onInitializationFinished")
                    }
                })
        }
        mSdkVersion = "5.16.0"
        LogUtil.debug("adfurikun", "${logTag()}: >>>>>> sdk_version:${mSdkVersion}")
    }

    override fun destroy() {
        bannerView?.destroy()
        super.destroy()
    }

    override fun preload() {
        if (adUnitId.isNullOrBlank()) return
        val activity = currentActivity() ?: return
        // The previous view is released first, so isPrepared reads false until the new load
        // succeeds.
        bannerView?.destroy()
        bannerView = null

        val adView = MoPubView(activity)
        adView.adUnitId = adUnitId ?: ""
        adView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_250)
        adView.setBannerAdListener(bannerListener)
        // With autorefresh off, the view loads only when preload asks.
        adView.setAutorefreshEnabled(false)
        adView.loadAd()
    }

    override fun play() {
        if (bannerView != null) {
            // A repeated play while already playing does nothing further.
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            // Play without a loaded view is reported as a play failure, not a load failure.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    companion object {
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }
}
