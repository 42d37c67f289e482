/*
 * Wraps the Google Mobile Ads interstitial API so a caller can set an ad unit id, load an ad,
 * check readiness, show it and tear it down, with progress reported to one listener. The load
 * method builds a request and passes a cached load callback to InterstitialAd.load. A successful
 * load stores the ad and notifies the listener. The play method attaches a new full-screen
 * callback and shows the stored ad. Dismissal or a failure to show clears the stored ad so a later
 * load can fetch another. Call init before load, and play does nothing until a load has succeeded.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdMobHighInterstitial {
    private var adUnitId = ""
    private var loadCallback: InterstitialAdLoadCallback? = null
    private var interstitialAd: InterstitialAd? = null
    private var listener: AdMobHighFullScreenListener? = null
    /**
     * The callback is created once and reused for every load; destroy clears it, so the next load
     * builds a new one.
     */
    private fun getLoadCallback(): InterstitialAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitial: InterstitialAd) {
                    interstitialAd = interstitial
                    listener?.onPrepareSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    listener?.onPrepareFailure(
                        adError.code, adError.message
                    )
                }
            }
        }
        return loadCallback
    }

    private fun createFullScreenCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                listener?.onFinishPlaying()
                listener?.onAdClose()
                // Clearing the ad makes isPrepared false again; load returns early while an ad is
                // stored.
                interstitialAd = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                listener?.onFailedPlaying(
                    adError.code, adError.message
                )
                interstitialAd = null
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                listener?.onStartPlaying()
            }
        }
    }

    fun destroy() {
        interstitialAd = null
        loadCallback = null
        listener = null
        adUnitId = ""
    }

    /**
     * A null id is stored as empty, which makes load return early.
     */
    fun init(adUnitId: String?) {
        this.adUnitId = adUnitId ?: ""
    }

    fun isPrepared(): Boolean {
        return interstitialAd != null
    }

    fun load(activity: Activity?, hasUserConsent: Boolean?) {
        activity ?: return
        if (adUnitId.isBlank()) return
        // Returns early while an ad is stored, so repeated calls do not replace a ready ad.
        if (isPrepared()) return
        val adRequestBuilder = AdRequest.Builder()

        hasUserConsent?.let {
            val extras = Bundle()
            // Consent true sends npa "0" and false sends "1"; a null consent adds no extras
            // bundle.
            extras.putString("npa", if (it) "0" else "1")
            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            )
        }
        val adRequest = adRequestBuilder.build()

        val callback = getLoadCallback() ?: return
        InterstitialAd.load(
            activity,
            adUnitId,
            adRequest,
            callback
        )
    }

    fun play(
        activity: Activity?
    ) {
        activity ?: return
        val ad = this.interstitialAd ?: return
        // Set before show so start, finish, close and show-failure events reach the listener.
        ad.fullScreenContentCallback = createFullScreenCallback()
        ad.show(activity)
    }

    fun setListener(listener: AdMobHighFullScreenListener?) {
        this.listener = listener
    }
}
