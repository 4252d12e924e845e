/*
 * Uppercases a word's first character and keeps the rest, so news becomes News and an empty string
 * stays empty.
 */
package com.example.firem3u.data

private object TitleCaseWord : (String) -> CharSequence {
    override fun invoke(part: String): CharSequence =
        if (part.isNotEmpty()) part[0].uppercaseChar() + part.substring(1) else part
}
