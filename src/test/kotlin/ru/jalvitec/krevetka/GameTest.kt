/*
 * Runs MainActivity under Robolectric on a 400×800 dp screen and drives each player job through
 * the Compose UI, then checks the view model and the stored Prefs. FreshApp runs as the outer rule
 * around the compose rule, so it wraps every activity launch. Tests seed the store, wait with
 * await and until, click by visible text, and read results through state() and stored(). Several
 * tests hook ShadowMediaPlayer to capture the players the game creates. openShell is the shared
 * path: tap a shell, let it open, wait for the reveal and the new collection key, then map the key
 * back to its card.
 */
package ru.jalvitec.krevetka

import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.util.DataSource
import ru.jalvitec.krevetka.data.Card
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Prefs
import ru.jalvitec.krevetka.data.pearlReward

/** The jobs a player starts in the game itself: MainActivity, its view model, screens and store. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class GameTest {
    /**
     * The compose rule is a plain field rather than a rule, so it runs only through the chain
     * below, inside FreshApp.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(compose)

    /**
     * The model is fetched through ViewModelProvider on the current activity each time, which
     * gives the same instance MainActivity holds through viewModels().
     */
    private val model get() = ViewModelProvider(compose.activity)[KrevetkaViewModel::class.java]
    /**
     * The first matcher accepts every node. The click-action matcher and the two negated matchers
     * narrow the match to the unlabelled shells, which sets them apart from the labelled buttons.
     */
    private val shells = SemanticsMatcher("shell") { true } and hasClickAction() and
        !hasText("", substring = true) and !hasContentDescription("", substring = true)

    /** Taps shell [i] and waits for its card; returns the card that was saved. */
    private fun openShell(i: Int = 0): Card {
        // The collection is captured before the tap, so the new key can be found below as a set
        // difference.
        val before = state().collection
        compose.onAllNodes(shells)[i].performClick()
        compose.mainClock.advanceTimeBy(800) // the shell opens for 700 ms
        // The wait covers both the reveal screen and a changed collection, so the card read below
        // has already been saved.
        compose.until { compose.shows("🌊 В аквариум") && state().collection != before }
        // If the card was already collected in this mood, the difference is empty and the first
        // stored key is used instead. The part before ':' is the card id, so "7:soft" gives 7.
        val key = (state().collection - before).singleOrNull() ?: state().collection.first()
        return model.repo.cards.first { it.id == key.substringBefore(':').toInt() }
    }

    @Test fun job1_openTheGame() {
        // A fresh start shows streak 0, level 1, three shells, no pearls, the soft mood and an
        // empty codex out of twice the card count.
        for (badge in listOf("🔥 0", "🦐 1", "🦪 ×3", "🫧 0", "🌸 добрая", "📖 0/${2 * model.repo.cards.size}")) assertTrue(badge, compose.shows(badge))
        val decks = model.dailyDecks()
        assertEquals(3, decks.size)
        // Two calls on the same day must return equal decks.
        assertEquals(decks, model.dailyDecks())
        decks.forEach { assertTrue(it.name, compose.shows("${it.emoji} ${it.name}")) }
        assertEquals(3, compose.onAllNodes(shells).fetchSemanticsNodes().size)
    }

    @Test fun job2_openAShell() {
        val deck = model.dailyDecks()[0]
        val card = openShell(0)
        // A deck with null themes allows any card; otherwise the card's theme must be one of the
        // deck's themes.
        assertTrue(deck.themes == null || card.theme in deck.themes!!)
        assertEquals(1, state().tapsUsed)
        val texts = card.texts(Mood.SOFT)
        // The expected reward is pearlReward for the card's rarity plus 2 and plus 1, so the check
        // follows the reward table rather than a literal.
        listOf("«${texts.diagnosis}»", texts.hit, texts.support, "✨ Новинка!", "+${pearlReward(card.rarity) + 2 + 1} 🫧",
            "🏆 Ачивка: 🦐 Первый тык", "👀 Уровень 2: Любопытный!").forEach { assertTrue(it, compose.shows(it)) }
        compose.click("🌊 В аквариум")
        // Three shells drop to two after one tap.
        compose.await("🦪 ×2")
    }

    @Test fun job3_slingTheShrimp() {
        val shrimp = compose.onNodeWithContentDescription("Креветка")
        // A 20 dp pull does not launch the shrimp: after 2 s the shell count and tapsUsed are
        // unchanged.
        shrimp.performTouchInput { swipe(center, center + Offset(20.dp.toPx(), 0f), 300) }
        compose.mainClock.advanceTimeBy(2_000)
        assertTrue(compose.shows("🦪 ×3"))
        assertEquals(0, state().tapsUsed)
        compose.click("🌸 добрая") // the shot plays the mood chosen since the drag began
        compose.await("😈 злая")
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each data source becomes its asset's start offset, so the player's source can be
        // compared with the offsets of the angry clips below.
        DataSource.setFileDescriptorTransform { _, offset -> "$offset" } // each clip's place in the app's assets
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val deck = model.dailyDecks()[0] // a pull to the right flies to the left shell
        shrimp.performTouchInput { swipe(center, center + Offset(130.dp.toPx(), 0f), 300) }
        compose.until { state().tapsUsed == 1 && compose.shows("🌊 В аквариум") }
        val card = model.repo.cards.first { it.id == state().collection.single().substringBefore(':').toInt() }
        assertTrue(deck.themes == null || card.theme in deck.themes!!)
        // The twelve angry clips are mapped to the same offset form, and the single player created
        // must use one of them.
        val angry = (1..12).map { n -> ctx.assets.openFd("voice/angry_$n.mp3").use { DataSource.toDataSource("${it.startOffset}") } }
        assertTrue(players.single().dataSource in angry)
    }

    @Test fun job4_tapAgainPlaysTheVoice() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        openShell()
        // Clearing drops the players from the first reveal, so only the tap-again round is
        // checked.
        players.clear()
        compose.click("🦪 Ещё тык")
        compose.until { state().tapsUsed == 2 }
        assertEquals(2, state().totalTaps)
        assertTrue(players.any { it.state == ShadowMediaPlayer.State.STARTED })
    }

    @Test fun job5_dailyLimit() {
        // Two taps already used today leave one. Once it is spent, the reveal offers the ad and
        // the 10-pearl purchase instead of another tap.
        seed { it[Prefs.K.DAY] = today; it[Prefs.K.TAPS_USED] = 2; it[Prefs.K.PEARLS] = 10 }
        openShell()
        assertTrue(compose.shows("🎬 За рекламу") && compose.shows("🫧 Тык за 10"))
        assertFalse(compose.shows("🦪 Ещё тык"))
        compose.click("🌊 В аквариум")
        compose.await("Креветка спит. Новые раковины — в полночь.")
        assertTrue(compose.shows("🦪 ×0") && compose.shows("🎬 Ещё один тык за рекламу"))
        // With no taps left, the aquarium shows the countdown to new decks and draws no shells.
        compose.until { compose.onAllNodes(hasText("Новые колоды — через", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, compose.onAllNodes(shells).fetchSemanticsNodes().size)
    }

    @Test fun job6_tapForAnAd() {
        // All three of today's taps are used, so the ad button is the way to get another.
        seed { it[Prefs.K.DAY] = today; it[Prefs.K.TAPS_USED] = 3 }
        compose.await("🎬 Ещё один тык за рекламу")
        compose.click("🎬 Ещё один тык за рекламу")
        compose.await("⏳ 5")
        assertFalse(compose.shows("🦪 Забрать тык"))
        // Advancing 5.5 s passes the countdown that started at 5, after which the claim button
        // appears.
        compose.mainClock.advanceTimeBy(5_500)
        compose.click("🦪 Забрать тык")
        compose.await("🦪 ×1")
        // The disclaimer is gone, so the ad overlay has closed.
        assertFalse(compose.shows("*реклама ненастоящая, тык настоящий"))
    }

    @Test fun job7_buyWithPearls() {
        seed {
            // With 60 pearls, the freeze costs 20 and leaves 40, and the golden tap costs 30 and
            // leaves 10, as asserted below.
            it[Prefs.K.DAY] = today; it[Prefs.K.TAPS_USED] = 3; it[Prefs.K.PEARLS] = 60
            it[Prefs.K.STREAK] = 3; it[Prefs.K.STREAK_DAY] = today
        }
        compose.await("🧊 Заморозка серии за 20 — пропуск не сожжёт 🔥")
        compose.click("🧊 Заморозка серии за 20 — пропуск не сожжёт 🔥")
        compose.await("🔥 3 🧊")
        assertTrue(state().streakFreeze && state().pearls == 40)
        compose.click("✨ Золотой тык за 30 — минимум редкая")
        compose.await("✨ Золотой тык заряжен: минимум редкая!")
        assertEquals(10, state().pearls)
        assertTrue(compose.shows("🦪 ×1"))
        // The golden tap promises at least a rare card, so the next card cannot be common.
        assertNotEquals("common", openShell().rarity)
    }

    @Test fun job8_moodFromTheBadgeAndAShake() {
        compose.click("🌸 добрая")
        compose.await("😈 злая")
        assertEquals(Mood.ANGRY, state().mood)
        compose.click("😈 злая")
        compose.await("🌸 добрая")
        val sensors = compose.activity.getSystemService(SensorManager::class.java)!!
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Three strong readings on the x axis go to the registered listeners, and the shake must
        // switch the mood back to angry.
        repeat(3) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build()) }
        compose.await("😈 злая")
    }

    @Test fun job9_soundChip() {
        openShell()
        compose.click("🔊")
        compose.await("🔇")
        assertTrue(state().muted)
    }

    @Test fun job10_shareADiagnosis() {
        val card = openShell()
        val xp = state().xp
        compose.click("📤 Поделиться диагнозом")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared through the app's file provider from the cache's share folder, and
        // its decoded bounds must be 1080 by 1350.
        assertEquals("content://ru.jalvitec.krevetka.fileprovider/share/krevetka.png", uri.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(card.soft.diagnosis) && text.contains("https://fortune-app.example/card/?id=${card.id}&mood=soft"))
        // inJustDecodeBounds reads only the image size, without decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(ctx.cacheDir, "share/krevetka.png").path, bounds)
        assertEquals(1080 to 1350, bounds.outWidth to bounds.outHeight)
        // Sharing grants 10 XP, and until polls for it rather than expecting it at once.
        compose.until { state().xp == xp + 10 }
    }

    @Test fun job11_codexAndAchievements() {
        // Two keys in different moods count as 2 collected. In the soft mood, only card 1 opens,
        // and card 2 stays locked because only its angry key is stored.
        seed { it[Prefs.K.COLLECTION] = setOf("1:soft", "2:angry"); it[Prefs.K.ACHIEVEMENTS_UNLOCKED] = setOf("first_tap") }
        compose.await("📖 2/${2 * model.repo.cards.size}")
        compose.click("📖 2/${2 * model.repo.cards.size}")
        compose.await("Собрано 2 из ${2 * model.repo.cards.size}")
        assertTrue(compose.shows("«${model.repo.cards[0].soft.diagnosis}»"))
        assertTrue(compose.shows("🔒 №2 — ещё не выпадала"))
        compose.click("🏆")
        // One of eight achievements is unlocked.
        compose.await("Открыто 1 из 8")
        assertTrue(compose.shows("Первый тык"))
        // The first back goes from achievements to the codex, because App wires it to
        // openCollection. The second back returns to the aquarium.
        compose.click("←")
        compose.await("📖 Креветкодекс")
        compose.click("←")
        compose.await("🦪 ×3")
    }

    @Test fun job12_skins() {
        // 60 XP is level 2, as the badge shows, and 50 pearls buy the 40-pearl skin, leaving 10.
        seed { it[Prefs.K.XP] = 60; it[Prefs.K.PEARLS] = 50 }
        compose.await("👀 2")
        compose.click("👀 2")
        compose.await("Купить за 40 🫧")
        assertTrue(compose.shows("🔒 Уровень 3"))
        compose.click("Купить за 40 🫧")
        // Buying also makes the skin current, which is what the test waits for.
        compose.until { state().skin == "gold" }
        assertEquals(10, state().pearls)
        assertTrue("gold" in state().ownedSkins)
        compose.click("Выбрать") // classic, the one other owned skin
        compose.until { state().skin == "classic" }
        compose.click("←")
        compose.await("🦪 ×3")
    }

    @Test fun job14_askForAReview() {
        // A streak of 3 ending today sets up a review prompt. After a reveal and 3.6 s, past App's
        // 3500 ms delay, the count is 1 and the last day is today.
        seed { it[Prefs.K.STREAK] = 3; it[Prefs.K.STREAK_DAY] = today }
        openShell()
        compose.mainClock.advanceTimeBy(3_600)
        compose.until { stored()[Prefs.K.REVIEW_COUNT] == 1 }
        assertEquals(today, stored()[Prefs.K.REVIEW_LAST_DAY])
    }

    @Test fun job19_revealVideoAndCelebration() {
        seed { it[Prefs.K.GOLDEN_NEXT] = true }
        // The clock is driven by hand from here, so the banner can be seen appearing and then
        // vanishing.
        compose.mainClock.autoAdvance = false // else waiting for idle plays the celebration to its end
        val card = openShell()
        val banner = if (card.rarity == "legendary") "🌟 ЛЕГЕНДАРНАЯ!" else "💎 Редкая!"
        // The banner is shown 300 ms into the reveal, and 3 s later it is gone.
        compose.mainClock.advanceTimeBy(300)
        assertTrue(compose.shows(banner))
        val player = compose.activity.window.decorView.findPlayer()!!.player!!
        assertEquals("asset:///promo/soft-1.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The reveal video plays with its volume at zero.
        assertEquals(0f, player.volume)
        compose.mainClock.advanceTimeBy(3_000)
        assertFalse(compose.shows(banner))
        compose.mainClock.autoAdvance = true
        // After the player is moved to 500 ms, the replay button must seek back to position 0.
        player.seekTo(500)
        compose.click("🔁")
        compose.waitForIdle()
        assertEquals(0L, player.currentPosition)
    }

    /**
     * The search is depth-first: it returns this view if it is a PlayerView, otherwise the first
     * match among its children in order, or null if there is none.
     */
    private fun View.findPlayer(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findPlayer() }
}
