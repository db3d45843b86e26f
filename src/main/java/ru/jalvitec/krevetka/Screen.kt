package ru.jalvitec.krevetka

import ru.jalvitec.krevetka.data.Achievement
import ru.jalvitec.krevetka.data.Card
import ru.jalvitec.krevetka.data.Level
import ru.jalvitec.krevetka.data.Mood

/** Экраны игры; App рисует тот, что сейчас в KrevetkaViewModel.screen. */
sealed class Screen {
    object Aquarium : Screen()
    object Skins : Screen()
    object Collection : Screen()
    object Achievements : Screen()

    /** Результат тыка; [themes] — темы колоды, «Ещё тык» тянет из них же. */
    data class Reveal(
        val card: Card,
        val mood: Mood,
        val video: String,
        val isNew: Boolean,
        val earned: Int,
        val newAchievements: List<Achievement>,
        val themes: List<String>?,
        val leveledUp: Level?,
    ) : Screen()

    /** Карточка, присланная по ссылке. */
    data class Received(val card: Card, val mood: Mood) : Screen()
}
