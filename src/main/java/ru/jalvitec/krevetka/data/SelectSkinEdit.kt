/*
 * Switches the current skin only to an owned one, where "classic" always counts as owned and other
 * ids are ignored.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.jalvitec.krevetka.data.Prefs.K.SKIN
import ru.jalvitec.krevetka.data.Prefs.K.SKINS_OWNED

internal fun MutablePreferences.selectSkinEdit(id: String) {
    val owned = (this[SKINS_OWNED] ?: emptySet()) + "classic"
    if (id in owned) this[SKIN] = id
}
