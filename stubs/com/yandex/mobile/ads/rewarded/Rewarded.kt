// Stand-in for Yandex Mobile Ads' rewarded ads (no registry here serves that SDK); only what
// ads/RewardedGate.kt calls. No ad network is reachable, so every load answers "no fill" and the
// game shows its own fake ad instead.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface Reward

interface RewardedAd {
    fun setAdEventListener(listener: RewardedAdEventListener?)
    fun show(activity: Activity)
}

interface RewardedAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
    fun onRewarded(reward: Reward)
}

interface RewardedAdLoadListener {
    fun onAdLoaded(rewardedAd: RewardedAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

class RewardedAdLoader(@Suppress("UNUSED_PARAMETER") context: Context) {
    /** Answers every request with a failed load: there is no ad to fill it. */
    fun loadAd(request: AdRequest, listener: RewardedAdLoadListener) {
        listener.onAdFailedToLoad(AdRequestError("No ad network here for ${request.adUnitId}"))
    }
}
