/*
 * Draws a fixed home-screen widget: a 64 dp mascot image above a bold caption, centred in a padded
 * column that opens MainActivity when tapped. Neither the context, the widget id nor the app's
 * mood changes the content, so every placed instance looks the same.
 */
package ru.jalvitec.krevetka.widget

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import ru.jalvitec.krevetka.MainActivity
import ru.jalvitec.krevetka.R

/**
 * Home-screen widget — a minimal Glance surface that shows the mascot and
 * taps through to [MainActivity].
 */
class KrevetkaWidget : GlanceAppWidget() {
    /**
     * Glance calls this for each widget instance. provideContent hands the composable to Glance,
     * which renders it for the launcher.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The click action sits on the full-size column, so a tap anywhere in it launches
            // MainActivity.
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .clickable(actionStartActivity<MainActivity>()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Always uses the soft drawable, whatever the mood. The content description
                // repeats the caption.
                Image(
                    provider = ImageProvider(R.drawable.krevetka_soft),
                    contentDescription = "Креветка ждёт тыка",
                    modifier = GlanceModifier.size(64.dp),
                )
                // The colour has the same value as KrevetkaColors.softPrimary but is written as a
                // literal, so editing the palette does not change it.
                Text(
                    text = "Креветка ждёт тыка",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFF7FE7DC)),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}
