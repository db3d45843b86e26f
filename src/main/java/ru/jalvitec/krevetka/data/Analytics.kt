package ru.jalvitec.krevetka.data

import io.appmetrica.analytics.AppMetrica

/**
 * AppMetrica Analytics — тонкая обёртка. Любая ошибка
 * метрики глотается и не влияет на работу приложения.
 */
object Analytics {
    fun event(name: String, attrs: Map<String, Any?> = emptyMap()) {
        try {
            // With no attributes, a plain event is sent without an attribute map.
            if (attrs.isEmpty()) AppMetrica.reportEvent(name) else AppMetrica.reportEvent(name, attrs)
        } catch (_: Throwable) {
            // Ошибки метрики игнорируются.
        }
    }
}
