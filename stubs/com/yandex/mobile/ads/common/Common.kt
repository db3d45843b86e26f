// Stand-in for Yandex Mobile Ads' common types (no registry here serves that SDK); only what
// ads/RewardedGate.kt calls. There is no ad network, so no ad ever loads: see RewardedAdLoader.
package com.yandex.mobile.ads.common

/** An ad request for one ad unit. */
class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

/** Why a load failed. */
class AdRequestError(val description: String)

/** Why a loaded ad could not be shown. */
class AdError(val description: String)

/** Revenue data of a shown ad. */
interface ImpressionData
