package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(val id: String, val name: String)
