package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.jalvitec.krevetka.data.Prefs.K.ACHIEVEMENTS_UNLOCKED
import ru.jalvitec.krevetka.data.Prefs.K.COLLECTION
import ru.jalvitec.krevetka.data.Prefs.K.CONSEC_ANGRY
import ru.jalvitec.krevetka.data.Prefs.K.DAY
import ru.jalvitec.krevetka.data.Prefs.K.GOLDEN_NEXT
import ru.jalvitec.krevetka.data.Prefs.K.MOOD
import ru.jalvitec.krevetka.data.Prefs.K.MUTED
import ru.jalvitec.krevetka.data.Prefs.K.PEARLS
import ru.jalvitec.krevetka.data.Prefs.K.RARE_COUNT
import ru.jalvitec.krevetka.data.Prefs.K.SKIN
import ru.jalvitec.krevetka.data.Prefs.K.SKINS_OWNED
import ru.jalvitec.krevetka.data.Prefs.K.STREAK
import ru.jalvitec.krevetka.data.Prefs.K.STREAK_DAY
import ru.jalvitec.krevetka.data.Prefs.K.STREAK_FREEZE
import ru.jalvitec.krevetka.data.Prefs.K.TAPS_USED
import ru.jalvitec.krevetka.data.Prefs.K.TOTAL
import ru.jalvitec.krevetka.data.Prefs.K.XP
import ru.jalvitec.krevetka.data.Prefs.K.XP_DAY

internal fun MutablePreferences.saveWebStateEdit(
    backupHash: Ref.ObjectRef<String?>, prefs: Prefs, value: JSONObject, col: Set<String>, mood: String
) {
    // A null hash keeps the previously stored backup hash.
    backupHash.element?.let { this[prefs.backupHashKey] = it }
    // The raw JSON is stored alongside the individual keys below, which overwrite every field. A
    // missing key makes getString or getBoolean throw JSONException, so later fields are not
    // written.
    this[prefs.webStateKey] = value.toString()
    this[DAY] = value.getString("day")
    this[TAPS_USED] = Prefs.saveWebStateNumber(value, "tapsUsed")
    this[STREAK] = Prefs.saveWebStateNumber(value, "streak")
    this[STREAK_DAY] = value.getString("streakDay")
    this[COLLECTION] = col
    this[TOTAL] = Prefs.saveWebStateNumber(value, "totalTaps")
    this[MOOD] = mood
    this[MUTED] = value.getBoolean("muted")
    this[PEARLS] = Prefs.saveWebStateNumber(value, "pearls")
    this[GOLDEN_NEXT] = value.getBoolean("goldenNext")
    this[STREAK_FREEZE] = value.getBoolean("streakFreeze")
    this[XP] = Prefs.saveWebStateNumber(value, "xp")
    this[XP_DAY] = value.getString("xpDay")
    this[CONSEC_ANGRY] = Prefs.saveWebStateNumber(value, "consecAngry")
    this[RARE_COUNT] = Prefs.saveWebStateNumber(value, "rareCount")
    this[ACHIEVEMENTS_UNLOCKED] = Prefs.saveWebStateStrings(value, "achievements")
    this[SKIN] = value.getString("skin")
    this[SKINS_OWNED] = Prefs.saveWebStateStrings(value, "ownedSkins")
}
