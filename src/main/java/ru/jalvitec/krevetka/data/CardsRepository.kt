/*
 * Loads cards, decks and promo video names from app assets once, in the constructor, and then
 * serves random picks from them. rollCard draws a rarity by a weighted roll and then picks a card
 * of that rarity. dailyDecks gives the same decks for the same seed.
 */
package ru.jalvitec.krevetka.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * Источник правды по карточкам и колодам. Парсит assets/cards.json и assets/decks.json.
 */
class CardsRepository(context: Context) {

    /**
     * Extra JSON fields are skipped, so decoding does not fail on them.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val cards: List<Card>
    val decks: Map<String, Deck>
    private val angryVideos: List<String>
    private val softVideos: List<String>

    init {
        // Reads assets synchronously; a missing or malformed file throws from the constructor.
        val cardsText = context.assets.open("cards.json").bufferedReader().use { it.readText() }
        cards = json.decodeFromString(ListSerializer(Card.serializer()), cardsText)

        val decksText = context.assets.open("decks.json").bufferedReader().use { it.readText() }
        decks = json.decodeFromString(MapSerializer(String.serializer(), Deck.serializer()), decksText)

        // A null listing counts as no videos; names with neither prefix are ignored.
        val promo = context.assets.list("promo")?.toList() ?: emptyList()
        angryVideos = promo.filter { it.startsWith("angry-") }
        softVideos = promo.filter { it.startsWith("soft-") }
    }

    /** Часто common, реже rare, редко legendary; голден-билет — bias к верхним; luck поднимает шанс. */
    fun rollCard(themes: List<String>? = null, luck: Float = 0f, golden: Boolean = false, rnd: Random = Random.Default): Card {
        // If no card matches the themes, the full list is used.
        val pool = if (themes != null) cards.filter { it.theme in themes }.ifEmpty { cards } else cards
        val roll = rnd.nextDouble()
        val rarity = if (golden) {
            // Golden gives legendary 25% and rare 75%.
            if (roll < 0.25) "legendary" else "rare"
        } else {
            // Luck 0 gives legendary below 0.05, rare below 0.20 and common otherwise; luck 1
            // gives 0.15 and 0.50.
            val legendaryChance = 0.05 + luck * 0.10
            val rareChance = legendaryChance + 0.15 + luck * 0.20
            when {
                roll < legendaryChance -> "legendary"
                roll < rareChance -> "rare"
                else -> "common"
            }
        }
        // fallback: if pool for chosen rarity is empty, try the other rarities in this order
        val order = when (rarity) {
            "legendary" -> listOf("legendary", "rare", "common")
            "rare"      -> listOf("rare", "legendary", "common")
            else        -> listOf("common", "rare", "legendary")
        }
        // Throws NoSuchElementException only if the pool is empty, which needs cards to be empty.
        val candidates = order.firstNotNullOf { r -> pool.filter { it.rarity == r }.takeIf { it.isNotEmpty() } }
        // Picks uniformly among cards of the chosen rarity.
        return candidates[rnd.nextInt(candidates.size)]
    }

    /** 3 колоды «на сегодня» — детерминированно от daySeed. */
    fun dailyDecks(daySeed: Int): List<Deck> = decks.values.toList().shuffled(Random(daySeed)).take(3)

    /** Случайное промо-видео нужной тональности: "promo/<file>" или "" если их нет. */
    fun pickVideo(mood: Mood, rnd: Random = Random.Default): String {
        val list = if (mood == Mood.ANGRY) angryVideos else softVideos
        // Builds a path relative to the assets root.
        return if (list.isEmpty()) "" else "promo/${list[rnd.nextInt(list.size)]}"
    }
}
