package com.example.firem3u

import android.app.Application
import com.example.firem3u.data.AppDiagnostics
import com.example.firem3u.data.AppRepository

/** The application: holds the one catalog repository that the UI and the playback session share. */
class FireM3UApp : Application() {
    val repository: AppRepository by lazy { AppRepository(this) }

    override fun onCreate() {
        super.onCreate()
        AppDiagnostics.install(this)
    }
}
