package ru.fenmera.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainScreenKt` {
    internal var `lambda-1`: @Composable () -> Unit = {
        MainScreenLambda1()
    }

    internal var `lambda-2`: @Composable RowScope.() -> Unit = {
        MainScreenLambda2()
    }

    internal var `lambda-3`: @Composable RowScope.() -> Unit = {
        MainScreenLambda3()
    }
}
