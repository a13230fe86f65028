package ru.fenmera.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.TokenCardButtonContent(busy: Boolean) {
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color(4278456858L),
            strokeWidth = 2.dp
        )
    } else {
        Text("", fontWeight = FontWeight.SemiBold)
    }
}
