/*
 * Trades 10 pearls for one used tap back. ok is only ever set to true, so the caller must start it
 * false and read it after the edit.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.buyExtraTap(ok: Ref.BooleanRef) {
    val p = this[Prefs.K.PEARLS] ?: 0
    if (p >= 10) {
        this[Prefs.K.PEARLS] = p - 10
        // The count stays at 0 rather than going negative, e.g. 0 used stays 0.
        this[Prefs.K.TAPS_USED] = ((this[Prefs.K.TAPS_USED] ?: 0) - 1).coerceAtLeast(0)
        ok.element = true
    }
}
