/*
 * Adapts the IronSource demand-only API to the AdNetworkWorker lifecycle, for one instance ID read
 * from the worker's metadata. initWorker starts the SDK and applies privacy options, preload asks
 * for an ad, and play shows it. Both preload and play first register a lazily built listener,
 * chosen by isInterstitial(). That listener turns SDK callbacks into the base class's notify
 * calls, but only for events whose instance ID matches adInstanceId. While an ad plays, the
 * activity hooks pair IronSource.onPause and onResume around the first activity created during
 * playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

class AdNetworkWorker_IronSource(override val adNetworkKey: String): AdNetworkWorker() {
    /**
     * Set in initWorker from the "instance_id" metadata; while it is null or blank, every listener
     * callback returns at once, so no result reaches the base class.
     */
    private var adInstanceId: String? = null

    /**
     * Both listeners are built on first use and then reused, so repeated preload and play calls
     * hand the SDK the same object.
     */
    private var rewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null

    // onPauseの呼び出し先を取得。再開時(onResume)に、一時停止したアクティビティに戻すために使用
    private var pausedActivityName: String? = null

    /**
     * Each callback compares instanceId with adInstanceId, so events for other demand-only
     * instances are dropped. A load failure reports both notifyLoadFailed, flagged as no ads, and
     * notifyLoadError; a null error becomes code 0 with an empty message.
     */
    private fun obtainInterstitialListener(): ISDemandOnlyInterstitialListener? {
        if (interstitialListener == null) {
            interstitialListener = object : ISDemandOnlyInterstitialListener {
                override fun onInterstitialAdReady(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $instanceId")
                    notifyPrepareSuccess()
                }
                override fun onInterstitialAdLoadFailed(instanceId: String?, errorSource: IronSourceError?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: $instanceId, errorCode: ${errorSource?.errorCode}, errorMessage: ${errorSource?.errorMessage}")
                    notifyLoadFailed(adNetworkKey, errorSource?.errorCode ?: 0, errorSource?.errorMessage ?: "", isNoAds = true)
                    notifyLoadError(AdNetworkError(adNetworkKey, errorSource?.errorCode ?: 0, errorSource?.errorMessage ?: ""))
                }
                override fun onInterstitialAdOpened(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $instanceId")
                    notifyPlayStarted()
                }
                // Playback state is cleared before the close is reported, and only then is the
                // next ad requested.
                override fun onInterstitialAdClosed(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $instanceId")
                    finishPlaying()
                    notifyAdClose()
                    reloadAfterClose()
                }
                override fun onInterstitialAdShowFailed(instanceId: String?, errorSource: IronSourceError?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: $instanceId, errorCode: ${errorSource?.errorCode}, errorMessage: ${errorSource?.errorMessage}")
                    notifyPlayError(errorSource?.errorCode ?: 0, errorSource?.errorMessage ?: "")
                }
                // Clicks are only logged; nothing is forwarded to the base class.
                override fun onInterstitialAdClicked(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $instanceId")
                }
            }
        }
        return interstitialListener
    }

    /**
     * Mirrors the interstitial listener: the same instance filter and the same failure and close
     * handling, with load success reported through onRewardedVideoAdLoadSuccess.
     */
    private fun obtainRewardedVideoListener(): ISDemandOnlyRewardedVideoListener? {
        if (rewardedVideoListener == null) {
            rewardedVideoListener = object : ISDemandOnlyRewardedVideoListener {
                override fun onRewardedVideoAdOpened(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $instanceId")
                    notifyPlayStarted()
                }
                override fun onRewardedVideoAdClosed(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $instanceId")
                    finishPlaying()
                    notifyAdClose()
                    reloadAfterClose()
                }
                override fun onRewardedVideoAdShowFailed(instanceId: String?, errorSource: IronSourceError?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: $instanceId, errorCode: ${errorSource?.errorCode}, errorMessage: ${errorSource?.errorMessage}")
                    notifyPlayError(errorSource?.errorCode ?: 0, errorSource?.errorMessage ?: "")
                }
                override fun onRewardedVideoAdClicked(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $instanceId")
                }
                // The reward callback is only logged; no notify call is made from here.
                override fun onRewardedVideoAdRewarded(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $instanceId")
                }
                override fun onRewardedVideoAdLoadFailed(instanceId: String?, errorSource: IronSourceError?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: $instanceId, errorCode: ${errorSource?.errorCode}, errorMessage: ${errorSource?.errorMessage}")
                    notifyLoadFailed(adNetworkKey, errorSource?.errorCode ?: 0, errorSource?.errorMessage ?: "", isNoAds = true)
                    notifyLoadError(AdNetworkError(adNetworkKey, errorSource?.errorCode ?: 0, errorSource?.errorMessage ?: ""))
                }
                override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                    if (adInstanceId.isNullOrBlank() || adInstanceId != instanceId) return
                    LogUtil.debug("adfurikun", "${logTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $instanceId")
                    notifyPrepareSuccess()
                }
            }
        }
        return rewardedVideoListener
    }

    /**
     * Nothing happens, not even a failure notice, when there is no current activity. A missing
     * app_key is the only case reported through notifyInitFailed.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag()}: init")
        AdfurikunSdk.getCurrentActivity()?.also { activity ->
            metaData()?.getString("app_key")?.also { appKey ->
                adInstanceId = metaData()?.getString("instance_id")

                // The application context is passed rather than the activity, and rewarded video,
                // interstitial and banner units are all started at once.
                IronSource.initISDemandOnly(activity.applicationContext, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)

                AdfurikunMovieOptions.isChildDirected?.also { isChildDirected ->
                    IronSource.setMetaData("is_child_directed", isChildDirected.toString())
                }
                // The families flag sets is_deviceid_optout and, unless isChildDirected is exactly
                // true, also overwrites is_child_directed. For example, isChildDirected=false with
                // families=true ends with is_child_directed "true", while isChildDirected=true
                // keeps "true" whatever the families flag is.
                AdfurikunMovieOptions.isGoogleFamiliesPolicy?.also { isGoogleFamiliesPolicy ->
                    IronSource.setMetaData("is_deviceid_optout", isGoogleFamiliesPolicy.toString())
                    // 上とリンクさせる
                    if (AdfurikunMovieOptions.isChildDirected != true) {
                        IronSource.setMetaData("is_child_directed", isGoogleFamiliesPolicy.toString())
                    }
                }
                // Consent is sent only when the option is non-null; otherwise the SDK keeps its
                // own default.
                AdfurikunMovieOptions.hasUserConsent?.also { hasUserConsent ->
                    IronSource.setConsent(hasUserConsent)
                }
                LogUtil.debug("adfurikun", "${logTag()}: init success")
            } ?: run {
                val errorMessage = "${logTag()}: init is failed. app_key is empty"
                LogUtil.debug_e("adfurikun", errorMessage)
                notifyInitFailed(errorMessage)
            }
        }
    }

    /**
     * Both app_key and instance_id must pass isAdNetworkParamsValid. A null bundle, or any
     * exception while reading it, yields false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return try {
            options?.run {
                val appKey = getString("app_key")
                val instanceId = getString("instance_id")
                isAdNetworkParamsValid(appKey) && isAdNetworkParamsValid(instanceId)
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Asks the SDK directly, so the answer follows the SDK's cache for adInstanceId rather than
     * any flag kept in this class.
     */
    override fun isPrepared(): Boolean {
        val ready = if (isInterstitial()) {
            IronSource.isISDemandOnlyInterstitialReady(adInstanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(adInstanceId)
        }
        LogUtil.debug("adfurikun", "${logTag()}: try isPrepared: $ready")
        return ready
    }

    /**
     * Only while mIsPlaying is true, and only for the first activity created after play, is its
     * class name recorded and IronSource.onPause called. Later activities are ignored until that
     * name is cleared.
     */
    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)
        if (activity != null && mIsPlaying) {
            val activityName = activity.javaClass.name
            if (pausedActivityName.isNullOrBlank()) {
                pausedActivityName = activityName
                IronSource.onPause(activity)
            }
        }
    }

    /**
     * Matching is by class name, so onResume fires when an activity of the recorded class is
     * destroyed. A null activity maps to an empty name and never matches.
     */
    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)
        val activityName = activity?.javaClass?.name ?: ""
        if (!pausedActivityName.isNullOrBlank() && pausedActivityName == activityName) {
            IronSource.onResume(activity)
            // 再度呼ばれてもこの処理通らないようにクリア
            pausedActivityName = null
        }
    }

    /**
     * mIsPlaying is set before the show call so that notifyActivityCreated can catch the activity
     * that opens during playback. Clearing pausedActivityName drops a name left over from an
     * earlier play that never saw its activity destroyed.
     */
    override fun play() {
        super.play()
        mIsPlaying = true
        pausedActivityName = null
        if (isInterstitial()) {
            // The listener is registered right before showing, so this worker's callbacks are set
            // on the SDK for this instance ID.
            IronSource.setISDemandOnlyInterstitialListener(obtainInterstitialListener())
            IronSource.showISDemandOnlyInterstitial(adInstanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(obtainRewardedVideoListener())
            IronSource.showISDemandOnlyRewardedVideo(adInstanceId)
        }
    }

    /**
     * A request already in flight makes this a no-op. With no current activity, neither
     * super.preload nor any SDK load is run.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logTag()}: preload - already loading... skip")
            return
        }
        AdfurikunSdk.getCurrentActivity()?.also { activity ->
            super.preload()
            if (isInterstitial()) {
                IronSource.setISDemandOnlyInterstitialListener(obtainInterstitialListener())
                // The load result arrives asynchronously through the listener:
                // onInterstitialAdReady or onRewardedVideoAdLoadSuccess on success, or the
                // matching load-failed callback.
                IronSource.loadISDemandOnlyInterstitial(activity, adInstanceId)
            } else {
                IronSource.setISDemandOnlyRewardedVideoListener(obtainRewardedVideoListener())
                IronSource.loadISDemandOnlyRewardedVideo(activity, adInstanceId)
            }
        }
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    /**
     * Always false, so no test-mode path exists for this network.
     */
    override fun isProvideTestMode(): Boolean {
        return false
    }

    companion object
}
