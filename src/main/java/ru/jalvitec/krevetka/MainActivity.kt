package ru.jalvitec.krevetka

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import ru.jalvitec.krevetka.push.DailyPokeWorker
import ru.jalvitec.krevetka.push.StreakGuardWorker

/** Единственная активити игры: аквариум, а по ссылке — присланная карточка. */
class MainActivity : ComponentActivity() {
    private val model: KrevetkaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens pad for the system bars themselves.
        enableEdgeToEdge()
        setContent { App(model, this) }
        model.rewarded.preload()
        // Both workers re-schedule themselves after each run; this starts the chain.
        DailyPokeWorker.schedule(this)
        StreakGuardWorker.schedule(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        openCardLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openCardLink(intent)
    }

    /** Ссылка из ShareCard: https://fortune-app.example/card/?id=N&mood=m. */
    private fun openCardLink(intent: Intent?) {
        val link = intent?.data ?: return
        val id = link.getQueryParameter("id")?.toIntOrNull() ?: return
        model.openReceivedCard(id, link.getQueryParameter("mood"))
    }
}
