package ru.jalvitec.krevetka

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.jalvitec.krevetka.ads.RewardedGate
import ru.jalvitec.krevetka.audio.VoiceBox
import ru.jalvitec.krevetka.data.Analytics
import ru.jalvitec.krevetka.data.CardsRepository
import ru.jalvitec.krevetka.data.Deck
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Prefs
import ru.jalvitec.krevetka.data.PrefsState
import ru.jalvitec.krevetka.data.Skin

class KrevetkaViewModel(app: Application) : AndroidViewModel(app) {
    val repo = CardsRepository(app)
    private val prefs = Prefs(app)
    /** Rewarded-реклама; если показать нечего — включается фолбэк [fakeAd]. */
    val rewarded = RewardedGate(app)

    /**
     * Eagerly starts collecting at once so .value is usable right away; until prefs emit, it holds
     * a default PrefsState().
     */
    val prefsState: StateFlow<PrefsState> =
        prefs.state.stateIn(viewModelScope, SharingStarted.Eagerly, PrefsState())

    private val _screen = MutableStateFlow<Screen>(Screen.Aquarium)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    /** Реальная реклама не показалась — вместо неё показываем свою заглушку. */
    private val _fakeAd = MutableStateFlow(false)
    val fakeAd: StateFlow<Boolean> = _fakeAd.asStateFlow()

    fun today(): String = LocalDate.now().toString()

    fun tapsLeft(): Int = prefsState.value.tapsLeft(today())

    /**
     * The seed is the date string's hash, so the picks stay fixed while the local date is
     * unchanged and switch when it changes.
     */
    fun dailyDecks(): List<Deck> = repo.dailyDecks(today().hashCode())

    /** Тап по жемчужине: если есть доступные попытки — тянем шедевр, запоминаем,
     *  показываем дар. [themes] — ежедневная подборка, с которой тапнули;
     *  она же отдаётся в Reveal — «тапнуть ещё» держит ту же тему.
     *  [luck] — бонус рогатки к вероятности редкого тира. */
    fun onPearl(themes: List<String>?, luck: Float = 0f) {
        // With no taps left this silently does nothing: no roll, no analytics, no screen change.
        if (tapsLeft() <= 0) return
        val st = prefsState.value
        val mood = st.mood
        // The golden flag comes from the same snapshot as the mood, so the roll and the analytics
        // event agree on it.
        val card = repo.rollCard(themes, luck, st.goldenNext)
        val video = repo.pickVideo(mood)
        viewModelScope.launch {
            val result = prefs.registerTap(card.id, mood, card.rarity)
            Analytics.event("tap_complete", mapOf(
                "rarity" to card.rarity, "mood" to mood.name.lowercase(),
                "golden" to st.goldenNext, "sling" to (luck > 0f), "is_new" to result.isNew,
            ))
            // Reveal is shown only after the tap has been recorded, so isNew, earned and leveledUp
            // describe the saved state.
            _screen.value = Screen.Reveal(
                card, mood, video, result.isNew,
                result.earned, result.newAchievements, themes, result.leveledUp,
            )
        }
    }

    /** «Тапнуть ещё раз» — снова тянем шедевр в теме прошлого тапа и тут же
     *  играем случайный голос. */
    fun tapAgain() {
        // This is null when the current screen is not Reveal, and onPearl then gets no themes.
        val themes = (_screen.value as? Screen.Reveal)?.themes
        // Голос — в тот же тап.
        val st = prefsState.value
        // The voice plays before onPearl checks the remaining taps, so it sounds even when the
        // roll is skipped.
        VoiceBox.playRandom(getApplication(), st.mood, st.muted)
        // Luck is not passed, so a repeat tap never gets the sling bonus.
        onPearl(themes)
    }

    /** Покупка жемчужины: +1 тап сейчас. */
    fun buyTap() {
        viewModelScope.launch {
            val bought = prefs.buyExtraTap()
            if (bought) Analytics.event("pearl_extra_tap")
            // После покупки уводим с экрана результата обратно в аквариум.
            if (bought && _screen.value is Screen.Reveal) _screen.value = Screen.Aquarium
        }
    }

    /** Покупка жемчужины: следующий тап золотой. */
    fun buyGoldenTap() {
        viewModelScope.launch { if (prefs.buyGoldenTap()) Analytics.event("pearl_golden_tap") }
    }

    /** Покупка жемчужины: заморозка серии. */
    fun buyStreakFreeze() {
        viewModelScope.launch { if (prefs.buyStreakFreeze()) Analytics.event("pearl_streak_freeze") }
    }

    /** Rewarded → +1 тап. Реклама не показалась — включаем заглушку. */
    fun watchAd(activity: Activity) {
        // The first callback handles the fallback and the second grants the reward; swapping them
        // would grant a tap for a failed ad.
        rewarded.show(
            activity,
            { Analytics.event("ad_fallback_fake"); _fakeAd.value = true },
            { Analytics.event("ad_reward"); grantAdTap() },
        )
    }

    /** Заглушка досмотрена: +1 тап, диалог — вон. */
    fun fakeAdDone() { _fakeAd.value = false; grantAdTap() }

    private fun grantAdTap() {
        viewModelScope.launch {
            prefs.grantExtraTap()
            // Как и после покупки: с экрана результата — сразу к аквариуму.
            if (_screen.value is Screen.Reveal) _screen.value = Screen.Aquarium
        }
    }

    /** Переключение настроения: злится или растроганна. */
    fun toggleMood() {
        // Any mood other than ANGRY becomes ANGRY.
        val next = if (prefsState.value.mood == Mood.ANGRY) Mood.SOFT else Mood.ANGRY
        viewModelScope.launch { prefs.setMood(next) }
    }

    /** Встряска злит. Если уже зла — ничего не меняется. */
    fun onShake() {
        if (prefsState.value.mood != Mood.ANGRY) {
            viewModelScope.launch { prefs.setMood(Mood.ANGRY) }
        }
    }

    fun toggleMuted() {
        viewModelScope.launch { prefs.setMuted(!prefsState.value.muted) }
    }

    fun backToAquarium() { _screen.value = Screen.Aquarium }
    fun openCollection() { _screen.value = Screen.Collection }
    fun openAchievements() { _screen.value = Screen.Achievements }
    fun openSkins() { _screen.value = Screen.Skins }

    /** Спрашивать ли отзыв — по серии и редкости дара. */
    suspend fun shouldAskReview(rarity: String): Boolean =
        prefs.shouldAskReview(prefsState.value.streak, rarity)

    fun buySkin(skin: Skin) {
        viewModelScope.launch {
            if (prefs.buySkin(skin)) {
                Analytics.event("skin_buy", mapOf("skin" to skin.id, "cost" to skin.cost))
            }
        }
    }

    fun selectSkin(id: String) {
        viewModelScope.launch {
            prefs.selectSkin(id)
            Analytics.event("skin_select", mapOf("skin" to id))
        }
    }

    /** Открытие полученного шедевра по ссылке. Тап не тратим. */
    fun openReceivedCard(id: Int, moodStr: String?) {
        // An unknown id returns without analytics or a screen change.
        val card = repo.cards.firstOrNull { it.id == id } ?: return
        // Anything but exactly "angry", including null or "ANGRY", opens the card as SOFT.
        val mood = if (moodStr == "angry") Mood.ANGRY else Mood.SOFT
        Analytics.event("deeplink_card", mapOf("id" to id, "mood" to mood.name.lowercase()))
        _screen.value = Screen.Received(card, mood)
    }
}
