package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Key names are the strings stored on disk, and the web state uses them too. Renaming a key
 * orphans saved progress.
 */
object PrefKeys {
	val DAY = stringPreferencesKey("day"); val TAPS_USED = intPreferencesKey("taps_used")
	val STREAK = intPreferencesKey("streak"); val STREAK_DAY = stringPreferencesKey("streak_day")
	/**
	 * Entries have the form "<cardId>:<mood>". Each pair appears only once.
	 */
	val COLLECTION = stringSetPreferencesKey("collection"); val TOTAL = intPreferencesKey("total_taps")
	val MOOD = stringPreferencesKey("mood"); val MUTED = booleanPreferencesKey("muted")
	val PEARLS = intPreferencesKey("pearls"); val GOLDEN_NEXT = booleanPreferencesKey("golden_next")
	val STREAK_FREEZE = booleanPreferencesKey("streak_freeze"); val XP = intPreferencesKey("xp")
	/**
	 * Day values are LocalDate ISO strings, for example "2024-01-31".
	 */
	val XP_DAY = stringPreferencesKey("xp_day"); val CONSEC_ANGRY = intPreferencesKey("consec_angry")
	val RARE_COUNT = intPreferencesKey("rare_count"); val ACHIEVEMENTS_UNLOCKED = stringSetPreferencesKey("achievements")
	val SKIN = stringPreferencesKey("skin"); val SKINS_OWNED = stringSetPreferencesKey("skins_owned")
	val REVIEW_LAST_DAY = stringPreferencesKey("review_last_day"); val REVIEW_COUNT = intPreferencesKey("review_count")
}
