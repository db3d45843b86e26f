/*
 * Value type tying a level number to its XP threshold, title and emoji.
 */
package ru.jalvitec.krevetka.data

data class Level(val level: Int, val xpRequired: Int, val title: String, val emoji: String)
