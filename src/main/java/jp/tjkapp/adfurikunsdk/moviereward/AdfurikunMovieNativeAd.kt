/*
 * Wraps a movie native ad for one Activity. The constructor builds one view holder, and both the
 * loading object and the player view share it. load runs that loading object on the UI thread and
 * keeps the ad info it delivers; play passes that info to the player view once and then clears it.
 * Most public methods are synchronized but only post their work with runOnUiThread, so state
 * changes after the call has returned. Display uses a FrameLayout tagged per app ID inside a
 * shared RelativeLayout overlaid on the Activity content. remove tears everything down.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

/**
 * 動画ネイティブ広告
 */
class AdfurikunMovieNativeAd @JvmOverloads constructor(
    /** Activity */
    activity: Activity?,
    /** アプリID */
    private val mAppId: String?,
    width: Int = 320,
    height: Int = 180,
    /** タグ */
    val tag: String = "0"
) : AdfurikunLifeCycleObserver() {

    /**
     * adBase and moviePlayerView are built around the same viewHolder, so size changes made
     * through the holder reach both.
     */
    private var adBase: AdfurikunMovieNativeAdBase? = null
    private var viewHolder: AdfurikunViewHolder? = null
    private var moviePlayerView: AdfurikunMovieNativeAdMoviePlayerView? = null

    /**
     * loadListener is the caller's listener; localLoadListener is the wrapper registered with
     * adBase, which forwards to whatever loadListener holds when a callback fires.
     */
    private var loadListener: AdfurikunMovieNativeAdLoadListener? = null
    private var localLoadListener: AdfurikunMovieNativeAdLoadListener? = null
    private var videoListener: AdfurikunMovieNativeAdVideoListener? = null

    /**
     * Set only by a successful load callback and cleared by applyPendingAd, so isPrepared turns
     * false again once play has run.
     */
    private var adInfo: AdfurikunMovieNativeAdInfo? = null

    // ルートビューへのオーバーレイで使用するレイアウト
    private var adLayout: FrameLayout? = null

    /**
     * With a null activity all three components stay null and mHolderActivity is not set, so every
     * later call that goes through them or runOnUiThread does nothing.
     */
    init {
        if (activity != null) {
            AdfurikunSdk.init(activity)
            mInfo = TAG
            mHolderActivity = activity
            val holder = Util.createViewHolder(activity, width, height)
            viewHolder = holder
            adBase = AdfurikunMovieNativeAdBase(mAppId, holder)
            moviePlayerView = AdfurikunMovieNativeAdMoviePlayerView(activity, mAppId, holder)
        } else {
            LogUtil.debug_e(
                "adfurikun",
                "AdfurikunMovieNativeAd: activity is null can not init!"
            )
        }
    }

    // --- Observer ---

    override fun onStart() {}

    /**
     * onStop and onDestroy release nothing; cleanup happens only through remove.
     */
    override fun onStop() {}

    override fun onDestroy() {}

    // --- load ---

    private fun getOrCreateLoadListener(): AdfurikunMovieNativeAdLoadListener {
        // The wrapper is created once and cached, so repeated registrations hand adBase the same
        // instance.
        return localLoadListener ?: object : AdfurikunMovieNativeAdLoadListener {
            override fun onNativeAdLoadFinish(
                movieNativeAdInfo: AdfurikunMovieNativeAdInfo?, appId: String?
            ) {
                // A finish callback with null info is only logged: the caller gets no callback,
                // and any earlier adInfo stays as it was.
                if (movieNativeAdInfo != null) {
                    adInfo = movieNativeAdInfo
                    loadListener?.onNativeAdLoadFinish(movieNativeAdInfo, appId)
                } else {
                    Log.d("adfurikun", "onNativeAdLoadFinish adInfo is null")
                }
            }

            override fun onNativeAdLoadError(movieError: AdfurikunMovieError?, appId: String?) {
                loadListener?.onNativeAdLoadError(movieError, appId)
            }
        }.also { localLoadListener = it }
    }

    // region API

    /** 内部Viewのタグ。findViewWithTag の対象 */
    private val viewTag: String get() = "AdfurikunMoiveNativeAdView_$mAppId"

    /**
     * 広告の読み込み
     */
    @Synchronized
    fun load() {
        // Even without a caller listener the wrapper is registered, so a loaded ad is still
        // captured and isPrepared can become true.
        if (loadListener == null) {
            LogUtil.debug_severe(
                "AdfurikunMovieNativeAdLoadListener is null. Please call to setAdfurikunNativeAdLoadListener."
            )
            adBase?.setAdfurikunNativeAdLoadListener(getOrCreateLoadListener())
        }
        mHolderActivity?.runOnUiThread {
            adBase?.load()
        }
    }

    /**
     * 準備済みかどうか
     */
    @Synchronized
    fun isPrepared(): Boolean = adInfo != null

    /**
     * 広告情報の取得
     */
    @Synchronized
    fun getAdInfo(): AdfurikunMovieNativeAdInfo? = adInfo

    /**
     * カスタムイベント用の追加パラメータを設定します
     */
    @Synchronized
    fun addCustomEventExtras(localExtras: Bundle?) {
        adBase?.addCustomEventExtras(localExtras)
    }

    /**
     * 再生開始
     */
    @Synchronized
    fun play() {
        play(null)
    }

    /**
     * 再生開始
     */
    @Synchronized
    fun play(extras: Map<String, String>?) {
        // A missing video listener is only logged; playback still goes ahead.
        if (videoListener == null) {
            LogUtil.debug_severe(
                "AdfurikunMovieNativeAdVideoListener is null. Please call to setAdfurikunNativeAdVideoListener."
            )
        }
        mHolderActivity?.runOnUiThread {
            val view = moviePlayerView ?: return@runOnUiThread
            // Errors from prepare or play are swallowed. With no pending ad, view.play runs
            // without a new prepare.
            try {
                applyPendingAd()
                view.play(extras)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * 再生ワーカに動画再生状態通知 Listener を設定します
     */
    internal fun prepareWorkerOnly(worker: NativeAdWorker?) {
        // Does nothing when no video listener is set or the worker is null.
        val listener = videoListener ?: return
        if (worker != null) {
            worker.setAdfurikunNativeAdVideoListener(listener)
        }
    }

    /**
     * 広告表示
     */
    @Synchronized
    fun overlayOnActivity() {
        overlayOnActivity(0, 0)
    }

    /**
     * 広告表示
     */
    @Synchronized
    fun overlayOnActivity(x: Int, y: Int) {
        mHolderActivity?.runOnUiThread {
            val view = moviePlayerView ?: return@runOnUiThread

            // The margins position the layout inside the root RelativeLayout, and the holder size
            // replaces WRAP_CONTENT.
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.leftMargin = x
            layoutParams.topMargin = y
            viewHolder?.let { holder ->
                layoutParams.width = holder.width
                layoutParams.height = holder.height
            }

            // On later calls only the params of the existing layout change, so the player view is
            // added to a parent just once.
            val existing = adLayout
            if (existing != null) {
                existing.layoutParams = layoutParams
            } else {
                val fl = FrameLayout(mHolderActivity)
                fl.addView(view)
                fl.tag = viewTag
                fl.layoutParams = layoutParams
                adLayout = fl
            }

            val rootView = getOrCreateRootLayout(mHolderActivity)
            // The tag check keeps the layout from being added to the shared root twice.
            if (rootView.findViewWithTag<View>(viewTag) == null) {
                rootView.addView(adLayout)
            }
        }
    }

    /**
     * 広告一時停止
     */
    @Synchronized
    fun pause() {
        onPause()
    }

    /**
     * 広告再開
     */
    @Synchronized
    fun resume() {
        onResume()
    }

    /**
     * The lifecycle callback and the public pause share this path; resume below works the same
     * way.
     */
    override fun onPause() {
        mHolderActivity?.runOnUiThread {
            adBase?.pause()
            moviePlayerView?.pause()
        }
    }

    override fun onResume() {
        mHolderActivity?.runOnUiThread {
            adBase?.resume()
            moviePlayerView?.resume()
        }
    }

    /**
     * View(MoviePlayer)の取得
     */
    @Synchronized
    fun getNativeAdView(): View? = moviePlayerView

    /**
     * View(MoviePlayer)の解放
     */
    @Synchronized
    fun releaseNativeAdView() {
        // Unlike remove, this destroys the player but keeps the reference and leaves the overlay
        // layout in place.
        moviePlayerView?.destroy()
    }

    /**
     * 広告読み込み完了通知 Listener を設定します
     */
    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunMovieNativeAdLoadListener?) {
        // The wrapper is registered again on each call; because it reads loadListener at callback
        // time, replacing the listener takes effect immediately.
        loadListener = listener
        adBase?.setAdfurikunNativeAdLoadListener(getOrCreateLoadListener())
    }

    /**
     * 動画広告再生状態通知 Listener を設定します
     */
    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunMovieNativeAdVideoListener?) {
        videoListener = listener
    }

    fun setTrackingId(trackingIdInfo: Map<String, String>?) {
        // Does nothing if adBase or its mediator is null.
        adBase?.mMediator?.setTrackingIdInfo(trackingIdInfo)
    }

    /**
     * 自動中央配置フラグの設定
     */
    fun setIsAutoCenterAlign(autocenterAlign: Boolean) {
        moviePlayerView?.setAutoCenterAlign(autocenterAlign)
    }

    /**
     * 変数のクリア
     *
     * NOTE: Activityの参照を保持する変数を解放するメソッド
     */
    @Synchronized
    fun remove() {
        // Runs later on the UI thread. The player is destroyed before its layout is detached.
        // After this, load, play and overlay do nothing, because adBase and moviePlayerView are
        // null.
        mHolderActivity?.runOnUiThread {
            moviePlayerView?.destroy()
            moviePlayerView = null

            adLayout?.let { layout ->
                (layout.parent as? ViewGroup)?.removeView(layout)
            }
            adLayout = null

            adBase?.remove()

            loadListener = null
            localLoadListener = null
            videoListener = null
            adInfo = null

            viewHolder = null
            adBase = null
        }
    }

    // --- layout helpers ---

    private fun applyPendingAd() {
        // adInfo is cleared even when the view is null, so each loaded ad is prepared at most
        // once; the video listener is attached only when an ad is prepared.
        val info = adInfo
        val view = moviePlayerView
        if (info != null && view != null) {
            view.prepare(info)
            view.setAdfurikunNativeAdVideoListener(videoListener)
        }
        adInfo = null
    }

    /**
     * 広告サイズの変更
     */
    @Synchronized
    fun changeAdSize(width: Int, height: Int) {
        // The holder size changes first. The overlay params are updated only when they are
        // RelativeLayout params, which holds only after overlayOnActivity.
        mHolderActivity?.runOnUiThread {
            viewHolder?.let { holder ->
                holder.width = width
                holder.height = height
            }
            adLayout?.let { fl ->
                val lp = fl.layoutParams
                if (lp is RelativeLayout.LayoutParams) {
                    lp.width = width
                    lp.height = height
                    fl.layoutParams = lp
                }
            }
            moviePlayerView?.changeAdSize(width, height)
        }
    }

    /**
     * 広告の位置変更
     */
    @Synchronized
    fun move(x: Int, y: Int) {
        mHolderActivity?.runOnUiThread {
            val rootView = getOrCreateRootLayout(mHolderActivity)
            // Returns silently until overlayOnActivity has added the tagged layout; the cast
            // relies on the params that method set.
            val fl = rootView.findViewWithTag<FrameLayout>(viewTag) ?: return@runOnUiThread
            val lp = fl.layoutParams as RelativeLayout.LayoutParams
            lp.leftMargin = x
            lp.topMargin = y
            fl.layoutParams = lp
        }
    }

    @Synchronized
    fun setGravity(horizontalGravity: Int, verticalGravity: Int) {
        // The decor size reads 0×0 before layout or without an activity.
        val decorViewSize = getDecorViewSize(mHolderActivity)
        setGravity(horizontalGravity, verticalGravity, decorViewSize.x.toFloat(), decorViewSize.y.toFloat())
    }

    @Synchronized
    fun setGravity(
        horizontalGravity: Int,
        verticalGravity: Int,
        decorWidth: Float,
        decorHeight: Float
    ) {
        mHolderActivity?.runOnUiThread {
            val rootView = getOrCreateRootLayout(mHolderActivity)
            val fl = rootView.findViewWithTag<FrameLayout>(viewTag) ?: return@runOnUiThread
            val lp = fl.layoutParams as RelativeLayout.LayoutParams

            val viewWidth = lp.width.toDouble()
            val viewHeight = lp.height.toDouble()
            // scaledW works out to viewWidth and scaledH to viewHeight up to rounding, so the size
            // stays the same and only the offset changes. Example: decor 1080×1920, view 320×180,
            // gravity 1 and 2 give x=380 and y=1740.
            val scale = viewWidth / decorWidth.toDouble()
            val scaledW = (decorWidth * scale).toInt()
            val scaledH = (decorHeight * (viewHeight / decorHeight.toDouble())).toInt()

            val x = computeOffset(horizontalGravity, decorWidth, scaledW.toFloat())
            val y = computeOffset(verticalGravity, decorHeight, scaledH.toFloat())

            // changeAdSize and move post their own UI-thread tasks, so they run after this block
            // finishes, in that order.
            changeAdSize(scaledW, scaledH)
            move(x.toInt(), y.toInt())
        }
    }

    @Synchronized
    fun fitWidth(verticalGravity: Int) {
        val decorViewSize = getDecorViewSize(mHolderActivity)
        fitWidth(verticalGravity, decorViewSize.y.toFloat())
    }

    @Synchronized
    fun fitWidth(verticalGravity: Int, decorHeight: Float) {
        mHolderActivity?.runOnUiThread {
            val rootView = getOrCreateRootLayout(mHolderActivity)
            val fl = rootView.findViewWithTag<FrameLayout>(viewTag) ?: return@runOnUiThread
            val lp = fl.layoutParams as RelativeLayout.LayoutParams

            val viewWidth = lp.width.toDouble()
            val viewHeight = lp.height.toDouble()
            // Example: a 320×180 view gives ratio 0.5625; a decor width of 1080 gives newHeight
            // 607. With gravity 2 and decorHeight 1920, y is 1313.
            val ratio = viewHeight / viewWidth

            // The width is read from the decor view again here, while the height comes from the
            // decorHeight parameter.
            val decorViewSize = getDecorViewSize(mHolderActivity)
            val decorWidth = decorViewSize.x
            val newHeight = (decorWidth * ratio).toInt()

            val y = computeOffset(verticalGravity, decorHeight, newHeight.toFloat())
            changeAdSize(decorWidth, newHeight)
            move(0, y.toInt())
        }
    }

    private fun getDecorViewSize(activity: Activity?): Point {
        // Falls back to 0×0 when there is no activity or window.
        val view = activity?.window?.decorView ?: return Point(0, 0)
        return Point(view.width, view.height)
    }

    // 1: 中央寄せ, 2: 末尾寄せ, それ以外: 0
    private fun computeOffset(gravity: Int, containerSize: Float, viewSize: Float): Float {
        // Example: container 1080 and view 320 give 380 for gravity 1, 760 for gravity 2, and 0
        // for any other value.
        return when (gravity) {
            1 -> (containerSize - viewSize) / 2
            2 -> containerSize - viewSize
            else -> 0f
        }
    }

    // endregion

    companion object {

        private val TAG: String = AdfurikunMovieNativeAd::class.java.simpleName

        /**
         * Finds the root by a fixed tag, so every instance in the same Activity shares one
         * RelativeLayout.
         */
        @Synchronized
        private fun getOrCreateRootLayout(activity: Activity?): RelativeLayout {
            val rootTag = "AdfurikunMoiveNativeAdViewRoot"
            val existing = activity?.window?.decorView?.findViewWithTag<RelativeLayout>(rootTag)
            if (existing != null) return existing
            val created = RelativeLayout(activity)
            created.tag = rootTag
            // It is added once through addContentView at MATCH_PARENT, so it covers the whole
            // content area above the existing views.
            activity?.addContentView(created, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))
            return created
        }
    }
}
