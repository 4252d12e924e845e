/*
 * Pairs a category with the count of channels shown for it.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.Category

data class CableGuideGroup(val category: Category, val channelCount: Int)
