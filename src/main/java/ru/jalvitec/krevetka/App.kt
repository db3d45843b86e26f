/*
 * Renders the app's root UI. It collects the saved preferences, the current screen and a fake-ad
 * flag from the view model as Compose state, then picks one screen composable for each Screen
 * subtype. Screens read their numbers from the preferences and get callbacks bound to the view
 * model, so user actions go back through the model, whose updated flows cause recomposition here.
 * The shake handler is installed above the screen switch, so it is active on every screen. The
 * fake ad is drawn inside the same Box after the screen, so it sits on top of it.
 */
package ru.jalvitec.krevetka

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ru.jalvitec.krevetka.data.Deck
import ru.jalvitec.krevetka.review.ReviewNudge
import ru.jalvitec.krevetka.sense.ShakeEffect
import ru.jalvitec.krevetka.ui.AchievementsScreen
import ru.jalvitec.krevetka.ui.AquariumScreen
import ru.jalvitec.krevetka.ui.CollectionScreen
import ru.jalvitec.krevetka.ui.FakeAdScreen
import ru.jalvitec.krevetka.ui.KrevetkaTheme
import ru.jalvitec.krevetka.ui.ReceivedScreen
import ru.jalvitec.krevetka.ui.RevealScreen
import ru.jalvitec.krevetka.ui.SkinsScreen

/**
 * Takes the activity as well as the model because watching an ad and asking for a review both need
 * it.
 */
@Composable
fun App(model: KrevetkaViewModel, activity: MainActivity) {
    // Each collectAsStateWithLifecycle call reads its flow only while the lifecycle is at least
    // STARTED, and each new value recomposes the parts that read it.
    val prefs by model.prefsState.collectAsStateWithLifecycle()
    val screen by model.screen.collectAsStateWithLifecycle()

    // remember keyed on model keeps one lambda instance across recompositions, so ShakeEffect gets
    // the same callback object until the model itself changes.
    val onShake = remember(model) { { model.onShake() } }
    ShakeEffect(onShake)

    val fakeAd by model.fakeAd.collectAsStateWithLifecycle()
    KrevetkaTheme(mood = prefs.mood) {
        Box(contentAlignment = Alignment.TopStart) {
        // Binding screen to a local lets each branch smart-cast s to its subtype, which a
        // delegated property does not allow, so s.card and s.mood compile.
        when (val s = screen) {
            is Screen.Aquarium -> AquariumScreen(
                mood = prefs.mood,
                streak = prefs.streak,
                shells = prefs.tapsLeft(model.today()),
                pearls = prefs.pearls,
                muted = prefs.muted,
                gold = prefs.goldenNext,
                frozen = prefs.streakFreeze,
                xp = prefs.xp,
                skin = prefs.skin,
                decks = model.dailyDecks(),
                opened = prefs.collection.size,
                total = model.repo.cards.size * 2,
                onPearl = remember(model) {
                    { deck: Deck, quality: Float -> model.onPearl(deck.themes, quality) }
                },
                onWatchAd = remember(model, activity) { { model.watchAd(activity) } },
                onBuyTap = remember(model) { model::buyTap },
                onBuyGoldenTap = remember(model) { model::buyGoldenTap },
                onBuyStreakFreeze = remember(model) { model::buyStreakFreeze },
                onToggleMood = remember(model) { model::toggleMood },
                onOpenCollection = remember(model) { model::openCollection },
                onOpenLevels = remember(model) { model::openSkins },
            )
            is Screen.Skins -> SkinsScreen(
                xp = prefs.xp,
                pearls = prefs.pearls,
                currentSkin = prefs.skin,
                owned = prefs.ownedSkins,
                onBuy = remember(model) { model::buySkin },
                onSelect = remember(model) { model::selectSkin },
                onBack = remember(model) { model::backToAquarium },
            )
            is Screen.Reveal -> {
                // canTapAgain is true only when at least one tap is left for today, so a count of
                // 0 gives false.
                RevealScreen(
                    card = s.card,
                    mood = s.mood,
                    videoPath = s.video,
                    isNew = s.isNew,
                    earned = s.earned,
                    newAchievements = s.newAchievements,
                    level = s.leveledUp,
                    canTapAgain = prefs.tapsLeft(model.today()) > 0,
                    pearls = prefs.pearls,
                    isMuted = prefs.muted,
                    onToggleMute = remember(model) { model::toggleMuted },
                    onTapAgain = remember(model) { model::tapAgain },
                    onWatchAd = remember(model, activity) { { model.watchAd(activity) } },
                    onBuyTap = remember(model) { model::buyTap },
                    onBack = remember(model) { model::backToAquarium },
                )
                // Через 3.5 с после показа карточки спрашиваем оценку,
                // если shouldAskReview это разрешает.
                LaunchedEffect(s.card.id) {
                    // If the reveal screen leaves composition, or a card with another id arrives
                    // before the delay ends, the coroutine is cancelled and no prompt is checked
                    // for the earlier card.
                    delay(3500)
                    if (model.shouldAskReview(s.card.rarity)) ReviewNudge.ask(activity)
                }
            }
            is Screen.Collection -> CollectionScreen(
                cards = model.repo.cards,
                mood = prefs.mood,
                collected = prefs.collection,
                onAchievements = remember(model) { model::openAchievements },
                onBack = remember(model) { model::backToAquarium },
            )
            is Screen.Achievements -> AchievementsScreen(
                unlocked = prefs.unlockedAchievements,
                onBack = remember(model) { model::openCollection },
            )
            is Screen.Received -> ReceivedScreen(
                card = s.card, mood = s.mood,
                onBack = remember(model) { model::backToAquarium },
            )
        }

        // Stays visible while the collected fakeAd value is true. As the last child of the Box, it
        // covers whichever screen the when block drew.
        if (fakeAd) {
            FakeAdScreen(
                onDone = remember(model) { model::fakeAdDone }
            )
        }
        }
    }
}
