/*
 * Sells a streak freeze for 20 pearls. Only one can be held, so the purchase fails while the flag
 * is already true.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.buyStreakFreeze(ok: Ref.BooleanRef) {
    val p = this[Prefs.K.PEARLS] ?: 0
    // A missing flag counts as not held.
    if (p >= 20 && this[Prefs.K.STREAK_FREEZE] != true) {
        this[Prefs.K.PEARLS] = p - 20
        this[Prefs.K.STREAK_FREEZE] = true
        ok.element = true
    }
}
