/*
 * Keeps the game's progress in a preferences DataStore and moves it to and from a single JSON
 * snapshot. readWebState returns the stored snapshot as it is, or builds a version 2 object from
 * the typed keys. saveWebState checks a snapshot, keeps a byte-verified backup of the original
 * preferences file and its SHA-256 hash, then writes the raw JSON and every typed key in one edit.
 * The other suspend methods each run one dataStore.edit through extension functions and pass
 * results out through Ref holders that are filled inside the edit block.
 */
package ru.jalvitec.krevetka.data

import android.content.Context
import android.util.AtomicFile
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class Prefs(private val context: Context) {
	/**
	 * The string names are what gets persisted, so renaming one orphans the value already stored
	 * under it.
	 */
	object K {
		val DAY = stringPreferencesKey("day"); val TAPS_USED = intPreferencesKey("taps_used")
		val STREAK = intPreferencesKey("streak"); val STREAK_DAY = stringPreferencesKey("streak_day")
		val COLLECTION = stringSetPreferencesKey("collection"); val TOTAL = intPreferencesKey("total_taps")
		val MOOD = stringPreferencesKey("mood"); val MUTED = booleanPreferencesKey("muted")
		val PEARLS = intPreferencesKey("pearls"); val GOLDEN_NEXT = booleanPreferencesKey("golden_next")
		val STREAK_FREEZE = booleanPreferencesKey("streak_freeze"); val XP = intPreferencesKey("xp")
		val XP_DAY = stringPreferencesKey("xp_day"); val CONSEC_ANGRY = intPreferencesKey("consec_angry")
		val RARE_COUNT = intPreferencesKey("rare_count"); val ACHIEVEMENTS_UNLOCKED = stringSetPreferencesKey("achievements")
		val SKIN = stringPreferencesKey("skin"); val SKINS_OWNED = stringSetPreferencesKey("skins_owned")
		val REVIEW_LAST_DAY = stringPreferencesKey("review_last_day"); val REVIEW_COUNT = intPreferencesKey("review_count")
	}

	val state: Flow<PrefsState> = context.dataStore.data.toPrefsState()
	/**
	 * Once this key holds a string, readWebState returns it as it is and ignores the typed keys.
	 */
	private val webStateKey = stringPreferencesKey("web_state_v2")
	/**
	 * Lowercase hex SHA-256 of the backup file; once it is set, later saves reuse the backup and
	 * must reproduce this hash.
	 */
	private val backupHashKey = stringPreferencesKey("web_migration_backup_sha256")

	/**
	 * The fallback reads xpDay, consecAngry and rareCount straight from the preferences, so a
	 * first read gives "" and 0 for them.
	 */
	suspend fun readWebState(): JSONObject {
		val preferences = context.dataStore.data.first()
		preferences[webStateKey]?.let { return JSONObject(it) }
		val current = state.first()
		return JSONObject().apply {
			put("version", 2); put("day", current.day); put("tapsUsed", current.tapsUsed); put("streak", current.streak); put("streakDay", current.streakDay);
			put("collection", JSONArray(current.collection.toList())); put("totalTaps", current.totalTaps); put("mood", current.mood.name.lowercase()); put("muted", current.muted);
			put("pearls", current.pearls); put("goldenNext", current.goldenNext); put("streakFreeze", current.streakFreeze); put("xp", current.xp); put("xpDay", preferences[K.XP_DAY] ?: "");
			put("consecAngry", preferences[K.CONSEC_ANGRY] ?: 0); put("rareCount", preferences[K.RARE_COUNT] ?: 0); put("achievements", JSONArray(current.unlockedAchievements.toList())); put("skin", current.skin);
			put("ownedSkins", JSONArray(current.ownedSkins.toList()))
		}
	}

	suspend fun saveWebState(value: JSONObject) {
		// The limit is on the serialized character count, checked before any field is read.
		require(value.toString().length < 500_000) { "Слишком большое сохранение" }
		require(value.getInt("version") == 2)
		// Entries must look like "12:angry"; a duplicate collapses in the set, and any entry that
		// does not match rejects the whole save.
		val collection = value.strings("collection").also { set -> require(set.all { it.matches(Regex("[0-9]+:(soft|angry)")) }) }
		val mood = value.getString("mood").also { require(it == "soft" || it == "angry") }
		// On a fresh install this file may not exist, so no backup is made, backupHash stays null
		// and the edit leaves the hash key untouched.
		val originalFile = File(context.filesDir, "datastore/krevetka.preferences_pb")
		val backupFile = File(context.filesDir, "migration-backup/krevetka-before-web.preferences_pb")
		var backupHash: String? = null
		// Keep a verified copy of the original progress before the web state replaces it
		if (originalFile.exists()) {
			// mkdirs returns false when the folder already exists, so isDirectory is what lets
			// that case pass.
			check(backupFile.parentFile!!.mkdirs() || backupFile.parentFile!!.isDirectory)
			val atomicBackup = AtomicFile(backupFile)
			// The backup is written until a save records its hash. Later saves reuse it, so it keeps the
			// progress from before the first successful web save. A fresh copy is read back and
			// compared byte for byte.
			val backupBytes = if (backupFile.exists() && context.dataStore.data.first()[backupHashKey] != null) atomicBackup.readFully() else originalFile.readBytes().also { bytes ->
				val stream = atomicBackup.startWrite(); try { stream.write(bytes); atomicBackup.finishWrite(stream) } catch (error: Exception) { atomicBackup.failWrite(stream); throw error }
				check(bytes.contentEquals(atomicBackup.readFully())) { "Ошибка проверки резервной копии" }
			}
			// Each byte becomes two hex digits, giving 64 characters.
			backupHash = MessageDigest.getInstance("SHA-256").digest(backupBytes).joinToString("") { "%02x".format(it) }
			val currentPreferences = context.dataStore.data.first()
			val expectedHash = currentPreferences[backupHashKey]
			// With no stored hash and no web state yet, the copy must still equal the live file,
			// so a first save cannot record a hash for a stale backup.
			if (expectedHash != null) check(backupHash == expectedHash) { "Контрольная сумма резервной копии не совпала" }
			else if (currentPreferences[webStateKey] == null) check(backupBytes.contentEquals(originalFile.readBytes())) { "Резервная копия не соответствует исходному прогрессу" }
		}
		// A throw anywhere in this block, such as a failed check or a missing JSON field, discards
		// the whole edit. A backup written above stays on disk without a recorded hash, so the
		// next save rewrites it.
		context.dataStore.edit { preferences ->
			if (backupHash != null) preferences[backupHashKey] = backupHash
			preferences[webStateKey] = value.toString(); preferences[K.DAY] = value.getString("day"); preferences[K.TAPS_USED] = value.saveInt("tapsUsed");
			preferences[K.STREAK] = value.saveInt("streak");
			val streakDay = value.getString("streakDay")
			// streakDay must be empty or an ISO date such as 2024-05-01.
			check(streakDay.isEmpty() || runCatching { LocalDate.parse(streakDay) }.isSuccess) {
				"Некорректная дата серии"
			}
			preferences[K.STREAK_DAY] = streakDay
			preferences[K.COLLECTION] = collection; preferences[K.TOTAL] = value.saveInt("totalTaps"); preferences[K.MOOD] = mood; preferences[K.MUTED] = value.getBoolean("muted");
			preferences[K.PEARLS] = value.saveInt("pearls"); preferences[K.GOLDEN_NEXT] = value.getBoolean("goldenNext"); preferences[K.STREAK_FREEZE] = value.getBoolean("streakFreeze");
			preferences[K.XP] = value.saveInt("xp"); preferences[K.XP_DAY] = value.getString("xpDay"); preferences[K.CONSEC_ANGRY] = value.saveInt("consecAngry");
			preferences[K.RARE_COUNT] = value.saveInt("rareCount"); preferences[K.ACHIEVEMENTS_UNLOCKED] = value.strings("achievements"); preferences[K.SKIN] = value.getString("skin");
			preferences[K.SKINS_OWNED] = value.strings("ownedSkins")
		}
	}

	/**
	 * getInt throws on a missing or non-numeric field, and a negative value fails require, so
	 * stored counters stay at zero or above.
	 */
	private fun JSONObject.saveInt(name: String) = getInt(name).also { require(it >= 0) }
	/**
	 * Reads the array positionally, then drops duplicates.
	 */
	private fun JSONObject.strings(name: String) = getJSONArray(name).let { array -> List(array.length(), array::getString).toSet() }

	/**
	 * Today, yesterday and the hour are fixed before the edit, so a tap made around midnight sees
	 * one consistent day.
	 */
	suspend fun registerTap(cardId: Int, mood: Mood, rarity: String): TapResult {
		val today = LocalDate.now().toString()
		val yesterday = LocalDate.now().minusDays(1).toString()
		val hour = LocalTime.now().hour
		// The lambda cannot return values, so registerTapEdit writes its outcome into these
		// holders, and they are read only after edit has committed.
		val isNew = Ref.BooleanRef(); val earned = Ref.IntRef(); val leveledUp = Ref.ObjectRef<Level?>()
		val newAchievements = mutableListOf<Achievement>()
		context.dataStore.edit { it.registerTapEdit(today, yesterday, isNew, "$cardId:${mood.name.lowercase()}", earned, rarity, mood, hour, leveledUp, newAchievements) }
		return TapResult(isNew.element, earned.element, newAchievements, leveledUp.element)
	}

	/**
	 * Each holder starts false and stays false unless the edit sets it, so a purchase the edit
	 * refuses reports false.
	 */
	suspend fun buyExtraTap(): Boolean { val ok = Ref.BooleanRef(); context.dataStore.edit { it.buyExtraTap(ok) }; return ok.element }
	suspend fun buyGoldenTap(): Boolean { val ok = Ref.BooleanRef(); context.dataStore.edit { it.buyGoldenTap(ok) }; return ok.element }
	suspend fun buyStreakFreeze(): Boolean { val ok = Ref.BooleanRef(); context.dataStore.edit { it.buyStreakFreeze(ok) }; return ok.element }
	suspend fun buySkin(skin: Skin): Boolean { val ok = Ref.BooleanRef(); context.dataStore.edit { it.buySkin(skin, ok) }; return ok.element }
	suspend fun selectSkin(id: String) { context.dataStore.edit { it.selectSkinEdit(id) } }
	/**
	 * Asks are allowed only with a streak of at least 3 or a legendary rarity, at most 3 times in
	 * total and at least 60 days apart. A last ask exactly 60 days ago qualifies, and an
	 * unparseable stored day counts as never asked. The count and the day are written in the same
	 * edit that checks them.
	 */
	suspend fun shouldAskReview(streak: Int, rarity: String): Boolean {
		if (streak < 3 && rarity != "legendary") return false
		val today = LocalDate.now(); var ok = false
		context.dataStore.edit { p ->
			val lastDay = p[K.REVIEW_LAST_DAY]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
			if ((p[K.REVIEW_COUNT] ?: 0) < 3 && (lastDay == null || lastDay.plusDays(60) <= today)) { p[K.REVIEW_COUNT] = (p[K.REVIEW_COUNT] ?: 0) + 1; p[K.REVIEW_LAST_DAY] = today.toString(); ok = true }
		}
		return ok
	}
	suspend fun addXp(amount: Int) { context.dataStore.edit { it.addXp(amount) } }
	/**
	 * Taps used never go below zero, but the 10 XP is still added, so granting at 0 used taps
	 * gives only XP.
	 */
	suspend fun grantExtraTap() { context.dataStore.edit { it[K.TAPS_USED] = ((it[K.TAPS_USED] ?: 0) - 1).coerceAtLeast(0); it[K.XP] = (it[K.XP] ?: 0) + 10 } }

	/**
	 * Stored as the lowercase enum name, the same form readWebState exports and saveWebState
	 * checks.
	 */
	suspend fun setMood(mood: Mood) { context.dataStore.edit { it[K.MOOD] = mood.name.lowercase() } }
	suspend fun setMuted(muted: Boolean) { context.dataStore.edit { it[K.MUTED] = muted } }
}
