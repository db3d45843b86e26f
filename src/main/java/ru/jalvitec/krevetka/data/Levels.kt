/*
 * Ten-level ladder with ascending XP thresholds; levelByXp picks a level, and levelProgress uses
 * it to measure progress toward the next.
 */
package ru.jalvitec.krevetka.data

val LEVELS: List<Level> = listOf(
    Level(1, 0, "Новичок", "🦐"),
    Level(2, 50, "Любопытный", "👀"),
    Level(3, 150, "Искатель правды", "🔍"),
    Level(4, 300, "Креветочник", "🎯"),
    Level(5, 500, "Мастер тыков", "👆"),
    Level(6, 800, "Знаток судеб", "🔮"),
    Level(7, 1200, "Креветочный гуру", "🧘"),
    Level(8, 1800, "Легенда океана", "🌊"),
    Level(9, 2500, "Повелитель креветок", "👑"),
    Level(10, 3500, "Бог креветок", "⚡"),
)

/**
 * Returns the last level whose threshold xp meets; negative xp matches none and throws
 * NoSuchElementException.
 */
fun levelByXp(xp: Int): Level =
    LEVELS.last { xp >= it.xpRequired }

/** Returns (current level, next level or null, progress fraction 0..1) */
fun levelProgress(xp: Int): Triple<Level, Level?, Float> {
    val cur = levelByXp(xp)
    val idx = LEVELS.indexOf(cur)
    val next = LEVELS.getOrNull(idx + 1)
    // The top level has no successor, so progress is reported as full.
    if (next == null) return Triple(cur, null, 1f)
    val span = next.xpRequired - cur.xpRequired
    val into = xp - cur.xpRequired
    // E.g. xp 200: level 3 (150), next 300, so 50/100 = 0.5.
    return Triple(cur, next, (into.toFloat() / span).coerceIn(0f, 1f))
}
