/*
 * Asks RuStore for an in-app review; only when the review-flow request succeeds is an analytics
 * event logged and the returned info passed to the launch call.
 */
package ru.jalvitec.krevetka.review

import android.content.Context
import ru.jalvitec.krevetka.data.Analytics
import ru.rustore.sdk.review.RuStoreReviewManagerFactory

/**
 * In-app оценка в RuStore.
 */
object ReviewNudge {

    fun ask(context: Context) {
        // runCatching discards any exception thrown while creating or calling the manager.
        runCatching {
            val manager = RuStoreReviewManagerFactory.create(context)
            manager.requestReviewFlow()
                .addOnSuccessListener { info ->
                    Analytics.event("review_dialog_shown")
                    // Flow асинхронный — передаём полученный info.
                    manager.launchReviewFlow(info)
                }
                .addOnFailureListener { /* ошибку тихо игнорируем */ }
        }
    }
}
