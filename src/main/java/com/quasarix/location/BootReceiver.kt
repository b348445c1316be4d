/*
 * Restarts LocationService after device boot when the was_running preference is true, and passes
 * it the saved group code and nickname as extras.
 */
package com.quasarix.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        val wasRunning = prefs.getBoolean(Constants.PREF_WAS_RUNNING, false)
        if (!wasRunning) return

        // A missing key or a stored null both become empty, and either empty value stops the
        // restart instead of starting the service without them.
        val groupCode = prefs.getString(Constants.PREF_GROUP_CODE, "") ?: ""
        val nickname = prefs.getString(Constants.PREF_NICKNAME, "") ?: ""
        if (groupCode.isEmpty() || nickname.isEmpty()) return

        val serviceIntent = Intent(context, LocationService::class.java).apply {
            putExtra(Constants.EXTRA_GROUP_CODE, groupCode)
            putExtra(Constants.EXTRA_NICKNAME, nickname)
        }
        context.startForegroundService(serviceIntent)
    }
}
