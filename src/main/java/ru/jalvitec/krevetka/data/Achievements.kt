/*
 * Fixed catalogue of eight achievements, two of them secret, keyed by string id, plus a lookup
 * that returns the entry for an id.
 */
package ru.jalvitec.krevetka.data

val ACHIEVEMENTS = listOf(
    Achievement("first_tap", "🦐", "Первый тык", "Тыкнул креветку впервые"),
    Achievement("angry_streak_5", "🔥", "Пять злых", "5 злых диагнозов подряд"),
    Achievement("week_streak", "📅", "Неделя без пропусков", "7 дней подряд с креветкой"),
    Achievement("night_owl", "🦉", "Ночной тыкальщик", "Тык после полуночи"),
    Achievement("collector_angry", "😈", "Коллекционер злости", "70 злых диагнозов в Креветкодексе"),
    Achievement("collector_soft", "💖", "Коллекционер нежности", "70 добрых диагнозов в Креветкодексе"),
    Achievement("legendary_find", "🌟", "Счастливчик", "Нашёл легендарную карту", secret = true),
    Achievement("rare_hunter", "💎", "Охотник за редкостями", "Нашёл 5 редких карт", secret = true),
)

/**
 * Linear scan; an unknown id returns null, and if two entries shared an id the first would win.
 */
fun achievementById(id: String): Achievement? = ACHIEVEMENTS.firstOrNull { it.id == id }
