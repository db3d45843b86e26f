/*
 * Writes the muted flag into preferences, replacing any earlier value.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.jalvitec.krevetka.data.Prefs.K.MUTED

internal fun MutablePreferences.setMutedEdit(muted: Boolean) {
    this[MUTED] = muted
}
