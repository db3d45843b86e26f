package ru.jalvitec.krevetka.data

/** Общие подписи редкости карточки. */
object Rarity {
    /**
     * COMMON and any unknown string get a null label from label().
     */
    const val COMMON = "common"
    const val LEGENDARY = "legendary"
    const val RARE = "rare"

    /** Подпись редкости для заголовка/бейджа; для обычной карточки значимой подписи нет. */
    fun label(rarity: String): String? = when (rarity) {
        LEGENDARY -> "🌟 Легендарная"
        RARE -> "💎 Редкая"
        else -> null
    }
}

/** Жемчужины за карточку этой редкости; неизвестная редкость платит как обычная. */
fun pearlReward(rarity: String): Int = when (rarity) {
    Rarity.LEGENDARY -> 10
    Rarity.RARE -> 3
    else -> 1
}
