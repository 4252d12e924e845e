/*
 * Key selector that identifies each smart group by its id.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.SmartGroup

private object SmartGroupKeySelector : (SmartGroup) -> Any? {
    override fun invoke(group: SmartGroup): Any? = group.id
}
