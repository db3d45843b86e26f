/*
 * Applies one tap to the stored preferences in a single edit, updating the daily tap count,
 * lifetime total, day streak, card collection, pearls, mood and rarity counters, achievements and
 * XP. The caller gets its results back through the passed-in holders and list: whether the card is
 * new, the pearls earned, any new level and the newly unlocked achievements.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import ru.jalvitec.krevetka.data.Prefs.K.ACHIEVEMENTS_UNLOCKED
import ru.jalvitec.krevetka.data.Prefs.K.COLLECTION
import ru.jalvitec.krevetka.data.Prefs.K.CONSEC_ANGRY
import ru.jalvitec.krevetka.data.Prefs.K.DAY
import ru.jalvitec.krevetka.data.Prefs.K.GOLDEN_NEXT
import ru.jalvitec.krevetka.data.Prefs.K.PEARLS
import ru.jalvitec.krevetka.data.Prefs.K.RARE_COUNT
import ru.jalvitec.krevetka.data.Prefs.K.STREAK
import ru.jalvitec.krevetka.data.Prefs.K.STREAK_DAY
import ru.jalvitec.krevetka.data.Prefs.K.STREAK_FREEZE
import ru.jalvitec.krevetka.data.Prefs.K.TAPS_USED
import ru.jalvitec.krevetka.data.Prefs.K.TOTAL
import ru.jalvitec.krevetka.data.Prefs.K.XP
import ru.jalvitec.krevetka.data.Prefs.K.XP_DAY

internal fun MutablePreferences.registerTapEdit(
    today: String, yesterday: String, isNew: Ref.BooleanRef, key: String, earned: Ref.IntRef,
    rarity: String, mood: Mood, hour: Int, leveledUp: Ref.ObjectRef<Level?>,
    newAchievements: MutableList<Achievement>
) {
    // The stored day is read before it is overwritten, so on a new day TAPS_USED restarts at 1
    // instead of being incremented.
    val sameDay = (this[DAY] ?: "") == today
    this[DAY] = today
    this[TAPS_USED] = if (sameDay) (this[TAPS_USED] ?: 0) + 1 else 1
    val total = (this[TOTAL] ?: 0) + 1
    this[TOTAL] = total

    var streakBonus = 0
    val streakDay = this[STREAK_DAY] ?: ""
    // The streak changes at most once per day: a streak of 3 last extended yesterday becomes 4,
    // while after a gap a saved freeze is used up to make it 4 anyway, and otherwise the streak
    // resets to 1.
    if (streakDay != today) {
        val streak = this[STREAK] ?: 0
        val newStreak = when {
            streakDay == yesterday -> streak + 1
            streak > 0 -> {
                // Заморозка серии спасает её при пропуске.
                val hasFreeze = this[STREAK_FREEZE] ?: false
                if (hasFreeze) { this[STREAK_FREEZE] = false; streak + 1 } else 1
            }
            else -> 1
        }
        this[STREAK] = newStreak
        this[STREAK_DAY] = today
        // The pearl bonus is the streak capped at 7, so a streak of 10 gives 7, and it stays 0 on
        // later taps the same day.
        streakBonus = newStreak.coerceAtMost(7)
    }

    val collection = this[COLLECTION] ?: emptySet()
    // Newness is checked before the key is added, and a duplicate key leaves the set unchanged and
    // earns no +2.
    isNew.element = key !in collection
    this[COLLECTION] = collection + key
    // For example, a rarity reward of 1 for a new card on a 3-day streak earns 1 + 2 + 3 = 6.
    earned.element = pearlReward(rarity) + (if (isNew.element) 2 else 0) + streakBonus
    this[PEARLS] = (this[PEARLS] ?: 0) + earned.element

    // Any non-angry tap resets the angry run to 0.
    val consecAngry = if (mood == Mood.ANGRY) (this[CONSEC_ANGRY] ?: 0) + 1 else 0
    this[CONSEC_ANGRY] = consecAngry
    val rareCount = (this[RARE_COUNT] ?: 0) + (if (rarity == "rare") 1 else 0)
    this[RARE_COUNT] = rareCount

    // Счётчики по настроениям в коллекции — для ачивок «коллекционер».
    val updatedCollection = this[COLLECTION] ?: emptySet()
    val angryCount = updatedCollection.count { it.endsWith(":angry") }
    val softCount = updatedCollection.count { it.endsWith(":soft") }
    val unlocked = (this[ACHIEVEMENTS_UNLOCKED] ?: emptySet()).toMutableSet()
    // Each id is added only once, and an id unknown to achievementById is still recorded as
    // unlocked but is not reported.
    fun tryUnlock(id: String, cond: Boolean) {
        if (cond && id !in unlocked) { unlocked += id; achievementById(id)?.let { newAchievements += it } }
    }
    tryUnlock("first_tap", total >= 1)
    tryUnlock("angry_streak_5", consecAngry >= 5)
    tryUnlock("week_streak", (this[STREAK] ?: 0) >= 7)
    tryUnlock("night_owl", hour in 0..4)
    tryUnlock("collector_angry", angryCount >= 70)
    tryUnlock("collector_soft", softCount >= 70)
    tryUnlock("legendary_find", rarity == "legendary")
    tryUnlock("rare_hunter", rareCount >= 5)
    this[ACHIEVEMENTS_UNLOCKED] = unlocked
    this[GOLDEN_NEXT] = false

    // Опыт → уровень.
    var xpGain = when (rarity) { "rare" -> Xp.TAP + Xp.RARE_CARD; "legendary" -> Xp.TAP + Xp.LEGENDARY_CARD; else -> Xp.TAP }
    if (total == 1) xpGain += Xp.FIRST_TAP
    val xpDay = this[XP_DAY] ?: ""
    // The daily XP bonus is granted once per day and uses the streak already updated above, so a
    // streak of 3 adds DAILY_BONUS + 3 * STREAK_BONUS.
    if (xpDay != today) { xpGain += Xp.DAILY_BONUS + (this[STREAK] ?: 0) * Xp.STREAK_BONUS; this[XP_DAY] = today }
    val xpBefore = this[XP] ?: 0
    val xpAfter = (xpBefore + xpGain).coerceAtMost(Xp.MAX)
    this[XP] = xpAfter
    val lvBefore = levelByXp(xpBefore)
    val lvAfter = levelByXp(xpAfter)
    // XP is capped at Xp.MAX, and leveledUp is set only when the level rises, otherwise keeping
    // whatever it held before.
    if (lvAfter.level > lvBefore.level) leveledUp.element = lvAfter
}
