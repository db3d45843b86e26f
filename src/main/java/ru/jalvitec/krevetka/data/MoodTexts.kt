/*
 * Bundles three strings into one value that kotlinx.serialization can encode and decode.
 */
package ru.jalvitec.krevetka.data

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any field is missing.
 */
@Serializable
data class MoodTexts(
    val hit: String,
    val support: String,
    val diagnosis: String,
)
