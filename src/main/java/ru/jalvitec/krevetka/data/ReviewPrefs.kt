package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import java.time.LocalDate

/**
 * Логика запроса отзыва: не чаще 1 раза в 2 недели, не больше 3 за всё время.
 * Возвращает true, если показ одобрен (и счётчики/дата уже обновлены).
 */
fun MutablePreferences.updateReviewPrefs(today: LocalDate): Boolean {
    val count = this[Prefs.K.REVIEW_COUNT] ?: 0
    // An unparsable stored date counts as never shown.
    val last = this[Prefs.K.REVIEW_LAST_DAY]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // Another prompt is allowed once 14 days have passed. For example, if one was shown on day 1,
    // the next is allowed from day 15.
    val fresh = last == null || !last.plusDays(14).isAfter(today)
    if (count < 3 && fresh) {
        this[Prefs.K.REVIEW_COUNT] = count + 1
        this[Prefs.K.REVIEW_LAST_DAY] = today.toString()
        return true
    }
    return false
}
