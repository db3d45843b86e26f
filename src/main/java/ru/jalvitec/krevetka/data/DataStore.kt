package ru.jalvitec.krevetka.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The game's one preferences file, datastore/krevetka.preferences_pb; saveWebState backs it up by
 * that name.
 */
val Context.dataStore by preferencesDataStore(name = "krevetka")
