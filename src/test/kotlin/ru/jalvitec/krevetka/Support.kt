package ru.jalvitec.krevetka

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.LocalDate
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import ru.jalvitec.krevetka.data.PrefsState
import ru.jalvitec.krevetka.data.dataStore
import ru.jalvitec.krevetka.data.toPrefsState

val ctx: Context get() = ApplicationProvider.getApplicationContext()
val today: String get() = LocalDate.now().toString()
val yesterday: String get() = LocalDate.now().minusDays(1).toString()

/**
 * Runs before the activity starts. The app's one store lives as long as the JVM, so each test
 * empties it (and the web-state backup) first. Also a test WorkManager, and an accelerometer for
 * the shake.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        seed { it.clear() }
        File(ctx.filesDir, "migration-backup").deleteRecursively()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        shadowOf(ctx.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }
}

fun seed(block: (MutablePreferences) -> Unit) = runBlocking { ctx.dataStore.edit { block(it) } }
fun stored(): Preferences = runBlocking { ctx.dataStore.data.first() }
fun state(): PrefsState = runBlocking { ctx.dataStore.data.toPrefsState().first() }

fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.await(text: String) = until { shows(text) }

/** Waits, letting the main looper run: clicks and the view model's coroutines are handled there. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(10_000) {
    if (!mainClock.autoAdvance) mainClock.advanceTimeByFrame()
    waitForIdle()
    condition()
}

fun ComposeTestRule.click(text: String) {
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() } // a button below the visible part of a scrolling column
    node.performClick()
}
