package ru.fenmera.app.ui

import androidx.compose.runtime.MutableState

internal class TokenCardTextChanged(private val textState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        textState.value = it
    }
}
