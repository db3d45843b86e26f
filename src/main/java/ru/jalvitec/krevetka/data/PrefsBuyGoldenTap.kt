/*
 * Works like the extra-tap purchase but costs 30 pearls and also sets GOLDEN_NEXT. When pearls are
 * short, nothing is written and ok stays unchanged.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.buyGoldenTap(ok: Ref.BooleanRef) {
    val p = this[Prefs.K.PEARLS] ?: 0
    if (p >= 30) {
        this[Prefs.K.PEARLS] = p - 30
        this[Prefs.K.TAPS_USED] = ((this[Prefs.K.TAPS_USED] ?: 0) - 1).coerceAtLeast(0)
        this[Prefs.K.GOLDEN_NEXT] = true
        ok.element = true
    }
}
