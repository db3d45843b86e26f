/*
 * Holds one immutable snapshot of the stored progress, mood, currency and skin settings, and
 * computes how many of the three daily taps remain for a given day.
 */
package ru.jalvitec.krevetka.data

data class PrefsState(
    val day: String = "",
    val tapsUsed: Int = 0,
    val streak: Int = 0,
    val streakDay: String = "",
    val collection: Set<String> = emptySet(),
    val totalTaps: Int = 0,
    val mood: Mood = Mood.SOFT,
    val muted: Boolean = false,
    val pearls: Int = 0,
    val goldenNext: Boolean = false,
    val streakFreeze: Boolean = false,
    val xp: Int = 0,
    val unlockedAchievements: Set<String> = emptySet(),
    val skin: String = "classic",
    val ownedSkins: Set<String> = setOf("classic")
) {
    /**
     * A stored day other than today means the counter is stale, so all 3 taps are free; on today,
     * tapsUsed 5 gives 0 rather than -2.
     */
    fun tapsLeft(today: String): Int =
        if (day == today) (3 - tapsUsed).coerceAtLeast(0) else 3
}
