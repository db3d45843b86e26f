/*
 * Buys a skin only if it is not yet owned, pearls cover its cost, and the XP-derived level reaches
 * the skin's level. On success it deducts the cost, records ownership and equips the skin.
 */
package ru.jalvitec.krevetka.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.buySkin(skin: Skin, ok: Ref.BooleanRef) {
    val owned = this[Prefs.K.SKINS_OWNED] ?: emptySet()
    val p = this[Prefs.K.PEARLS] ?: 0
    // Missing XP counts as 0.
    val playerLevel = levelByXp(this[Prefs.K.XP] ?: 0).level
    if (skin.id !in owned && p >= skin.cost && playerLevel >= skin.level) {
        this[Prefs.K.PEARLS] = p - skin.cost
        this[Prefs.K.SKINS_OWNED] = owned + skin.id
        this[Prefs.K.SKIN] = skin.id
        ok.element = true
    }
}
