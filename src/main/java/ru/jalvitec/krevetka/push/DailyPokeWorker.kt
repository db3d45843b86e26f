package ru.jalvitec.krevetka.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import ru.jalvitec.krevetka.MainActivity
import ru.jalvitec.krevetka.R
import ru.jalvitec.krevetka.data.Prefs

/**
 * Ежедневный тычок: раз в день в случайное время напоминает,
 * если ещё не играл сегодня. Перепланирует себя сам.
 */
class DailyPokeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // runBlocking is acceptable because Worker.doWork already runs off the main thread.
        val playedToday = runBlocking {
            val s = Prefs(applicationContext).state.first()
            // This compares against ISO yyyy-MM-dd, so day must be stored in that format.
            s.day == LocalDate.now().toString() && s.tapsUsed > 0
        }
        if (!playedToday) show(applicationContext)
        // Runs whether or not a notification was shown, so the next poke is always requested. This
        // work is still running, so the next one is appended after it rather than kept out by KEEP.
        schedule(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
        return Result.success()
    }

    private fun show(ctx: Context) {
        // Without POST_NOTIFICATIONS the poke is skipped silently rather than failing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does nothing, so calling it each time is
        // harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Креветка зовёт", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val pi = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val text = PHRASES[Random.nextInt(PHRASES.size)]
        val note = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Креветка судьбы")
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Fixed id 1 replaces any earlier poke instead of stacking them.
        nm.notify(1, note)
    }

    companion object {
        private const val CHANNEL_ID = "krevetka_daily"
        private const val WORK_NAME = "daily_poke"

        private val PHRASES = listOf(
            "Креветка что-то знает про твой день 🦪",
            "Раковины наполнились. Тыкай.",
            "У креветки для тебя диагноз. Свежий.",
            "Злая креветка соскучилась. Это редкость.",
            "Жемчужина ждёт. Вселенная — нет.",
        )

        /** Ставит следующий тычок на случайное время 11:00–19:59 в будущем. */
        fun schedule(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
            val now = LocalDateTime.now()
            // Hours 11..19 and minutes 0..59 give 11:00–19:59.
            val targetTime = LocalTime.of(11 + Random.nextInt(9), Random.nextInt(60))
            var target = now.toLocalDate().atTime(targetTime)
            // A target 30 minutes ahead or less moves to tomorrow: at 18:45, a 19:10 target
            // becomes 19:10 the next day.
            if (!target.isAfter(now.plusMinutes(30))) {
                target = now.toLocalDate().plusDays(1).atTime(targetTime)
            }
            val delay = Duration.between(now, target)
            // KEEP, the default, leaves an already queued poke untouched, so repeated calls don't
            // push it back.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                policy,
                OneTimeWorkRequestBuilder<DailyPokeWorker>().setInitialDelay(delay).build(),
            )
        }
    }
}
