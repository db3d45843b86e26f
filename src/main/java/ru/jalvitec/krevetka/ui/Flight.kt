package ru.jalvitec.krevetka.ui

/** Полёт креветки из рогатки: откуда (смещение при отпускании), в какую раковину и с какой силой 0..1. */
data class Flight(val startX: Float, val startY: Float, val targetIndex: Int, val power: Float)
