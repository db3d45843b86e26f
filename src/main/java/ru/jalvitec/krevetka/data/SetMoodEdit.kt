/*
 * Stores the mood in preferences as its lowercased enum name.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.jalvitec.krevetka.data.Prefs.K.MOOD

internal fun MutablePreferences.setMoodEdit(mood: Mood) {
    this[MOOD] = mood.name.lowercase()
}
