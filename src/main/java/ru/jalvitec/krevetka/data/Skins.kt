/*
 * Holds the fixed skin catalogue and turns a skin's hue and saturation into a Compose colour
 * filter. skinById returns the first entry for unknown ids. skinColorFilter builds a saturation
 * matrix, then multiplies in a hue rotation, and returns null when neither value is changed.
 */
package ru.jalvitec.krevetka.data

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import kotlin.math.cos
import kotlin.math.sin

/**
 * The first entry doubles as the fallback in skinById, and its default hue and saturation produce
 * no filter.
 */
val SKINS = listOf(
    Skin("classic", "Классика", "🦐", 0, 1),
    Skin("gold", "Золотце", "✨", 40, 2, hue = 40f, saturation = 1.15f),
    Skin("emerald", "Изумруд", "🌿", 60, 3, hue = 120f),
    Skin("azure", "Лазурь", "🌊", 80, 4, hue = 180f),
    Skin("indigo", "Индиго", "🔮", 100, 5, hue = 225f),
    Skin("fuchsia", "Фуксия", "🌺", 130, 6, hue = 305f),
    Skin("ghost", "Призрак", "👻", 160, 7, saturation = 0.12f),
    Skin("lava", "Лава", "🌋", 200, 8, hue = -25f, saturation = 1.5f),
    Skin("royal", "Пурпур", "👑", 250, 9, hue = 265f, saturation = 1.3f),
    Skin("volt", "Вольт", "⚡", 300, 10, hue = 75f, saturation = 1.6f),
)

fun skinById(id: String): Skin = SKINS.firstOrNull { it.id == id } ?: SKINS.first()

/** Стандартная матрица поворота оттенка (классическая формула поворота цвета). */
private fun hueRotateMatrix(degrees: Float): ColorMatrix {
    val rad = Math.toRadians(degrees.toDouble())
    val c = cos(rad).toFloat()
    val s = sin(rad).toFloat()
    val lr = 0.213f; val lg = 0.715f; val lb = 0.072f
    // Rows give the R, G and B outputs. At 0 degrees c is 1 and s is 0, so the diagonal becomes 1
    // and every other cell becomes 0, which is the identity.
    return ColorMatrix(
        floatArrayOf(
            lr + c * (1 - lr) + s * (-lr), lg + c * (-lg) + s * (-lg), lb + c * (-lb) + s * (1 - lb), 0f, 0f,
            lr + c * (-lr) + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * (-lb) + s * (-0.283f), 0f, 0f,
            lr + c * (-lr) + s * (-(1 - lr)), lg + c * (-lg) + s * lg, lb + c * (1 - lb) + s * lb, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        )
    )
}

/** Цветовой фильтр скина: оттенок + (опционально) насыщенность. null = классика, фильтр не нужен. */
fun skinColorFilter(skin: Skin): ColorFilter? {
    // Exact float comparison matches the default parameter values.
    if (skin.hue == 0f && skin.saturation == 1f) return null
    val cm = ColorMatrix()
    if (skin.saturation != 1f) cm.setToSaturation(skin.saturation)
    // With saturation left at 1, cm is still the identity, so only the rotation remains.
    if (skin.hue != 0f) cm *= hueRotateMatrix(skin.hue)
    return ColorFilter.colorMatrix(cm)
}
