/*
 * Serializable deck description; themes may be omitted from input and then default to null.
 */
package ru.jalvitec.krevetka.data

import kotlinx.serialization.Serializable

@Serializable
data class Deck(
    val id: String,
    val name: String,
    val emoji: String,
    val description: String,
    val themes: List<String>? = null,
    val color: String,
)
