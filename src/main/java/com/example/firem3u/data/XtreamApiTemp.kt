package com.example.firem3u.data

import okhttp3.OkHttpClient

// TEMP stand-in so the update code compiles before the XtreamApi class is merged; drop this file then.
class XtreamApi {
    companion object {
        fun applicationClient(): OkHttpClient = OkHttpClient()
    }
}
