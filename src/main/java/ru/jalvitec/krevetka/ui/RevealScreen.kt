/*
 * Shows the result of a tap: a video pane takes the top 44% of the height and a scrollable text
 * pane the bottom 56%, with badges, staggered banners for new achievements and a new level, the
 * card's mood texts, and action buttons. RevealScreen keeps no game state of its own. Flags,
 * counts and mute state come in as parameters, and every action except sharing is a callback to
 * the caller. Its local state is the replay counter, the scroll position and the animation
 * progress values, most of them keyed on card.id, achievement id or level number.
 * RarityCelebration is drawn last in the outer Box, so it covers the whole screen, and it is keyed
 * on card.id so it plays again for each card.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.jalvitec.krevetka.R
import ru.jalvitec.krevetka.data.Achievement
import ru.jalvitec.krevetka.data.Card
import ru.jalvitec.krevetka.data.Level
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Rarity
import ru.jalvitec.krevetka.share.ShareCard

// Полупрозрачный чип поверх видео.
@Composable
private fun VideoChip(text: String, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition. With indication = null a tap shows no
    // ripple.
    val interaction = remember { MutableInteractionSource() }
    // RoundedCornerShape(50) means 50 percent, so the chip is fully rounded at its ends.
    Surface(
        modifier = Modifier.clickable(
            interactionSource = interaction,
            indication = null,
            onClick = onClick,
        ),
        shape = RoundedCornerShape(50),
        color = Color.Black.copy(alpha = 0.45f),
    ) {
        Text(text, modifier = Modifier.padding(10.dp), fontSize = 18.sp)
    }
}

/**
 * level defaults to null, which hides the level banner. pearls only matters once canTapAgain is
 * false.
 */
@Composable
fun RevealScreen(
    card: Card,
    mood: Mood,
    videoPath: String,
    isNew: Boolean,
    earned: Int,
    newAchievements: List<Achievement>,
    level: Level? = null,
    canTapAgain: Boolean,
    pearls: Int,
    isMuted: Boolean,
    onToggleMute: () -> Unit,
    onTapAgain: () -> Unit,
    onWatchAd: () -> Unit,
    onBuyTap: () -> Unit,
    onBack: () -> Unit,
) {
    // Read here because the share onClick lambda is not composable and cannot read LocalContext
    // itself.
    val context = LocalContext.current
    // The same card gives different diagnosis, hit and support texts per mood. The share button
    // passes the same mood so the shared card matches what is shown.
    val texts = card.texts(mood)

    // Not keyed on card.id, so the scroll position is kept if the card changes while this screen
    // stays composed.
    val scroll = rememberScrollState()

    // The outer Box exists so the celebration overlay can stack on top of the Column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .navigationBarsPadding(),
        ) {
        // === ВИДЕО НАВЕРХУ ===
        val playbackLoops = remember(card.id) { mutableIntStateOf(0) }
        // The weights 0.44 and 0.56 add up to 1 and split the height left after the navigation bar
        // padding.
        Box(modifier = Modifier.fillMaxWidth().weight(0.44f)) {
            // With an empty path no video is drawn, but the pane keeps its weight and the chips
            // still show.
            if (videoPath.isNotEmpty()) {
                // key(card.id) throws away AssetVideo's internal state when the card changes, so
                // the new clip starts fresh.
                key(card.id) {
                    AssetVideo(
                        assetPath = videoPath,
                        restartSignal = playbackLoops.intValue,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // Чипы видео: перезапуск и звук/тишина
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the change of restartSignal matters, so each tap replays the clip. The
                // counter resets to 0 when card.id changes.
                VideoChip("🔁") { playbackLoops.intValue += 1 }
                // The icon follows isMuted from the caller, so it flips only after the caller
                // updates that parameter.
                VideoChip(if (isMuted) "🔇" else "🔊", onClick = onToggleMute)
            }
        }

        // === ТЕКСТ ВНИЗУ ===
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.56f)
                .verticalScroll(scroll)
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            // Бейджи: редкость, "Новинка!", награда
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null label shows no rarity badge. "legendary" gets gold and any other labelled
                // rarity gets purple.
                Rarity.label(card.rarity)?.let { label ->
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (card.rarity == "legendary") KrevetkaColors.gold.copy(alpha = 0.25f) else KrevetkaColors.rarePurple.copy(alpha = 0.25f)
                    ) { Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
                // Sits after the rarity badge in the same row.
                if (isNew) {
                    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)) {
                        Text("✨ Новинка!", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Zero or negative earnings show no badge.
                if (earned > 0) {
                    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.25f)) {
                        Text("+$earned 🫧", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Плашки новых ачивок выскакивают с пружинкой по очереди.
            newAchievements.forEachIndexed { i, ach ->
                Spacer(Modifier.height(8.dp))
                // Starts at 0, so the banner is invisible and scaled to nothing until its effect
                // runs.
                val pop = remember(ach.id) { Animatable(0f) }
                LaunchedEffect(ach.id) {
                    // Start times are staggered by index: i = 0 waits 350 ms, i = 1 waits 550 ms,
                    // i = 2 waits 750 ms. Each spring runs in its own effect, so the animations
                    // overlap once started.
                    delay(350L + 200L * i)
                    pop.animateTo(
                        1f,
                        spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow,
                        ),
                    )
                }
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = KrevetkaColors.gold.copy(alpha = 0.22f),
                    modifier = Modifier.graphicsLayer {
                        // One value drives both scale and alpha. The bouncy spring overshoots 1 a
                        // little before settling, so the banner briefly grows past full size.
                        scaleX = pop.value; scaleY = pop.value; alpha = pop.value
                    },
                ) {
                    Text(
                        "🏆 Ачивка: ${ach.emoji} ${ach.title}",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Плашка нового уровня выскакивает после всех ачивок.
            if (level != null) {
                Spacer(Modifier.height(8.dp))
                // Keyed on the level number, so a different level gets a fresh animation starting
                // from 0.
                val lp = remember(level.level) { Animatable(0f) }
                LaunchedEffect(level.level) {
                    // Takes the next slot after the achievements. With 2 achievements it waits 350
                    // + 400 = 750 ms, the time a third achievement would have started.
                    delay(350L + 200L * newAchievements.size)
                    lp.animateTo(
                        1f,
                        spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow,
                        ),
                    )
                }
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = KrevetkaColors.gold.copy(alpha = 0.22f),
                    modifier = Modifier.graphicsLayer {
                        scaleX = lp.value; scaleY = lp.value; alpha = lp.value
                    },
                ) {
                    Text(
                        "${level.emoji} Уровень ${level.level}: ${level.title}!",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Separates the badges and banners from the diagnosis.
            Spacer(Modifier.height(12.dp))

            // Диагноз — крупно
            Text(
                "«${texts.diagnosis}»",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 32.sp
            )
            Spacer(Modifier.height(14.dp))
            // hit is the main body text at full onBackground colour.
            Text(texts.hit, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, lineHeight = 23.sp)
            Spacer(Modifier.height(10.dp))
            // support is shown dimmer and in italics at 0.7 alpha, below the main text.
            Text(texts.support, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic, lineHeight = 20.sp)

            Spacer(Modifier.height(20.dp))

            // Sharing is handled here through ShareCard and is not handed to the caller.
            WaveButton(
                "📤 Поделиться диагнозом",
                onClick = { ShareCard.share(context, card, mood) },
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(10.dp))

            // When canTapAgain is false only the aquarium button is in this row, and its weight of
            // 1 makes it fill the width.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PearlButton("🌊 В аквариум", onClick = onBack, modifier = Modifier.weight(1f))
                if (canTapAgain) {
                    PearlButton("🦪 Ещё тык", onClick = onTapAgain, modifier = Modifier.weight(1f))
                }
            }
            // A second row with paid options appears only when there is no free tap.
            if (!canTapAgain) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The button is shown only when pearls is at least 10. The label repeats
                    // this number, so change both together.
                    if (pearls >= 10) {
                        // If pearls is below 10, the ad button alone fills this row.
                        PearlButton("🫧 Тык за 10", onClick = onBuyTap, modifier = Modifier.weight(1f))
                    }
                    // The ad option is always offered once free taps run out, whatever the
                    // pearls.
                    PearlButton("🎬 За рекламу", onClick = onWatchAd, modifier = Modifier.weight(1f))
                }
            }
            // Bottom padding so the last buttons are not flush with the end of the scroll area.
            Spacer(Modifier.height(12.dp))
        }
        }

        // Праздничная вспышка поверх экрана для редкой или легендарной находки.
        key(card.id) { RarityCelebration(card.rarity) }
    }
}

