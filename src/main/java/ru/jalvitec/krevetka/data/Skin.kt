/*
 * Immutable record of one skin: display fields, cost, level and colour-shift parameters.
 */
package ru.jalvitec.krevetka.data

data class Skin(
    val id: String,
    val name: String,
    val emoji: String,
    val cost: Int,
    val level: Int,
    val hue: Float = 0f,
    val saturation: Float = 1f,
)
