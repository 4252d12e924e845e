package com.example.firem3u.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The settings button: focused takes the primary colour, selected (the current tab) the secondary
 * container, the rest stay muted. [icon] is drawn before the label unless [textOnly].
 */
@Composable
internal fun SettingsActionButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    icon: Int? = null,
    textOnly: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = MaterialTheme.colorScheme
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        interactionSource = interactionSource,
        contentPadding = if (compact) PaddingValues(10.dp, 6.dp) else PaddingValues(18.dp, 10.dp),
        colors = when {
            focused -> ButtonDefaults.buttonColors()
            selected -> ButtonDefaults.buttonColors(colors.secondaryContainer, colors.onSecondaryContainer)
            else -> ButtonDefaults.buttonColors(colors.surfaceVariant, colors.onSurfaceVariant)
        },
    ) {
        if (icon != null && !textOnly) {
            Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(if (compact) 20.dp else 24.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            fontSize = if (compact) 15.sp else 18.sp,
            fontWeight = if (selected) FontWeight.Bold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
