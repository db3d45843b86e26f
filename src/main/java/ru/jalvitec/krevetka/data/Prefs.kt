package ru.jalvitec.krevetka.data

import android.content.Context
import android.util.AtomicFile
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class Prefs(private val context: Context) {
	val state: Flow<PrefsState> = context.dataStore.data.mapToState()
	private val webStateKey = stringPreferencesKey("web_state_v2")
	private val backupHashKey = stringPreferencesKey("web_migration_backup_sha256")

	suspend fun readWebState(): JSONObject {
		val preferences = context.dataStore.data.first()
		// A stored web state is returned as saved. Otherwise a version 2 object is built from the
		// typed keys, so the web side always receives the same field names.
		preferences[webStateKey]?.let { return JSONObject(it) }
		val current = state.first()
		return JSONObject().apply {
			put("version", 2); put("day", current.day); put("tapsUsed", current.tapsUsed); put("streak", current.streak); put("streakDay", current.streakDay);
			put("collection", JSONArray(current.collection.toList())); put("totalTaps", current.totalTaps); put("mood", current.mood.name.lowercase()); put("muted", current.muted);
			put("pearls", current.pearls); put("goldenNext", current.goldenNext); put("streakFreeze", current.streakFreeze); put("xp", current.xp); put("xpDay", preferences[PrefKeys.XP_DAY] ?: "");
			put("consecAngry", preferences[PrefKeys.CONSEC_ANGRY] ?: 0); put("rareCount", preferences[PrefKeys.RARE_COUNT] ?: 0); put("achievements", JSONArray(current.unlockedAchievements.toList())); put("skin", current.skin);
			put("ownedSkins", JSONArray(current.ownedSkins.toList()))
		}
	}

	suspend fun saveWebState(value: JSONObject) {
		// Rejects payloads of 500,000 characters or more before any file or preference is touched.
		require(value.toString().length < 500_000) { "Слишком большое сохранение" }
		require(value.getInt("version") == 2)
		// Each entry must look like "12:angry", the same "<cardId>:<mood>" form that registerTap
		// writes.
		val collection = value.strings("collection").also { set -> require(set.all { it.matches(Regex("[0-9]+:(soft|angry)")) }) }
		val mood = value.getString("mood").also { require(it == "soft" || it == "angry") }
		val originalFile = File(context.filesDir, "datastore/krevetka.preferences_pb")
		val backupFile = File(context.filesDir, "migration-backup/krevetka-before-web.preferences_pb")
		var backupHash: String? = null
		// Keep a verified copy of the original progress before the web state replaces it
		if (originalFile.exists()) {
			check(backupFile.parentFile!!.mkdirs() || backupFile.parentFile!!.isDirectory)
			val atomicBackup = AtomicFile(backupFile)
			// The backup is written only once. Later saves reuse it, so it keeps the progress from
			// before the first web save. A fresh copy is read back and compared byte for byte.
			val backupBytes = if (backupFile.exists()) atomicBackup.readFully() else originalFile.readBytes().also { bytes ->
				val stream = atomicBackup.startWrite(); try { stream.write(bytes); atomicBackup.finishWrite(stream) } catch (error: Exception) { atomicBackup.failWrite(stream); throw error }
				check(bytes.contentEquals(atomicBackup.readFully())) { "Ошибка проверки резервной копии" }
			}
			// Lowercase hex SHA-256 of the backup, 64 characters.
			backupHash = MessageDigest.getInstance("SHA-256").digest(backupBytes).joinToString("") { "%02x".format(it) }
			val currentPreferences = context.dataStore.data.first()
			val expectedHash = currentPreferences[backupHashKey]
			// Once a hash is recorded, every later save requires the backup to be unchanged.
			// Before any web state exists, the backup must equal the current preferences file.
			if (expectedHash != null) check(backupHash == expectedHash) { "Контрольная сумма резервной копии не совпала" }
			else if (currentPreferences[webStateKey] == null) check(backupBytes.contentEquals(originalFile.readBytes())) { "Резервная копия не соответствует исходному прогрессу" }
		}
		// The hash is stored in the same edit as the web state, so it is recorded only if the
		// whole save succeeds.
		context.dataStore.edit { preferences ->
			if (backupHash != null) preferences[backupHashKey] = backupHash
			preferences[webStateKey] = value.toString(); preferences[PrefKeys.DAY] = value.getString("day"); preferences[PrefKeys.TAPS_USED] = value.saveInt("tapsUsed");
			preferences[PrefKeys.STREAK] = value.saveInt("streak");
			val streakDay = value.getString("streakDay")
			// A failed check inside edit throws and cancels the whole edit, so no field is
			// written. Empty means no streak.
			check(streakDay.isEmpty() || runCatching { LocalDate.parse(streakDay) }.isSuccess) {
				"Некорректная дата серии"
			}
			preferences[PrefKeys.STREAK_DAY] = streakDay
			preferences[PrefKeys.COLLECTION] = collection; preferences[PrefKeys.TOTAL] = value.saveInt("totalTaps"); preferences[PrefKeys.MOOD] = mood; preferences[PrefKeys.MUTED] = value.getBoolean("muted");
			preferences[PrefKeys.PEARLS] = value.saveInt("pearls"); preferences[PrefKeys.GOLDEN_NEXT] = value.getBoolean("goldenNext"); preferences[PrefKeys.STREAK_FREEZE] = value.getBoolean("streakFreeze");
			preferences[PrefKeys.XP] = value.saveInt("xp"); preferences[PrefKeys.XP_DAY] = value.getString("xpDay"); preferences[PrefKeys.CONSEC_ANGRY] = value.saveInt("consecAngry");
			preferences[PrefKeys.RARE_COUNT] = value.saveInt("rareCount"); preferences[PrefKeys.ACHIEVEMENTS_UNLOCKED] = value.strings("achievements"); preferences[PrefKeys.SKIN] = value.getString("skin");
			preferences[PrefKeys.SKINS_OWNED] = value.strings("ownedSkins")
		}
	}

	/**
	 * Missing or non-integer fields throw. Negative values are rejected.
	 */
	private fun JSONObject.saveInt(name: String) = getInt(name).also { require(it >= 0) }
	/**
	 * Duplicate entries collapse into one set element.
	 */
	private fun JSONObject.strings(name: String) = getJSONArray(name).let { array -> List(array.length(), array::getString).toSet() }

	suspend fun registerTap(cardId: Int, mood: Mood, rarity: String): TapResult {
		val today = LocalDate.now().toString()
		val yesterday = LocalDate.now().minusDays(1).toString()
		val hour = LocalTime.now().hour
		val moodKey = mood.name.lowercase()
		val uniqueKey = "$cardId:$moodKey"
		var unique = false
		var tapsLeft = 0
		var currentLevel: Level? = null
		val unlocked = mutableListOf<Achievement>()
		context.dataStore.edit { preferences ->
			val storedStreak = preferences[PrefKeys.STREAK] ?: 0
			// Same day keeps the streak, the day after increments it, and any gap resets it to 1.
			// Example: 5 stored for yesterday becomes 6.
			val streak = when (preferences[PrefKeys.STREAK_DAY]) { today -> storedStreak; yesterday -> storedStreak + 1; else -> 1 }
			// The tap counter starts from 0 on a new day.
			val tapsUsed = if (preferences[PrefKeys.DAY] == today) preferences[PrefKeys.TAPS_USED] ?: 0 else 0
			tapsLeft = dailyLimit(currentLevel(preferences[PrefKeys.XP] ?: 0), streak, preferences[PrefKeys.ACHIEVEMENTS_UNLOCKED]?.size ?: 0, preferences[PrefKeys.SKINS_OWNED]?.size ?: 1)
			// Throwing here cancels the edit, so a refused tap changes nothing.
			check(tapsUsed < tapsLeft) { "limit" }
			val oldCollection = preferences[PrefKeys.COLLECTION].orEmpty(); unique = uniqueKey !in oldCollection
			preferences[PrefKeys.DAY] = today; preferences[PrefKeys.TAPS_USED] = tapsUsed + 1; preferences[PrefKeys.STREAK] = streak
			preferences[PrefKeys.STREAK_DAY] = today; preferences[PrefKeys.TOTAL] = (preferences[PrefKeys.TOTAL] ?: 0) + 1
			preferences[PrefKeys.COLLECTION] = oldCollection + uniqueKey; preferences[PrefKeys.MOOD] = moodKey
			val oldXp = preferences[PrefKeys.XP] ?: 0
			// XP is granted only for a card and mood pair not yet collected.
			val rewardedXp = oldXp + if (unique) 1 else 0
			val rewardedLevel = level(rewardedXp)
			preferences[PrefKeys.XP] = rewardedXp
			val previousLevel = currentLevel(oldXp)
			if (rewardedLevel.number > previousLevel.number) {
				// One pearl per level gained. Example: going from level 2 to level 4 adds 2.
				preferences[PrefKeys.PEARLS] = (preferences[PrefKeys.PEARLS] ?: 0) + rewardedLevel.number - previousLevel.number
			}
			currentLevel = rewardedLevel
			preferences[PrefKeys.XP_DAY] = today
			// Writes each id at most once. unlocked reports only ids that are new in this tap.
			fun unlock(id: String) { if (id !in (preferences[PrefKeys.ACHIEVEMENTS_UNLOCKED] ?: emptySet())) { preferences[PrefKeys.ACHIEVEMENTS_UNLOCKED] = (preferences[PrefKeys.ACHIEVEMENTS_UNLOCKED] ?: emptySet()) + id; unlocked += achievementById(id) } }
			if (rarity == "rare" || rarity == "epic" || rarity == "legendary") { preferences[PrefKeys.RARE_COUNT] = (preferences[PrefKeys.RARE_COUNT] ?: 0) + 1 }
			// Counts angry taps in a row. Any other mood resets the count to 0.
			preferences[PrefKeys.CONSEC_ANGRY] = if (moodKey == "angry") { val count = (preferences[PrefKeys.CONSEC_ANGRY] ?: 0) + 1; if (count >= 3) unlock("furious3"); count } else 0
			// Collection size including this tap.
			unlock("first"); if (oldCollection.size + if (unique) 1 else 0 >= 50) unlock("hunter50")
			if (moodKey == "angry") unlock("firstAngry"); if (hour < 10 && streak >= 7) unlock("early7"); if (hour >= 22 && streak >= 30) unlock("night30")
			if (rarity == "epic" || rarity == "legendary") unlock("epic")
			if (rarity == "legendary") unlock("mythAngry")
			if (streak >= 7) unlock("streak7")
			if (streak >= 14) unlock("streak14")
			if (streak >= 30) unlock("streak30")
			if (streak >= 100) unlock("streak100")
		}
		return TapResult(unique, tapsLeft, unlocked, currentLevel)
	}

	suspend fun buyExtraTap(): Boolean { var ok = false; context.dataStore.edit { if ((it[PrefKeys.PEARLS] ?: 0) >= 20) { it[PrefKeys.PEARLS] = it[PrefKeys.PEARLS]!! - 20; it[PrefKeys.TAPS_USED] = (it[PrefKeys.TAPS_USED] ?: 0) - 1; ok = true } }; return ok }
	suspend fun buyGoldenTap(): Boolean { var ok = false; context.dataStore.edit { if ((it[PrefKeys.PEARLS] ?: 0) >= 15) { it[PrefKeys.PEARLS] = it[PrefKeys.PEARLS]!! - 15; it[PrefKeys.GOLDEN_NEXT] = true; ok = true } }; return ok }
	suspend fun buyStreakFreeze(): Boolean { var ok = false; context.dataStore.edit { if ((it[PrefKeys.PEARLS] ?: 0) >= 50 && it[PrefKeys.STREAK_FREEZE] != true) { it[PrefKeys.PEARLS] = it[PrefKeys.PEARLS]!! - 50; it[PrefKeys.STREAK_FREEZE] = true; ok = true } }; return ok }
	/**
	 * With no stored set, "classic" counts as owned.
	 */
	suspend fun buySkin(skin: Skin): Boolean { var ok = false; context.dataStore.edit { if ((it[PrefKeys.PEARLS] ?: 0) >= skin.price && skin.id !in (it[PrefKeys.SKINS_OWNED] ?: emptySet())) { it[PrefKeys.PEARLS] = it[PrefKeys.PEARLS]!! - skin.price; it[PrefKeys.SKINS_OWNED] = (it[PrefKeys.SKINS_OWNED] ?: setOf("classic")) + skin.id; it[PrefKeys.SKIN] = skin.id; ok = true } }; return ok }
	suspend fun selectSkin(id: String) { context.dataStore.edit { if (id in (it[PrefKeys.SKINS_OWNED] ?: setOf("classic"))) it[PrefKeys.SKIN] = id } }
	suspend fun shouldAskReview(streak: Int, rarity: String): Boolean {
		if (streak < 3 && rarity != "legendary") return false
		val today = LocalDate.now(); var ok = false
		context.dataStore.edit { p ->
			val lastDay = p[PrefKeys.REVIEW_LAST_DAY]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
			// At most three prompts, at least 60 days apart. An unparseable date counts as no
			// previous prompt.
			if ((p[PrefKeys.REVIEW_COUNT] ?: 0) < 3 && (lastDay == null || lastDay.plusDays(60) <= today)) { p[PrefKeys.REVIEW_COUNT] = (p[PrefKeys.REVIEW_COUNT] ?: 0) + 1; p[PrefKeys.REVIEW_LAST_DAY] = today.toString(); ok = true }
		}
		return ok
	}
	/**
	 * Negative amounts add nothing. Each level crossed pays one pearl.
	 */
	suspend fun addXp(amount: Int) { context.dataStore.edit { p -> val before = currentLevel(p[PrefKeys.XP] ?: 0); p[PrefKeys.XP] = (p[PrefKeys.XP] ?: 0) + amount.coerceAtLeast(0); val after = currentLevel(p[PrefKeys.XP]!!); if (after.number > before.number) p[PrefKeys.PEARLS] = (p[PrefKeys.PEARLS] ?: 0) + after.number - before.number } }
	/**
	 * The tap count never goes below 0.
	 */
	suspend fun grantExtraTap() { context.dataStore.edit { it[PrefKeys.TAPS_USED] = ((it[PrefKeys.TAPS_USED] ?: 0) - 1).coerceAtLeast(0); it[PrefKeys.XP] = (it[PrefKeys.XP] ?: 0) + 10 } }

	suspend fun setMood(mood: Mood) { context.dataStore.edit { it[PrefKeys.MOOD] = mood.name.lowercase() } }
	suspend fun setMuted(muted: Boolean) { context.dataStore.edit { it[PrefKeys.MUTED] = muted } }
}
