package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Отображение Preferences в PrefsState. */
fun Flow<Preferences>.toPrefsState(): Flow<PrefsState> =
    map { p ->
        PrefsState(
            day = p[Prefs.K.DAY] ?: "",
            tapsUsed = p[Prefs.K.TAPS_USED] ?: 0,
            streak = p[Prefs.K.STREAK] ?: 0,
            streakDay = p[Prefs.K.STREAK_DAY] ?: "",
            collection = p[Prefs.K.COLLECTION] ?: emptySet(),
            totalTaps = p[Prefs.K.TOTAL] ?: 0,
            mood = if ((p[Prefs.K.MOOD] ?: "soft") == "angry") Mood.ANGRY else Mood.SOFT,
            muted = p[Prefs.K.MUTED] ?: false,
            pearls = p[Prefs.K.PEARLS] ?: 0,
            goldenNext = p[Prefs.K.GOLDEN_NEXT] ?: false,
            streakFreeze = p[Prefs.K.STREAK_FREEZE] ?: false,
            xp = p[Prefs.K.XP] ?: 0,
            unlockedAchievements = p[Prefs.K.ACHIEVEMENTS_UNLOCKED] ?: emptySet(),
            skin = p[Prefs.K.SKIN] ?: "classic",
            ownedSkins = (p[Prefs.K.SKINS_OWNED] ?: emptySet()) + "classic"
        )
    }
