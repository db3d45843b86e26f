/*
 * Connects KrevetkaWidget to Android's app-widget system through Glance's receiver.
 */
package ru.jalvitec.krevetka.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class KrevetkaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = KrevetkaWidget()
}
