/*
 * Checks the game rules below the screens. Tap rules run through tap(), which applies
 * registerTapEdit to a fresh in-memory MutablePreferences and returns the edited store with the
 * values the edit reports, so no DataStore is involved. Purchases, review gating and web state go
 * through Prefs against the real store, seeded with seed() and read back with state() or stored().
 * The rest covers card rolls, level math and resource ids.
 */
package ru.jalvitec.krevetka

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.jalvitec.krevetka.data.Achievement
import ru.jalvitec.krevetka.data.CardsRepository
import ru.jalvitec.krevetka.data.Level
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Prefs
import ru.jalvitec.krevetka.data.PrefsState
import ru.jalvitec.krevetka.data.levelByXp
import ru.jalvitec.krevetka.data.levelProgress
import ru.jalvitec.krevetka.data.pearlReward
import ru.jalvitec.krevetka.data.registerTapEdit
import ru.jalvitec.krevetka.data.skinById
import ru.jalvitec.krevetka.data.skinColorFilter

/** The rules the jobs rest on: the store's edits, the card roll, levels, review gating, web-state checks, resources. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:Rule val fresh = FreshApp()
    /**
     * A getter, so each use builds a new Prefs over ctx; results are read back from the store, not
     * from this object.
     */
    private val prefs get() = Prefs(ctx)

    private class Tap(val store: MutablePreferences, val isNew: Boolean, val earned: Int, val level: Level?, val achievements: List<String>)

    /** One registerTapEdit on a store prepared by [start]. */
    private fun tap(rarity: String = "common", mood: Mood = Mood.SOFT, hour: Int = 12, key: String = "1:soft",
                    start: (MutablePreferences) -> Unit = {}): Tap {
        val store = mutablePreferencesOf().also(start)
        // The Ref holders serve as out-parameters that registerTapEdit fills; level stays null
        // unless the edit sets it.
        val isNew = Ref.BooleanRef(); val earned = Ref.IntRef(); val level = Ref.ObjectRef<Level?>()
        val unlocked = mutableListOf<Achievement>()
        // today and yesterday come from the real clock, so a seeded value of yesterday means the
        // day before this tap.
        store.registerTapEdit(today, yesterday, isNew, key, earned, rarity, mood, hour, level, unlocked)
        return Tap(store, isNew.element, earned.element, level.element, unlocked.map { it.id })
    }

    @Test fun firstTapThroughPrefsSavesEverything() = runBlocking {
        val first = prefs.registerTap(5, Mood.SOFT, "common")
        assertTrue(first.isNew)
        // For a new card on the first day of a streak, the test expects the rarity reward plus 2
        // plus 1.
        assertEquals(pearlReward("common") + 2 + 1, first.earned)
        assertTrue("first_tap" in first.newAchievements.map { it.id })
        val saved = state()
        assertEquals(today to 1, saved.day to saved.tapsUsed)
        assertEquals(setOf("5:soft"), saved.collection)
        assertEquals(first.earned, saved.pearls)
        assertTrue("first_tap" in saved.unlockedAchievements)
        val again = prefs.registerTap(5, Mood.SOFT, "common")
        assertFalse(again.isNew)
        // The same card again earns only the rarity reward: there is no new-card bonus and no
        // second streak bonus on the same day.
        assertEquals(pearlReward("common"), again.earned)
        assertEquals(2, state().tapsUsed)
    }

    @Test fun streakGrowsOncePerDayAndAFreezeSavesAMiss() {
        val longAgo = LocalDate.now().minusDays(3).toString()
        // A streak of 4 extended from yesterday becomes 5 and adds 5 to the earnings.
        val next = tap { it[Prefs.K.STREAK] = 4; it[Prefs.K.STREAK_DAY] = yesterday }
        assertEquals(5, next.store[Prefs.K.STREAK])
        assertEquals(pearlReward("common") + 2 + 5, next.earned)
        // Three days have passed since the last streak day. A held freeze keeps the streak growing
        // and is used up; without one the streak restarts at 1.
        val frozen = tap { it[Prefs.K.STREAK] = 4; it[Prefs.K.STREAK_DAY] = longAgo; it[Prefs.K.STREAK_FREEZE] = true }
        assertEquals(5, frozen.store[Prefs.K.STREAK])
        assertEquals(false, frozen.store[Prefs.K.STREAK_FREEZE])
        assertEquals(1, tap { it[Prefs.K.STREAK] = 4; it[Prefs.K.STREAK_DAY] = longAgo }.store[Prefs.K.STREAK])
        val sameDay = tap { it[Prefs.K.STREAK] = 4; it[Prefs.K.STREAK_DAY] = today }
        assertEquals(4 to pearlReward("common") + 2, sameDay.store[Prefs.K.STREAK] to sameDay.earned)
        // A streak of 9 becomes 10, yet the test expects a bonus of 7.
        assertEquals(pearlReward("common") + 2 + 7, tap { it[Prefs.K.STREAK] = 9; it[Prefs.K.STREAK_DAY] = yesterday }.earned)
        // A stored day before today makes the used-tap count restart, so this tap counts as the
        // day's first.
        assertEquals(1, tap { it[Prefs.K.DAY] = yesterday; it[Prefs.K.TAPS_USED] = 3 }.store[Prefs.K.TAPS_USED])
    }

    @Test fun eachAchievementHasItsCondition() {
        fun keys(n: Int, mood: String) = (100 until 100 + n).map { "$it:$mood" }.toSet()
        // Four angry taps in a row plus this one unlock angry_streak_5; a soft tap resets the
        // count to 0.
        assertTrue("angry_streak_5" in tap(mood = Mood.ANGRY) { it[Prefs.K.CONSEC_ANGRY] = 4 }.achievements)
        assertEquals(0, tap { it[Prefs.K.CONSEC_ANGRY] = 4 }.store[Prefs.K.CONSEC_ANGRY])
        assertTrue("week_streak" in tap { it[Prefs.K.STREAK] = 6; it[Prefs.K.STREAK_DAY] = yesterday }.achievements)
        assertTrue("night_owl" in tap(hour = 3).achievements)
        assertFalse("night_owl" in tap(hour = 5).achievements)
        // 69 stored angry cards plus a new angry one make 70, while the same store with a soft tap
        // does not unlock it. For soft, the default key 1:soft is the 70th.
        assertTrue("collector_angry" in tap(key = "1:angry") { it[Prefs.K.COLLECTION] = keys(69, "angry") }.achievements)
        assertFalse("collector_angry" in tap { it[Prefs.K.COLLECTION] = keys(69, "angry") }.achievements)
        assertTrue("collector_soft" in tap { it[Prefs.K.COLLECTION] = keys(69, "soft") }.achievements)
        assertTrue("legendary_find" in tap(rarity = "legendary").achievements)
        assertTrue("rare_hunter" in tap(rarity = "rare") { it[Prefs.K.RARE_COUNT] = 4 }.achievements)
        assertEquals(emptyList<String>(), tap { it[Prefs.K.ACHIEVEMENTS_UNLOCKED] = setOf("first_tap") }.achievements)
    }

    @Test fun xpPerRarityDailyBonusAndLevelUp() {
        val first = tap()
        // The test adds four parts to 65 XP for a first tap on a fresh store, which is level 2
        // since levelByXp(50) is level 2.
        assertEquals(10 + 20 + 30 + 5, first.store[Prefs.K.XP])
        assertEquals(2, first.level?.level)
        // With an earlier tap and today's bonus already taken, a common tap adds only 10, taking
        // 100 to 110 with no level change.
        val later = tap { it[Prefs.K.TOTAL] = 1; it[Prefs.K.XP_DAY] = today; it[Prefs.K.XP] = 100 }
        assertEquals(110, later.store[Prefs.K.XP])
        assertNull(later.level)
        assertEquals(35, tap(rarity = "rare") { it[Prefs.K.TOTAL] = 1; it[Prefs.K.XP_DAY] = today }.store[Prefs.K.XP])
        assertEquals(3, tap(rarity = "legendary") { it[Prefs.K.TOTAL] = 1; it[Prefs.K.XP_DAY] = today; it[Prefs.K.XP] = 100 }.level?.level)
        // 99 990 plus a first tap's 65 would pass 100 000; the test expects exactly 100 000.
        assertEquals(100_000, tap { it[Prefs.K.XP] = 99_990 }.store[Prefs.K.XP])
    }

    @Test fun purchasesChargeTheLabelledPriceOrNothing() = runBlocking {
        // An extra tap costs 10 pearls and takes back one used tap; at 9 pearls nothing changes.
        seed { it[Prefs.K.PEARLS] = 9; it[Prefs.K.DAY] = today; it[Prefs.K.TAPS_USED] = 3 }
        assertFalse(prefs.buyExtraTap())
        assertEquals(9 to 3, state().pearls to state().tapsUsed)
        seed { it[Prefs.K.PEARLS] = 10 }
        assertTrue(prefs.buyExtraTap())
        assertEquals(0 to 2, state().pearls to state().tapsUsed)
        seed { it[Prefs.K.PEARLS] = 29 }
        assertFalse(prefs.buyGoldenTap())
        // A golden tap costs 30, also takes back one used tap (2 to 1), and marks the next tap
        // golden.
        seed { it[Prefs.K.PEARLS] = 30 }
        assertTrue(prefs.buyGoldenTap())
        assertEquals(Triple(0, 1, true), Triple(state().pearls, state().tapsUsed, state().goldenNext))
        seed { it[Prefs.K.PEARLS] = 40 }
        assertTrue(prefs.buyStreakFreeze())
        assertFalse(prefs.buyStreakFreeze()) // one freeze at a time
        assertEquals(20, state().pearls)
        seed { it[Prefs.K.PEARLS] = 100 }
        assertFalse(prefs.buySkin(skinById("gold"))) // level 1, gold needs 2
        // 60 XP is level 2, enough for gold but not for emerald.
        seed { it[Prefs.K.XP] = 60 }
        assertFalse(prefs.buySkin(skinById("emerald"))) // needs level 3
        assertTrue(prefs.buySkin(skinById("gold")))
        assertFalse(prefs.buySkin(skinById("gold")))
        // Gold costs 40 (100 to 60). Classic is owned without buying, and a bought skin is
        // selected at once.
        assertEquals(Triple(60, "gold", setOf("classic", "gold")), Triple(state().pearls, state().skin, state().ownedSkins))
        prefs.selectSkin("classic")
        assertEquals("classic", state().skin)
        prefs.selectSkin("volt") // not owned
        assertEquals("classic", state().skin)
    }

    @Test fun rollCardFollowsGoldenLuckAndThemes() {
        val repo = CardsRepository(ctx)
        // A fixed seed keeps every roll repeatable; rnd is shared, so each call continues the same
        // sequence.
        val rnd = Random(7)
        assertTrue((1..500).none { repo.rollCard(golden = true, rnd = rnd).rarity == "common" })
        fun upper(luck: Float) = (1..2000).count { repo.rollCard(luck = luck, rnd = rnd).rarity != "common" }
        // Over 2000 rolls, full luck must give more than 300 more non-common cards than no luck.
        assertTrue(upper(1f) > upper(0f) + 300)
        assertTrue((1..200).all { repo.rollCard(listOf("love"), rnd = rnd).theme == "love" })
        // An unknown theme matches nothing, yet the rolls still return cards of several themes.
        assertTrue((1..200).map { repo.rollCard(listOf("no such theme"), rnd = rnd).theme }.toSet().size > 1)
        assertEquals("promo/angry-1.mp4", repo.pickVideo(Mood.ANGRY))
    }

    @Test fun levelsAndTapsLeft() {
        // 200 XP is level 3, a third of the way toward level 4.
        val (level, next, progress) = levelProgress(200)
        assertEquals(3 to 4, level.level to next?.level)
        assertEquals(1f / 3, progress, 0.01f)
        assertEquals(Triple(10, null, 1f), levelProgress(5000).let { Triple(it.first.level, it.second, it.third) })
        assertEquals(1 to 2, levelByXp(49).level to levelByXp(50).level)
        // A stored day other than today ignores its used taps, and 5 used today gives 0 rather
        // than a negative number.
        assertEquals(3, PrefsState(day = yesterday, tapsUsed = 3).tapsLeft(today))
        assertEquals(0, PrefsState(day = today, tapsUsed = 5).tapsLeft(today))
        assertNull(skinColorFilter(skinById("no such skin")))
        assertNotNull(skinColorFilter(skinById("gold")))
    }

    @Test fun reviewIsAskedAtMostThreeTimes60DaysApart() = runBlocking {
        // A refusal writes no review count. The test expects 2 with a rare card to be refused, and
        // 3 with a common card to be asked once and then refused right after.
        assertFalse(prefs.shouldAskReview(2, "rare"))
        assertNull(stored()[Prefs.K.REVIEW_COUNT])
        assertTrue(prefs.shouldAskReview(3, "common"))
        assertFalse(prefs.shouldAskReview(3, "common"))
        // Asks need at least 60 days between them: 59 is refused and 60 is allowed, even with 0
        // and a legendary card.
        seed { it[Prefs.K.REVIEW_LAST_DAY] = LocalDate.now().minusDays(59).toString() }
        assertFalse(prefs.shouldAskReview(0, "legendary"))
        seed { it[Prefs.K.REVIEW_LAST_DAY] = LocalDate.now().minusDays(60).toString() }
        assertTrue(prefs.shouldAskReview(0, "legendary"))
        seed { it[Prefs.K.REVIEW_LAST_DAY] = "2000-01-01" }
        assertTrue(prefs.shouldAskReview(5, "common"))
        assertFalse(prefs.shouldAskReview(5, "common").also { seed { it[Prefs.K.REVIEW_LAST_DAY] = "2000-01-01" } })
        assertEquals(3, stored()[Prefs.K.REVIEW_COUNT])
    }

    @Test fun badWebStateIsRefusedWhole() = runBlocking {
        seed { it[Prefs.K.PEARLS] = 5 }
        val good = prefs.readWebState().toString()
        val bad = listOf<(JSONObject) -> Unit>(
            { it.put("version", 1) },
            { it.put("collection", JSONArray(listOf("12:happy"))) },
            { it.put("mood", "sad") },
            { it.put("pearls", -1) },
            { it.put("streakDay", "вчера") },
            { it.put("skin", "x".repeat(500_000)) },
            { it.remove("xp") },
        )
        for (spoil in bad) {
            // Parsing the string gives each case an independent copy of the exported state; pearls
            // of 50 would show if any part were written.
            val web = JSONObject(good).put("pearls", 50).also(spoil)
            assertTrue(web.toString().take(80), runCatching { prefs.saveWebState(web) }.isFailure)
            // Pearls staying at 5 shows that the whole object was refused, not saved in part.
            assertEquals(5, state().pearls)
        }
    }

    @Test fun pinnedResourcesResolve() {
        // Every int field of every nested R class must map back to a resource with the same entry
        // name; style names keep dots where the fields have underscores.
        for (type in R::class.java.classes) for (field in type.fields) {
            val name = ctx.resources.getResourceEntryName(field.getInt(null))
            assertEquals(field.name, if (type.simpleName == "style") name.replace('.', '_') else name)
        }
        assertEquals("Креветка судьбы", ctx.getString(R.string.app_name))
        assertTrue(LayoutInflater.from(ctx).inflate(R.layout.player_view, FrameLayout(ctx), false) is PlayerView)
    }
}
