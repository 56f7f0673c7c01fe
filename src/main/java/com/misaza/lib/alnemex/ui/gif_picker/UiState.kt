/*
 * Load states for a screen: idle, loading, empty, a general error, or success carrying a value.
 */
package com.misaza.lib.alnemex.ui.gif_picker

sealed class UiState<out T> {
    object Idle : UiState<Nothing>()

    data class Success<out T>(val value: T) : UiState<T>()

    data class ErrorGeneral(val message: String) : UiState<Nothing>()

    object Empty : UiState<Nothing>()

    object Loading : UiState<Nothing>()
}
