package ru.fenmera.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MainScreenLambda3() {
    Text("", fontSize = 13.sp)
}
