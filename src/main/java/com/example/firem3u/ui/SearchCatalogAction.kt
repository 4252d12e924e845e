/*
 * Turns searchCatalog, an extension called on the nullable selected connection, into a (String) ->
 * Unit callback that takes only the query. The constructor fixes the scope, repository, playback
 * controller and the live-preview, guide-preview, search job, search generation and search state
 * holders. Each call passes all of them along with the new query. Because the holders are shared
 * references, one query after another acts on the same job and generation state.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SearchCatalogAction(
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val livePreviewItemState: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKeyState: MutableState<String>,
    private val guidePreviewStartedKeyState: MutableState<String>,
    private val searchJobState: MutableState<Job?>,
    private val searchGenerationState: MutableIntState,
    private val searchStateState: MutableState<SearchState>,
    private val repository: AppRepository,
) : (String) -> Unit {
    override fun invoke(query: String) {
        // Named arguments keep the two MutableState<String> preview-key holders from being swapped
        // if the parameter order changes.
        selectedConnection.searchCatalog(
            scope = scope,
            livePreviewItemState = livePreviewItemState,
            playbackController = playbackController,
            livePreviewStartedKeyState = livePreviewStartedKeyState,
            guidePreviewStartedKeyState = guidePreviewStartedKeyState,
            searchJobState = searchJobState,
            searchGenerationState = searchGenerationState,
            searchStateState = searchStateState,
            repository = repository,
            query = query,
        )
    }
}