/**
 * Вспышка при открытии редкой находки: фон цветом редкости,
 * картинка креветки и крупный баннер, затем всё плавно гаснет.
 * Сопровождается вибрацией.
 */
@Composable
private fun RarityCelebration(rarity: String) {
    // Returns before any remember or effect, so other rarities compose nothing. The check is an
    // exact string match.
    if (rarity != "legendary" && rarity != "rare") return
    val legendary = rarity == "legendary"
    val haptic = LocalHapticFeedback.current
    // Only ever goes from true to false. The overlay plays again only when key(card.id) recreates
    // this composable.
    var showing by remember { mutableStateOf(true) }
    val pop = remember { Animatable(0f) }
    // Runs once per entry into composition. It gives a haptic pulse, springs pop to 1, gives a
    // second pulse, holds for 1200 ms on legendary or 700 ms on rare, then hides the overlay.
    LaunchedEffect(Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        pop.animateTo(
            1f,
            spring(
                dampingRatio = Spring.DampingRatioMediumBouncy,
                stiffness = Spring.StiffnessLow,
            ),
        )
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        delay(if (legendary) 1200L else 700L)
        showing = false
    }
    // The fade-out takes 450 ms, after which the content leaves the composition.
    AnimatedVisibility(
        visible = showing,
        exit = fadeOut(
            tween(450),
        ),
    ) {
        // Gold for legendary and purple for rare. The same colours are used by the rarity badge
        // above.
        val tint = if (legendary) KrevetkaColors.gold else KrevetkaColors.rarePurple
        // Fills the whole screen with a radial gradient from the tinted centre to a near-black
        // edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            tint.copy(alpha = 0.85f),
                            tint.copy(alpha = 0.45f),
                            Color.Black.copy(alpha = 0.75f),
                        ),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(
                        if (legendary) R.drawable.krevetka_legendary else R.drawable.krevetka_shock,
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .size(220.dp)
                        .graphicsLayer {
                            scaleX = pop.value
                            scaleY = pop.value
                            // The image rotates back into place as it pops: pop 0 gives -30°, 0.5
                            // gives -15° and 1 gives 0°. A spring overshoot past 1 tilts it
                            // slightly the other way.
                            rotationZ = (1f - pop.value) * -30f
                        },
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = if (legendary) "🌟 ЛЕГЕНДАРНАЯ!" else "💎 Редкая!",
                    modifier = Modifier.graphicsLayer { alpha = pop.value },
                    color = Color.White,
                    fontSize = if (legendary) 34.sp else 26.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}
