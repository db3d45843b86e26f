/*
 * Drives the app from outside its game screen: a link opened into MainActivity, the daily and
 * streak notification workers run through a test WorkManager, and the widget rendered into real
 * views. FreshApp runs ahead of the compose rule and the @Before methods. Notifications are read
 * back from Robolectric's shadow NotificationManager by id, 1 for the daily poke and 2 for the
 * streak guard.
 */
package ru.jalvitec.krevetka

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDateTime
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.jalvitec.krevetka.data.CardsRepository
import ru.jalvitec.krevetka.data.Prefs
import ru.jalvitec.krevetka.push.DailyPokeWorker
import ru.jalvitec.krevetka.push.StreakGuardWorker
import ru.jalvitec.krevetka.widget.KrevetkaWidget
import ru.jalvitec.krevetka.widget.KrevetkaWidgetReceiver

/** The jobs that start outside the game: a shared link, the two notification workers, the widget. */
@RunWith(AndroidJUnit4::class)
class OutsideTest {
    /**
     * The rule owns no activity; each test launches MainActivity itself.
     */
    private val compose = createEmptyComposeRule()
    /**
     * FreshApp is the outer rule, so the store is cleared before the compose rule or any activity
     * starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(compose)

    @Before fun grantNotifications() = shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Workers run on a thread of their own, as on a device; WorkManager's own tasks stay in step with the test. */
    private val workerThread = Executors.newSingleThreadExecutor()
    /**
     * PRESERVE_EXECUTORS keeps both executors as given, so worker bodies run on workerThread while
     * WorkManager's bookkeeping runs inline on the calling thread.
     */
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
        Configuration.Builder().setExecutor(workerThread).setTaskExecutor(SynchronousExecutor()).build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)

    /**
     * Null when nothing was posted under that id.
     */
    private fun notification(id: Int): Notification? = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id)
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * The shadow of the content PendingIntent exposes the wrapped Intent, whose component names
     * the activity a tap would open.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.component?.className

    /** The one queued run of [name], as the hour and minute it is due at. */
    private fun nextRun(name: String): LocalDateTime {
        // single throws unless exactly one entry is ENQUEUED, so after a run exactly one next run
        // must be queued.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single { it.state == WorkInfo.State.ENQUEUED }
        // The delay is turned into a clock time: a delay of 3_600_000 ms becomes 3.6e12 ns, one
        // hour from now.
        return LocalDateTime.now().plusNanos(work.initialDelayMillis * 1_000_000)
    }

    /** Runs the work queued under [name] as WorkManager does once it is due: started on the main thread, done on its own. */
    private fun runQueued(name: String) {
        // single() needs exactly one entry under the name, so this is called right after
        // scheduling, before any rerun is queued.
        val id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setInitialDelayMet(id)
        val work = { WorkManager.getInstance(ctx).getWorkInfoById(id).get()!! }
        // Each pass runs the main looper, where the work is started. It then waits on an empty
        // task, which the single worker thread reaches only after the tasks queued before it.
        while (!work().state.isFinished) { shadowOf(Looper.getMainLooper()).idle(); workerThread.submit {}.get() }
        assertEquals(WorkInfo.State.SUCCEEDED, work().state)
    }

    /**
     * Runs the worker directly, with no scheduling, and blocks until its Result arrives; anything
     * but Success fails.
     */
    private fun <W : ListenableWorker> run(worker: Class<W>) =
        assertTrue(TestListenableWorkerBuilder.from(ctx, worker).build().startWork().get() is ListenableWorker.Result.Success)

    /**
     * An ACTION_VIEW intent carrying the link, made explicit for MainActivity, as the system
     * delivers an opened link.
     */
    private fun openLink(link: String) =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ctx, MainActivity::class.java))

    /**
     * A link with a card id and a mood shows that card's angry texts, and the click must reach the
     * awaited text. A link whose id matches no card must still reach that same text.
     */
    @Test fun job13_receivedCard() {
        val card = CardsRepository(ctx).cards.first { it.id == 3 }
        openLink("https://fortune-app.example/card/?id=3&mood=angry").use {
            compose.await("«${card.angry.diagnosis}»")
            assertTrue(compose.shows(card.angry.hit) && compose.shows(card.angry.support))
            compose.click("🌊 В аквариум")
            compose.await("🦪 ×3")
        }
        openLink("https://fortune-app.example/card/?id=9999&mood=angry").use { compose.await("🦪 ×3") }
        // Neither link spends a daily tap.
        assertEquals(0, state().tapsUsed)
    }

    @Test fun job15_dailyPoke() {
        DailyPokeWorker.schedule(ctx) // as MainActivity does
        runQueued("daily_poke")
        val poke = notification(1)!!
        assertEquals("Креветка судьбы", poke.title())
        assertEquals(MainActivity::class.java.name, poke.opens())
        // The next queued run must fall between 11:00 and 19:59.
        assertTrue(nextRun("daily_poke").hour in 11..19)
    }

    @Test fun job16_streakGuard() {
        // A streak of 3 last extended yesterday, with no tap today, is the case where the test
        // expects a warning.
        seed { it[Prefs.K.STREAK] = 3; it[Prefs.K.STREAK_DAY] = yesterday }
        StreakGuardWorker.schedule(ctx)
        runQueued("streak_guard")
        val guard = notification(2)!!
        assertEquals("🔥 Серия 3 сгорит в полночь", guard.title())
        assertEquals(MainActivity::class.java.name, guard.opens())
        val next = nextRun("streak_guard")
        // The next run must be due between 21:00 and 21:29.
        assertTrue(next.hour == 21 && next.minute < 30)
    }

    @Test fun workersStayQuietWhenPlayedOrSafe() {
        // Seeds accumulate across the steps: first played today, then no tap but a freeze held,
        // then no freeze but a streak of only 1. Each run must still succeed.
        seed { it[Prefs.K.DAY] = today; it[Prefs.K.TAPS_USED] = 1; it[Prefs.K.STREAK] = 3; it[Prefs.K.STREAK_DAY] = yesterday }
        run(DailyPokeWorker::class.java)
        run(StreakGuardWorker::class.java)
        seed { it[Prefs.K.TAPS_USED] = 0; it[Prefs.K.STREAK_FREEZE] = true }
        run(StreakGuardWorker::class.java)
        seed { it[Prefs.K.STREAK_FREEZE] = false; it[Prefs.K.STREAK] = 1 }
        run(StreakGuardWorker::class.java)
        // The result is null only when neither id was ever posted.
        assertNull(notification(1) ?: notification(2))
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test fun job17_widget() {
        assertTrue(KrevetkaWidgetReceiver().glanceAppWidget is KrevetkaWidget)
        // compose is suspending and yields RemoteViews; apply inflates them into views under a
        // FrameLayout parent.
        val widget = runBlocking { KrevetkaWidget().compose(ctx) }.apply(ctx, FrameLayout(ctx))
        val views = widget.all()
        assertTrue(views.any { it is TextView && it.text.toString() == "Креветка ждёт тыка" })
        assertTrue(views.any { it is ImageView })
        // all() lists each view before its children, so this clicks the outermost clickable view.
        views.first { it.hasOnClickListeners() }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx as Application).nextStartedActivity.component?.className)
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() }?.toList() ?: emptyList())
}
