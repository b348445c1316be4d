/*
 * Forwards a fetched report's feedback and track URL to the adapter's onReportFetched, along with
 * the position, activity, holder and summary captured when it was built.
 */
package com.quasarix.location

class ReportFetchedCallback(private val adapter: RideHistoryActivity.RideAdapter, private val position: Int, private val activity: RideHistoryActivity, private val holder: RideHistoryActivity.RideAdapter.VH, private val summary: RideRepository.RideSummary) : (String?, String?) -> Unit {
    override fun invoke(
        feedback: String?,
        trackUrl: String?
    ) {
        adapter.onReportFetched(position, activity, holder, summary, feedback, trackUrl)
    }
}
