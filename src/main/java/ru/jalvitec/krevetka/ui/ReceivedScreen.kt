/*
 * Shows one card's texts for a given mood in a scrolling column: a caption, an optional rarity
 * label, the quoted diagnosis, the hit and support lines, and a button that calls onBack. It reads
 * only its arguments and keeps no state. The caller decides which card and mood appear and where
 * the button leads.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalvitec.krevetka.data.Card
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Rarity

/** Диагноз, присланный другом по ссылке; тык при этом не тратится. */
@Composable
fun ReceivedScreen(card: Card, mood: Mood, onBack: () -> Unit) {
    // The texts are looked up once per composition for the given mood, and the diagnosis, hit and
    // support lines below all come from this one value.
    val texts = card.texts(mood)
    // verticalScroll comes after the bar paddings, so long texts scroll inside the padded area.
    // The padding after it spaces the content inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp)
    ) {
        Text("📬 Тебе прислали диагноз", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), fontSize = 14.sp)
        // The spacer sits inside let, so a null label drops the 8 dp gap too, and the caption is
        // followed straight by the 12 dp gap.
        Rarity.label(card.rarity)?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = KrevetkaColors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "«${texts.diagnosis}»",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 32.sp
        )
        Spacer(Modifier.height(14.dp))
        Text(texts.hit, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, lineHeight = 23.sp)
        Spacer(Modifier.height(10.dp))
        Text(texts.support, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic, lineHeight = 20.sp)
        Spacer(Modifier.height(20.dp))
        // This is the screen's only action, and it spans the full column width.
        WaveButton("🌊 В аквариум", onBack, Modifier.fillMaxWidth())
    }
}
