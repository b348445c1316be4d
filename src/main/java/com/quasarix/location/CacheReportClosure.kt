/*
 * Copies a ride's fetched feedback, track URL and laps text into the activity's per-ride caches,
 * then hands feedback and track URL to the result callback.
 */
package com.quasarix.location

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

class CacheReportClosure(
    private val activity: RideHistoryActivity,
    private val rideId: String,
    private val feedback: AtomicReference<String?>,
    private val trackUrl: AtomicReference<String?>,
    private val lapsText: AtomicReference<String?>,
    private val onResult: (String?, String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null feedback is cached as an empty string, while the callback still receives the
        // null.
        activity.feedbackCache[rideId] = feedback.get() ?: ""
        activity.trackUrlCache[rideId] = trackUrl.get()
        activity.lapsCache[rideId] = lapsText.get()
        onResult(feedback.get(), trackUrl.get())
    }
}
