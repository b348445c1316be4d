/*
 * Waits for one DownloadManager download to finish, then opens the downloaded file with the system
 * package installer.
 */
package com.quasarix.location

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadCompleteReceiver(
    private val downloadId: Long,
    private val activity: MainActivity,
    private val dm: DownloadManager
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // Broadcasts for other downloads, or with no id (read as -1), are ignored and leave the
        // receiver registered.
        if (id != downloadId) return
        // The receiver unregisters itself before the URI lookup, so it handles its download only
        // once, even when no file comes back.
        activity.unregisterReceiver(this)
        val uri = dm.getUriForDownloadedFile(downloadId) ?: return
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(install)
    }
}
