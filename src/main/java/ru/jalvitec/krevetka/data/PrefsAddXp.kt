/*
 * Adds amount to the stored XP, counting a missing value as 0 and capping at Xp.MAX.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.addXp(amount: Int) {
    this[Prefs.K.XP] = ((this[Prefs.K.XP] ?: 0) + amount).coerceAtMost(Xp.MAX)
}
