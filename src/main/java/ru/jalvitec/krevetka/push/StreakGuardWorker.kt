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
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.jalvitec.krevetka.MainActivity
import ru.jalvitec.krevetka.R
import ru.jalvitec.krevetka.data.Prefs

/**
 * Вечерняя проверка серии (один раз в сутки, ~21:00–21:30). Показывает уведомление
 * только если серия под угрозой и сегодня ⚡ ещё ни разу не нажимали.
 */
class StreakGuardWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Worker runs off the main thread, so blocking for the first stored state is acceptable;
        // later updates are not awaited.
        val st = runBlocking { Prefs(applicationContext).state.first() }
        val today = LocalDate.now().toString()
        // Both sides are LocalDate.toString values, so stored days must use the same ISO
        // yyyy-MM-dd form to match.
        val tappedToday = st.day == today && st.tapsUsed > 0
        val yesterday = LocalDate.now().minusDays(1).toString()
        // Only a streak of 2 or more, last extended yesterday and not covered by a freeze, counts
        // as at risk.
        val atRisk = st.streak >= 2 && st.streakDay == yesterday && !st.streakFreeze

        if (!tappedToday && atRisk) show(applicationContext, st.streak)

        // Самовзведение: следующее окно — ближайший вечер (со случайной минутой). This work is
        // still running, so the next check is appended after it rather than dropped by KEEP.
        schedule(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
        return Result.success()
    }

    private fun show(ctx: Context, streak: Int) {
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        // Without notification permission nothing is shown, but doWork still schedules the next
        // check.
        if (!granted) return

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again keeps the user's settings for it, so repeating this
        // on every reminder is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Серия под угрозой", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("🔥 Серия $streak сгорит в полночь")
            .setContentText(PHRASES[Random.nextInt(PHRASES.size)])
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // With the fixed id 2, a newer reminder replaces one still showing.
        nm.notify(2, n)
    }

    companion object {
        private const val CHANNEL_ID = "krevetka_streak"
        private const val WORK_NAME = "streak_guard"

        // Фраза выбирается случайно, равновероятно.
        private val PHRASES = listOf(
            "Один тык — и серия живёт. Креветка верит в тебя. Почти.",
            "Ты держался столько дней. Сегодня забыл. Ещё не поздно.",
            "Креветка смотрит на часы. Выразительно.",
        )

        /** Ставит разовую проверку на ближайшее окно 21:00–21:29 (сегодня или завтра). */
        fun schedule(ctx: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
            val now = LocalDateTime.now()
            val baseTime = LocalTime.of(21, Random.nextInt(30)) // 21:00–21:29
            var target = now.toLocalDate().atTime(baseTime)
            // The slot must be more than 5 minutes ahead, or it moves to tomorrow: at 21:10 with a
            // 21:12 slot, 21:12 is not after 21:15, so the check runs tomorrow at 21:12.
            if (!target.isAfter(now.plusMinutes(5))) target = now.toLocalDate().plusDays(1).atTime(baseTime)
            val request = OneTimeWorkRequest.Builder(StreakGuardWorker::class.java)
                .setInitialDelay(Duration.between(now, target))
                .build()
            // With KEEP, the default, if work under this name is already queued, this request is
            // dropped and the earlier timing stands.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(WORK_NAME, policy, request)
        }
    }
}
