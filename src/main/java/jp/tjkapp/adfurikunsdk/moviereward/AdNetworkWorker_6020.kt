/*
 * Adapts MoPub interstitial and rewarded video ads to the AdNetworkWorker lifecycle, keyed by the
 * "ad_unit_id" option. initWorker must run first: it stores the ad unit ID, starts the MoPub SDK
 * once per process, and builds the interstitial object when the worker is in interstitial mode.
 * preload and play then branch on isInterstitial() to drive either that MoPubInterstitial or the
 * static MoPubRewardedVideos API. Each mode has one lazily created listener that translates MoPub
 * callbacks into the base class's notify*, sendLoadFail and after* calls.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubRewardedVideoListener
import com.mopub.mobileads.MoPubRewardedVideos

class AdNetworkWorker_6020(): AdNetworkWorker() {
    companion object {
        private const val WORKER_KEY = "6020"
        private const val CLASS_NAME = "com.mopub.common.MoPub"
    }

    /**
     * Set only by initWorker from the options bundle, and used both to address MoPubRewardedVideos
     * and to filter its callbacks; it stays null until initWorker runs with an Activity available.
     */
    private var adUnitId: String? = null

    private var interstitialAd: MoPubInterstitial? = null
    private var interstitialAdListener: MoPubInterstitial.InterstitialAdListener? = null
    /**
     * Builds the listener once and caches it, so every later call returns the same instance.
     */
    private fun getInterstitialAdListener(): MoPubInterstitial.InterstitialAdListener {
        if (interstitialAdListener == null) {
            interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
                override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "${getLogTag()}: InterstitialAdListener.onInterstitialClicked")
                }

                // Playback completion is reported before the close, so the base class sees
                // "finished" ahead of "closed" for interstitials, which have no separate
                // completion callback.
                override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "${getLogTag()}: InterstitialAdListener.onInterstitialDismissed")
                    notifyFinishPlaying()
                    notifyAdClose()
                    afterAdClose()
                }

                override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
                    LogUtil.debug("adfurikun", "${getLogTag()}: InterstitialAdListener.onInterstitialFailed errorCode=${errorCode?.name}")
                    // A null error code is sent as 0, and anotherWorKerTry = true lets the load
                    // failure hand off to another worker.
                    sendLoadFail(getAdNetworkKey(), errorCode?.intCode ?: 0, anotherWorKerTry = true)
                    afterLoadFail()
                }

                override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "${getLogTag()}: InterstitialAdListener.onInterstitialLoaded")
                    notifyPrepareSuccess()
                }

                override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "${getLogTag()}: InterstitialAdListener.onInterstitialShown")
                    notifyStartPlaying()
                }
            }
        }
        return interstitialAdListener!!
    }

    private var rewardedVideoListener: MoPubRewardedVideoListener? = null
    /**
     * MoPubRewardedVideos takes a single listener for all ad units, so each callback first checks
     * that the reported unit matches this worker's non-blank adUnitId and ignores everything else.
     * The instance is cached so re-registering it in play and preload installs the same object.
     */
    private fun getRewardedVideoListener(): MoPubRewardedVideoListener {
        if (rewardedVideoListener == null) {
            rewardedVideoListener = object : MoPubRewardedVideoListener {
                override fun onRewardedVideoClicked(adUnitId: String) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && this@AdNetworkWorker_6020.adUnitId == adUnitId) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoClicked")
                    }
                }

                override fun onRewardedVideoClosed(adUnitId: String) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && this@AdNetworkWorker_6020.adUnitId == adUnitId) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoClosed")
                        notifyAdClose()
                        afterAdClose()
                    }
                }

                // Completion carries a set of unit IDs rather than one, so membership is tested;
                // the ?: "" fallback is never taken because of the blank check before it. An
                // unsuccessful reward is reported as a failed play rather than a finish.
                override fun onRewardedVideoCompleted(adUnitIds: MutableSet<String>, reward: MoPubReward) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && adUnitIds.contains(
                            this@AdNetworkWorker_6020.adUnitId ?: ""
                        )
                    ) {
                        val isSuccessful = reward.isSuccessful
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoCompleted isSuccessful=${isSuccessful}")
                        if (isSuccessful) {
                            notifyFinishPlaying()
                        } else {
                            notifyFailedPlaying()
                        }
                    }
                }

                override fun onRewardedVideoLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && this@AdNetworkWorker_6020.adUnitId == adUnitId) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoLoadFailure")
                        sendLoadFail(getAdNetworkKey(), errorCode.intCode, anotherWorKerTry = true)
                        afterLoadFail()
                    }
                }

                override fun onRewardedVideoLoadSuccess(adUnitId: String) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && this@AdNetworkWorker_6020.adUnitId == adUnitId) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoLoadSuccess")
                        // Success is passed on only when isPrepared() also holds, so a load with
                        // no available rewards yields no prepare-success notification.
                        if (isPrepared()) {
                            notifyPrepareSuccess()
                        }
                    }
                }

                override fun onRewardedVideoPlaybackError(adUnitId: String, errorCode: MoPubErrorCode) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && this@AdNetworkWorker_6020.adUnitId == adUnitId) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoPlaybackError")
                        notifyFailedPlaying()
                    }
                }

                override fun onRewardedVideoStarted(adUnitId: String) {
                    if (!this@AdNetworkWorker_6020.adUnitId.isNullOrBlank() && this@AdNetworkWorker_6020.adUnitId == adUnitId) {
                        LogUtil.debug("adfurikun", "${getLogTag()}: MoPubRewardedVideoListener.onRewardedVideoStarted")
                        notifyStartPlaying()
                    }
                }
            }
        }
        return rewardedVideoListener!!
    }

    override fun getAdNetworkKey(): String {
        return WORKER_KEY
    }

    override fun getAdNetworkName(): String {
        return "MoPub"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Does nothing without an Activity. With a blank ad_unit_id it only logs, leaving
     * interstitialAd null so interstitial preload and play become no-ops.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogTag()}: init")
        getActivity()?.let { activity ->
            adUnitId = getOptions()?.getString("ad_unit_id")
            if (!adUnitId.isNullOrBlank()) {
                if (!MoPub.isSdkInitialized()) {
                    MoPub.initializeSdk(
                        activity,
                        SdkConfiguration.Builder(adUnitId ?: "").build(),
                        object: SdkInitializationListener {
                            override fun onInitializationFinished() {
                                LogUtil.debug("adfurikun", "${getLogTag()}: SdkInitializationListener.onInitializationFinished")
                            }
                        }
                    )
                }
                if (isInterstitial()) {
                    interstitialAd = MoPubInterstitial(activity, adUnitId ?: "").apply {
                        setInterstitialAdListener(getInterstitialAdListener())
                    }
                }
                mSdkVersion = "5.16.0"
                LogUtil.debug("adfurikun", "${getLogTag()}: >>>>>> sdk_version:${mSdkVersion}")
            } else {
                LogUtil.debug("adfurikun", "${getLogTag()}: init is failed. ad_unit_id is empty")
            }
        }
    }

    /**
     * Rejects a null bundle, and turns any exception thrown while reading or validating
     * "ad_unit_id" into false instead of letting it propagate.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(options.getString("ad_unit_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), CLASS_NAME)
    }

    /**
     * Interstitial readiness comes straight from MoPubInterstitial.isReady. Rewarded readiness
     * needs both a loaded video for the unit and a non-null, non-empty set of available rewards,
     * so a loaded video with no rewards counts as not prepared.
     */
    override fun isPrepared(): Boolean {
        var isPrepared = false
        if (isInterstitial()) {
            interstitialAd?.let {
                isPrepared = it.isReady
            }
        } else {
            this@AdNetworkWorker_6020.adUnitId?.let { adUnitId ->
                if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                    val rewards = MoPubRewardedVideos.getAvailableRewards(adUnitId)
                    isPrepared = rewards != null && rewards.isNotEmpty()
                }
            }
        }
        LogUtil.debug("adfurikun", "${getLogTag()}: try isPrepared: ${isPrepared}")
        return isPrepared
    }

    /**
     * The listener is registered again just before showing, so playback callbacks reach this
     * worker even if another caller replaced the shared rewarded listener after preload.
     */
    override fun play() {
        super.play()
        if (isInterstitial()) {
            interstitialAd?.show()
        } else {
            this@AdNetworkWorker_6020.adUnitId?.let { adUnitId ->
                MoPubRewardedVideos.setRewardedVideoListener(getRewardedVideoListener())
                MoPubRewardedVideos.showRewardedVideo(adUnitId)
            }
        }
    }

    /**
     * The mIsLoading guard stops a second load while one is in flight. In rewarded mode
     * super.preload() runs only when adUnitId is set, and the listener is installed before
     * loadRewardedVideo so the load callbacks are not missed.
     */
    override fun preload() {
        // ロード中の場合はスキップする
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogTag()} : preload() already loading. skip")
            return
        }
        if (isInterstitial()) {
            super.preload()
            interstitialAd?.load()
        } else {
            adUnitId?.let { adUnitId ->
                super.preload()
                MoPubRewardedVideos.setRewardedVideoListener(getRewardedVideoListener())
                MoPubRewardedVideos.loadRewardedVideo(adUnitId)
            }
        }
    }
}
