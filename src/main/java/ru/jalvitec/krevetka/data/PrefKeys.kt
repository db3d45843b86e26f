package ru.jalvitec.krevetka.data

/** The old name of [Prefs.K]: Prefs itself still spells its keys this way. */
typealias PrefKeys = Prefs.K
