package com.example.firem3u.data

import android.content.Context

/**
 * Keeps a one-line summary of the last uncaught crash on the device, so that Settings can show it on the
 * next start and the viewer can clear it.
 */
object AppDiagnostics {
    private const val PREFS = "firem3u_diagnostics"
    private const val CRASH_SUMMARY_KEY = "last_crash_summary"

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // commit, not apply: the process is about to end.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CRASH_SUMMARY_KEY, "${error.javaClass.name}: ${error.message.orEmpty()} (thread ${thread.name})")
                .commit()
            previous?.uncaughtException(thread, error)
        }
    }

    fun crashSummary(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CRASH_SUMMARY_KEY, null)

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CRASH_SUMMARY_KEY).apply()
    }
}
