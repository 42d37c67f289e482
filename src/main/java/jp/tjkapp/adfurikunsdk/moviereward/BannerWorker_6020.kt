/*
 * Loads a single 50-dp-high MoPub banner for one ad unit ID and hands it to the shared banner
 * framework. initWorker reads the ad unit ID from the options and starts the MoPub SDK if it is
 * not yet running. preload then builds a fresh MoPubView with auto-refresh off and asks it to
 * load. The shared listener reports the result: a matching load stores the view in bannerView,
 * which isPrepared, getNativeAdView and play all test, while a failure reports the error code and
 * destroys the view. destroy tears down any stored view before the base class cleanup.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

internal class BannerWorker_6020 : BannerWorker() {

    /**
     * Set only by a successful load callback and cleared by preload, so a non-null value means a
     * loaded banner is ready to show.
     */
    private var bannerView: MoPubView? = null
    /**
     * Read from the options in initWorker; while it is null or blank, preload does nothing and
     * load callbacks are ignored.
     */
    private var adUnitId: String? = null

    companion object {
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }

    // Created on first use and reused for every banner view
    private var bannerAdListener: MoPubView.BannerAdListener? = null
        private get() {
            if (field == null) {
                field = object : MoPubView.BannerAdListener {
                    override fun onBannerLoaded(banner: MoPubView) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onBannerLoaded adUnitId=${banner.adUnitId}")
                        // Only a banner for the configured ad unit is accepted; a callback for any
                        // other unit is dropped without a success or failure notice.
                        if (!adUnitId.isNullOrBlank() && adUnitId == banner.adUnitId) {
                            bannerView = banner
                            val info = AdfurikunBannerAdInfo(this@BannerWorker_6020, getAdNetworkKey(), banner.adUnitId)
                            info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                            notifyLoadSuccess(info)
                        }
                    }

                    override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onBannerFailed adUnitId=${banner?.adUnitId}, errorCode=${errorCode?.name}")
                        // A null error code is reported as code 0 with a null name.
                        sendLoadError(getAdNetworkKey(), errorCode?.ordinal ?: 0, errorCode?.name)
                        banner?.destroy()
                        notifyAdFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD), getAdNetworkKey())
                    }

                    override fun onBannerClicked(banner: MoPubView?) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onBannerClicked adUnitId=${banner?.adUnitId}")
                        notifyClick()
                    }

                    override fun onBannerExpanded(banner: MoPubView?) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onBannerExpanded adUnitId=${banner?.adUnitId}")
                    }

                    override fun onBannerCollapsed(banner: MoPubView?) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onBannerCollapsed adUnitId=${banner?.adUnitId}")
                    }
                }
            }
            return field
        }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.mopub.common.MoPub")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var ret = false
        // A null bundle, or any exception while reading it, leaves the result false.
        try {
            if (options != null) {
                ret = isAdNetworkParamsValid(options.getString(KEY_AD_UNIT_ID))
            }
        } catch (e: Exception) {
        }
        return ret
    }

    override fun destroy() {
        bannerView?.let {
            it.destroy()
        }
        super.destroy()
    }

    override fun getAdNetworkKey(): String = "6020"

    override fun getAdNetworkName(): String = "MoPub"

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        getActivity()?.let {
            adUnitId = getOptions()?.getString(KEY_AD_UNIT_ID)
            if (!adUnitId.isNullOrBlank()) {
                // Initialization is skipped when MoPub reports it is already initialized, so later
                // workers reuse the running SDK.
                if (!MoPub.isSdkInitialized()) {
                    MoPub.initializeSdk(it, SdkConfiguration.Builder(adUnitId ?: "").build(), object : SdkInitializationListener {
                        override fun onInitializationFinished() {
                            LogUtil.debug("adfurikun", "${logPrefix()}: SdkInitializationListener.onInitializationFinished")
                        }
                    })
                }
                mSdkVersion = "5.16.0"
                LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:" + mSdkVersion)
            } else {
                LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. ad_unit_id is empty")
            }
        }
    }

    override fun preload() {
        if (!adUnitId.isNullOrBlank()) {
            getActivity()?.let {
                // The previous view is destroyed and dropped first, so isPrepared reports false
                // until the new view's load callback fires.
                bannerView?.destroy()
                bannerView = null
                val mopubView = MoPubView(it)
                mopubView.adUnitId = adUnitId ?: ""
                mopubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
                mopubView.setBannerAdListener(bannerAdListener)
                // With auto-refresh off, a new ad is fetched only through another preload call.
                mopubView.setAutorefreshEnabled(false)
                mopubView.loadAd()
            }
        }
    }

    override fun isPrepared(): Boolean {
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: ${bannerView != null}")
        return (bannerView != null)
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun play() {
        if (bannerView != null) {
            // Only the first play while the played flag is unset creates the viewable checker;
            // repeat calls do nothing.
            if (!isPlayed()) {
                setPlayed(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }
}
