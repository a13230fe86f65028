package ru.fenmera.app.ui

import androidx.compose.runtime.MutableState

internal class TokenCardSaveClick(
    private val onSave: (String) -> Unit,
    private val textState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSave(textState.value)
    }
}
