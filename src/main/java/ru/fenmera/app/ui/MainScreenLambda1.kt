package ru.fenmera.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun MainScreenLambda1() {
    Text("", color = Muted, fontSize = 13.sp)
}
