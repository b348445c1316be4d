/*
 * Shows an update prompt; Update passes the APK URL and version name to downloadAndInstall.
 */
package com.quasarix.location

import androidx.appcompat.app.AlertDialog

fun MainActivity.showUpdateDialog(remoteName: String, apkUrl: String): AlertDialog =
    AlertDialog.Builder(this)
        .setTitle("Update available")
        .setMessage("Version $remoteName is available. Download now?")
        .setPositiveButton("Update") { _, _ -> downloadAndInstall(apkUrl, remoteName) }
        .setNegativeButton("Later", null)
        .show()
