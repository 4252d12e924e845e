package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.IptvConnection

@Composable
internal fun AddConnectionScreen(
    existing: IptvConnection?,
    onClose: () -> Unit,
    onSearchBrazilianPlaylists: suspend (IptvConnection) -> Result<Unit>,
    onConnect: (IptvConnection) -> Unit,
) {
    // Body: see issue 18.
}
