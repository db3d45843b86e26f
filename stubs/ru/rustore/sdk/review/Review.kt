// Stand-in for the RuStore in-app review SDK (no registry here serves it); only what
// review/ReviewNudge.kt calls. There is no store app here: the review flow is granted at once and
// launching it shows nothing.
package ru.rustore.sdk.review

import android.content.Context

/** The result of a store call: success listeners get the value, failure listeners the error. */
class Task<T> internal constructor(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { result.onSuccess(listener) }
    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> = apply { result.onFailure(listener) }
}

/** A granted review flow, to be handed to launchReviewFlow. */
class ReviewInfo internal constructor()

class RuStoreReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(Result.success(ReviewInfo()))
    fun launchReviewFlow(info: ReviewInfo): Task<Unit> = Task(Result.success(Unit))
}

object RuStoreReviewManagerFactory {
    fun create(@Suppress("UNUSED_PARAMETER") context: Context) = RuStoreReviewManager()
}
