/*
 * Draws the main aquarium screen in Compose and turns the player's gestures into deck choices.
 * AquariumScreen holds no game state of its own: counts, flags and decks come in as parameters,
 * and every action goes out through a callback. There are two ways to pick a deck. SlingshotShrimp
 * reports a slot index and a pull strength, and onPearlAim turns that slot into a deck. ShellsRow
 * reports a deck with strength 0f after a 700 ms opening. When shells reach zero, the shell row
 * gives way to a midnight countdown and paid options. The other private functions only draw: the
 * shrimp sprite, the shell valves and the rising bubbles.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalvitec.krevetka.R
import ru.jalvitec.krevetka.audio.VoiceBox
import ru.jalvitec.krevetka.data.Deck
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.levelByXp
import ru.jalvitec.krevetka.data.skinById
import ru.jalvitec.krevetka.data.skinColorFilter
import ru.jalvitec.krevetka.sense.rememberTilt
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Аквариум — главный экран: фон с пузырьками, Креветка-рогатка
 * и раковины на сегодня.
 */
@Composable
fun AquariumScreen(
    mood: Mood,
    streak: Int,
    shells: Int,
    xp: Int = 0,
    pearls: Int,
    muted: Boolean,
    gold: Boolean,
    frozen: Boolean,
    skin: String = "classic",
    decks: List<Deck>,
    opened: Int,
    total: Int,
    onPearl: (Deck, Float) -> Unit,
    onWatchAd: () -> Unit,
    onBuyTap: () -> Unit,
    onBuyGoldenTap: () -> Unit,
    onBuyStreakFreeze: () -> Unit,
    onToggleMood: () -> Unit,
    onOpenCollection: () -> Unit,
    onOpenLevels: () -> Unit = {},
) {
    // Haptics, tilt and context are read once here. The tilt value is passed down to ShrimpBody,
    // which uses it for its sway.
    val haptic = LocalHapticFeedback.current
    val tilt by rememberTilt()
    val context = LocalContext.current
    // Passes the current mood and mute flag to VoiceBox.playRandom. The same lambda runs when a
    // slingshot launch begins and when a shell is tapped.
    val playSound = { VoiceBox.playRandom(context, mood, muted) }
    // Индекс раковины, в которую улетела Креветка → колода.
    val onPearlAim: (Int, Float) -> Unit = { idx, f ->
        decks.getOrNull(idx)?.let { onPearl(it, f) }
    }

    // Stacking order matters: first the background image, then the gradient scrim, then the
    // bubbles, then the content column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Фон аквариума.
        Image(
            painter = painterResource(R.drawable.shrimp_hero),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The scrim fades the artwork toward the theme background. The top alpha is 0.66 when
        // angry and 0.35 otherwise, so the angry aquarium looks darker. The bottom stays at 0.85
        // so the shell row remains readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.background.copy(
                                alpha = if (mood == Mood.ANGRY) 0.66f else 0.35f,
                            ),
                            MaterialTheme.colorScheme.background.copy(alpha = 0.85f),
                        ),
                    ),
                ),
        )
        // Bubbles fills the whole screen but sits below the Column, so it never takes taps meant
        // for badges or shells.
        Bubbles(Modifier.fillMaxSize())

        // The status-bar and navigation-bar paddings keep the badges and buttons clear of the
        // system bars. The horizontal padding is added on top of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            // Плашка статуса.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A frozen streak shows an extra ice emoji after the fire count. The number itself
                // is still streak.
                Badge(
                    text = if (frozen) "🔥 $streak 🧊" else "🔥 $streak",
                )
                // Бейдж уровня.
                val lv = levelByXp(xp)
                // Only the level badge, the mood badge and the collection badge get an onClick.
                // The shell, pearl and streak badges are plain labels.
                Badge(
                    text = "${lv.emoji} ${lv.level}",
                    onClick = onOpenLevels,
                )
                // Shows the remaining shell count. The same shells value decides, further down,
                // between the shell row and the sleeping panel.
                Badge(text = "🦪 ×$shells")
                Badge(text = "🫧 $pearls")
                // Бейдж настроения: тап переключает.
                Badge(
                    text = if (mood == Mood.ANGRY) "😈 злая" else "🌸 добрая",
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onToggleMood()
                    },
                )
                // Shows progress as opened/total, for example "📖 12/40", and opens the collection
                // when tapped.
                Badge(
                    text = "📖 $opened/$total",
                    onClick = onOpenCollection,
                )
            }

            // Separates the badge row from the hint line.
            Spacer(Modifier.height(24.dp))

            // The branches are checked in order, so an empty shell count shows the sleeping text
            // even when a golden tap is charged or the mood is angry.
            Text(
                text = when {
                    shells <= 0 -> "Креветка спит. Новые раковины — в полночь."
                    gold -> "✨ Золотой тык заряжен: минимум редкая!"
                    mood == Mood.ANGRY -> "Злая креветка ждёт. Тыкай, если не боишься."
                    else -> "Выбери раковину — креветка скажет, кто ты сегодня."
                },
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth(),
            )

            // Сцена: Креветка — рогатка (тянуть → отпустить).
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The slingshot hands back only a slot index and a strength. The onPearlAim
                // mapping above resolves the deck and ignores slots that have no deck.
                SlingshotShrimp(
                    tilt = tilt,
                    mood = mood,
                    streak = streak,
                    shells = shells,
                    gold = gold,
                    skin = skin,
                    onLaunchStart = playSound,
                    onLaunch = onPearlAim,
                )
            }

            // Раковины или экран «спит».
            if (shells > 0) {
                // A shell tap both plays a sound and, after the opening delay, calls onPearl
                // directly with strength 0f.
                ShellsRow(decks = decks, onShellTap = playSound, onPearl = onPearl)
            } else {
                // The countdown state lives only inside this branch. It starts fresh each time
                // shells drop to zero and this panel enters composition.
                var untilMidnight by remember { mutableStateOf(midnightCountdown()) }
                // Keyed on Unit, so the loop starts once when the panel appears. Compose cancels
                // it when shells become positive and the branch leaves composition.
                LaunchedEffect(Unit) {
                    while (true) {
                        // Refreshes once a minute, which matches the minute precision of
                        // midnightCountdown.
                        delay(60_000)
                        untilMidnight = midnightCountdown()
                    }
                }
                // Centered column of the empty-day message, the countdown and the paid options.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Раковины на сегодня пусты…",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )
                    // Reads the untilMidnight state, so each refresh recomposes only this text.
                    Text(
                        "Новые колоды — через $untilMidnight",
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The ad button is the only option shown regardless of the pearl count.
                    WaveButton("🎬 Ещё один тык за рекламу", onWatchAd, Modifier.fillMaxWidth(0.8f))
                    // Each paid option is shown only when its price is affordable. The 10-pearl
                    // tap needs pearls ≥ 10.
                    if (pearls >= 10) {
                        Spacer(Modifier.height(8.dp))
                        PearlButton(
                            "🫧 Тык за 10 жемчужин",
                            onBuyTap,
                            Modifier.fillMaxWidth(0.8f),
                        )
                    }
                    // The golden tap needs 30 pearls. It is hidden while gold is already charged,
                    // so it cannot be bought twice.
                    if (pearls >= 30 && !gold) {
                        Spacer(Modifier.height(8.dp))
                        PearlButton(
                            "✨ Золотой тык за 30 — минимум редкая",
                            onBuyGoldenTap,
                            Modifier.fillMaxWidth(0.8f),
                        )
                    }
                    // Заморозка серии — 20 жемчужин, чтобы пропуск не сжёг серию.
                    if (streak >= 3 && !frozen && pearls >= 20) {
                        Spacer(Modifier.height(8.dp))
                        PearlButton(
                            "🧊 Заморозка серии за 20 — пропуск не сожжёт 🔥",
                            onBuyStreakFreeze,
                            Modifier.fillMaxWidth(0.8f),
                        )
                    }
                    // Bottom spacing, so the last button does not touch the navigation bar
                    // padding.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

// Время до полуночи: «5 ч 12 мин» или «12 мин».
private fun midnightCountdown(): String {
    // Measures from now to the start of tomorrow in the device's local zone.
    val left = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay())
    val hours = left.toHours()
    // Takes the minutes within the hour. For 18:47:30, the remaining 5 h 12 min 30 s gives toHours
    // 5 and 312 % 60 = 12, so the text is "5 ч 12 мин". At 23:59:30 it gives "0 мин".
    val minutes = left.toMinutes() % 60
    return (if (hours > 0) "$hours ч " else "") + "$minutes мин"
}

/**
 * A rounded, translucent pill with bold 13 sp text. It is clickable only when onClick is given.
 */
@Composable
private fun Badge(text: String, onClick: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(20.dp)
    val bg = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)
    val body = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
    // Бейджи с onClick кликабельны, без ripple.
    val clickMod = if (onClick != null) {
        // A null indication turns off the ripple. The remembered interaction source keeps the same
        // instance across recompositions.
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        )
    } else {
        // With no onClick the surface gets a bare Modifier and takes no touch input.
        Modifier
    }
    // Surface 0.72 alpha lets the aquarium show faintly through the badge.
    Surface(
        shape = shape,
        color = bg,
        modifier = clickMod,
    ) {
        Text(
            text = text,
            modifier = body,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Креветка-рогатка: оттянул и отпустил — она летит в левую, среднюю
 * или правую раковину, сила броска зависит от натяга.
 */
@Composable
private fun SlingshotShrimp(
    tilt: Offset,
    mood: Mood,
    streak: Int,
    shells: Int,
    pearls: Int = 0,
    gold: Boolean,
    skin: String = "classic",
    onLaunchStart: () -> Unit,
    onLaunch: (Int, Float) -> Unit,
) {
    // Offsets, flight progress and the current flight together drive one graphicsLayer. Drag
    // events write offX and offY; a release either animates them back to zero or starts a flight
    // on flyT.
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The maximum pull on each axis in pixels. It is also the unit of strength: a pull of one
    // reach gives strength 1. At density 2 it is 300 px.
    val reach = with(density) { 150.dp.toPx() }
    val offX = remember { Animatable(0f) }
    val offY = remember { Animatable(0f) }
    // Flight progress from 0 to 1. It is snapped back to 0 after each landing, so the next flight
    // starts at the origin.
    val flyT = remember { Animatable(0f) }
    // Non-null only between release and landing. Its fields as used here are the start offsets,
    // the slot index and the strength. The drag handlers check it so no new pull begins
    // mid-flight.
    var flight by remember { mutableStateOf<Flight?>(null) }
    // The drag handler below lives as long as canPull holds, so it reads the latest callbacks
    // (mood, sound setting, today's decks) through these.
    val currentOnLaunchStart by rememberUpdatedState(onLaunchStart)
    // The callbacks change with mood, mute setting and decks. Reading them through this state
    // means the long-lived drag handler calls the newest ones.
    val currentOnLaunch by rememberUpdatedState(onLaunch)
    // Drags are enabled only while shells remain. It is also the key of pointerInput, so the
    // handler restarts when this flag changes.
    val canPull = shells > 0
    // True while either offset is non-zero. This includes the spring-back after a weak pull, so
    // the hint text changes only once both offsets reach 0.
    val pulling = offX.value != 0f || offY.value != 0f

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(230.dp)
                .graphicsLayer {
                    // The flight is copied to a local so the null check and the field reads use
                    // the same object inside the layer block.
                    val f = flight
                    if (f != null) {
                        // Полёт-дуга: квадратичная Безье старт→цель, цель
                        // зависит от слота и размера.
                        val p = flyT.value
                        // Slot 0 goes 1.15 box widths to the left, slot 1 straight down, and slot
                        // 2 1.15 widths to the right. The target height is 2.6 box heights below,
                        // toward the shell row.
                        val tx = (f.targetIndex - 1) * size.width * 1.15f
                        val ty = size.height * 2.6f
                        // The Bezier control point rises above the start by 220 px plus up to 340
                        // px at full strength. Stronger pulls therefore arc higher; at strength 1
                        // that is 560 px above the start.
                        val cy = f.startY - (220f + f.power * 340f)
                        val mt = 1 - p
                        translationX = mt * f.startX + p * tx
                        // X moves linearly from start to target, while Y follows the quadratic
                        // Bezier through cy. At p = 0.5 that is 0.25·startY + 0.5·cy + 0.25·ty.
                        translationY = mt * mt * f.startY + 2 * mt * p * cy + p * p * ty
                        // At strength 0.5 the shrimp turns 270° by landing, and at strength 1 it
                        // turns 540° (one and a half flips).
                        rotationZ = 540f * p * f.power // сальто ∝ мощности
                        // Shrinks linearly to 75% at landing, which suggests distance.
                        val sc = 1f - 0.25f * p
                        scaleX = sc
                        scaleY = sc
                    } else {
                        // Натяг: следует за пальцем.
                        translationX = offX.value
                        translationY = offY.value
                        // The tilt follows the horizontal pull. Pulling a full reach to the right
                        // tilts −18°, a full reach to the left +18°.
                        rotationZ = offX.value / reach * -18f
                    }
                }
                .pointerInput(canPull) {
                    // With no shells the block returns at once and installs no gesture detector,
                    // so the shrimp cannot be pulled.
                    if (!canPull) return@pointerInput
                    detectDragGestures(
                        onDragEnd = {
                            if (flight == null) {
                                // The pull length is measured from the rest point. Because each
                                // axis is clamped to ±reach, it can reach reach·√2, which is why
                                // the strength is clamped to 1.
                                val pull = hypot(offX.value, offY.value)
                                val f = (pull / reach).coerceIn(0f, 1f)
                                // Strength below 0.35 counts as a misfire. For reach 300 px, a
                                // pull of 90 px gives 0.3 and springs back; a 200 px pull (120,
                                // 160) gives about 0.67 and launches.
                                if (f < 0.35f) {
                                    // Слабый натяг — не выстрел, Креветка возвращается.
                                    scope.launch {
                                        // The inner launch runs the X spring alongside the Y
                                        // spring, so both axes return together rather than one
                                        // after the other.
                                        launch { offX.animateTo(0f) }
                                        offY.animateTo(0f)
                                    }
                                } else {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    currentOnLaunchStart()
                                    // The slingshot is mirrored: a pull more than a quarter reach
                                    // to the right (offX > 75 px when reach is 300) sends the
                                    // shrimp to slot 0 on the left. A pull to the left sends it to
                                    // slot 2. Anything in between is slot 1.
                                    val slot = when {
                                        -offX.value < -reach * 0.25f -> 0
                                        -offX.value > reach * 0.25f -> 2
                                        else -> 1
                                    }
                                    // Setting flight switches the graphicsLayer from
                                    // follow-the-finger to the arc. The current offsets become the
                                    // arc's start, so there is no jump.
                                    flight = Flight(offX.value, offY.value, slot, f)
                                    scope.launch {
                                        flyT.animateTo(1f)
                                        // The result is reported only after the arc completes, so
                                        // the deck opens when the shrimp lands. It also runs
                                        // before the reset, so the shrimp is still at its landing
                                        // spot at that moment.
                                        currentOnLaunch(slot, f)
                                        flyT.snapTo(0f)
                                        offX.snapTo(0f)
                                        offY.snapTo(0f)
                                        // Clearing flight last, after the snaps, means the layer
                                        // returns to drag mode with zero offsets, and new drags
                                        // are accepted again.
                                        flight = null
                                    }
                                }
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled gesture always springs back and never launches.
                                launch { offX.animateTo(0f) }
                                offY.animateTo(0f)
                            }
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            if (flight == null) {
                                // Each drag delta is added to the current offset and clamped to
                                // ±reach per axis. snapTo suspends, so the update runs in the
                                // remembered scope.
                                scope.launch {
                                    offX.snapTo((offX.value + drag.x).coerceIn(-reach, reach))
                                    offY.snapTo((offY.value + drag.y).coerceIn(-reach, reach))
                                }
                            }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // ShrimpBody learns about pulling only when no flight is active, so the flying sprite
            // takes priority over the pulling one.
            ShrimpBody(
                tilt = tilt,
                mood = mood,
                streak = streak,
                shells = shells,
                gold = gold,
                skin = skin,
                pulling = pulling && flight == null,
                flying = flight != null,
            )
        }
        if (canPull) {
            // The hint switches to the release prompt while the offsets are non-zero, and is
            // hidden entirely when there are no shells.
            Text(
                text = if (pulling) {
                    "отпусти — полетит!"
                } else {
                    "раковина — судьба · оттяни креветку — рогатка"
                },
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Chooses the shrimp sprite, adds idle sway, a tap squash and a blink loop, and draws a
 * theme-colored halo behind it.
 */
@Composable
private fun ShrimpBody(
    tilt: Offset,
    mood: Mood,
    streak: Int,
    shells: Int,
    pearls: Int = 0,
    gold: Boolean,
    skin: String = "classic",
    pulling: Boolean,
    flying: Boolean,
) {
    // While pulled or flying, the idle sway stops so the outer slingshot layer alone sets the
    // position.
    val still = pulling || flying
    val haptic = LocalHapticFeedback.current
    val transition = rememberInfiniteTransition(label = "bob")
    // t runs from 0 to 2π every 3.6 s. sin(t) completes one sway per cycle, and sin(2t) gives a
    // vertical bob twice as fast.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2 * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(3600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "bobT",
    )
    // The squash factor rests at 1. It scales width by s and height by 2 − s, so a squash to 1.2
    // gives 1.2 × 0.8.
    val squash = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    val aura = MaterialTheme.colorScheme.primary

    // Покачивание и наклон по гироскопу; во время натяга и полёта выключены.
    Box(
        modifier = Modifier
            .size(230.dp)
            .graphicsLayer {
                val s = squash.value
                // idle multiplies every sway term, so sway and gyro tilt both drop to 0 together
                // when still.
                val idle = if (still) 0f else 1f
                // Tilt shifts the shrimp by up to 90 px horizontally and 60 px vertically on top
                // of the 14 px and 10 px bob. The exact reach depends on the range of rememberTilt
                // values.
                translationX = idle * (tilt.x * 90f + sin(t) * 14f)
                translationY = idle * (tilt.y * 60f + sin(t * 2f) * 10f)
                rotationZ = idle * (tilt.x * 10f + sin(t) * 4f)
                // Злая Креветка чуть крупнее.
                val ang = if (mood == Mood.ANGRY) 1.06f else 1f
                // The angry factor applies on top of the squash. At s = 1.2 the angry shrimp
                // scales to 1.272 × 0.848.
                scaleX = s * ang
                scaleY = (2f - s) * ang
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // A tap squashes quickly with a medium-stiffness spring, then bounces back to 1
                // with a bouncy damping ratio. Both run in sequence in one coroutine.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                scope.launch {
                    squash.animateTo(1.2f, spring(stiffness = Spring.StiffnessMedium))
                    squash.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Ореол в цвете темы.
        Canvas(Modifier.fillMaxSize()) {
            // The radial gradient fades from 0.38 alpha at the center to transparent at half the
            // box size, so the halo fits inside the 230 dp box.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        aura.copy(alpha = 0.38f),
                        aura.copy(alpha = 0.12f),
                        Color.Transparent,
                    ),
                ),
                radius = size.minDimension / 2f,
            )
        }
        // Каждые 5–11 с Креветка подмигивает.
        var blinking by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            while (true) {
                // Waits 5000–10999 ms, because nextLong(6000) gives 0..5999, then shows the wink
                // for 900 ms.
                delay(Random.nextLong(6_000) + 5_000)
                blinking = true
                delay(900)
                blinking = false
            }
        }
        // Priority runs from flight, pull and sleep down to gold, crown (a streak of 7 or more),
        // angry and wink. The wink appears only when none of the earlier cases match.
        val krev = when {
            flying -> R.drawable.krevetka_fly
            pulling -> R.drawable.krevetka_pull
            shells <= 0 -> R.drawable.krevetka_sleep
            gold -> R.drawable.krevetka_gold
            streak >= 7 -> R.drawable.krevetka_crown
            mood == Mood.ANGRY -> R.drawable.krevetka_angry
            blinking -> R.drawable.krevetka_wink
            else -> R.drawable.krevetka_soft
        }
        // Скин красит Креветку, кроме золотой.
        val tint = if (krev == R.drawable.krevetka_gold) null else skinColorFilter(skinById(skin))
        // Draws the chosen sprite at 178 dp inside the 230 dp box, with the skin tint except for
        // the gold sprite.
        Image(
            painter = painterResource(krev),
            contentDescription = "Креветка",
            modifier = Modifier.size(178.dp),
            colorFilter = tint,
        )
    }
}

/**
 * Раковины дня: тап раскрывает одну, остальные тускнеют,
 * через 700 мс открывается её колода.
 */
@Composable
private fun ShellsRow(
    decks: List<Deck>,
    onShellTap: () -> Unit,
    onPearl: (Deck, Float) -> Unit,
) {
    // Tapping a shell stores its index. That opens it, dims the others, disables further taps, and
    // after 700 ms calls onPearl for that deck.
    val haptic = LocalHapticFeedback.current
    // -1 = все закрыты; иначе — индекс раскрытой раковины.
    var openingIndex by remember { mutableIntStateOf(-1) }
    LaunchedEffect(Unit) { openingIndex = -1 }

    // Keyed on the index, so setting it starts this effect. Taps are disabled once an index is
    // set, so each opening reports a deck at most once.
    LaunchedEffect(openingIndex) {
        if (openingIndex < 0) return@LaunchedEffect
        // The 500 ms open animation finishes inside this delay, so the shell is fully open before
        // the deck opens.
        delay(700) // раскрытие
        // getOrNull ignores an index that no longer exists in decks.
        decks.getOrNull(openingIndex)?.let { onPearl(it, 0f) }
    }

    // Shells are spread evenly and aligned by their bottoms, so labels of different lengths stay
    // level.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
    ) {
        decks.forEachIndexed { i, deck ->
            val isOpening = openingIndex == i
            // Each shell animates its own opening from 0 to 1 over 500 ms. It also reverses if its
            // index stops being the opening one.
            val t by animateFloatAsState(
                targetValue = if (isOpening) 1f else 0f,
                animationSpec = tween(500),
                label = "shellOpen",
            )
            // Shells that were not chosen drop to 0.35 alpha once any shell is opening. With
            // nothing open, all stay at full alpha.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.alpha(
                    if (openingIndex != -1 && openingIndex != i) 0.35f else 1f,
                ),
            ) {
                // Taps are enabled only while no shell is opening. A second tap during the 700 ms
                // therefore cannot switch decks.
                Box(
                    modifier = Modifier
                        .size(104.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = openingIndex == -1,
                        ) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onShellTap()
                            // The haptic and the sound fire first, then the index is set, which
                            // starts the opening animation and the delayed effect.
                            openingIndex = i
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The animated openness t goes straight to the canvas as the valve angle and
                    // the pearl size.
                    ShellCanvas(t)
                }
                Text(
                    text = "${deck.emoji} ${deck.name}",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Одна раковина на Canvas; f = 0..1 — раскрытие: верхняя створка
 * поворачивается, открывая пульсирующую жемчужину.
 */
@Composable
private fun ShellCanvas(f: Float) {
    val shellColor = MaterialTheme.colorScheme.primary
    // Both animations share one transition. The pearl pulses every 700 ms and the upper valve
    // shimmers every 1600 ms, each reversing.
    val pt = rememberInfiniteTransition(label = "pearl")
    val pulse by pt.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "pearlPulse",
    )
    val halo by pt.animateFloat( // мерцание верхней створки
        initialValue = 0.75f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "shellShimmer",
    )
    // Draw order is the shadow, the lower valve, the pearl, then the upper valve. The upper valve,
    // drawn last, hides the pearl while closed.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // The radius is 46% of the width, so the shell spans 92% of the box.
        val r = w * 0.46f // радиус раковины
        val d = r * 2f
        val left = w / 2f - r
        // The hinge line sits at 78% of the height. Both valve fans have their apex at (w/2, cy),
        // because that is the center of the d × d square drawValve gets.
        val cy = h * 0.78f // линия петель (у самого дна)

        // Тень под раковиной — без неё она «парит».
        drawOval(
            color = Color.Black.copy(alpha = 0.30f),
            topLeft = Offset(w / 2f - r * 0.9f, cy - r * 0.08f),
            size = Size(r * 1.8f, r * 0.3f),
        )

        // Нижняя створка.
        drawValve(shellColor, left, cy - r, d, Offset(w / 2f, cy), r, w, halo, lit = false)

        // Жемчужина (над нижней створкой, видна после раскрытия).
        if (f > 0.15f) {
            // The pearl is drawn only after 15% of the opening, and its center sits a third of a
            // radius above the hinge.
            val pc = Offset(w / 2f, cy - r * 0.34f)
            // The size scales with openness and the pulse. At f = 1 the radius swings between
            // 0.255 r and 0.345 r.
            val pr = pulse * (r * 0.30f) * f.coerceAtMost(1f)
            // The glow is 2.4 times the pearl radius and fades from white through the shell color
            // to transparent.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color.White, shellColor.copy(alpha = 0.85f), Color.Transparent),
                    center = pc,
                    radius = pr * 2.4f,
                ),
                radius = pr * 2.4f,
                center = pc,
            )
            // The solid white core goes over the glow, and the small offset highlight goes on top
            // of it.
            drawCircle(color = Color.White, radius = pr, center = pc)
            // Блик.
            drawCircle(
                color = Color.White.copy(alpha = 0.85f),
                radius = pr * 0.25f,
                center = pc + Offset(-pr * 0.3f, -pr * 0.35f),
            )
        }

        // Верхняя створка: 0° — сомкнута, −62° — раскрыта.
        val angle = -62f * f
        // Compose rotates positive angles clockwise, so −62° swings the upper valve up and back.
        // It pivots at a point 0.55 r left of center on the hinge line.
        rotate(angle, Offset(w / 2f - r * 0.55f, cy)) {
            // The upper valve is drawn with lit = true, so it is the bright, shimmering one.
            drawValve(shellColor, left, cy - r, d, Offset(w / 2f, cy), r, w, halo, lit = true)
        }
    }
}

// Створка: полукруг с вертикальным градиентом и рёбрами от петли.
private fun DrawScope.drawValve(
    color: Color,
    left: Float,
    top: Float,
    d: Float,
    hinge: Offset,
    r: Float,
    w: Float,
    halo: Float,
    lit: Boolean,
) {
    // Заливка створки с лёгким вертикальным градиентом.
    drawArc(
        brush = Brush.verticalGradient(
            if (lit) {
                // The lit valve is a white-to-color gradient whose white alpha follows the
                // shimmer, from 0.3 to 0.4. The drawArc spans 200° to 340°, the upper fan with y
                // pointing down. useCenter makes the fan close at the hinge.
                listOf(Color.White.copy(alpha = 0.4f * halo), color.copy(alpha = 0.95f))
            } else {
                // The unlit valve uses only the shell color at 0.55 to 0.30 alpha, so it reads as
                // the darker back half.
                listOf(color.copy(alpha = 0.55f), color.copy(alpha = 0.30f))
            },
        ),
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = true,
        topLeft = Offset(left, top),
        size = Size(d, d),
    )
    // Рёбра.
    for (a in intArrayOf(215, 235, 255, 275, 295, 315)) {
            // The ribs are spaced 20° apart from 215° to 315°, inside the 200°–340° fan. At 270°
            // sin is −1, so that rib points straight up from the hinge.
            val rad = Math.toRadians(a.toDouble())
            // The ribs stop at 92% of the radius, so they end just short of the rim.
            val len = 0.92f * r
            // Rib width scales with the canvas width, 1.2% of it, so ribs stay proportional on any
            // shell size.
            drawLine(
                color = Color.White.copy(alpha = if (lit) 0.30f else 0.12f),
                start = hinge,
                end = hinge + Offset(
                    (cos(rad) * len).toFloat(),
                    (len * sin(rad)).toFloat(),
                ),
                strokeWidth = w * 0.012f,
            )
        }
}

/**
 * Six bubbles rise on one shared 9-second linear clock, each with its own horizontal seed, phase,
 * size and opacity.
 */
@Composable
private fun Bubbles(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "bubbles")
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "bubblesT",
    )
    // Each seed is a fraction of the width that sets a bubble's base x position.
    val seeds = listOf(0.12f, 0.30f, 0.48f, 0.62f, 0.78f, 0.90f)
    Canvas(modifier = modifier) {
        seeds.forEachIndexed { i, seedX ->
            val phase = (t + i * 0.17f) % 1f
            // Each bubble is offset by i × 0.17 in phase. Phase 0 puts it at 1.05 height, just
            // below the bottom, and phase 1 at −0.10 height, just above the top. The wrap-around
            // therefore happens off-screen.
            val y = size.height * (1.05f - phase * 1.15f)
            // A sine wobble moves each bubble up to 22 px sideways. Adding the index to the angle
            // keeps the bubbles from wobbling in step.
            val x = size.width * seedX + sin(phase * 12f + i.toFloat()) * 22f
            // The radius grows with the index from 5 px to 17 px. The alpha cycles through 0.10,
            // 0.15 and 0.20 every three bubbles.
            drawCircle(
                color = Color.White.copy(alpha = 0.10f + 0.05f * (i % 3)),
                radius = 5f + i * 2.4f,
                center = Offset(x, y),
            )
        }
    }
}
