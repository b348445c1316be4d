/*
 * Collects the shared preference keys, intent extra and action names, location endpoint, timing
 * values and notification IDs used across the app.
 */
package com.quasarix.location

object Constants {
    const val PREFS_NAME = "quasarix_prefs"
    const val PREF_GROUP_CODE = "group_code"
    const val PREF_NICKNAME = "nickname"
    const val PREF_NTFY_TOPIC = "ntfy_topic"

    const val API_URL = "https://location-api.example/location"

    /**
     * Intervals are in milliseconds: 500 here and 2000 for ALARM_INTERVAL_MS.
     */
    const val INTERVAL_MS = 500L
    const val LOCATION_TTL_HOURS = 72L
    const val NOTIF_ID = 1
    const val NOTIF_CHANNEL_ID = "quasarix_location"
    const val NOTIF_ALARM_ID = 2
    const val NOTIF_CHANNEL_ALARM_ID = "quasarix_alarm"
    const val EXTRA_NTFY_TOPIC = "ntfy_topic"
    const val ACTION_NTFY_TOPIC = "com.quasarix.NTFY_TOPIC"

    const val PREF_WAS_RUNNING = "was_running"
    const val ALARM_INTERVAL_MS = 2000L

    /**
     * These extra keys use the same strings as the matching preference keys, so one text names the
     * value in both places.
     */
    const val EXTRA_GROUP_CODE = "group_code"
    const val EXTRA_NICKNAME = "nickname"
}
