/*
 * Two-valued mood choice: ANGRY or SOFT.
 */
package ru.jalvitec.krevetka.data

enum class Mood { ANGRY, SOFT }
