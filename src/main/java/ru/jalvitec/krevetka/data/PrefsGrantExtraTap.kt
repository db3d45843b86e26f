/*
 * Returns one used tap for free, keeping TAPS_USED at 0 or above.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.grantExtraTap() {
    this[Prefs.K.TAPS_USED] = ((this[Prefs.K.TAPS_USED] ?: 0) - 1).coerceAtLeast(0)
}
