package ru.jalvitec.krevetka.data

/**
 * Result of a single tap, including achievements newly unlocked by it.
 */
data class TapResult(
    val isNew: Boolean,
    val earned: Int,
    val newAchievements: List<Achievement>,
    /** !=null → игрок только что вырос в этот уровень. */
    val leveledUp: Level? = null,
)
