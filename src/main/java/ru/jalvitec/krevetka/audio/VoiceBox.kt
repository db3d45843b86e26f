/*
 * Plays a random voice clip from the app assets for the given mood, releasing the previous
 * MediaPlayer before starting a new one.
 */
package ru.jalvitec.krevetka.audio

import android.content.Context
import android.media.MediaPlayer
import ru.jalvitec.krevetka.data.Mood
import kotlin.random.Random

// Один MediaPlayer (12 файлов каждой категории). Перед стартом
// нового — освобождаем предыдущий.

object VoiceBox {
    private var player: MediaPlayer? = null

    fun playRandom(context: Context, mood: Mood, muted: Boolean) {
        if (muted) return
        val category = if (mood == Mood.ANGRY) "angry" else "soft"
        // Gives 1..12, for example ANGRY with n = 7 gives voice/angry_7.mp3.
        val n = Random.nextInt(12) + 1
        val path = "voice/${category}_$n.mp3"
        // runCatching swallows any asset or playback failure, so nothing plays and no exception
        // escapes.
        runCatching {
            player?.release()
            val afd = context.assets.openFd(path)
            val mp = MediaPlayer()
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setVolume(0.9f, 0.9f)
            // Clears the field only if this player is still the current one.
            mp.setOnCompletionListener { it.release(); if (player === it) player = null }
            mp.prepare()
            mp.start()
            player = mp
        }
    }
}
