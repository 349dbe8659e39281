// Stand-in for the client platform, not this project's code: the base of a guest's connection handler.
package com.jetbrains.thinclient.connection.handlers

import com.jetbrains.rd.platform.codeWithMe.session.state.GuestConnectionState
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

abstract class GuestConnectionHandler(protected val scope: CoroutineScope) {
    // States handed to the host, which delivers them back to the handler
    val dispatchedStates = Channel<GuestConnectionState>(Channel.UNLIMITED)

    // The code the guest was ended with, null while it runs
    var terminatedWith: Int? = null
        private set

    protected suspend fun dispatchState(state: GuestConnectionState) = dispatchedStates.send(state)

    protected fun toConnectionCode(exitCode: Int): ConnectionCode = ConnectionCode.entries.first { it.exitCode == exitCode }

    protected fun terminateGuest(exitCode: Int) {
        terminatedWith = exitCode
    }
}
