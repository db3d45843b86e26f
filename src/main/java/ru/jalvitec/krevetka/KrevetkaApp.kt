package ru.jalvitec.krevetka

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration, so it initialises on first use: no manifest merger adds
 * androidx.startup's initializer to this app.
 */
class KrevetkaApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
