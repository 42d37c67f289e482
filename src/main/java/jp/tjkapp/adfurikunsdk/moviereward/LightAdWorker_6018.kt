/*
 * Loads a Five native ad for one slot and reports it as either native or rectangle ad info.
 * initWorker reads app_id and slot_id and starts the Five SDK if needed. preload resets the retry
 * count and calls postPreload, which retries on the main thread every 3 seconds while the SDK is
 * not ready or the slot is missing. Once ready, postPreload creates a FiveAdNative on the UI
 * thread with the lazily built listener. That listener turns load, error, start, view-through,
 * click, replay and image-impression events into base class notifications. isPrepared reads the
 * FiveAdNative state, and destroy drops both the ad object and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import java.util.EnumSet

internal class LightAdWorker_6018 : LightAdWorker() {
    /**
     * Set by initWorker; postPreload reads it on each attempt and needs it to be non-blank before
     * it loads.
     */
    var slotId: String? = null
    /**
     * Replaced on every load attempt; its state decides isPrepared and whether postPreload starts
     * a new load.
     */
    var fiveAdNative: FiveAdNative? = null

    companion object

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.five_corp.ad.FiveAdNative")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var ret = false
        try {
            if (options != null) {
                // Both app_id and slot_id must be valid; a null bundle or an exception while
                // reading leaves the result false.
                ret = (isAdNetworkParamsValid(options.getString("app_id"))
                        && isAdNetworkParamsValid(options.getString("slot_id")))
            }
        } catch (e: Exception) {
        }
        return ret
    }

    override fun isPrepared(): Boolean {
        // A missing ad object does not compare equal to LOADED, so it reports false.
        val prepared = fiveAdNative?.getState() == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: " + prepared)
        return prepared
    }

    override fun destroy() {
        // The base cleanup runs before the ad and listener references are cleared; the listener
        // getter builds a new listener if one is needed later.
        super.destroy()
        fiveAdNative = null
        fiveAdListener = null
    }

    override fun pause() {
        // The viewable checker is stopped before the base pause and restarted only after the base
        // resume.
        stopViewableChecker()
        super.pause()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    override fun getAdNetworkKey(): String = "6018"

    override fun getAdNetworkName(): String = "Five Custom"

    override fun getAdView(): View? {
        return null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        getActivity()?.let {
            val appId = getOptions()?.getString("app_id")
            // app_id is only checked for null, while slot_id must also be non-blank.
            if (null != appId) {
                slotId = getOptions()?.getString("slot_id")
                if (!slotId.isNullOrBlank()) {
                    // Setup runs only when Five is not yet initialized, so mSdkVersion is set only
                    // by the worker that performs the initialization.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        config.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                        // The global ad network test mode takes precedence; otherwise this
                        // worker's own test flag is used.
                        config.isTest = when {
                            AdfurikunSdk.isAdNetworkTestMode() -> true
                            else -> mIsTestMode
                        }
                        FiveAd.initialize(it, config)
                        mSdkVersion = FiveAd.getSingleton().getVersion().toString()
                        LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:" + mSdkVersion)
                    }
                } else {
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. slot_id is empty")
                }
            } else {
                LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. app_id is empty")
            }
            // Runs whenever an activity exists, even if the checks above failed.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun play() {
    }

    override fun preload() {
        // Resetting the counter gives each preload the full timeout window before postPreload
        // gives up.
        setRetryNumber(0)
        postPreload()
    }

    // Created on first use; cleared in destroy()
    private var fiveAdListener: FiveAdListener? = null
        get() {
            if (field == null) {
                field = createFiveAdListener()
            }
            return field as FiveAdListener
        }

    // Loads once the Five SDK is ready, retrying every 3 seconds until the load timeout
    private fun postPreload() {
        getActivity()?.let {
            val slotId = this.slotId
            if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
                // A missing ad object counts as NOT_LOADED; a load that is in progress or finished
                // is left alone so it is not started twice.
                when (fiveAdNative?.getState() ?: FiveAdState.NOT_LOADED) {
                    FiveAdState.LOADING, FiveAdState.LOADED -> {
                    }
                    else -> try {
                        it.runOnUiThread(object : Runnable {
                            override fun run() {
                                fiveAdNative = FiveAdNative(it, this@LightAdWorker_6018.slotId)
                                // Inside this block, it refers to the new FiveAdNative, not the
                                // activity.
                                fiveAdNative?.let {
                                    it.setListener(fiveAdListener)
                                    it.loadAdAsync()
                                }
                            }
                        })
                    } catch (e: Exception) {
                        // An exception thrown during this call is reported as a load failure, with
                        // no retry.
                        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
                    }
                }
            } else if (getRetryNumber() * 3000L >= getLoadTimeoutSeconds() * 1000L) {
                notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
                LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
            } else {
                setRetryNumber(getRetryNumber() + 1)
                AdfurikunSdk.runOnMainThread(object : Runnable {
                    override fun run() {
                        // The loading flag is cleared before the retry runs postPreload again.
                        mIsLoading = false
                        postPreload()
                    }
                }, 3000L)
                LogUtil.detail("adfurikun", "${logPrefix()}: !isInitialized() Retry")
            }
        }
    }

    private fun createFiveAdListener(): FiveAdListener {
        return object : FiveAdListener {
            override fun onFiveAdLoad(ad: FiveAdInterface) {
                val slotId = ad.getSlotId()
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdLoad slotId:" + slotId)
                // Native placements get native info with a media type taken from the creative
                // type; other placements get rectangle info without a media type.
                if (isNativeAd()) {
                    val info = AdfurikunNativeAdInfo(null, getAdNetworkKey(), slotId, FiveParts(null, this@LightAdWorker_6018, fiveAdNative))
                    val mediaTypeStatus = when (ad.getCreativeType()) {
                        CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                        CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                        else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                    }
                    info.mediaTypeStatus = mediaTypeStatus
                    notifyLoadSuccess(info)
                } else {
                    val info = AdfurikunRectangleAdInfo(null, getAdNetworkKey(), slotId, FiveParts(null, this@LightAdWorker_6018, fiveAdNative))
                    notifyLoadSuccess(info)
                }
            }

            override fun onFiveAdError(ad: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdError slotId:" + ad.getSlotId() + ", errorCode:" + errorCode)
                // The Five error code is passed along as an integer together with the load
                // failure.
                notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), errorCode.toInt())
            }

            override fun onFiveAdStart(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdStart: slotId:" + ad.getSlotId())
                // Start is reported only while the ad is not yet marked played, so it is not
                // reported again after a replay.
                if (!isPlayed()) {
                    notifyStart()
                }
            }

            override fun onFiveAdStall(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdStall")
            }

            override fun onFiveAdResume(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdResume")
            }

            override fun onFiveAdPause(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdPause")
            }

            override fun onFiveAdClose(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdClose")
            }

            override fun onFiveAdViewThrough(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdViewThrough")
                // View-through is recorded only while the ad has not been marked played.
                if (!isPlayed()) {
                    setViewThrough(true)
                }
            }

            override fun onFiveAdClick(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdClick")
                notifyClick()
            }

            override fun onFiveAdRecover(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdRecover")
            }

            override fun onFiveAdReplay(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdReplay")
                // Marking the ad played here suppresses later start and view-through notices from
                // this listener.
                setPlayed(true)
            }

            override fun onFiveAdImpressionImage(ad: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdListener.onFiveAdImpressionImage")
                // An image impression starts viewability tracking for the ad.
                createViewableChecker()
            }
        }
    }
}
