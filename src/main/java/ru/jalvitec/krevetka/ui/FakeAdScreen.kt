/*
 * Shows a full-screen mock advertisement that makes the user wait five seconds before they can
 * continue. One ad is picked at random from a fixed list, remembered, and drawn in the centre. A
 * coroutine started by LaunchedEffect lowers a shared seconds counter once per second. That
 * counter drives the top-right badge and the bottom area: a hint shows while time remains, and at
 * zero a WaveButton replaces it and calls onDone. The screen never calls onDone by itself, so the
 * caller decides where to go next.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * One ad entry: an emoji drawn large, a bold title, and an italic slogan beneath it.
 */
private data class FakeAd(val emoji: String, val title: String, val slogan: String)

/**
 * The pool of ads that FakeAdScreen draws from with random(), so adding an entry here is enough to
 * put it in rotation. The list must stay non-empty, because random() throws on an empty list.
 */
private val FAKE_ADS = listOf(
    FakeAd("🦐", "Планктон Премиум", "Ешь как кит. Спи как креветка."),
    FakeAd("🫧", "Жемчуг-Фит", "Накачай перламутр к лету."),
    FakeAd("🏠", "Ипотека «Ракушка»", "Раковина мечты. Всего 300% годовых."),
    FakeAd("🐙", "Осьминог-такси", "Восемь рук. Ноль опозданий."),
    FakeAd("🧜‍♀️", "Курсы пузырькового", "Заговори с рыбами за три дня."),
    FakeAd("🦀", "КрабФит", "Иди боком к успеху."),
    FakeAd("🌊", "Море™", "Теперь ещё солёнее."),
    FakeAd("🐚", "Страховка от чаек", "Чайка украла — мы вернули."),
    FakeAd("🐌", "Улитка-курьер", "Доставим. Когда-нибудь."),
    FakeAd("🦑", "Чернила Кальмара PRO", "Для тех, кому есть что скрывать."),
    FakeAd("🐋", "КитФлекс", "Подписка на планктон. Первый месяц бесплатно."),
    FakeAd("🐟", "Омега-3000", "Умнее не станешь, но блестеть будешь."),
    FakeAd("🕳️", "Норка у рифа", "Студия 0,5 м². Вид на мурену."),
    FakeAd("🎣", "Антикрючок", "Спрей от рыбаков. Защита 99%*"),
    FakeAd("🛏️", "Матрас «Дно»", "Спи как затонувший."),
    FakeAd("🐬", "Дельфин-коуч", "Улыбайся. Просто улыбайся."),
    FakeAd("🥒", "Морской огурец", "Овощ года. Он смог — и ты сможешь."),
    FakeAd("🐡", "Фугу-лайт", "Теперь почти без яда."),
    FakeAd("🧂", "Соль «Морская Настоящая»", "Из настоящего моря. Как и всё тут."),
    FakeAd("🐠", "Знакомства «Плавни»", "Совпадение? Не думаю. Течение."),
    FakeAd("🫙", "Банка тишины", "Открой — и помолчи."),
    FakeAd("🦞", "Лобстер и партнёры", "Решаем вопросы клешнёй. Юридически.")
)

/**
 * onDone is called only from the button that appears after the countdown reaches zero.
 */
@Composable
fun FakeAdScreen(onDone: () -> Unit) {
    // remember keeps the same ad across the recompositions caused by each tick; without it the ad
    // would change every second. A new ad is drawn only when the screen leaves and re-enters
    // composition.
    val ad = remember { FAKE_ADS.random() }
    // The counter starts at 5 and is read in the badge and in the bottom area, so each decrement
    // recomposes both.
    var secondsLeft by remember { mutableIntStateOf(5) }

    // Keying on Unit starts the loop once, and recomposition does not restart it; the loop is
    // cancelled if the screen leaves composition.
    LaunchedEffect(Unit) {
        // From 5 the loop runs five times: after about 1, 2, 3, 4 and 5 seconds the value becomes
        // 4, 3, 2, 1 and 0, and the loop stops.
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft--
        }
    }

    // The Box stacks three children: the top row, a centre column that fills the whole box, and a
    // bottom column aligned to BottomCenter. The bottom column overlaps the lower edge of the
    // centre one.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0B1F30), Color(0xFF04121F), Color.Black)
                )
            )
    ) {
        // Top row
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFC53D)
            ) {
            }

            // RoundedCornerShape(50) takes a percentage, so the badge gets fully rounded pill
            // ends.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color.White.copy(alpha = 0.15f)
            ) {
                // Shows an hourglass with the remaining seconds, for example "⏳ 3", and a check
                // mark once the counter reaches 0.
                Text(
                    if (secondsLeft > 0) "⏳ $secondsLeft" else "✅",
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }

        // Center content
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(ad.emoji, fontSize = 96.sp)
            Spacer(Modifier.height(20.dp))
            Text(
                ad.title,
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Text(
                ad.slogan,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 17.sp,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center
            )
        }

        // Bottom
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The hint and the button never show together, so onDone cannot be reached before the
            // countdown finishes.
            if (secondsLeft > 0) {
                Text(
                    "Терпи. Настоящие креветки досматривают до конца.",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            } else {
                // fillMaxWidth stretches the button across the column, inside the 24.dp horizontal
                // padding.
                WaveButton("🦪 Забрать тык", onDone, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(8.dp))
            // This footnote stays visible in both states, below either the hint or the button.
            Text(
                "*реклама ненастоящая, тык настоящий",
                color = Color.White.copy(alpha = 0.35f),
                fontSize = 10.sp
            )
        }
    }
}
