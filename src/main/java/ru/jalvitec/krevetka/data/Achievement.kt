/*
 * Display data for one achievement; secret defaults to false.
 */
package ru.jalvitec.krevetka.data

data class Achievement(
    val id: String,
    val emoji: String,
    val title: String,
    val description: String,
    val secret: Boolean = false,
)
