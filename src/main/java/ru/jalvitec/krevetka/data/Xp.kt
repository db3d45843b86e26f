/*
 * Shared integer constants for experience rewards, including a MAX of 100,000.
 */
package ru.jalvitec.krevetka.data

object Xp {
    const val TAP = 10
    const val SHARE = 10
    const val FIRST_TAP = 20
    const val DAILY_BONUS = 30
    const val STREAK_BONUS = 5
    const val LEGENDARY_CARD = 50
    const val RARE_CARD = 25
    const val MAX = 100_000
}
