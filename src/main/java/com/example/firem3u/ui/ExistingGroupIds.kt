/*
 * Function object that maps any SmartGroup to its id string.
 */
package com.example.firem3u.ui

private object ExistingGroupIds : (com.example.firem3u.data.SmartGroup) -> String {
    override fun invoke(it: com.example.firem3u.data.SmartGroup): String = it.id
}
