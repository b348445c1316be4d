/*
 * Reports no result by passing a null feedback and a null track URL to the callback.
 */
package com.quasarix.location

import kotlinx.coroutines.CoroutineScope

class NoTokenReportClosure(
    private val onResult: (String?, String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(null, null)
    }
}
