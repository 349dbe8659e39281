// Stand-in for the host IDE platform, not this project's code: the application, its EDT dispatcher and modality.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        fun any(): ModalityState = ANY
    }
}

// Swing dialogs here are all modal already: a modality adds nothing to the coroutine context.
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
