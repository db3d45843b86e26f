package ru.jalvitec.krevetka.ui

import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ru.jalvitec.krevetka.R

/**
 * Проигрыватель видео из ассетов приложения.
 *
 * Видео воспроизводится один раз, без звука. При исчезновении composable
 * плеер освобождается через [DisposableEffect].
 *
 * @param assetPath     путь к файлу внутри ассетов приложения.
 * @param restartSignal при положительном значении каждое его изменение
 *                      перезапускает видео с начала.
 * @param modifier      модификатор контейнера.
 */
@Composable
fun AssetVideo(
    assetPath: String,
    restartSignal: Int = 0,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // Keyed on assetPath, so a new path builds a new player and the DisposableEffect keyed on
    // player releases the old one.
    val player = remember(assetPath) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri("asset:///$assetPath"))
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 0f
            prepare()
            playWhenReady = true
        }
    }

    LaunchedEffect(restartSignal) {
        // The default zero skips this, so first playback comes from playWhenReady.
        if (restartSignal > 0) {
            // Once playback has ended, play() alone would not rewind, hence the seek.
            player.seekTo(0)
            player.play()
        }
    }

    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    // update rebinds the view when player changes, so a new assetPath reaches the existing view.
    AndroidView(
        factory = { ctx ->
            LayoutInflater.from(ctx).inflate(R.layout.player_view, null) as PlayerView
        },
        modifier = modifier.clipToBounds(),
        update   = { view -> view.player = player },
    )
}
