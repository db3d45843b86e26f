/*
 * Holds one serializable card with two mood text sets; texts returns angry for ANGRY, soft
 * otherwise.
 */
package ru.jalvitec.krevetka.data

import kotlinx.serialization.Serializable

@Serializable
data class Card(
    val id: Int,
    val theme: String,
    val rarity: String,
    val angry: MoodTexts,
    val soft: MoodTexts,
) {
    fun texts(mood: Mood): MoodTexts = if (mood == Mood.ANGRY) angry else soft
}
