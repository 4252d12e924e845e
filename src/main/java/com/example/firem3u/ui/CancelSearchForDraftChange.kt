/*
 * Wraps cancelSearchForDraftChange as a no-argument callback. The search job, search state and
 * search generation holders it acts on are fixed when the object is built, so it can be passed
 * wherever a () -> Unit is expected.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.firem3u.model.SearchState

import kotlinx.coroutines.Job

internal class CancelSearchForDraftChange(
    private val searchJobState: MutableState<Job?>,
    private val searchStateState: MutableState<SearchState>,
    private val searchGenerationState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        cancelSearchForDraftChange(
            searchJobState = searchJobState,
            searchStateState = searchStateState,
            searchGenerationState = searchGenerationState,
        )
    }
}
