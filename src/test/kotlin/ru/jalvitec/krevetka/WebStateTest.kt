package ru.jalvitec.krevetka

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Prefs

/**
 * Job 18, alone in its class: the backup copies the store's file under this test's files folder,
 * so the store must be made here (surefire gives each test class its own JVM).
 */
@RunWith(AndroidJUnit4::class)
class WebStateTest {
    @get:Rule val fresh = FreshApp()

    @Test fun job18_webState() = runBlocking {
        val prefs = Prefs(ctx)
        seed { it[Prefs.K.PEARLS] = 5; it[Prefs.K.COLLECTION] = setOf("1:soft") }
        val web = prefs.readWebState()
        assertEquals(2, web.getInt("version"))
        assertEquals(5, web.getInt("pearls"))
        assertEquals("1:soft", web.getJSONArray("collection").getString(0))

        // A first save refused after the backup is written, then a native tap: the next save still goes through.
        assertThrows(IllegalStateException::class.java) { runBlocking { prefs.saveWebState(JSONObject(web.toString()).put("streakDay", "вчера")) } }
        prefs.registerTap(2, Mood.SOFT, "common")

        prefs.saveWebState(web.put("pearls", 42).put("mood", "angry").put("collection", JSONArray(listOf("1:soft", "3:angry"))))
        assertEquals(42, state().pearls)
        assertEquals(Mood.ANGRY, state().mood)
        assertEquals(setOf("1:soft", "3:angry"), state().collection)
        assertEquals(web.toString(), prefs.readWebState().toString())

        val backup = File(ctx.filesDir, "migration-backup/krevetka-before-web.preferences_pb")
        val sha = MessageDigest.getInstance("SHA-256").digest(backup.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, stored()[stringPreferencesKey("web_migration_backup_sha256")])
        prefs.saveWebState(web.put("pearls", 7)) // later saves reuse the verified backup
        assertEquals(7, state().pearls)

        backup.appendBytes(byteArrayOf(1))
        assertThrows(IllegalStateException::class.java) { runBlocking { prefs.saveWebState(web.put("pearls", 9)) } }
        assertEquals(7, state().pearls)
    }
}
