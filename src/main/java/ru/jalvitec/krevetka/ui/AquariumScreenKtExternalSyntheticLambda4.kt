package ru.jalvitec.krevetka.ui

import androidx.compose.runtime.Composer
import ru.jalvitec.krevetka.data.Mood

/**
 * Fields are forwarded by position, so reordering them silently swaps same-typed values such as
 * the six Ints, three flags or seven actions.
 */
class AquariumScreenKtExternalSyntheticLambda4(
    private val mood: Mood,
    private val firstValue: Int,
    private val secondValue: Int,
    private val thirdValue: Int,
    private val fourthValue: Int,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val thirdFlag: Boolean,
    private val text: String,
    private val items: List<*>,
    private val fifthValue: Int,
    private val sixthValue: Int,
    private val onValueChange: Function2<*, *, *>,
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit,
    private val fourthAction: () -> Unit,
    private val fifthAction: () -> Unit,
    private val sixthAction: () -> Unit,
    private val seventhAction: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * changed, changed1 and defaultMask are fixed at construction; only composer and composerFlags
     * vary per call.
     */
    override fun invoke(composer: Composer, composerFlags: Int): Unit {
        return `aquariumContent$lambda$7`(mood, firstValue, secondValue, thirdValue, fourthValue, firstFlag, secondFlag, thirdFlag, text, items, fifthValue, sixthValue, onValueChange, firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, changed, changed1, defaultMask, composer, composerFlags)
    }
}
