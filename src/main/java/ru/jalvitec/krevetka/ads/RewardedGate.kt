/*
 * Keeps at most one loaded Yandex rewarded ad and shows it on demand. preload starts a request
 * unless an ad is held or a load is pending, and the load listener stores or clears the ad. show
 * consumes the held ad: with none it starts a preload and calls onNoAd; otherwise a per-show
 * listener tracks the reward, drops the ad on failure or dismissal, preloads the next one and
 * calls one outcome callback.
 */
package ru.jalvitec.krevetka.ads

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/**
 * RewardedGate — обёртка над Yandex Mobile Ads Rewarded.
 */
class RewardedGate(appContext: Context) {
    companion object {
        private const val UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"
    }

    private val loader = RewardedAdLoader(appContext)

    private var ad: RewardedAd? = null
    /**
     * True from loadAd until either load callback runs, so a second preload call cannot issue a
     * parallel request.
     */
    private var loading = false

    private val loadListener = object : RewardedAdLoadListener {
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            ad = rewardedAd
            loading = false
        }

        override fun onAdFailedToLoad(error: AdRequestError) {
            ad = null
            loading = false
        }
    }

    fun preload() {
        if (ad != null || loading) return
        loading = true
        loader.loadAd(AdRequest.Builder(UNIT_ID).build(), loadListener)
    }

    fun show(
        activity: Activity,
        onNoAd: () -> Unit,
        onReward: () -> Unit,
        onDismissWithoutReward: () -> Unit = {},
    ) {
        // Local copy, so the listener below still refers to this ad after the field is cleared.
        val rewarded = ad
        if (rewarded == null) {
            preload()
            onNoAd()
            return
        }

        // Set in onRewarded but acted on only in onAdDismissed, so onReward runs after the ad is
        // closed.
        var earned = false
        rewarded.setAdEventListener(object : RewardedAdEventListener {
            override fun onRewarded(reward: Reward) {
                earned = true
            }

            override fun onAdFailedToShow(adError: AdError) {
                // Detaching the listener and clearing ad makes each loaded ad single-use; preload
                // then fetches a replacement.
                rewarded.setAdEventListener(null)
                ad = null
                preload()
                onNoAd()
            }

            override fun onAdDismissed() {
                rewarded.setAdEventListener(null)
                ad = null
                preload()
                if (earned) onReward() else onDismissWithoutReward()
            }

            override fun onAdClicked() = Unit
            override fun onAdImpression(impressionData: ImpressionData?) = Unit
            override fun onAdShown() = Unit
        })
        rewarded.show(activity)
    }
}
