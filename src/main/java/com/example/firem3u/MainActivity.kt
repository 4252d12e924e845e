package com.example.firem3u

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import com.example.firem3u.ui.FireTvApp

/** The launcher Activity: shows the app's root composable. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // A TV app in the dark, in the brand's colours (res/values/colors.xml).
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = colorResource(R.color.firem3u_brand_blue),
                    onPrimary = Color.White,
                    secondary = colorResource(R.color.firem3u_brand_purple),
                    onSecondary = Color.White,
                ),
            ) {
                Surface(Modifier.fillMaxSize()) { FireTvApp() }
            }
        }
    }
}
